/*
 * Clock-widget service. It names WidgetReloj as its provider class and refreshes a given widget id
 * by creating an ActualizarWidgetReloj and calling actualizarHora(true, true).
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ServicioWidgetRelojAbstract;

public class ServicioWidgetReloj extends ServicioWidgetRelojAbstract {

	@Override
	protected final Class<?> getWidgetReloj( ) {
		
		return WidgetReloj.class;
		
	}

	@Override
	public final void actualizarWidgetReloj(final Context contexto, final AppWidgetManager gestor, final int widgetId) {
		
		new ActualizarWidgetReloj ( contexto, gestor, widgetId ).actualizarHora( true, true );
		
	}
	
}
