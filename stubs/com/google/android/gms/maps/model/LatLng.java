package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' LatLng (map renderer): a latitude and longitude pair.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(final double latitud, final double longitud) {
		// The values are kept as given here, whereas the real LatLng clamps latitude to [-90, 90]
		// and wraps longitude into [-180, 180).
		latitude = latitud;
		longitude = longitud;
	}
}
