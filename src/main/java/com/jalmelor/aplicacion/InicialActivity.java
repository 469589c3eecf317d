/*
 * Initial screen. It gives its abstract base itself as the context and its own class as the
 * initial-activity class.
 */
package com.jalmelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityInicialAbstract;

public class InicialActivity extends ActivityInicialAbstract {
	
	protected final Context getPackageContext( ) {
		
		return this;
		
	}
	
    protected final Class<?> getInicialActivity ( ) {
		
		return InicialActivity.class;
		
	}
    
}
