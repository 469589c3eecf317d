package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.utiles.DB;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The options screen, opened from the main screen's button; on leaving it the main screen
 * restarts with the forecast in the new units and language, and every choice is in its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class OpcionesTest {

	/** Opens an option's list and taps a row, as the user does. */
	static void elegir(final Activity opciones, final int opcion, final int fila) {
		opciones.findViewById(opcion).performClick();
		Shadows.shadowOf((ListView) opciones.findViewById(R.id.lista_switch)).performItemClick(fila);
	}

	static Map<Integer, Integer> configuracion() {
		final Map<Integer, Integer> filas = new HashMap<>();
		final SQLiteDatabase db = DB.iniciar(TabsReales.hija(PrediccionActivity.class));
		final Cursor c = db.rawQuery("SELECT id, valor FROM configuracion", null);
		while (c.moveToNext()) {
			filas.put(c.getInt(0), c.getInt(1));
		}
		c.close();
		db.close();
		return filas;
	}

	@Test
	public void cambiaLasOpcionesYLaPantallaPrincipalLasMuestra() throws Exception {
		Pruebas.preparar();
		final ActivityController<TiempoActivity> tiempo = InicioTest.abrir("Madrid");
		tiempo.get().getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		tiempo.get().findViewById(R.id.configuracion).performClick();
		final Intent peticion = Shadows.shadowOf((Activity) tiempo.get()).getNextStartedActivity();
		ActivityController<OpcionesActivity> pantalla = Robolectric.buildActivity(OpcionesActivity.class, peticion).setup();
		Activity opciones = pantalla.get();
		for (final int opcion : new int[] { R.id.temperatura, R.id.velocidad, R.id.lluvia, R.id.presion,
				R.id.cota_nieve, R.id.activar_audio }) {
			elegir(opciones, opcion, 1);
		}
		assertEquals("Fahrenheit (ºF)", ((TextView) opciones.findViewById(R.id.text_temp)).getText().toString());
		assertEquals("Sonido del sistema", ((TextView) opciones.findViewById(R.id.text_aud)).getText().toString());
		for (final int casilla : new int[] { R.id.graficas, R.id.stermica, R.id.actualiza_wifi, R.id.vibracion,
				R.id.alertas }) {
			opciones.findViewById(casilla).performClick();
		}
		// With alert notifications off their vibration cannot be changed; on again, the toast names
		// the provinces of the pinned places.
		assertFalse(opciones.findViewById(R.id.vibracion).isEnabled());
		opciones.findViewById(R.id.alertas).performClick();
		assertTrue(opciones.findViewById(R.id.vibracion).isEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Madrid"));

		// English restarts the options screen in English; there France is the 6th country.
		elegir(opciones, R.id.idioma, 3);
		assertTrue(opciones.isFinishing());
		pantalla.pause().stop().destroy();
		pantalla = Robolectric.buildActivity(OpcionesActivity.class, Shadows.shadowOf(opciones).getNextStartedActivity())
				.setup();
		opciones = pantalla.get();
		assertEquals("Settings", ((TextView) opciones.findViewById(R.id.textView4)).getText().toString());
		elegir(opciones, R.id.pais, 5);
		assertEquals("France", ((TextView) opciones.findViewById(R.id.text_pais)).getText().toString());
		opciones.findViewById(R.id.volver).performClick();
		assertTrue(opciones.isFinishing());
		pantalla.pause().stop().destroy();

		// Back on the main screen: it restarts on the same tab, with the forecast in the new units
		// and language.
		Shadows.shadowOf((Activity) tiempo.get()).receiveResult(peticion, Shadows.shadowOf(opciones).getResultCode(),
				Shadows.shadowOf(opciones).getResultIntent());
		final Intent reinicio = Shadows.shadowOf((Activity) tiempo.get()).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), reinicio.getComponent().getClassName());
		tiempo.pause().stop().destroy();
		final TiempoActivity nueva = Robolectric.buildActivity(TiempoActivity.class, reinicio).setup().get();
		assertEquals(1, nueva.getTabHost().getCurrentTab());
		nueva.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
		final Activity prediccion = TabsReales.hija(PrediccionActivity.class);
		Pruebas.esperar(() -> Pruebas.textos(prediccion.getWindow().getDecorView()).contains("dia: Today"));
		final String textos = Pruebas.textos(prediccion.getWindow().getDecorView());
		for (final String texto : new String[] { "dia: Today", "ºF\n", "viento_simbolo: m/s", "in\n", "mmHG\n",
				"ft\n" }) {
			assertTrue(texto + " in\n" + textos, textos.contains(texto));
		}

		// Each choice in its row of configuracion, read again on the next start.
		final Map<Integer, Integer> filas = configuracion();
		final int[][] esperadas = { { 2, 3 }, { 3, 1 }, { 4, 1 }, { 11, 1 }, { 12, 1 }, { 17, 1 }, { 9, 2 },
				{ 5, 0 }, { 6, 1 }, { 16, 1 }, { 15, 0 }, { 13, 1 }, { 14, 1 } };
		for (final int[] fila : esperadas) {
			assertEquals("fila " + fila[0], fila[1], (int) filas.get(fila[0]));
		}
	}

	/** On an English phone, Spanish and then the system's language: the options come back in English. */
	@Test
	@Config(qualifiers = "en")
	public void idiomaDelSistema() throws Exception {
		InicioTest.abrir("Madrid");
		Activity opciones = Robolectric.buildActivity(OpcionesActivity.class).setup().get();
		for (final int fila : new int[] { 4, 0 }) {
			elegir(opciones, R.id.idioma, fila);
			opciones = Robolectric.buildActivity(OpcionesActivity.class, Shadows.shadowOf(opciones).getNextStartedActivity())
					.setup().get();
		}
		assertEquals("Settings", ((TextView) opciones.findViewById(R.id.textView4)).getText().toString());
	}
}
