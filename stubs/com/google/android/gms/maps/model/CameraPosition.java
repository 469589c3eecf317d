package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' CameraPosition (map renderer): target and zoom, made by its
 * Builder.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	private CameraPosition(final LatLng objetivo, final float zoom) {
		target = objetivo;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng objetivo;
		private float zoom;

		public Builder target(final LatLng objetivo) {
			this.objetivo = objetivo;
			return this;
		}

		public Builder zoom(final float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			// A missing target stays null here, whereas the real CameraPosition rejects a null
			// target.
			return new CameraPosition(objetivo, zoom);
		}
	}
}
