/*
 * Opens the maps screen and switches to the satellite view with the container's third button. It
 * checks the grouped list and the first image, then picks another satellite and waits for its
 * image. Through reflection, it puts an image on a local port that gives no answer into the
 * options fragment's list. It picks that image two seconds later and checks that the wait dialog
 * survives the earlier limits. It then changes the country, opens a new main screen and checks
 * that its satellite list is shorter.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weltefen.R;
import com.weltefen.controladores.OpcionesGeneralFragment;
import com.weltefen.radar.Satelite;
import com.weltefen.radar.Satelites;
import com.weltefen.utiles.Paises;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The satellite list grouped by type, the first image shown, then one the user picks; a slow
 * image, and another country's shorter list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class SatelitesTest {

	@Test
	public void listaEImagenDeSatelite() throws Exception {
		Pruebas.preparar();
		final MapasActivity mapas = MapasTest.abrirMapas();
		assertTrue(Pruebas.esperar(MapasTest::descargados));
		((LinearLayout) mapas.findViewById(R.id.button_container)).getChildAt(2).performClick();
		final ListView lista = mapas.findViewById(R.id.list);
		final ImageView imagen = mapas.findViewById(R.id.mapa);
		// All three must hold together: rows loaded, first satellite named in the title, image
		// drawn.
		assertTrue(Pruebas.esperar(() -> lista.getAdapter().getCount() == 12
				&& "Europa Infrarrojo".equals(InicioTest.texto(mapas, R.id.localidad_marco)) && imagen.getDrawable() != null));
		final List<Object> filas = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			filas.add(lista.getAdapter().getItem(i));
		}
		// Each type header is followed by its three places, so 12 rows hold 3 headers and 9
		// satellites.
		assertEquals(List.of("Infrarrojos", "Europa Infrarrojo", "Península Ibérica Infrarrojo", "Canarias Infrarrojo",
				"Visible", "Europa Visible", "Península Ibérica Visible", "Canarias Visible", "Vapor de agua",
				"Europa Vapor de agua", "Península Ibérica Vapor de agua", "Canarias Vapor de agua"), filas);

		final Drawable primera = imagen.getDrawable();
		Shadows.shadowOf(lista).performItemClick(6);
		assertEquals("Península Ibérica Visible", InicioTest.texto(mapas, R.id.localidad_marco));
		// The new image replaces the drawable object, so a reference comparison shows that it
		// arrived.
		assertTrue(Pruebas.esperar(() -> imagen.getDrawable() != primera));
		assertEquals(400, imagen.getDrawable().getIntrinsicWidth());
		// mostrada is the moment the earlier loads' time limits are counted from.
		final long mostrada = System.currentTimeMillis();

		// A slow image picked 2 s later still loads when the earlier ones' 10 s limits run out.
		final Field campo = OpcionesGeneralFragment.class.getDeclaredField("satelites");
		campo.setAccessible(true);
		// The fragment's list holds only satellites, without headers, so list index 8 matches row
		// 11 (11 minus 3 headers).
		final List<Satelite> satelites = ((Satelites) campo.get(mapas.getSupportFragmentManager().findFragmentByTag("opciones"))).getSatelites();
		satelites.set(8, new Satelite("Canarias Vapor de agua", "http://localhost:"
				+ ConexionLentaTest.sinRespuesta().getLocalPort() + "/imagen.png", 3));
		// The pause makes the slow pick come 2 s after the earlier ones, so their limits run out
		// first.
		Thread.sleep(2000);
		// A view for row 11 is built from the adapter and passed to the click, which reaches the
		// list's own item listener.
		lista.performItemClick(lista.getAdapter().getView(11, null, lista), 11, 11);
		// The latest dialog is the wait dialog opened by the pick of row 11.
		final Dialog espera = ShadowDialog.getLatestDialog();
		// The sleep lasts until 11 s after mostrada, 1 s past the earlier 10 s limits. Idling the
		// looper then runs any timeout they posted, so a dialog still showing means no such
		// timeout closed it.
		Thread.sleep(mostrada + 11000 - System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		assertTrue(espera.isShowing());

		// In France, with six images, the first is shown instead of the ninth.
		Paises.setPaisSeleccionadoIndice(1);
		Paises.guardar(mapas);
		Robolectric.buildActivity(TiempoActivity.class).setup().get().getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		final MapasActivity francia = TabsReales.hija(MapasActivity.class);
		assertTrue(Pruebas.esperar(() -> "Europa Infrarrojo".equals(InicioTest.texto(francia, R.id.localidad_marco))));
		// The new country's list has 9 rows against the 12 seen before, so the stored pick falls
		// back to the first satellite, as the title check before shows.
		assertEquals(9, ((ListView) francia.findViewById(R.id.list)).getAdapter().getCount());
	}
}
