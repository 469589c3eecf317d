/*
 * The clock-widget version of ActualizarWidget. It passes context, widget manager and widget id to
 * the abstract clock updater and gives TiempoActivity as its activity class.
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ActualizarWidgetRelojAbstract;

public class ActualizarWidgetReloj extends ActualizarWidgetRelojAbstract {

	protected ActualizarWidgetReloj ( final Context contexto, final AppWidgetManager administrador, final int widgetId ) {
		super( contexto, administrador, widgetId );
	}

	@Override
	protected final Class<?> getTiempoActivity( ) {
		return TiempoActivity.class;
	}

}
