package com.weltefen.utiles;

import android.content.Context;
import android.widget.Toast;

/**
 * Shorthands for showing a Toast with the short or long system duration.
 */
public final class Notificaciones {

	/**
	 * @param contexto Estado de la aplicación
	 */
	public static final void corta(String mensaje, Context contexto) {
		notificar(mensaje, contexto, Toast.LENGTH_SHORT);
	}

	public static final void larga(String mensaje, Context contexto) {
		notificar(mensaje, contexto, Toast.LENGTH_LONG);
	}

	/**
	 * @param contexto	Estado de la aplicación
	 * @param duracion 	Duración que se mostrará en pantalla el mensaje
	 */
	private static final void notificar(String mensaje, Context contexto, int duracion) {
		Toast.makeText(contexto, mensaje, duracion).show();
	}

}
