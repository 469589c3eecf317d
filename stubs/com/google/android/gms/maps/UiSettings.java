package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings (map renderer): the my-location button flag.
 */
public final class UiSettings {

	private boolean botonUbicacion = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(final boolean activo) {
		botonUbicacion = activo;
	}

	public boolean isMyLocationButtonEnabled() {
		return botonUbicacion;
	}
}
