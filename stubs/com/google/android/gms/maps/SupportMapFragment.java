package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' SupportMapFragment (map renderer): a support Fragment whose
 * view is an empty FrameLayout; getMap() returns this fragment's GoogleMap.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mapa;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// This is never null here, even before the view exists, whereas the real getMap can return
		// null.
		if (mapa == null) {
			mapa = new GoogleMap();
		}
		return mapa;
	}
}
