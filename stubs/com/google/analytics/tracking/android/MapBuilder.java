package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's MapBuilder (analytics service): builds the parameters of an
 * app view or an event hit.
 */
public class MapBuilder {

	private final Map<String, String> parametros = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public static MapBuilder createEvent(final String categoria, final String accion, final String etiqueta, final Long valor) {
		return new MapBuilder().set(Fields.HIT_TYPE, "event").set(Fields.EVENT_CATEGORY, categoria)
				.set(Fields.EVENT_ACTION, accion).set(Fields.EVENT_LABEL, etiqueta)
				.set(Fields.EVENT_VALUE, valor == null ? null : valor.toString());
	}

	public MapBuilder set(final String clave, final String valor) {
		if (valor != null) {
			parametros.put(clave, valor);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(parametros);
	}
}
