/*
 * Concrete alerts screen. It gives the abstract alerts activity itself as the package context and
 * OpcionesActivity as the options class.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityAlertasAbstract;

public final class AlertasActivity extends ActivityAlertasAbstract {

	@Override
    protected final Context getPackageContext( ) {
		
		return this;
		
	}

	protected final Class<?> getOpcionesActivity( ) {
		
		return OpcionesActivity.class;
		
	}
    
}
