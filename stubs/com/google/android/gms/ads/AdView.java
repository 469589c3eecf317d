package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' AdView (advertising service): it keeps its ad unit id and
 * size and shows no advert, only a plain grey box of its size's height with the word "Anuncio" and
 * the unit id. Plain stand-in, no network.
 */
public class AdView extends TextView {

	private String idUnidad;
	private AdSize tamano;

	public AdView(final Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void setAdUnitId(final String id) {
		idUnidad = id;
		setText("Anuncio " + id);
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
		// This logs even when no size or unit id is set, whereas the real AdView throws
		// IllegalStateException if either is missing.
		Log.d("AdView", "loadAd " + idUnidad + " " + (peticion == null ? null : peticion.getContentUrl()));
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(final int anchoSpec, final int altoSpec) {
		setMeasuredDimension(getDefaultSize(0, anchoSpec),
				tamano == null ? 0 : Math.round(tamano.alto * getResources().getDisplayMetrics().density));
	}
}
