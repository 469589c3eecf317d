/*
 * Writes a three-day alert answer to a temporary XML file and runs the loader's doInBackground on
 * its file URI from the test thread. An empty finalizacion is required by the anonymous subclass.
 * The checks cover each day's count, provinces, levels, coordinates and alerts.
 */
package com.weltefen.alertas;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alert answer read day by day: each day's count, its provinces with their highest level and
 * their alerts, the start read from "comienzo".
 */
@RunWith(RobolectricTestRunner.class)
public class AlertasCargaTest {

	/**
	 * Builds one alert with a fixed scope and fixed times; the escaped &gt; must reach the parsed
	 * value as ">70%".
	 */
	private static String alerta(final String fenomeno, final int riesgo) {
		return "<alerta fenomeno=\"" + fenomeno + "\" riesgo=\"" + riesgo + "\" ambito=\"Costa\" comienzo=\"12/12/2026 10:00\""
				+ " fin=\"12/12/2026 20:00\" probabilidad=\"&gt;70%\" comentario=\"\" actualizacion=\"12/12/2026 05:00\"/>";
	}

	@Test
	public void nivelesYAvisosPorDia() throws Exception {
		final File fichero = File.createTempFile("alertas", ".xml");
		// Day one declares 3 and holds two provinces, day two declares 0 and is empty, and day
		// three has no cantidad attribute at all.
		Files.write(fichero.toPath(), ("<alertas><dia cantidad=\"3\">"
				+ "<provincia id=\"1\" nombre=\"Uno\" cantidad=\"2\" longitud=\"-3.7\" latitud=\"40.4\" riesgo=\"3\">"
				+ alerta("Lluvias", 3) + alerta("Viento", 1) + "</provincia>"
				+ "<provincia id=\"2\" nombre=\"Dos\" cantidad=\"1\" longitud=\"2.1\" latitud=\"41.4\" riesgo=\"1\">"
				+ alerta("Nieve", 1) + "</provincia></dia><dia cantidad=\"0\"></dia><dia>"
				+ "<provincia id=\"3\" nombre=\"Tres\" cantidad=\"1\" longitud=\"0\" latitud=\"39\" riesgo=\"2\">"
				+ alerta("Costeros", 2) + "</provincia></dia></alertas>").getBytes(StandardCharsets.UTF_8));
		final ArrayList<Alertas> dias = new AlertasCarga() {
			protected void finalizacion(final ArrayList<Alertas> alertas) {
			}
		}.doInBackground(fichero.toURI().toString());

		assertEquals(3, dias.size());
		assertEquals(3, dias.get(0).getCantidad());
		assertEquals(0, dias.get(1).getProvincias().size());
		// A day without its count counts none.
		assertEquals(0, dias.get(2).getCantidad());
		// The province's level comes from its own riesgo attribute, 3, and its alerts keep
		// document order: Lluvias at 3, then Viento at 1.
		final ProvinciaAlertas uno = dias.get(0).getProvincia(0);
		assertEquals("Uno", uno.getNombre());
		assertEquals(3, uno.getRiesgo());
		assertEquals(40.4, uno.getLatitud(), 0);
		assertEquals(-3.7, uno.getLongitud(), 0);
		assertEquals(2, uno.getAlertas().size());
		assertEquals(1, uno.getAlertas().get(1).getRiesgo());
		// getInicio returns the comienzo attribute.
		assertEquals("12/12/2026 10:00", uno.getAlertas().get(0).getInicio());
		assertEquals(">70%", uno.getAlertas().get(0).getProbabilidad());
		assertEquals(1, dias.get(0).getProvincia(1).getRiesgo());
		// The third day, though it has no count, still yields its province at level 2.
		assertEquals(2, dias.get(2).getProvincia(0).getRiesgo());
	}
}
