/*
 * Callback that Recargar calls on the main thread with the forecast and a success flag.
 */
package com.weltefen.prediccion;

public interface PrediccionDelegate {
	
	public abstract void recargada(Prediccion prediccion,boolean recargada);
	
}
