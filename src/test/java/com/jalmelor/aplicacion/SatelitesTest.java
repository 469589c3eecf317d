package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weltefen.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Job 22: the satellite list grouped by type, the first image shown, then one the user picks.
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
		assertTrue(Pruebas.esperar(() -> lista.getAdapter().getCount() == 12
				&& "Europa Infrarrojo".equals(InicioTest.texto(mapas, R.id.localidad_marco)) && imagen.getDrawable() != null));
		final List<Object> filas = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			filas.add(lista.getAdapter().getItem(i));
		}
		assertEquals(List.of("Infrarrojos", "Europa Infrarrojo", "Península Ibérica Infrarrojo", "Canarias Infrarrojo",
				"Visible", "Europa Visible", "Península Ibérica Visible", "Canarias Visible", "Vapor de agua",
				"Europa Vapor de agua", "Península Ibérica Vapor de agua", "Canarias Vapor de agua"), filas);

		final Drawable primera = imagen.getDrawable();
		Shadows.shadowOf(lista).performItemClick(6);
		assertEquals("Península Ibérica Visible", InicioTest.texto(mapas, R.id.localidad_marco));
		assertTrue(Pruebas.esperar(() -> imagen.getDrawable() != primera));
		assertEquals(400, imagen.getDrawable().getIntrinsicWidth());
	}
}
