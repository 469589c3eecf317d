/*
 * Callback taking a Localidad and a boolean flag; Localidad implements it itself.
 */
package com.weltefen.prediccion;

public interface LocalidadDelegate {
	public void actualizada(Localidad localidad,boolean terminado);

}
