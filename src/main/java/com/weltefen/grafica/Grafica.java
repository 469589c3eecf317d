package com.weltefen.grafica;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

/**
 * A single horizontal chart of hourly temperature, gusts and rain for a list of days.
 */
public class Grafica extends FrameLayout {
	// este es el layout que contiene toda la grafica (incluye dia semana, fecha...)
	private LinearLayout grafic;
	// estas constantes son para facilitar búsquedas en ViewGroup anidados mediante el método findViewById()
	private static final int TEXTVELOCIDAD = R.id.velocidad;
	private static final int TEXTOTEMPERATURA = R.id.temperatura;
	private static final int TEXTVIEWHORA = R.id.hora;
	private static final int TEXTOLLUVIA = R.id.lluvia;
	private static final int LAYOUTGVIENTO = R.id.gviento;
	private static final int LAYOUTGLLUVIA = R.id.glluvia;
	private static final int TEXTVIEWFECHA = R.id.fecha;
	private static final int TEXTO_SENSACION = R.id.sensacion;
	private static final int LAYOUTDIAS = R.id.dias;
	// principales viewgrups de la grafica
	private ViewGroup graficaSuprema;
	// datos estadísticos a pintar en las gráficas
	private final ArrayList<Double> temperaturas = new ArrayList<Double>();
	private final ArrayList<Integer> vientos = new ArrayList<Integer>();
	private final ArrayList<Double> lluvias = new ArrayList<Double>();
	// máximos y mínimos de cada magnitud
	private double maximo = -Double.MAX_VALUE;
	private double minimo = Double.MAX_VALUE;
	private int vmaximo = 0;
	private float lmaximo = 0;
	// el contexto en el que tiene que pintar la grafica
	private final Context contexto;
	// datos acerca de los días que contiene
	private final String formater;
	private final String[] dias;
	private final String[] diasCortos;
	private final String[] meses;
	private final String[] mesesCortos;
	private final ArrayList<Dia> listaDias;
	// LayoutParams de cada bloque de dia
	private final LayoutParams params;
	// estos dos arrays guardan los simbolos que se usarán en ambas unidades de medida
	// de ambas magnitudes que se mostrarán en este layout
	private final String[] unidades;
	private final String[] unidadesLluvia;
	// para formatear la plantilla
	private final String plantilla_temperatura;

	public Grafica(Context context, ArrayList<Dia> listaDias, String localidad) {
		super(context);
		this.contexto = context;
		this.formater = getResources().getString(R.string.grafica_fecha);
		this.dias = getResources().getStringArray(R.array.semana);
		this.diasCortos = getResources().getStringArray(R.array.semana_corta);
		this.meses = getResources().getStringArray(R.array.meses);
		this.mesesCortos = getResources().getStringArray(R.array.meses_cortos);
		this.listaDias = listaDias;
		this.params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		this.unidades = getResources().getStringArray(R.array.temperatura_simbolo);
		this.unidadesLluvia = getResources().getStringArray(R.array.lluvia_simbolo);
		this.plantilla_temperatura = getResources().getString(R.string.widget_temperatura);
		inicializaGrafica(localidad);
	}

	/**
	 * Both runnables are posted in order. The data load runs first, so the lists and extremes are
	 * filled before the animation reads them.
	 */
	private void inicializaGrafica(String localidad) {
		// Infla la vista desde el layout XML
		final LayoutInflater inflater = (LayoutInflater) this.contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		grafic = (LinearLayout) inflater.inflate(R.layout.grafica, null);
		addView(grafic);
		// si viene null ocultamos la barra superior
		if (localidad != null) {
			TextView etiqueta = grafic.findViewById(R.id.localidad_grafica);
			etiqueta.setText(localidad);
		} else {
			grafic.findViewById(R.id.barra_superior).setVisibility(View.GONE);
		}
		// Posting defers work until the view is attached, so layout sizes like getTop and
		// getHeight are available by the time the animation runs.
		post(cargaResto(inflater));
		post(animacionGrafica());
	}
	// carga de datos una vez añadida la vista
	private Runnable cargaResto(final LayoutInflater inflater) {
		return new Runnable() {
			
			@Override
			public void run() {
				// toda la info de cada dia
				graficaSuprema = grafic.findViewById(R.id.grafica);
				for (Dia listaDia : Grafica.this.listaDias) {
					cargaHorasDeDia(inflater, listaDia);
				}
			}
		};
	}
	// codigo de apoyo para el metodo anterior
	private void cargaHorasDeDia(LayoutInflater inflater, Dia d) {
		// obtenemos los layouts necesarios para dibujar la grafica
		LinearLayout bloqueDias = (LinearLayout) inflater.inflate(R.layout.grafica_dia, null);
		bloqueDias.setLayoutParams(this.params);
		ViewGroup bloqueDiasPorHora = bloqueDias.findViewById(R.id.dias);
		// informacion de cada hora de dia
		for (Hora h : d.getHoras()) {
			// Outdated hours are skipped entirely. They add no view and no value to the lists,
			// which keeps the per-hour list index in step with the child views.
			if (!h.isAnticuada()) {
				View bloqueHoras = inflater.inflate(R.layout.grafica_hora, null);
				bloqueHoras.setLayoutParams(this.params);
				// la hora en la parte de abajo
				TextView etiqueta = bloqueHoras.findViewById(TEXTVIEWHORA);
				// Takes the first two characters of the hour as an integer, so "07:00" is shown as
				// "7h". The hour string must start with two digits.
				etiqueta.setText(Integer.toString(Integer.parseInt(h.getHora().substring(0, 2))) + "h");
				// velocidad del viento en la parte de arriba
				TextView etiqueta_viento = bloqueHoras.findViewById(TEXTVELOCIDAD);
				// convertimos las unidades si es preciso
				etiqueta_viento.setText(Integer.toString((int) Unidades.Velocidad.convertir(h.getRachas(), Unidades.getUnidadVelocidad())));
				// ponemos el simbolo de la velocidad
				etiqueta_viento.getBackground().setLevel(h.getSimboloViento());
				// metemos el dato tambien en un array para pintar las lineas en base a las proporciones
				this.vientos.add(h.getRachas());
				// The gust maximum is kept in raw units, not converted units, because the bars are
				// scaled against the raw values stored in vientos.
				if (h.getRachas() > this.vmaximo)
					this.vmaximo = h.getRachas();
				// temperatura
				TextView etiquetaTemperatura = bloqueHoras.findViewById(TEXTOTEMPERATURA);
				Drawable[] cd = etiquetaTemperatura.getCompoundDrawables();
				// Index 1 of the compound drawables is the top drawable. The layout must define
				// one or this throws a null dereference.
				cd[1].setLevel(h.getSimbolo());
				// convertimos las unidades si es preciso
				etiquetaTemperatura.setText(String.format(plantilla_temperatura, Integer.toString(Unidades.Temperatura.convertir(h.getTemperatura(), Unidades.getUnidadTemperatura())), unidades[Unidades.getUnidadTemperatura()]));
				// metemos el dato tambien en un array para pintar las lineas en base a las proporciones
				this.temperaturas.add(h.getTemperaturaDecimal());
				if (h.getTemperaturaDecimal() > this.maximo)
					this.maximo = h.getTemperaturaDecimal();
				if (h.getTemperaturaDecimal() < this.minimo)
					this.minimo = h.getTemperaturaDecimal();
				
				// lo mismo la temperatura sensacion en caso de estar permitido verla
				if (Configuracion.isMostrarSensacionTermica()) {
					etiquetaTemperatura = bloqueHoras.findViewById(TEXTO_SENSACION);
					etiquetaTemperatura.setVisibility(View.VISIBLE);
					etiquetaTemperatura.setText(String.format(plantilla_temperatura, Integer.toString(Unidades.Temperatura.convertir(h.getSensacion(), Unidades.getUnidadTemperatura())), unidades[Unidades.getUnidadTemperatura()]));
				}
				
				// muestro lluvia si la hay
				if (h.getLluvia() > 0) {
					etiquetaTemperatura = bloqueHoras.findViewById(TEXTOLLUVIA);
					etiquetaTemperatura.setVisibility(View.VISIBLE);
					etiquetaTemperatura.setText(Unidades.Precipitacion.convertir(h.getLluvia(), Unidades.getUnidadPrecipitacion()) + this.unidadesLluvia[Unidades.getUnidadPrecipitacion()]);
				}
				// lmaximo is updated even when there is no rain, but the list entry is still added
				// so that indexes stay aligned with the hours.
				if (h.getLluvia() > this.lmaximo)
					this.lmaximo = h.getLluvia();
				this.lluvias.add(Double.valueOf(h.getLluvia()));
				// anado al layout
				bloqueDiasPorHora.addView(bloqueHoras);
			}
		}
		// ponemos dia de la semana y fecha si lo hubiera
		TextView etiqueta = bloqueDias.findViewById(TEXTVIEWFECHA);
		// The date label gets shorter as fewer hours remain in the day. Over 5 hours uses the full
		// weekday and month, 4 to 5 uses the short forms, and fewer uses the compact format.
		int childCount = bloqueDiasPorHora.getChildCount();
		if (childCount > 5) {
			// getDiaSemana is 1-based, hence the minus one. getMes indexes the month arrays
			// directly.
			etiqueta.setText(String.format(this.formater, this.dias[d.getDiaSemana() - 1], d.getDia(),
					this.meses[d.getMes()]));
		} else if (childCount > 3) {
			etiqueta.setText(String.format(this.formater, this.diasCortos[d.getDiaSemana() - 1], d.getDia(),
					this.mesesCortos[d.getMes()]));
		} else {
			etiqueta.setText(String.format(getResources().getString(R.string.grafica_fecha2), d.getDia(),
					d.getMes(true)));
		}
		// anado al layout
		this.graficaSuprema.addView(bloqueDias);
	}

	// Animaciones
	private Runnable animacionGrafica() {
		return new Runnable() {
			@Override
			public void run() {
				// sacamos el ViewGroup contenedor de las graficas
				grafic = findViewById(R.id.grafica);
				// The vertical band for temperatures runs from 44dp below the top to 100dp above
				// the bottom of the container.
				int y1 = (int) (grafic.getTop() + TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
				int y2 = (int) (grafic.getHeight() - TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
				// relacion entre la altura disponible y el rango de temperaturas
				double relacion = (y2 - y1) / Math.abs(maximo - minimo);
				// si no hay variacion ponemos la relacion a 1
				if (maximo == minimo)
					relacion = 1;
				// viento: de entre 0 y 1/2 de la grafica. Tenemos en cuenta el
				// margen de los lados que es de 13dp
				// lluvia: de entre 1/2 y 1/16
				int alto_utilizable_grafica = (y2 - y1)
						- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
				// Half of the usable height is the ceiling for the wind and rain bars.
				int alto_utilizable_grafica_2 = alto_utilizable_grafica >> 1;
				int alto_utilizable_grafica_16 = alto_utilizable_grafica >> 4;
				double vrelacion = 1;
				// Wind bars use one pixel per unit unless the peak gust would exceed half the
				// height, in which case they are scaled down to fit.
				if (vmaximo >= alto_utilizable_grafica_2 && vmaximo != 0) {
					vrelacion = alto_utilizable_grafica_2 / ((double) vmaximo);
				}
				double lrelacion;
				// Light rain, below one sixteenth of the height, is magnified eight times so the
				// bar is visible.
				if (lmaximo < alto_utilizable_grafica_16) {
					lrelacion = 8;
				} else if (lmaximo >= alto_utilizable_grafica_2 && lmaximo != 0) {
					lrelacion = alto_utilizable_grafica_2 / lmaximo;
				} else {
					lrelacion = 1;
				}
				ViewGroup bloqueDias;// bloque de las horas de un dia
				int hijos = graficaSuprema.getChildCount();// n dias
				View v;
				int count;
				int ntemperatura = 0;
				// A temperature t maps to a top padding of (y2-y1) + relacion*(minimo - t). The
				// minimum therefore sits lowest and the maximum (y2-y1) higher.
				int proporcion = (y2 - y1) + (int) (relacion * minimo);
				for (int i = 0; i < hijos; ) {
					// Walks days and hours in the same order they were loaded, so ntemperatura
					// matches the index in the three data lists.
					bloqueDias = (ViewGroup) graficaSuprema.getChildAt(i++).findViewById(LAYOUTDIAS);
					count = bloqueDias.getChildCount(); // horas del dia
					for (int j = 0; j < count; j++) {
						v = bloqueDias.getChildAt(j);
						// calculamos el padding de la barra superior de
						// acuerdo a la temperatura (nota: casteo a entero
						// porque paddin necesita int)
						int top = (int) (proporcion - temperaturas.get(ntemperatura) * relacion);
						v.findViewById(TEXTOTEMPERATURA).setPadding(0, top, 0, 0);
						if (Configuracion.isMostrarSensacionTermica()) {
							v.findViewById(TEXTO_SENSACION).setPadding(0, top, 0, 0);
						}
						// las barras de viento y lluvia solo se animan si su valor no es 0
						animaGrafica(vrelacion, v, vientos.get(ntemperatura), LAYOUTGVIENTO);
						// Rain is negated so the bar scales in the opposite vertical direction to
						// the wind bar.
						animaGrafica(lrelacion, v, -lluvias.get(ntemperatura), LAYOUTGLLUVIA);
						// siempre incremento el iterador localizador de
						// temperaturas...
						ntemperatura++;
					}
				}
			}

			// Animacion ScaleAnimation
			private void animaGrafica(double relacion, View v, double magnitud, int idLayout) {
				// esta comprobacion es para no usar mas memoria de la
				// necesaria y que no cree una animacion que no es necesaria
				// (el offset es iniciar la animacion a esa distancia)
				if (magnitud != 0) {
					// A zero-duration scale with fill-after simply fixes the bar at its final
					// height without any visible animation.
					ScaleAnimation animacion = new ScaleAnimation(0, 1, 0, (float) (magnitud * relacion));
					animacion.setFillAfter(true);
					animacion.setStartOffset(0);
					animacion.setDuration(0);
					v.findViewById(idLayout).startAnimation(animacion);
				}
			}
		};
	}
}
