/*
 * Callbacks from Satelites: one after the satellite list has been replaced, one with each
 * downloaded image.
 */
package com.weltefen.radar;

import android.graphics.drawable.Drawable;

public interface SatelitesDelegate {
	public void descargadoSatelite();
	public void descargadoSateliteImagen(Drawable imagen);
}
