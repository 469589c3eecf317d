/*
 * Opens the maps screen, waits for its first downloads, then switches to the radar view with the
 * container's second button. It checks the radar's list of places and follows a change of radar
 * from one place to another. It then starts the loop and records each new seek bar position until
 * three are seen. The waits poll the frames kept in MapasMeteorologicosForm's static methods,
 * which the screen fills as it downloads.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.weltefen.R;
import com.weltefen.mapas.MapasMeteorologicosForm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * A radar of the list, shown from its newest frame, and its loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class RadarTest {

	@Test
	public void bucleDeUnRadar() throws Exception {
		Pruebas.preparar();
		final MapasActivity mapas = MapasTest.abrirMapas();
		assertTrue(Pruebas.esperar(MapasTest::descargados));
		((LinearLayout) mapas.findViewById(R.id.button_container)).getChildAt(1).performClick();
		final ListView lista = mapas.findViewById(R.id.list);
		// The radar list holds three places, with Barcelona in row 1.
		assertEquals(3, lista.getAdapter().getCount());
		assertEquals("Barcelona", lista.getAdapter().getItem(1));
		// The wait needs both the end of the download and a frame 0 URL from the es_mad radar, so
		// the title is read only once the new radar's frames are in place.
		assertTrue(Pruebas.esperar(() -> MapasTest.descargados() && MapasMeteorologicosForm.getMapa(0).getUrl().contains("/radar/es_mad/")));
		assertEquals("Madrid", InicioTest.texto(mapas, R.id.localidad_marco));

		// Row 2 is Sevilla, so the next wait must see frames from the es_sev radar.
		Shadows.shadowOf(lista).performItemClick(2);
		assertTrue(Pruebas.esperar(() -> MapasTest.descargados() && MapasMeteorologicosForm.getMapa(0).getUrl().contains("/radar/es_sev/")));
		assertEquals("Sevilla", InicioTest.texto(mapas, R.id.localidad_marco));
		final SeekBar barra = mapas.findViewById(R.id.progreso);
		// ultimo is the index of the last frame, and the bar's maximum equals it: with 7 frames,
		// both are 6.
		final int ultimo = MapasMeteorologicosForm.cantidad() - 1;
		assertEquals(ultimo, barra.getMax());
		// The bar must rest on the newest frame, with an image drawn, before the loop is started.
		assertTrue(Pruebas.esperar(() -> barra.getProgress() == ultimo && ((ImageView) mapas.findViewById(R.id.mapa)).getDrawable() != null));

		// The loop goes on from the newest frame to the oldest, and on.
		mapas.findViewById(R.id.control).performClick();
		// vistos starts from the current position and gains an entry only when the bar moves.
		final List<Integer> vistos = new ArrayList<>(List.of(barra.getProgress()));
		Pruebas.esperar(() -> {
			if (barra.getProgress() != vistos.get(vistos.size() - 1)) {
				vistos.add(barra.getProgress());
			}
			return vistos.size() == 3;
		});
		// With one frame the bar never moves, so only [0] is seen; otherwise the loop wraps, for
		// example from 6 to 0 and then 1.
		assertEquals(ultimo == 0 ? List.of(0) : List.of(ultimo, 0, 1), vistos);
	}
}
