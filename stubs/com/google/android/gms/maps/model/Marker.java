package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker (map renderer): a marker that GoogleMap.addMarker
 * made from its options; it keeps their title and position.
 */
public final class Marker {

	private final MarkerOptions opciones;

	public Marker(final MarkerOptions opciones) {
		this.opciones = opciones;
	}

	public String getTitle() {
		return opciones.getTitle();
	}

	public LatLng getPosition() {
		return opciones.getPosition();
	}
}
