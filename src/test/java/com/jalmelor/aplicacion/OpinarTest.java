/*
 * Drives the rate-us prompt through three simulated new processes, answering it once with each of
 * its three buttons. Each round follows the same steps. abrir stores 31 as the counter, resets a
 * static start flag so the main screen starts as if fresh, and checks that the prompt appears
 * late. responder clicks a button, then waits until the configuracion table holds the stored
 * answer and reads the last analytics event. The three rounds must run in this order: abrir spots
 * the new prompt only by comparing it with the latest dialog left by the round before.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.AplicacionAbstract;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate-us prompt, 10 s after the start once the counter passed 30, and its three answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class OpinarTest {

	/** The counter kept in configuracion row 7. */
	private static int contador(final Context c) {
		// Requires row 7 to exist: moveToFirst is not checked, so on an empty result getInt throws
		// instead of returning a default.
		final Cursor cursor = DB.iniciar(c).rawQuery("SELECT valor FROM configuracion WHERE id=7", new String[] {});
		cursor.moveToFirst();
		final int valor = cursor.getInt(0);
		cursor.close();
		return valor;
	}

	/** A new process after 31 starts: the main screen, and the prompt 10 s later, not before. */
	private static Activity abrir(final Context c) throws Exception {
		Configuracion.cambiarOpinar(31, c);
		// Clears the private static flag by reflection so the next TiempoActivity build runs its
		// first-start work again, as a new process would.
		final Field inicializado = ActivityTiempoAbstract.class.getDeclaredField("inicializado");
		inicializado.setAccessible(true);
		inicializado.set(null, false);
		// Identity of the last dialog so far, possibly from an earlier round or null; a new prompt
		// is recognised only by being a different object.
		final AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
		final Activity tiempo = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		// Sleeping does not run the main looper, so after 8 s no prompt may exist yet; the wait
		// that follows idles the looper for up to another 10 s.
		Thread.sleep(8000);
		assertSame(anterior, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior));
		final AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.getString(R.string.opina_puntuanos), Shadows.shadowOf(dialogo).getTitle().toString());
		assertEquals(c.getString(R.string.opina_mensaje), ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
		return tiempo;
	}

	/** Presses a button of the prompt; its answer is kept 10 s later. Returns the event it sent. */
	private static String responder(final Context c, final int boton, final int guardado) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
		// Two waits of up to 10 s each, because the answer is only kept after a delay of about
		// that length.
		assertTrue(Pruebas.esperar(() -> contador(c) == guardado) || Pruebas.esperar(() -> contador(c) == guardado));
		assertEquals(guardado, Configuracion.getOpinar());
		// The newest of the tracker's sent hits; its category, action and label are joined with
		// spaces, as in "1 opinar luego".
		final Map<String, String> evento = AplicacionAbstract.getGaTracker().getEnviados()
				.get(AplicacionAbstract.getGaTracker().getEnviados().size() - 1);
		return evento.get("&ec") + " " + evento.get("&ea") + " " + evento.get("&el");
	}

	@Test
	public void preguntaYGuardaCadaRespuesta() throws Exception {
		final Context c = Pruebas.preparar();
		WidgetTiempoTest.primeraVez();

		abrir(c);
		// Neutral means later: the stored value falls from 31 to 0.
		assertEquals("1 opinar luego", responder(c, DialogInterface.BUTTON_NEUTRAL, 0));

		final Activity tiempo = abrir(c);
		// Positive stores -1 and starts a view intent for the store page.
		assertEquals("1 opinar opinar", responder(c, DialogInterface.BUTTON_POSITIVE, -1));
		final Intent tienda = Shadows.shadowOf(tiempo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("market://details?id=aplicacion.tiempo", tienda.getDataString());

		abrir(c);
		// Negative stores -2.
		assertEquals("1 opinar ignorar", responder(c, DialogInterface.BUTTON_NEGATIVE, -2));
	}
}
