/*
 * Forecast screen whose only addition to the abstract forecast activity is giving itself as the
 * package context.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityPrediccionAbstract;

public final class PrediccionActivity extends ActivityPrediccionAbstract {
	
	@Override
    protected final Context getPackageContext( ) {
		
		return this;
		
	}
	
}
