/*
 * Only position, title and icon; Google's MarkerOptions has many more settings.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions (map renderer): position, title and icon.
 */
public final class MarkerOptions {

	private LatLng posicion;
	private String titulo;
	private BitmapDescriptor icono;

	public MarkerOptions position(final LatLng posicion) {
		this.posicion = posicion;
		return this;
	}

	public MarkerOptions title(final String titulo) {
		this.titulo = titulo;
		return this;
	}

	public MarkerOptions icon(final BitmapDescriptor icono) {
		this.icono = icono;
		return this;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public String getTitle() {
		return titulo;
	}

	public BitmapDescriptor getIcon() {
		return icono;
	}
}
