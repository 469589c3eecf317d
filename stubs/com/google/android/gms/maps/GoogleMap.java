package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Play services' GoogleMap (map renderer): it draws no map and keeps what
 * the app gives it (camera, markers, marker-click listener, my-location flags).
 * Not in the real API: getMarkers() returns the markers added since the last clear(), and
 * clickMarker(Marker) stands for a user's tap on a marker (it calls the click listener).
 */
public final class GoogleMap {

	private final List<Marker> marcadores = new ArrayList<Marker>();
	private final UiSettings ajustes = new UiSettings();
	private CameraPosition camara;
	private boolean miUbicacion;
	private OnMarkerClickListener escuchador;

	GoogleMap() {
	}

	public void animateCamera(final CameraUpdate actualizacion) {
		// The camera moves at once here, whereas the real map animates and reaches the target only
		// later.
		camara = actualizacion.posicion;
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public void setMyLocationEnabled(final boolean activo) {
		miUbicacion = activo;
	}

	public boolean isMyLocationEnabled() {
		return miUbicacion;
	}

	public UiSettings getUiSettings() {
		return ajustes;
	}

	public void clear() {
		marcadores.clear();
	}

	public Marker addMarker(final MarkerOptions opciones) {
		final Marker marcador = new Marker(opciones);
		marcadores.add(marcador);
		return marcador;
	}

	public void setOnMarkerClickListener(final OnMarkerClickListener escuchador) {
		this.escuchador = escuchador;
	}

	public List<Marker> getMarkers() {
		return marcadores;
	}

	public boolean clickMarker(final Marker marcador) {
		return escuchador != null && escuchador.onMarkerClick(marcador);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
