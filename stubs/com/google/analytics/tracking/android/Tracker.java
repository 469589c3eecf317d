package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

/**
 * Stand-in for Google Analytics v3's Tracker (analytics service): it keeps the fields set on it
 * and, in getEnviados() (not in the real API), every hit sent: the tracker's fields merged with the
 * hit's parameters. Nothing leaves the device; each hit is only logged.
 */
public class Tracker {

	private final Map<String, String> campos = new HashMap<String, String>();
	private final List<Map<String, String>> enviados = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	public synchronized void set(final String clave, final String valor) {
		campos.put(clave, valor);
	}

	public synchronized String get(final String clave) {
		return campos.get(clave);
	}

	public synchronized void send(final Map<String, String> parametros) {
		final Map<String, String> hit = new HashMap<String, String>(campos);
		hit.putAll(parametros);
		enviados.add(hit);
		Log.d("Tracker", "send " + hit);
	}

	public synchronized List<Map<String, String>> getEnviados() {
		return new ArrayList<Map<String, String>>(enviados);
	}
}
