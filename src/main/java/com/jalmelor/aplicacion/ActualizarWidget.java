/*
 * Adapts the abstract widget updater to this app by naming TiempoActivity as its activity class.
 * The constructor passes context, widget manager and widget id straight to the base.
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ActualizarWidgetAbstract;

public final class ActualizarWidget extends ActualizarWidgetAbstract {
	
	protected ActualizarWidget ( final Context contexto, final AppWidgetManager administrador, final int widgetId ) {
		super( contexto, administrador, widgetId );
	}

	@Override
	protected final Class<?> getTiempoActivity( ) {
		return TiempoActivity.class;
	}

}
