package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.weltefen.R;
import com.weltefen.controladores.AplicacionAbstract;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Events and screen views through the tracker; New Relic started with the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class AnaliticaTest {

	/** The hits sent from the n-th on, one line each: type, screen, and for events category, action, label. */
	private static String enviados(final int n) {
		// Hits are in the order sent, and n skips those already checked by earlier steps.
		final List<Map<String, String>> hits = AplicacionAbstract.getGaTracker().getEnviados();
		final StringBuilder s = new StringBuilder();
		for (final Map<String, String> hit : hits.subList(n, hits.size())) {
			s.append(hit.get("&t")).append(" ").append(hit.get("&cd"));
			if ("event".equals(hit.get("&t"))) {
				s.append(" ").append(hit.get("&ec")).append(" ").append(hit.get("&ea")).append(" ").append(hit.get("&el"));
			}
			s.append("\n");
		}
		return s.toString();
	}

	@Test
	public void eventosYPantallas() throws Exception {
		final TiempoActivity tiempo = InicioTest.abrir("Madrid").get();
		// The served New Relic agent, started by the main screen, finds no build-time instrumentation and stops there.
		assertTrue(ShadowLog.getLogsForTag("com.newrelic.android").stream().anyMatch(l -> l.msg.contains("instrumentation")));
		// Starting the app sends exactly one hit, the welcome screen's view.
		assertEquals("appview com.jalmelor.aplicacion.InicialActivity\n", enviados(0));

		// Tomorrow's hours, back to the days, the Alerts tab, the Maps tab.
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final ListView dias = p.findViewById(R.id.lista_dias);
		dias.getAdapter().getView(2, null, dias).performClick();
		p.onBackPressed();
		tiempo.getTabHost().setCurrentTabByTag("alertas");
		tiempo.getTabHost().setCurrentTabByTag("mapas");
		// enviados(1) skips the welcome hit checked above. The back event's label is the id of
		// R.id.volver, so it is built from R.id.volver rather than written as a number.
		assertEquals("appview Detalle horas\nevent Detalle horas 2 detalle 1\nappview Prediccion\nevent Prediccion 1 localidad "
				+ R.id.volver + "\nappview com.jalmelor.aplicacion.AlertasActivity\nevent Prediccion 2 mapas 0\n", enviados(1));
	}
}
