package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.TabActivity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.weltefen.R;
import com.weltefen.controladores.AdapterDetallePager;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Publicidad;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad settings of tipo=6 kept in SQLite, the banner and the ad rows of the lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class PublicidadTest {

	/** The server's ad settings with every slot on: day blocks at rows 3 and 5, an hour block at row 2. */
	private static final String ANUNCIOS = "<publicidad><menu activo=\"1\" id=\"menu-1\" nombre=\"Menu\"/><dias>"
			+ "<actual antes=\"1\" id_antes=\"antes-1\" nombre_antes=\"A\" tamano_antes=\"BANNER\" despues=\"1\" id_despues=\"despues-1\" nombre_despues=\"D\" tamano_despues=\"LEADERBOARD\"/>"
			+ "<final activo=\"1\" id=\"final-1\" nombre=\"F\" tamano=\"FULL_BANNER\"/><bloques>"
			+ "<bloque value=\"3\" id=\"bloque-3\" nombre=\"B3\" tamano=\"BANNER\"/><bloque value=\"5\" id=\"bloque-5\" nombre=\"B5\" tamano=\"MEDIUM_RECTANGLE\"/>"
			+ "</bloques></dias><horas><hora value=\"2\" id=\"hora-2\" nombre=\"H2\" tamano=\"IAB_MRECT\"/></horas></publicidad>";

	/** What the proxy answers to tipo 6 (null: the weather server's own answer, everything off). */
	private static volatile String anuncios = ANUNCIOS;
	/**
	 * Written on the proxy's thread and read by the test, hence a concurrent list.
	 */
	private static final List<String> pedidos = new CopyOnWriteArrayList<>();

	/**
	 * The country profile's URL is read again in the same onCreate that asks for tipo 6, so the phone's
	 * network goes through a proxy instead: it answers tipo 6 itself and hands every other request on.
	 */
	private static void proxy() throws Exception {
		// Port 0 takes any free port; backlog 0 uses the system default.
		final HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", e -> {
			byte[] cuerpo;
			// Only tipo 6 is answered here, and only while anuncios is set; with null it goes to
			// the weather server like any other request.
			if (e.getRequestURI().getQuery().startsWith("tipo=6&") && anuncios != null) {
				pedidos.add(e.getRequestURI().getQuery());
				cuerpo = anuncios.getBytes(StandardCharsets.UTF_8);
				e.getResponseHeaders().set("Content-Type", "text/xml");
			} else {
				// A request sent to a proxy carries the full URL, so it can be opened as is;
				// NO_PROXY keeps it from coming back through this proxy.
				final URLConnection servidor = e.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
				try (InputStream in = servidor.getInputStream()) {
					cuerpo = in.readAllBytes();
				}
				e.getResponseHeaders().set("Content-Type", servidor.getContentType());
			}
			// The length is known before any byte is written, so the answer is sent with a fixed
			// length.
			e.sendResponseHeaders(200, cuerpo.length);
			e.getResponseBody().write(cuerpo);
			e.close();
		});
		proxy.start();
		// These properties apply to every HTTP connection in the JVM from here on.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
		// The default list leaves localhost out, and every server here is on localhost; empty
		// sends all through the proxy.
		System.setProperty("http.nonProxyHosts", "");
	}

	private static int valor(final Context c, final String sql) {
		final Cursor cursor = DB.iniciar(c).rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		final int valor = cursor.getInt(0);
		cursor.close();
		return valor;
	}

	/** A new process: the settings read from SQLite, no cached lists; then the main screen. */
	private static TabActivity reiniciar(final Context c) {
		// Without an instance, inicializar has to build one from what SQLite holds.
		Publicidad.setInstancia(null);
		Publicidad.inicializar(c);
		// Cached lists would carry the ad rows of the last settings.
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		return Robolectric.buildActivity(TiempoActivity.class).setup().get();
	}

	/** The ad rows of a list: "row:ad unit" each. */
	private static String anuncios(final ListAdapter lista) {
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.getCount(); i++) {
			if (lista.getItem(i) instanceof AdView) {
				s.append(i).append(':').append(((AdView) lista.getItem(i)).getAdUnitId()).append(' ');
			}
		}
		return s.toString();
	}

	@Test
	public void ajustesGuardadosMostradosYApagados() throws Exception {
		final Context c = Pruebas.preparar();
		proxy();
		InicioTest.abrir("Madrid");
		// The first tipo 6 request, with its exact query.
		assertEquals("tipo=6&v=2&plataforma=1&p=1", pedidos.get(0));
		// Row 6 turns 1 once the settings are stored; that happens in the background, so it is
		// polled.
		assertTrue(Pruebas.esperar(() -> valor(c, "SELECT valor FROM publicidad WHERE id=6") == 1));

		// The next start reads them from SQLite.
		TabActivity tiempo = reiniciar(c);
		final Publicidad guardada = Publicidad.getInstancia();
		assertEquals("menu-1 antes-1 BANNER despues-1 LEADERBOARD final-1 FULL_BANNER", guardada.getIdMenu() + " "
				+ guardada.getIdDiasActualAntes() + " " + guardada.getTamanoDiasActualAntes() + " " + guardada.getIdDiasActualDespues()
				+ " " + guardada.getTamanoDiasActualDespues() + " " + guardada.getIdDiasFinal() + " " + guardada.getTamanoDiasFinal());
		assertEquals("[3, 5] [bloque-3, bloque-5] [BANNER, MEDIUM_RECTANGLE] [2] [hora-2] [IAB_MRECT]", guardada.getDiasBloques() + " "
				+ guardada.getIdBloques() + " " + guardada.getTamanoBloques() + " " + guardada.getDiasHorasBloques() + " "
				+ guardada.getIdHorasBloques() + " " + guardada.getTamanoHorasBloques());

		// The banner under the tabs, hidden on the Maps tab.
		final ViewGroup banner = tiempo.findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("menu-1", ((AdView) banner.getChildAt(0)).getAdUnitId());
		tiempo.getTabHost().setCurrentTabByTag("mapas");
		assertEquals(View.GONE, banner.getVisibility());
		tiempo.getTabHost().setCurrentTabByTag("prediccion");
		assertEquals(View.VISIBLE, banner.getVisibility());

		// The day list: before and after the current hour, the blocks at their rows, the last one at the end.
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final ListView dias = p.findViewById(R.id.lista_dias);
		assertTrue(Pruebas.esperar(() -> dias.getAdapter() != null && dias.getAdapter().getCount() > 5));
		final ListAdapter filas = dias.getAdapter();
		assertTrue(filas.getItem(1) instanceof Hora);
		// Rows: 0 before the hour, 1 the current hour, 2 after it, then 3 and 5 straight from the
		// block values, and final-1 as the last row.
		assertEquals("0:antes-1 2:despues-1 3:bloque-3 5:bloque-5 " + (filas.getCount() - 1) + ":final-1 ", anuncios(filas));
		// The tamano names turn into AdSize constants; the hour's IAB_MRECT shows as
		// MEDIUM_RECTANGLE.
		assertSame(AdSize.LEADERBOARD, ((AdView) filas.getItem(2)).getAdSize());
		assertSame(AdSize.MEDIUM_RECTANGLE, ((AdView) filas.getItem(5)).getAdSize());

		// The hour list of a day.
		filas.getView(4, null, dias).performClick();
		final ListAdapter horas = ((ListView) p.findViewById(R.id.lista_horas)).getAdapter();
		assertEquals("2:hora-2 ", anuncios(horas));
		assertSame(AdSize.MEDIUM_RECTANGLE, ((AdView) horas.getItem(2)).getAdSize());
		// The hour below the ad opens the day's detail page on that hour; the page has no ad rows.
		final ListView lista = p.findViewById(R.id.lista_horas);
		// Row 3 is the first hour after the ad at row 2.
		horas.getView(3, null, lista).performClick();
		final ViewPager paginas = p.findViewById(R.id.pager);
		final ListView pagina = ((AdapterDetallePager) paginas.getAdapter()).getElementoLista(paginas.getCurrentItem());
		Pruebas.esperar(() -> pagina.getFirstVisiblePosition() > 0);
		assertSame(horas.getItem(3), pagina.getAdapter().getItem(pagina.getFirstVisiblePosition()));
		// Builds every row of the page, so a row the page cannot show fails the test.
		for (int fila = 0; fila < pagina.getAdapter().getCount(); fila++) {
			pagina.getAdapter().getView(fila, null, pagina);
		}

		// Later the server turns ads off: kept so, blocks gone, no banner and no ad rows.
		anuncios = null;
		// This start fetches the off settings and stores them; the next one reads them back from
		// SQLite.
		reiniciar(c);
		assertTrue(Pruebas.esperar(() -> valor(c, "SELECT valor FROM publicidad WHERE id=6") == 0));
		assertEquals(0, valor(c, "SELECT count(*) FROM publicidad_bloque"));
		tiempo = reiniciar(c);
		assertEquals(View.GONE, tiempo.findViewById(R.id.banner).getVisibility());
		final ListView sin = TabsReales.hija(PrediccionActivity.class).findViewById(R.id.lista_dias);
		assertTrue(Pruebas.esperar(() -> sin.getAdapter() != null && sin.getAdapter().getCount() > 5));
		assertEquals("", anuncios(sin.getAdapter()));
		// With no ad rows, row 1 is a day.
		assertTrue(sin.getAdapter().getItem(1) instanceof Dia);
	}
}
