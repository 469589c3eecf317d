/*
 * Builds and pushes a clock widget that also shows the forecast for the location stored for one
 * widget id in widgetsReloj. The constructor always uses the widget_reloj layout, loads language
 * and units, and reads the location. Each actualizarHora call writes the current hour and minutes
 * and reloads the forecast only on the hour or when forced; otherwise it repaints from the
 * forecast the location already holds. refrescaWidget fills the current block, a background chosen
 * by symbol and up to five day rows. The recargoClick flag set by actualizarHora decides whether
 * pintarActual attaches the tap intent.
 */
package com.weltefen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.Unidades;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class ActualizarWidgetRelojAbstract implements PrediccionDelegate, LocalidadDelegate {

	private static int layoutWidget = R.id.widget;
	private static final int textoLocalidad = R.id.localidad;
	private static final int textoDescripcion = R.id.descripcion;
	private static final int imagenSimboloActual = R.id.simbolo_actual;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int imagenSimboloVientoActual = R.id.simbolo_viento_actual;
	private static final int textoViento = R.id.viento_actual;
	private static final int textoFecha = R.id.fecha;

	private static final int textoDia1 = R.id.dia1;
	private static final int textoMaxima1 = R.id.maxima1;
	private static final int textoMinima1 = R.id.minima1;
	private static final int imagenSimbolo1 = R.id.simbolo1;

	private Localidad localidad;
	private boolean contadorHora = false;

	private final int numDias = 5;
	private boolean widgetPequenio = false;

	private Context context;
	private AppWidgetManager appWidgetManager;
	private int widgetId;
	private Resources res;
	
	private RemoteViews controles;
	private String[] unidades;
	
	private String url_peticiones;

	private int unidadTemperatura, unidadVelocidad;
	
	/**
	 * Activity opened on tap, with the widget id in the widget_id extra, when recargoClick is
	 * true.
	 */
	protected abstract Class<?> getTiempoActivity();

	public ActualizarWidgetRelojAbstract(Context _context, AppWidgetManager _appWidgetManager, int _widgetId) {

		context = _context;
		appWidgetManager = _appWidgetManager;
		widgetId = _widgetId;
		res = context.getResources();
		
		// Static and shared across instances; every clock widget sets the same value.
		layoutWidget = R.id.widget_reloj;
		controles = new RemoteViews(context.getPackageName(), R.layout.widget_reloj);
		
		unidades = res.getStringArray(R.array.temperatura_simbolo);
		url_peticiones = Paises.getPeticion();
		// Units are loaded before cargaLocalidad, which closes this database.
		SQLiteDatabase db = DB.iniciar(context);

		if (db != null) {
			
			Idioma.cargar(db, context);
			Unidades.cargar(db);
			
			unidadTemperatura = Unidades.getUnidadTemperatura();
			unidadVelocidad = Unidades.getUnidadVelocidad();
			
			cargaLocalidad(db);
		}
	}

	/**
	 * Unlike the other widget class this has no null check, so callers must pass an open database;
	 * it closes that database before returning. No row, or an erronea location, leaves localidad
	 * null.
	 */
	private void cargaLocalidad(SQLiteDatabase db) {
		Cursor resultados = db.rawQuery(
				"SELECT localidad FROM widgetsReloj WHERE id=?",
				new String[] { Integer.toString(widgetId) });
		if (resultados.moveToFirst()) {
			
			localidad = new Localidad(db, resultados.getInt(0));
			if(localidad.isErronea()){
				localidad = null;
			}
		}
		resultados.close();
		db.close();
	}
	/**
	 * Written on every actualizarHora call before painting and read by pintarActual; false keeps
	 * whatever click handler was set earlier.
	 */
	boolean recargoClick = true;
	public final void actualizarHora(boolean fuerza, boolean recargoClick) {
		
		Calendar calendario = Calendar.getInstance();
		// The hour is unpadded (7 for 07:xx) while the minutes come padded from mm, so 07:05 shows
		// 7 and 05; parseInt of 05 gives 5, and only 00 gives 0.
		controles.setTextViewText(R.id.texto_reloj, String.valueOf(calendario.get(Calendar.HOUR_OF_DAY)));
		String m = new SimpleDateFormat("mm").format(calendario.getTime());
		controles.setTextViewText(R.id.texto_minutos,m);
		this.recargoClick = recargoClick;
		
		
			// La prediccion solo se recarga a la hora en punto o cuando se fuerza
			if (Integer.parseInt(m) == 0 || fuerza) {
				
				Prediccion p;
				// Retries the location lookup when the constructor found none, so a widget whose
				// row appears later starts showing data; cargaLocalidad closes the database it
				// opens.
				if(localidad==null){
					SQLiteDatabase db = DB.iniciar(context);
					if(db!=null){
						cargaLocalidad(db);
					}
				}
				if (localidad != null) {
					// The name is set before the forecast is known, so it shows even when no
					// forecast can be loaded.
					controles.setTextViewText(textoLocalidad,
							getStringReducido(localidad.getNombre(), 20));
					p = localidad.getPrediccion();
					if(p == null){
						SQLiteDatabase db = DB.iniciar(context);
						if(db!=null){
							localidad.inicializarPrediccion(db);
							p = localidad.getPrediccion();
							db.close();
						}
					}
					if (p != null) {
						p.setDelegate(this);
						boolean recargada = p.recargar(context,
								Paises.getPeticion(), false);
						// When recargar returns false and fuerza is not set, the day rows stay
						// unchanged until a later call or a recargada callback.
						if (recargada || fuerza) {
							refrescaWidget(p);
						}
					}
				} 
			}else if(localidad!=null){
				if (localidad.getPrediccion() != null) {
					refrescaWidget(localidad.getPrediccion());
				}
			}
		// Pushed on every call so the clock digits update even when nothing else changed.
		appWidgetManager.updateAppWidget(widgetId, controles);
	}


	private void pintarActual(Dia dia) {
		Intent intent;
		Hora hora = dia.buscarHora(Hora.horaActual());
		if (hora != null) {

			controles.setTextViewText(textoLocalidad,
					getStringReducido(localidad.getNombre(), 20));

			// The same symbol drives the icon and, above SDK 10, the background chosen below: 3 or
			// 23 give the cloudy image, 7 or 25 the rainy one, 0 or 1 the sunny one.
			Drawable drawable = res.getDrawable(R.drawable.simbolo_grande);
			drawable.setLevel(hora.getSimbolo());
			controles.setImageViewBitmap(imagenSimboloActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			// Fondo segun el simbolo: nublado, lluvioso o soleado
			if(Build.VERSION.SDK_INT > 10)
				if((hora.getSimbolo()>1&&hora.getSimbolo()<5)||(hora.getSimbolo()>21&&hora.getSimbolo()<25))
					controles.setImageViewResource(R.id.background, R.drawable.tiempo_nublado);
				else if(hora.getSimbolo()>=5)
					controles.setImageViewResource(R.id.background, R.drawable.tiempo_lluvioso);
				else
					controles.setImageViewResource(R.id.background, R.drawable.tiempo_soleado);
			
			controles.setTextViewText(textoTemperatura, String.format(res
					.getString(R.string.widget_temperatura), Integer
					.toString(Unidades.Temperatura.convertir(hora.getTemperatura(), unidadTemperatura)),
					unidades[unidadTemperatura]));
			drawable = res.getDrawable(R.drawable.viento_widget_grande);
			drawable.setLevel(hora.getSimboloViento());
			controles.setImageViewBitmap(imagenSimboloVientoActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			controles.setTextViewText(textoViento, Integer.toString((int)Unidades.Velocidad.convertir(hora.getRachas(), unidadVelocidad)));
			
		}
		// The tap intent is attached whenever recargoClick is true, even when no hour matched and
		// the rest of the block was left untouched.
		if(recargoClick){
		intent = new Intent(context, getTiempoActivity());
		intent.putExtra("widget_id", widgetId);  
		
		// widgetId as the request code gives each widget its own PendingIntent;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		@SuppressWarnings("deprecation")  		
  		PendingIntent pi = PendingIntent.getActivity(context,widgetId, intent,PendingIntent.FLAG_UPDATE_CURRENT );
		controles.setOnClickPendingIntent(R.id.widget_reloj, pi);
		}
	
	}

	/**
	 * Adds one dia_widget row to the central container with the weekday (diaSemanaInt is 1-based),
	 * the converted max/min temperatures and the small symbol.
	 */
	private void pintarDia(int diaSemanaInt, int tempMaxima, int temMinima,
			int simbolo) {

		RemoteViews diaTiempo = new RemoteViews(
				context.getPackageName(), R.layout.dia_widget);
		String diaSemana = res.getStringArray(R.array.semana_corta)[diaSemanaInt - 1];
		
		diaTiempo.setTextViewText(textoDia1, diaSemana);

		diaTiempo.setTextViewText(textoMaxima1, Unidades.Temperatura.convertir(tempMaxima, unidadTemperatura)+"º");
		diaTiempo.setTextViewText(textoMinima1, Unidades.Temperatura.convertir(temMinima, unidadTemperatura)+"º");

		Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
		drawable.setLevel(simbolo);
		diaTiempo.setImageViewBitmap(imagenSimbolo1,
				((BitmapDrawable) drawable.getCurrent()).getBitmap());

		controles.addView(R.id.central, diaTiempo);
	}

	@Override
	public void recargada(Prediccion prediccion, boolean exito) {
		// On a failed reload, a Prediccion is rebuilt from the database, when it opens, so the
		// widget still shows the stored data.
		if(!exito){
			SQLiteDatabase db = DB.iniciar(context);
			if(db!=null){
				prediccion = new Prediccion(db, localidad);
				db.close();
			}
		}
		if (prediccion != null) {
			refrescaWidget(prediccion);
			appWidgetManager.updateAppWidget(widgetId, controles);
		}
	}

	/**
	 * Replaces all day rows, painting at most numDias of them; day 0 also fills the current block,
	 * and null days are skipped.
	 */
	private void refrescaWidget(Prediccion prediccion) {
		Dia diaObjetivo;
		int cantidad = prediccion.cantidadDias();
		controles.removeAllViews(R.id.central);
		for (int i = 0; i < numDias && i < cantidad; i++) {

			diaObjetivo = prediccion.getDia(i);

			if (diaObjetivo != null) {
				if (i == 0) {
					pintarActual(diaObjetivo);
				}
				pintarDia(diaObjetivo.getDiaSemana(),
						diaObjetivo.getTemperaturaMaxima(),
						diaObjetivo.getTemperaturaMinima(),
						diaObjetivo.getSimbolo());
			}
		}
			// The single clock layout always has the update stamp, so it is written whenever a
			// response time exists; zero leaves the old text.
			if (prediccion.getFechaRespuesta() != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(prediccion.getFechaRespuesta());
				String cadena = res.getString(R.string.fecha_default);
				cadena = String.format(cadena, new SimpleDateFormat("dd")
						.format(calendar.getTime()), new SimpleDateFormat("MM")
						.format(calendar.getTime()), calendar
						.get(Calendar.YEAR));
				controles.setTextViewText(R.id.actualizado, String
						.format(res.getString(R.string.ultima_actualizacion,
								cadena)));
				cadena = new SimpleDateFormat("HH:mm").format(calendar
						.getTime());
				controles.setTextViewText(R.id.hora_actualizado, cadena);
			}
	}

	/**
	 * Cuts to tamanio characters and appends ...; with tamanio 20 a 25-character name becomes 23
	 * characters.
	 */
	private String getStringReducido(String cadena, int tamanio) {
		if (cadena.length() > tamanio) {
			return cadena.substring(0, tamanio) + "...";
		} else {
			return cadena;
		}
	}

	/**
	 * Persists the location only after a successful update.
	 */
	@Override
	public final void actualizada(Localidad localidad, boolean exito) {
		if(exito){
			localidad.guardar(context);
		}
	}
}
