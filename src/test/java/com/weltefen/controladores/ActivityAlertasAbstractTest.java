/*
 * Builds alert days from an XML string with the JDK's DOM parser and hands them to Alertas' static
 * setter. It then opens the alert screen and reads the markers of its map fragment. Each marker's
 * icon is checked through reflection on the BitmapDescriptor held in the marker's options. A
 * resource id is expected for a single alert and a drawn image for more than one.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalmelor.aplicacion.AlertasActivity;
import com.jalmelor.aplicacion.TiempoActivity;
import com.weltefen.R;
import com.weltefen.alertas.Alertas;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Node;

/**
 * The mark of each province shows its level (riesgo_1..3, riesgo_0 for any other) or, with more
 * than one alert, a drawn badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ActivityAlertasAbstractTest {

	/**
	 * Reads the marker's private "opciones" field, then the named private field of its icon's
	 * descriptor: "recurso" for a drawable resource id, or "imagen" for a drawn bitmap.
	 */
	private static Object icono(final Marker marca, final String campo) throws Exception {
		final Field opciones = Marker.class.getDeclaredField("opciones");
		opciones.setAccessible(true);
		final Field valor = BitmapDescriptor.class.getDeclaredField(campo);
		valor.setAccessible(true);
		return valor.get(((MarkerOptions) opciones.get(marca)).getIcon());
	}

	/**
	 * Every alert gets the province's own level, so the two agree; provincia(5, 2, 2) gives P5 two
	 * alerts at level 2.
	 */
	private static String provincia(final int id, final int cantidad, final int riesgo) {
		final StringBuilder texto = new StringBuilder("<provincia id=\"" + id + "\" nombre=\"P" + id + "\" cantidad=\""
				+ cantidad + "\" longitud=\"-3\" latitud=\"40\" riesgo=\"" + riesgo + "\">");
		for (int i = 0; i < cantidad; i++) {
			texto.append("<alerta fenomeno=\"F\" riesgo=\"" + riesgo + "\" ambito=\"A\" comienzo=\"\" fin=\"\""
					+ " probabilidad=\"\" comentario=\"\" actualizacion=\"12/12/2026 05:00\"/>");
		}
		return texto.append("</provincia>").toString();
	}

	@Test
	public void marcaSegunNivelYCantidad() throws Exception {
		Robolectric.buildActivity(TiempoActivity.class).setup();
		// P1 to P3 have one alert at levels 1 to 3, P4 has one at level 0, and P5 has two. Two
		// empty days follow.
		final String xml = "<alertas><dia cantidad=\"6\">" + provincia(1, 1, 1) + provincia(2, 1, 2) + provincia(3, 1, 3)
				+ provincia(4, 1, 0) + provincia(5, 2, 2) + "</dia><dia/><dia/></alertas>";
		// The string has no whitespace between elements, so every sibling of the root's first
		// child is a dia element that Alertas can read.
		Node dia = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getFirstChild();
		final ArrayList<Alertas> dias = new ArrayList<>();
		for (; dia != null; dia = dia.getNextSibling()) {
			dias.add(new Alertas(dia));
		}
		Alertas.setAlertas(dias);

		final AlertasActivity alertas = Robolectric.buildActivity(AlertasActivity.class).setup().get();
		final GoogleMap mapa = ((SupportMapFragment) alertas.getSupportFragmentManager().findFragmentById(R.id.mapa))
				.getMap();
		// There is one marker per province, in document order, which the index-based checks rely
		// on.
		assertEquals(5, mapa.getMarkers().size());
		// The resources follow P1 to P4, so the level 0 province maps to riesgo_0.
		final int[] recursos = { R.drawable.riesgo_1, R.drawable.riesgo_2, R.drawable.riesgo_3, R.drawable.riesgo_0 };
		for (int i = 0; i < 4; i++) {
			assertEquals("P" + (i + 1), recursos[i], icono(mapa.getMarkers().get(i), "recurso"));
		}
		// P5 has more than one alert, so its icon holds a drawn image rather than a resource.
		assertNotNull(icono(mapa.getMarkers().get(4), "imagen"));
	}
}
