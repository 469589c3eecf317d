package com.weltefen.utiles;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.weltefen.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Utilidades comunes: estado de la red, peticiones de anuncios, salida con doble pulsación y
 * suscripción a las alertas push.
 */
public final class Util {

	/** Momento de la última pulsación de atrás */
	private static long ultimaPulsacion;

	/**
	 * Si hay alguna conexión activa.
	 */
	public static boolean isOnline(Context contexto) {
		// getActiveNetworkInfo returns null when there is no network at all.
		NetworkInfo red = ((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	/**
	 * Si la conexión activa es wifi.
	 */
	public static boolean isWifiConect(Context contexto) {
		NetworkInfo red = ((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return red != null && red.isConnected() && red.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Petición de anuncio para la página de la localidad.
	 */
	public static AdRequest creaRequest(String url) {
		AdRequest.Builder peticion = new AdRequest.Builder();
		// La url de contenido no puede ser vacía.
		if (url != null && !url.equals("")) {
			peticion.setContentUrl(url);
		}
		return peticion.build();
	}

	/**
	 * La primera pulsación de atrás avisa; una segunda antes de 3 segundos cierra la pantalla.
	 */
	public static void cerrarConRetardo(Activity actividad) {
		long ahora = System.currentTimeMillis();
		// ultimaPulsacion is static, so the 3-second window spans activities. It starts at 0, so
		// the first press always warns.
		if ((ahora - ultimaPulsacion) > 3000) {
			Toast.makeText(actividad, actividad.getResources().getString(R.string.salida), Toast.LENGTH_LONG).show();
			ultimaPulsacion = ahora;
		} else {
			actividad.finish();
		}
	}

	/**
	 * Indica al servidor, en segundo plano, qué localidades fijas siguen las alertas push (tipo 12,
	 * como ActivityTiempoAbstract.sendRegistrationIdToBackend). Una lista vacía es ninguna.
	 */
	public static void peticionServidorNotificaciones(final String ids) {
		final String idRegistro = Configuracion.getIdRegistro();
		// Sin registro no hay a quién suscribir.
		if (idRegistro != null && !idRegistro.equals("")) {
			// The request runs on its own thread, away from the main thread, and its answer is not
			// used.
			new Thread() {
				public void run() {
					// Pattern "Z" gives the sign and four digits: "-0300" gives tz 3 and sign "-",
					// which is sent as tz=-3.
					SimpleDateFormat formato = new SimpleDateFormat("Z", Locale.ENGLISH);
					String zona = formato.format(Calendar.getInstance().getTime());
					// "+0530" da 5: solo horas enteras; el signo se toma del primer carácter.
					int tz = Integer.valueOf(zona.substring(1)) / 100;
					String signo = (zona.charAt(0) == '-') ? "-" : "";
					PeticionURL.peticionXMLInterpretada(Paises.getPeticion() + "?tipo=12&plataforma=1&id=" + idRegistro
							+ "&alertas=" + ids + "&tz=" + signo + tz);
				}
			}.start();
		}
	}

}
