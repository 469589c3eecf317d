package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Play services' AdView (advertising service): a plain View with no height
 * that keeps its ad unit id and size and shows no advert. Plain stand-in, no network.
 */
public class AdView extends View {

	private String idUnidad;
	private AdSize tamano;

	public AdView(final Context context) {
		super(context);
	}

	public void setAdUnitId(final String id) {
		idUnidad = id;
	}

	public String getAdUnitId() {
		return idUnidad;
	}

	public void setAdSize(final AdSize tamano) {
		this.tamano = tamano;
	}

	public AdSize getAdSize() {
		return tamano;
	}

	public void loadAd(final AdRequest peticion) {
		Log.d("AdView", "loadAd " + idUnidad + " " + (peticion == null ? null : peticion.getContentUrl()));
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(final int anchoSpec, final int altoSpec) {
		setMeasuredDimension(getDefaultSize(0, anchoSpec), 0);
	}
}
