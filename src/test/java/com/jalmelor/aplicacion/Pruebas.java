package com.jalmelor.aplicacion;

import android.content.Context;
import dalvik.system.CloseGuard;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Paises;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the server and the Spanish SIM card of the start, the country profile whose
 * server a test can change, waiting for the app's background work, and the texts that a screen shows.
 */
final class Pruebas {

	private Pruebas() {
	}

	/** The weather server running, and a phone with a Spanish SIM card. */
	static Context preparar() throws Exception {
		Servidor.arrancar();
		// The app leaves cursors open; their warnings would bury what the tests print.
		CloseGuard.setEnabled(false);
		final Context contexto = RuntimeEnvironment.getApplication();
		Shadows.shadowOf((TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimCountryIso("es");
		return contexto;
	}

	/** The country profile in use, whose server address a test can change. */
	static Pais perfil() throws Exception {
		// The private static field is read by reflection; it returns the object the app itself
		// uses, so a changed server address applies at once.
		final Field campo = Paises.class.getDeclaredField("perfilSeleccionado");
		campo.setAccessible(true);
		return (Pais) campo.get(null);
	}

	/** Runs the main looper and waits for background work until the condition holds (at most 10 s). */
	static boolean esperar(final BooleanSupplier condicion) throws InterruptedException {
		// 200 rounds of 50 ms: about 10 s, plus the time the looper and the condition take.
		for (int i = 0; i < 200; i++) {
			// The looper runs before each check, so work posted to the main thread is seen, and a
			// condition already true returns without sleeping.
			ShadowLooper.idleMainLooper();
			if (condicion.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// Callers that ignore this use the loop as a fixed 10 s pause.
		return false;
	}

	/** The texts of the visible views under v, one per line, with their ids. */
	static String textos(final View v) {
		final StringBuilder texto = new StringBuilder();
		textos(v, texto);
		return texto.toString();
	}

	private static void textos(final View v, final StringBuilder texto) {
		// A hidden or gone view is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			String id = "";
			// Views with no id (View.NO_ID is -1) get an empty name.
			if (v.getId() > 0) {
				try {
					// Ids made at runtime have no entry name and throw; the text is still listed,
					// with an empty name.
					id = v.getResources().getResourceEntryName(v.getId());
				} catch (final Exception e) {
				}
			}
			texto.append(id).append(": ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				textos(((ViewGroup) v).getChildAt(i), texto);
			}
		}
	}
}
