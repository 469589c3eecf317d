/*
 * Options screen. It gives itself as the package context and its own class as the options
 * activity, so the base can refer back to this concrete screen.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityOpcionesAbstract;

public final class OpcionesActivity extends ActivityOpcionesAbstract {
	
	@Override
    protected final Context getPackageContext( ) {
		
		return this;
		
	}

	@Override
	protected final Class<?> getOpcionesActivity( ) {
		
		return OpcionesActivity.class;
		
	}

}
