/*
 * Callback contract that receives an array of search results once a lookup finishes.
 */
package com.weltefen.prediccion;

public interface BuscadorDelegate {
	public void procesoTerminado(ResultadoBuscador[] resultado);
}
