/*
 * Main weather screen and hub of this package's classes. It returns the concrete classes for
 * forecast, alerts, maps, options, the initial screen and itself, so the abstract base can refer
 * to them without depending on this package. It also names ServicioWidget and ServicioWidgetReloj
 * as the normal and clock widget services, which are the same services the widget providers use.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityTiempoAbstract;

public final class TiempoActivity extends ActivityTiempoAbstract {
	
	protected final Context getPackageContext( ) {
		
		return this;
		
	}

	@Override
	protected final Class<?> getPrediccionActivity( ) {
		
		return PrediccionActivity.class;
		
	}

	@Override
	protected final Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}

	@Override
	protected final Class<?> getAlertasActivity( ) {
		
		return AlertasActivity.class;
		
	}

	@Override
	protected final Class<?> getMapasActivity ( ) {
		
		return MapasActivity.class;
		
	}

	@Override
	protected final Class<?> getOpcionesActivity( ) {
		
		return OpcionesActivity.class;
		
	}

	@Override
    protected final Class<?> getInicialActivity ( ) {
		
		return InicialActivity.class;
		
	}
	
	protected final Class<?> getServicio() {
    	
    	return ServicioWidget.class;
    	
    }
    
    protected final Class<?> getServicioReloj() {
    	
    	return ServicioWidgetReloj.class;
    	
    }
	
}
