/*
 * Drives the alerts tab through its map: the markers for each day, the popup with one province's
 * alerts, and a load interrupted by leaving the screen. Marker titles are province names, which
 * the two helpers use to list and find markers.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.weltefen.R;
import com.weltefen.alertas.Alertas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The alerts tab marks the provinces with alerts of each day on the map; a tap on a mark
 * shows that province's alerts, and the popup closes again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class AlertasTest {

	/**
	 * Returns titles in the order getMarkers gives them, which the list assertions compare
	 * exactly.
	 */
	private static List<String> provincias(final GoogleMap mapa) {
		final List<String> nombres = new ArrayList<>();
		for (final Marker marca : mapa.getMarkers()) {
			nombres.add(marca.getTitle());
		}
		return nombres;
	}

	/**
	 * Returns the first marker with that title, or null when no province has one.
	 */
	private static Marker marca(final GoogleMap mapa, final String provincia) {
		for (final Marker marca : mapa.getMarkers()) {
			if (marca.getTitle().equals(provincia)) {
				return marca;
			}
		}
		return null;
	}

	@Test
	public void marcasDeCadaDiaYAvisosDeUnaProvincia() throws Exception {
		Pruebas.preparar();
		final TiempoActivity tiempo = InicioTest.abrir("Madrid").get();
		// Tab 1 is the alerts tab.
		tiempo.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		final AlertasActivity alertas = TabsReales.hija(AlertasActivity.class);
		final GoogleMap mapa = ((SupportMapFragment) alertas.getSupportFragmentManager().findFragmentById(R.id.mapa))
				.getMap();
		// Markers arrive after a background load, so the check waits for the first ones.
		Pruebas.esperar(() -> !mapa.getMarkers().isEmpty());
		assertEquals(List.of("Madrid", "Sevilla"), provincias(mapa));

		mapa.clickMarker(marca(mapa, "Madrid"));
		final View popup = alertas.findViewById(R.id.poppy);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// The count in the title agrees with the two rows of the list below.
		assertEquals("2 alertas en Madrid", ((TextView) alertas.findViewById(R.id.titulo)).getText().toString());
		final ListView lista = alertas.findViewById(R.id.listView);
		assertEquals(2, lista.getAdapter().getCount());
		// The row of the first alert, handed back for the second.
		final View alerta = lista.getAdapter().getView(1, lista.getAdapter().getView(0, null, lista), lista);
		assertEquals("Viento", ((TextView) alerta.findViewById(R.id.fenomeno)).getText().toString());
		assertEquals("Metropolitana y Henares", ((TextView) alerta.findViewById(R.id.ambito)).getText().toString());
		alertas.findViewById(R.id.cerrar_dialogo).performClick();
		assertEquals(View.GONE, popup.getVisibility());

		// Each day button replaces the markers with that day's provinces, and the last button also
		// stays selected.
		alertas.findViewById(R.id.manana).findViewById(R.id.boton).performClick();
		assertEquals(List.of("Málaga", "A Coruña", "Las Palmas"), provincias(mapa));
		alertas.findViewById(R.id.pmanana).findViewById(R.id.boton).performClick();
		assertEquals(List.of("Valencia", "Zaragoza"), provincias(mapa));
		assertTrue(alertas.findViewById(R.id.pmanana).findViewById(R.id.boton).isSelected());

		mapa.clickMarker(marca(mapa, "Zaragoza"));
		assertEquals("1 alerta en Zaragoza", ((TextView) alertas.findViewById(R.id.titulo)).getText().toString());
		// Back closes an open popup rather than leaving the screen.
		alertas.onBackPressed();
		assertEquals(View.GONE, popup.getVisibility());
	}

	/** Left during its load and back within ten seconds: the second load's marks show. */
	@Test
	public void vueltaDuranteLaCarga() throws Exception {
		InicioTest.abrir("Madrid");
		// The stored alerts are emptied, so the screen has to load them.
		Alertas.setAlertas(new ArrayList<>());
		final ActivityController<AlertasActivity> pantalla = Robolectric.buildActivity(AlertasActivity.class).create()
				.start().postCreate(null).resume();
		final long inicio = System.currentTimeMillis();
		pantalla.pause().stop();
		Thread.sleep(2000);
		// Runs the tasks the main thread queued while the screen was stopped.
		ShadowLooper.idleMainLooper();
		pantalla.restart().start().resume();
		// Ten seconds after the first load began, the second one's answer is still on its way.
		Thread.sleep(10500 - (System.currentTimeMillis() - inicio));
		final GoogleMap mapa = ((SupportMapFragment) pantalla.get().getSupportFragmentManager().findFragmentById(R.id.mapa))
				.getMap();
		assertTrue(Pruebas.esperar(() -> !mapa.getMarkers().isEmpty()));
	}
}
