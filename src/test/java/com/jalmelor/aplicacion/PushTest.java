/*
 * Checks push alerts end to end against the local weather server, which registrado polls through
 * its tipo=12 query. A first start must register the phone with the alert places "102". The
 * options screen's alert switch then empties that list and restores it. An ordered RECEIVE
 * broadcast is sent to a manually registered NotificacionesPushReceiver, which starts
 * NotificacionesPushService. The test runs that service by hand and checks notification 1's text,
 * sound and vibration, and that the notification's saved intent opens the app on the alerts tab.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weltefen.R;
import com.weltefen.utiles.Configuracion;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Push alerts, from the registration to the notification's tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class PushTest {

	/** Whether the server holds this phone's registration (tipo=12&consulta=1) with these alert places. */
	private static boolean registrado(final String alertas) {
		try (InputStream in = new URL("http://localhost:" + Servidor.PUERTO + "/peticionMovil.php?tipo=12&consulta=1").openStream()) {
			final String todo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Finds this phone's entry by its registration id.
			final int i = todo.indexOf("id=\"" + Configuracion.getIdRegistro() + "\"");
			// Only the attributes up to the end of that entry are checked. A missing "/>" makes
			// substring throw, and that ends up as false.
			return i >= 0 && todo.substring(i, todo.indexOf("/>", i)).contains("alertas=\"" + alertas + "\"");
		} catch (final Exception e) {
			// Any failure, including the server not answering yet, counts as not registered, so
			// esperar keeps polling.
			return false;
		}
	}

	@Test
	public void registraSuscribeYNotifica() throws Exception {
		final Context c = Pruebas.preparar();
		WidgetTiempoTest.primeraVez();
		final Activity tiempo = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		assertTrue(Pruebas.esperar(() -> registrado("102")));

		// The option off empties the subscription; on again, it follows the pinned places.
		tiempo.findViewById(R.id.configuracion).performClick();
		// Builds the options screen from the intent the click started.
		final Activity opciones = Robolectric.buildActivity(OpcionesActivity.class, Shadows.shadowOf(tiempo).getNextStartedActivity()).setup().get();
		opciones.findViewById(R.id.alertas).performClick();
		assertTrue(Pruebas.esperar(() -> registrado("")));
		opciones.findViewById(R.id.alertas).performClick();
		assertTrue(Pruebas.esperar(() -> registrado("102")));

		// A push as Play services delivers it (an ordered broadcast; Robolectric delivers those to
		// registered receivers): the receiver hands it to the service, which notifies.
		c.registerReceiver(new NotificacionesPushReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
		// The category is the app's package, and the extra "mensaje" is the text expected in the
		// notification.
		c.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(c.getPackageName()).putExtra("mensaje", "Aviso amarillo por viento"), null);
		Pruebas.esperar(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		final Intent entregado = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificacionesPushService.class.getName(), entregado.getComponent().getClassName());
		// Runs the intent service's handler synchronously on the intent the receiver delivered.
		Robolectric.buildIntentService(NotificacionesPushService.class, entregado).create().handleIntent();
		final Notification aviso = Shadows.shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Aviso amarillo por viento", Shadows.shadowOf(aviso).getContentText());
		// The sound is the app's raw trueno resource as an android.resource URI.
		assertEquals("android.resource://" + c.getPackageName() + "/" + R.raw.trueno, String.valueOf(aviso.sound));
		// Only vibration comes from the defaults.
		assertEquals(Notification.DEFAULT_VIBRATE, aviso.defaults);

		// Its tap opens the app on the Alerts tab.
		final Intent toque = Shadows.shadowOf(aviso.contentIntent).getSavedIntent();
		final TabActivity abierta = (TabActivity) Robolectric.buildActivity(TiempoActivity.class, toque).setup().get();
		assertEquals("alertas", abierta.getTabHost().getCurrentTabTag());
	}
}
