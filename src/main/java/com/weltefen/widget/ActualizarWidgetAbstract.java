/*
 * Builds and pushes the home-screen forecast widget for one widget id. The constructor picks the
 * medium or small layout from the provider name, loads language and units, and reads the widget's
 * location from the database. actualizar then gets or initialises that location's forecast and
 * asks it to reload with this object as delegate. It repaints when the forecast reloaded or when
 * forced, going through refrescaWidget, which fills the current-conditions block and up to five
 * day rows in one shared RemoteViews. actualizar and recargada push the result with
 * updateAppWidget, and subclasses supply only the activity opened on tap.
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

public abstract class ActualizarWidgetAbstract implements PrediccionDelegate, LocalidadDelegate {

	/**
	 * Set by the constructor from the widget's provider; it decides the layout checks of this
	 * instance.
	 */
	private int layoutWidget = R.id.widget;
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

	/**
	 * Upper bound on day rows: refrescaWidget draws the smaller of numDias and cantidadDias(), so
	 * a 3-day forecast gives 3 rows and an 8-day one gives 5.
	 */
	private final int numDias = 5;
	private boolean widgetPequenio = false;

	private Context context;
	private AppWidgetManager appWidgetManager;
	private int widgetId;
	private Resources res;
	
	/**
	 * Single RemoteViews that every paint method writes into; nothing reaches the screen until it
	 * is passed to updateAppWidget, so edits made between pushes accumulate.
	 */
	private RemoteViews controles;
	/**
	 * Unit symbols, indexed by unidadTemperatura when the current temperature is formatted.
	 */
	private String[] unidades;
	
	private String url_peticiones;

	private int unidadTemperatura, unidadVelocidad;
	
	/**
	 * Activity launched when the widget is tapped; the widget id goes along as the widget_id
	 * extra.
	 */
	protected abstract Class<?> getTiempoActivity();

	public ActualizarWidgetAbstract(Context _context, AppWidgetManager _appWidgetManager, int _widgetId) {

		context = _context;
		appWidgetManager = _appWidgetManager;
		widgetId = _widgetId;
		res = context.getResources();
		String cadena = "";
		// getAppWidgetInfo can return null for an unknown id, so the dereference may throw; the
		// catch leaves cadena empty, which falls through to the small layout.
		try {
			cadena = appWidgetManager.getAppWidgetInfo(widgetId).provider
					.flattenToString();
		} catch (Exception e) {
		}

		if (cadena.contains("WidgetMediano")) {
			layoutWidget = R.id.widget_mediano;
			controles = new RemoteViews(context.getPackageName(), R.layout.widget_mediano);
		} else {
			layoutWidget = R.id.widget;
			controles = new RemoteViews(context.getPackageName(), R.layout.widget);			 
			widgetPequenio = true;
		}
		unidades = res.getStringArray(R.array.temperatura_simbolo);
		url_peticiones = Paises.getPeticion();
		// Units are read before cargaLocalidad because cargaLocalidad closes this database; if it
		// does not open, localidad stays null and the unit fields keep 0.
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
	 * Looks up the location stored for this widget id in the widgets table; with no row, or a
	 * location marked erronea, localidad stays or becomes null. The passed database is closed
	 * here, so callers must not use it afterwards.
	 */
	private void cargaLocalidad(SQLiteDatabase db) {
		if (db != null) {
			Cursor resultados = db.rawQuery(
					"SELECT localidad FROM widgets WHERE id=?",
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
	}
	
	/**
	 * Reuses the location's forecast or initialises it from the database, and sets this as
	 * delegate before recargar so a result reported through recargada reaches this widget. It
	 * repaints only when recargar returns true or forzar is set. The views are pushed even with no
	 * location, so the widget keeps whatever was last set.
	 */
	public final void actualizar(boolean forzar) {
		
		Prediccion p;
		if (localidad != null) {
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
				if (recargada || forzar) {
					refrescaWidget(p);
				}
			}
		}
		appWidgetManager.updateAppWidget(widgetId, controles);
	}

	private void pintarActual(Dia dia) {
		
		// Only the hour matching the current time is painted; if buscarHora finds none, nothing in
		// the current block changes and no tap intent is set.
		Hora hora = dia.buscarHora(Hora.horaActual());
		if (hora != null) {

			controles.setTextViewText(textoLocalidad,
					getStringReducido(localidad.getNombre(), 20));

			if (layoutWidget == R.id.widget_mediano) {
				String[] descripGeneral = res
						.getStringArray(R.array.descripcion_simbolo);
				// Symbols are folded into the description array by modulo 20, so symbol 23 shows
				// the same text as symbol 3.
				int indiceDescripcion = hora.getSimbolo() % 20;
				controles.setTextViewText(textoDescripcion,
						descripGeneral[indiceDescripcion]);

				String horaActual;

				// Drops a leading zero: an hour string starting with 09 yields 9h, one starting
				// with 14 yields 14h; getHora needs at least two characters.
				if (hora.getHora().charAt(0) != '0') {
					horaActual = hora.getHora().substring(0, 2) + "h";
				} else {
					horaActual = hora.getHora().substring(1, 2) + "h";
				}

				// getDiaSemana is taken as 1-based (1 picks the first short weekday name), while
				// getMes indexes meses_cortos directly.
				controles.setTextViewText(textoFecha, String.format(res
						.getString(R.string.widget_fecha), res
						.getStringArray(R.array.semana_corta)[dia
						.getDiaSemana() - 1], dia.getDia(), res
						.getStringArray(R.array.meses_cortos)[dia.getMes()],
						horaActual));
			}

			// The level picks a frame of the symbol drawable; getCurrent returns that frame, which
			// must be a BitmapDrawable for the cast to work.
			Drawable drawable = res.getDrawable(R.drawable.simbolo_grande);
			drawable.setLevel(hora.getSimbolo());
			controles.setImageViewBitmap(imagenSimboloActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			controles.setTextViewText(textoTemperatura, String.format(res
					.getString(R.string.widget_temperatura), Integer
					.toString(Unidades.Temperatura.convertir(hora.getTemperatura(), unidadTemperatura)),
					unidades[unidadTemperatura]));

			drawable = res.getDrawable(R.drawable.viento_widget_grande);
			drawable.setLevel(hora.getSimboloViento());
			controles.setImageViewBitmap(imagenSimboloVientoActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			// Gusts are converted to the chosen speed unit and truncated, so 12.8 shows as 12.
			controles.setTextViewText(textoViento, Integer.toString((int)Unidades.Velocidad.convertir(hora.getRachas(), unidadVelocidad)));
			
			Intent intent = new Intent(context, getTiempoActivity());
			intent.putExtra("widget_id", widgetId);  
			// Using widgetId as the request code keeps one PendingIntent per widget, and
			// FLAG_UPDATE_CURRENT refreshes its extras instead of keeping stale ones.
			PendingIntent pi = PendingIntent.getActivity(context,widgetId, intent,PendingIntent.FLAG_UPDATE_CURRENT );

			if (layoutWidget == R.id.widget_mediano) {
				controles.setOnClickPendingIntent(R.id.widget_mediano, pi);
			} else {
				controles.setOnClickPendingIntent(R.id.widget, pi);
			}
		}
	}

	/**
	 * Inflates one dia_widget row, fills the weekday, the converted max/min temperatures and the
	 * small symbol, and appends it to the central container; rows appear in call order.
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
	 * Clears the central container first so repeated refreshes replace the rows instead of adding
	 * more. Day 0 also fills the current-conditions block; a null day is skipped without a row, so
	 * a null day 0 leaves the current block as it was.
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
		// Only the medium layout shows when the forecast was last received; a zero timestamp means
		// none and leaves those views as they were.
		if (layoutWidget != R.id.widget) {
			if (prediccion.getFechaRespuesta() != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(prediccion.getFechaRespuesta());
				String cadena = res.getString(R.string.fecha_default);
				cadena = String.format(cadena, new SimpleDateFormat("dd")
						.format(calendar.getTime()), new SimpleDateFormat("MM")
						.format(calendar.getTime()), calendar
						.get(Calendar.YEAR));
				// getString with an argument already fills ultima_actualizacion with the date
				// text.
				controles.setTextViewText(R.id.actualizado, String
						.format(res.getString(R.string.ultima_actualizacion,
								cadena)));
				cadena = new SimpleDateFormat("HH:mm").format(calendar
						.getTime());
				controles.setTextViewText(R.id.hora_actualizado, cadena);
			}
		}
	}

	/**
	 * Truncates to tamanio characters plus an ellipsis: a 25-character name with tamanio 20
	 * becomes 20 characters followed by ..., 23 in all; a shorter name is returned as is.
	 */
	private String getStringReducido(String cadena, int tamanio) {
		if (cadena.length() > tamanio) {
			return cadena.substring(0, tamanio) + "...";
		} else {
			return cadena;
		}
	}

	/**
	 * Saves the location only when its update succeeded; a failure changes nothing stored.
	 */
	@Override
	public final void actualizada(Localidad localidad, boolean exito) {
		if(exito){
			localidad.guardar(context);
		}
	}
}
