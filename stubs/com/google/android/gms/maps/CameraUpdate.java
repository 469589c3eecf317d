package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services' CameraUpdate (map renderer): the camera position to move to.
 */
public final class CameraUpdate {

	final CameraPosition posicion;

	CameraUpdate(final CameraPosition posicion) {
		this.posicion = posicion;
	}
}
