/*
 * Callback interface with one method, cargadas, which receives a boolean.
 */
package com.weltefen.prediccion;

public interface LocalidadesDelegate {
	
	public abstract void cargadas(boolean primerPlano);
	
}
