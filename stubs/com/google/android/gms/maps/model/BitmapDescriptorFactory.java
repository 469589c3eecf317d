package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services' BitmapDescriptorFactory (map renderer): fromBitmap and
 * fromResource only.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(final Bitmap imagen) {
		return new BitmapDescriptor(imagen, 0);
	}

	public static BitmapDescriptor fromResource(final int recurso) {
		return new BitmapDescriptor(null, recurso);
	}
}
