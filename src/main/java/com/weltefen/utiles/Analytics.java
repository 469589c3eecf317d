/*
 * Sends custom events through the application's Google Analytics tracker. The type number becomes
 * the event category, the name the action and the locality id the label, with no value. Constants
 * come in pairs of a type number and a name, meant to be passed together to trackCustomVar.
 */
package com.weltefen.utiles;

import com.google.analytics.tracking.android.MapBuilder;
import com.weltefen.controladores.AplicacionAbstract;

public final class Analytics {
	
	/**
	 * Type numbers repeat across pairs (1 or 2), so only the name tells events apart in the action
	 * field.
	 */
	public static final int LOCALIDAD_TIPO = 1;
	public static final String LOCALIDAD_NOMBRE = "localidad";
	
	public static final int BUSQUEDA_TIPO = 2;
	public static final String BUSQUEDA_NOMBRE = "busqueda";
	
	public static final int OPINAR_TIPO = 1;
	public static final String OPINAR_NOMBRE = "opinar";
	
	public static final int COMPARTIR_TIPO = 2;
	public static final String COMPARTIR_NOMBRE = "compartir";
	
	public static final int PERFIL_TIPO = 2;
	public static final String PERFIL_NOMBRE = "perfil";
	
	public static final int DETALLE_TIPO = 2;
	public static final String DETALLE_NOMBRE = "detalle";
	
	public static final int DETALLE_AMPLIADO_TIPO = 2;
	public static final String DETALLE_AMPLIADO_NOMBRE = "detalle_ampliado";
	
	public static final int WIDGET_TIPO = 1;
	public static final String WIDGET_NOMBRE = "widget";
	
	public static final int IDIOMA_TIPO = 2;
	public static final String IDIOMA_NOMBRE = "idioma";

	public static final int ALERTAS_TIPO = 2;
	
	public static final int MAPAS_TIPO = 2;
	public static final String MAPAS_NOMBRE = "mapas";
	
	public static final int MARKET_TIPO = 1;
	public static final String MARKET_NOMBRE = "market";
	
	public static void trackCustomVar(int tipo, String nombre, int localidadId) {
		// Converts the numeric id to its decimal text, e.g. 28079 becomes "28079", and delegates
		// to the String overload.
		trackCustomVar(tipo, nombre, Integer.toString(localidadId));
	}
	
	public static void trackCustomVar(int tipo, String nombre, String localidadId) {
		// String.valueOf turns the type into the category text, so LOCALIDAD_TIPO sends category
		// "1"; the value argument is null, so the event carries no number.
		AplicacionAbstract.getGaTracker().send(MapBuilder
				  .createEvent(String.valueOf(tipo), nombre, localidadId, null)
				  .build()
				);
	}
}
