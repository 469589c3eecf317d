/*
 * Callback that Publicidad invokes on the main thread after each refresh attempt.
 */
package com.weltefen.utiles;

public interface PublicidadDelegate {
	void actualizada(Publicidad publicidad, boolean exito);
}
