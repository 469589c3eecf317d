/*
 * Widget service that names the three provider classes Widget, WidgetMediano and WidgetReloj for
 * its abstract base. It updates one widget by building an ActualizarWidget for the given id and
 * calling actualizar(true).
 */
package com.jalmelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.widget.ServicioWidgetAbstract;

public final class ServicioWidget extends ServicioWidgetAbstract{

	@Override
	protected final Class<?> getWidget( ) {
		
		return Widget.class;
		
	}

	@Override
	protected final Class<?> getWidgetMediano( ) {
		
		return WidgetMediano.class;
		
	}

	@Override
	protected final Class<?> getWidgetReloj( ) {
		
		return WidgetReloj.class;
		
	}
	
	@Override
	public final void actualizarWidget(final Context contexto, final AppWidgetManager gestor, final int widgetId) {
		
		new ActualizarWidget ( contexto, gestor, widgetId ).actualizar( true );
		
	}
	
}
