package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services' BitmapDescriptor (map renderer): keeps the marker image, a
 * bitmap or a drawable resource id.
 */
public final class BitmapDescriptor {

	final Bitmap imagen;
	final int recurso;

	BitmapDescriptor(final Bitmap imagen, final int recurso) {
		this.imagen = imagen;
		this.recurso = recurso;
	}
}
