/*
 * Tests the forecast screen of PrediccionActivity, whose ViewFlipper shows days, hours of a day
 * and a pager of per-day detail pages. Most tests open the main screen on Madrid and reach the
 * forecast tab's activity through TabsReales. They then click rows built straight from the list
 * adapters, call reload callbacks and onBackPressed directly, and check texts through
 * Pruebas.textos. Other cases check that charts scale below zero and keep their own day, using
 * one-day forecasts parsed from inline XML. Further cases cover a place loaded without a forecast,
 * the landscape chart, swipe refresh and a reload against a host that does not answer.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.weltefen.R;
import com.weltefen.controladores.AdapterDetallePager;
import com.weltefen.grafica.Grafica;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Unidades;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-8 and 17: the forecast tab by day, by hour, hour details, charts, refresh, back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class PrediccionTest {

	/**
	 * Builds the row with no view to recycle, so it reflects the adapter's current data rather
	 * than any row on screen.
	 */
	private static View fila(final ListView lista, final int posicion) {
		return lista.getAdapter().getView(posicion, null, lista);
	}

	/**
	 * Flipper child 0 shows the day list, 1 the hours of a day and 2 the detail pager.
	 */
	private static int pantalla(final PrediccionActivity p) {
		return ((ViewFlipper) p.findViewById(R.id.switcher)).getDisplayedChild();
	}

	@Test
	public void diasEnSusUnidadesYSinRed() throws Exception {
		InicioTest.abrir("Madrid");
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final ListView lista = p.findViewById(R.id.lista_dias);
		final Dia manana = Localidades.predeterminada(p).getPrediccion().getDia(1);
		// Row 0 is an hour, not a day, so the day at index 1 (tomorrow) sits at row 2.
		assertTrue(lista.getAdapter().getItem(0) instanceof Hora);
		assertTrue(Pruebas.textos(fila(lista, 2)).contains("dia: Mañana\n"));
		assertTrue(Pruebas.textos(fila(lista, 2)).contains("maxima: " + manana.getTemperaturaMaxima() + "ºC\n"));
		// Without the server, a new start in Fahrenheit shows the days kept in SQLite.
		Pruebas.perfil().setUrlPeticionMovil("http://localhost:1/peticionMovil.php");
		Localidades.cargaEnPrimerPlano(p);
		// Empties the cached days so the new start can only show what SQLite kept.
		Configuracion.getDias().clear();
		// Unit 1 is Fahrenheit, as the ºF in the expected text shows.
		Unidades.setUnidadTemperatura(1);
		Unidades.guardar(p);
		Robolectric.buildActivity(TiempoActivity.class).setup();
		final ListView otra = TabsReales.hija(PrediccionActivity.class).findViewById(R.id.lista_dias);
		// The result of this wait is not asserted; the count comparison below is what fails if the
		// list never fills.
		Pruebas.esperar(() -> otra.getAdapter() != null && otra.getAdapter().getCount() > 5);
		assertEquals(lista.getAdapter().getCount(), otra.getAdapter().getCount());
		assertTrue(Pruebas.textos(fila(otra, 2)).contains("maxima: "
				+ Unidades.Temperatura.convertir(manana.getTemperaturaMaxima(), 1) + "ºF\n"));
	}

	@Test
	public void horasDetalleYAtras() throws Exception {
		final TiempoActivity tiempo = InicioTest.abrir("Madrid").get();
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final ListView dias = p.findViewById(R.id.lista_dias);
		// Clicking tomorrow's row switches the flipper to the hour list.
		fila(dias, 2).performClick();
		assertEquals(1, pantalla(p));
		final ListView horas = p.findViewById(R.id.lista_horas);
		// The hour list selects the clicked day's header row after layout, so its position is only
		// known once it is above 0.
		Pruebas.esperar(() -> horas.getSelectedItemPosition() > 0);
		final ListAdapter adaptador = horas.getAdapter();
		final int cabecera = horas.getSelectedItemPosition();
		// The header row holds the Dia itself, and its hours follow it, starting at cabecera + 1.
		final Dia manana = (Dia) adaptador.getItem(cabecera);
		assertSame(dias.getAdapter().getItem(2), manana);
		assertSame(manana.getHoras().get(0), adaptador.getItem(cabecera + 1));
		assertTrue(Pruebas.textos(fila(horas, cabecera)).startsWith("dia: Mañana, "));
		// A reload that ends here keeps the list at that day.
		p.recargada(Localidades.predeterminada(p).getPrediccion(), true);
		assertTrue(Pruebas.esperar(() -> horas.getSelectedItemPosition() == cabecera));
		// An hour opens the detail page of its day, at that hour.
		final View hora = fila(horas, cabecera + 4);
		hora.performClick();
		assertEquals(2, pantalla(p));
		final ViewPager pagina = p.findViewById(R.id.pager);
		// Tomorrow is day index 1, so the pager opens on page 1.
		assertEquals(1, pagina.getCurrentItem());
		final ListView detalle = ((AdapterDetallePager) pagina.getAdapter()).getElementoLista(1);
		Pruebas.esperar(() -> detalle.getFirstVisiblePosition() > 0);
		assertSame(manana, detalle.getAdapter().getItem(0));
		// Row 0 of a detail page is its day, and the page scrolls so the clicked hour is the first
		// visible row.
		assertSame(adaptador.getItem(cabecera + 4), detalle.getAdapter().getItem(detalle.getFirstVisiblePosition()));
		// A reload that ends here builds the pages again, one per day.
		final int paginas = pagina.getAdapter().getCount();
		p.recargada(Localidades.predeterminada(p).getPrediccion(), true);
		// The count is unchanged because a rebuild still makes one page per day.
		assertEquals(paginas, pagina.getAdapter().getCount());
		// Back from another tab the pages are built again, and the new ones are those shown.
		tiempo.getTabHost().setCurrentTab(1);
		tiempo.getTabHost().setCurrentTab(0);
		ShadowLooper.idleMainLooper();
		// The list the adapter hands out for page 1 must be the one attached to the pager, not a
		// stale copy from before the tab switch.
		assertSame(pagina, ((AdapterDetallePager) pagina.getAdapter()).getElementoLista(1).getParent());
		// Back: details, hours, days, then twice to leave.
		p.onBackPressed();
		assertEquals(1, pantalla(p));
		p.onBackPressed();
		assertEquals(0, pantalla(p));
		// The third back press from the day list only shows the exit toast, and a fourth one right
		// after finishes.
		p.onBackPressed();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.salida), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		p.onBackPressed();
		assertTrue(p.isFinishing());
	}

	@Test
	public void graficaEmergenteYApaisada() throws Exception {
		InicioTest.abrir("Madrid");
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		p.findViewById(R.id.grafico).performClick();
		// A condition that never holds turns the wait into a fixed 10 s of looper runs and
		// background time.
		Pruebas.esperar(() -> false);
		final ViewGroup marco = p.findViewById(R.id.marco_sombreado);
		assertEquals(View.VISIBLE, marco.getVisibility());
		assertTrue(marco.getChildAt(0) instanceof Grafica);
		assertTrue(Pruebas.textos(marco).contains("hora: 12h\n"));
		// With the chart overlay open, back closes it and empties it instead of leaving the
		// screen.
		p.onBackPressed();
		assertEquals(View.GONE, marco.getVisibility());
		assertEquals(0, marco.getChildCount());
		assertFalse(p.isFinishing());
		// Adds the landscape qualifier, so activities built afterwards use the landscape layout,
		// where the chart is the whole content.
		RuntimeEnvironment.setQualifiers("+land");
		final PrediccionActivity apaisada = Robolectric.buildActivity(PrediccionActivity.class).setup().get();
		Pruebas.esperar(() -> false);
		final View contenido = ((ViewGroup) apaisada.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(contenido instanceof Grafica);
		assertEquals("Madrid", InicioTest.texto(apaisada, R.id.localidad_grafica));
		assertTrue(Pruebas.textos(contenido).contains("hora: 12h\n"));
		// In landscape the GPS menu item is not handled.
		assertFalse(apaisada.onOptionsItemSelected(new RoboMenuItem(R.id.gps)));
	}

	/** A day of one hour per temperature given. */
	private static ArrayList<Dia> dia(final String... temperaturas) throws Exception {
		// Every hour is at 12:00 and differs only in t_dec, so a chart's rows differ only in
		// temperature.
		String xml = "<dia fecha=\"20261212\" dia=\"6\" solin=\"10:00\" solout=\"14:00\" solmed=\"12:00\" lunain=\"--:--\""
				+ " lunaout=\"--:--\" iluminada=\"0\" luna_simb=\"0\" simb=\"1\" tmin=\"-16\" tmax=\"-5\" v_simb=\"1\" v_med=\"5\""
				+ " v_max=\"13\" lluvia=\"0\" pres=\"1020\" humed=\"80\" cape=\"0\" cnieve=\"0\">";
		for (final String t : temperaturas) {
			xml += "<hora h=\"12:00\" t=\"0\" t_dec=\"" + t + "\" v_med=\"5\" v_max=\"13\" v_simb=\"1\" humed=\"80\" c_nieve=\"0\""
					+ " lluvia=\"0\" pres=\"1020\" simb=\"1\" nubosidad=\"0\" cape=\"0\" niebla=\"0\" s_term=\"0\"/>";
		}
		// One parsed Dia in a mutable list, the form Grafica takes.
		return new ArrayList<>(List.of(new Dia(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream((xml + "</dia>").getBytes(StandardCharsets.UTF_8))).getDocumentElement())));
	}

	/** A day below zero is scaled to its own range: its warmest hour at the top of the chart. */
	@Test
	public void graficaBajoCero() throws Exception {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(new Grafica(a, dia("-15.9", "-5.2"), null));
		// Runs the posted layout work that places each hour's temperature.
		ShadowLooper.idleMainLooper();
		final ViewGroup horas = a.findViewById(R.id.dias);
		assertTrue(horas.getChildAt(0).findViewById(R.id.temperatura).getPaddingTop() > 0);
		// With hours of -15.9 and -5.2, the range is the day's own: -5.2 is the top, so its
		// padding is 0, and -15.9 sits lower.
		assertEquals(0, horas.getChildAt(1).findViewById(R.id.temperatura).getPaddingTop());
	}

	/** The saved place with no forecast read: it is read from the database and shown. */
	@Test
	public void localidadSinPrediccion() throws Exception {
		InicioTest.abrir("Madrid");
		final Localidad madrid = Localidades.predeterminada(TabsReales.hija(PrediccionActivity.class));
		// Copies Madrid's id, name, province, URL and coordinates, with null as the first
		// argument.
		final Localidad sin = new Localidad(null, madrid.getId(), madrid.getNombre(), madrid.getProvincia(), madrid.getUrl(),
				0, true, true, madrid.getLongitud(), madrid.getLatitud());
		// With the fixed places emptied, ordenar makes this copy the place the new activity shows.
		Localidades.getFijas().clear();
		Localidades.ordenar(sin);
		final PrediccionActivity p = Robolectric.buildActivity(PrediccionActivity.class).setup().get();
		assertEquals("Madrid", InicioTest.texto(p, R.id.localidad_marco));
		assertTrue(sin.getPrediccion().tieneDiasBuenos());
	}

	/** Two charts built before either is shown: each holds its own day. */
	@Test
	public void dosGraficasCadaUnaConSuDia() throws Exception {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final LinearLayout marco = new LinearLayout(a);
		final Grafica primera = new Grafica(a, dia("3.0", "7.0"), null);
		final Grafica segunda = new Grafica(a, dia("-15.9", "-5.2", "-9.0"), null);
		marco.addView(primera);
		marco.addView(segunda);
		a.setContentView(marco);
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ViewGroup) primera.findViewById(R.id.dias)).getChildCount());
		// Each chart holds one row per hour of its own day: 2 and 3.
		assertEquals(3, ((ViewGroup) segunda.findViewById(R.id.dias)).getChildCount());
	}

	@Test
	public void deslizarRecarga() throws Exception {
		InicioTest.abrir("Madrid");
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final Localidad madrid = Localidades.predeterminada(p);
		final long antes = madrid.getPrediccion().getFechaRespuesta();
		// Lets the clock move so a new response time cannot equal the old one.
		Thread.sleep(5);
		p.onRefresh();
		Pruebas.esperar(() -> madrid.getPrediccion().getFechaRespuesta() != antes);
		assertNotEquals(antes, madrid.getPrediccion().getFechaRespuesta());
		// A fixed 10 s wait, so the refresh spinner has time to stop.
		Pruebas.esperar(() -> false);
		assertFalse(((SwipeRefreshLayout) p.findViewById(R.id.swipe_container)).isRefreshing());
		// A reload goes to the host it is given: none listens on port 1.
		final Boolean[] recargada = { null };
		madrid.getPrediccion().setDelegate((prediccion, exito) -> recargada[0] = exito);
		madrid.getPrediccion().recargar(p, "http://localhost:1/peticionMovil.php", true);
		Pruebas.esperar(() -> recargada[0] != null);
		// The delegate receives false when the request fails.
		assertEquals(false, recargada[0]);
	}
}
