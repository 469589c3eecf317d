/*
 * Medium-size widget provider, set up the same way as Widget: ServicioWidget as its service class
 * and TiempoActivity as its activity class.
 */
package com.jalmelor.aplicacion;

import com.weltefen.widget.ActivityWidgetAbstract;

public class WidgetMediano extends ActivityWidgetAbstract {

	@Override
	protected final Class<?> getServicio( ) {
		
		return ServicioWidget.class;
		
	}

	@Override
	protected Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}
	
}
