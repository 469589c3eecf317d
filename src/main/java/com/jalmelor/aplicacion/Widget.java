/*
 * Widget provider that points its abstract base at ServicioWidget as the service class and
 * TiempoActivity as the activity class.
 */
package com.jalmelor.aplicacion;

import com.weltefen.widget.ActivityWidgetAbstract;

public final class Widget extends ActivityWidgetAbstract {

	@Override
	protected final Class<?> getServicio( ) {
		
		return ServicioWidget.class;
		
	}

	@Override
	protected Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}
	
}
