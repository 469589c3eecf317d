/*
 * Configuration screen for the clock widget. It follows WidgetConfiguracionActivity but updates
 * through ActualizarWidgetReloj instead of ActualizarWidget.
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ActivityWidgetRelojConfiguracionAbstract;

public class WidgetRelojConfiguracionActivity extends ActivityWidgetRelojConfiguracionAbstract {

	@Override
	protected final Context getPackageContext() {
		
		return this;
		
	}

	@Override
	protected final void actualizarWidget(final int widgetId) {
		
		// Passes actualizarHora(true, true), the same arguments ServicioWidgetReloj uses, so a
		// newly configured clock widget is drawn the same way as a refresh started by the service.
		new ActualizarWidgetReloj ( getPackageContext( ), AppWidgetManager.getInstance( getPackageContext( ) ), widgetId ).actualizarHora( true, true );
		
	}

	@Override
	protected Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}
	
}
