/*
 * Maps screen. Its only addition to the abstract base is returning itself as the package context.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityMapasAbstract;

public final class MapasActivity extends ActivityMapasAbstract {

	@Override
	protected final Context getPackageContext( ) {
		
		return this;
		
	}

}
