/*
 * Configuration screen for the weather widget. It gives itself as the context and TiempoActivity
 * as the activity class, and it updates a widget id by going through ActualizarWidget.
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ActivityWidgetConfiguracionAbstract;

public final class WidgetConfiguracionActivity extends ActivityWidgetConfiguracionAbstract {

	@Override
	protected final Context getPackageContext( ) {
		
		return this;
		
	}

	@Override
	protected final void actualizarWidget( final int widgetId) {
		
		// The widget manager comes from the same context as the updater. actualizar(true) uses the
		// same argument as ServicioWidget, so a newly configured widget is drawn the same way as a
		// refresh started by the service.
		new ActualizarWidget ( getPackageContext( ), AppWidgetManager.getInstance( getPackageContext( ) ), widgetId ).actualizar( true );
		
	}

	@Override
	protected Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}
	
}
