/*
 * Clock widget provider that gives its abstract base ServicioWidgetReloj as the service class and
 * TiempoActivity as the activity class.
 */
package com.jalmelor.aplicacion;

import com.weltefen.widget.ActivityWidgetRelojAbstract;

public class WidgetReloj extends ActivityWidgetRelojAbstract {

	@Override
	protected final Class<?> getServicioReloj( ) {
		
		return ServicioWidgetReloj.class;
		
	}

	@Override
	protected Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}
	
}
