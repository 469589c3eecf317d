/*
 * Checks the forecast tab's place handling after abrir has set up Madrid through the welcome
 * screen. Each test acts on PrediccionActivity's views or listeners, then checks what the app
 * keeps in step: the header text, the side menu rows rendered by menu, the localidades rows read
 * by InicioTest.filas, and the lists from Localidades' getters. The buscar and completar helpers
 * wait for the header to change before returning, so tests can assert right after them. Drag and
 * remove gestures are not simulated; their listeners are read from DragSortListView's private
 * fields by reflection and called with row positions.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.BuscadorTextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-16: star, share, the side menu's search, autocomplete, saved places, GPS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class MenuLocalidadesTest {

	private static PrediccionActivity abrir() throws Exception {
		InicioTest.abrir("Madrid");
		return TabsReales.hija(PrediccionActivity.class);
	}

	/** Searches from the side menu and picks the first result. */
	private static void buscar(final PrediccionActivity p, final String texto) throws Exception {
		// The latest dialog before the search is kept so the wait can tell the new results dialog
		// from an earlier one.
		final AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) p.findViewById(R.id.textoBuscador)).setText(texto);
		p.findViewById(R.id.buscar).performClick();
		Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		// Both the header and the side menu must show the name before returning, since tests
		// assert on the menu right after.
		Pruebas.esperar(() -> InicioTest.texto(p, R.id.localidad_marco).equals(texto) && menu(p).contains(texto));
	}

	/** Types into the side menu's search and picks the first suggestion. */
	private static void completar(final PrediccionActivity p, final String texto, final String nombre) throws Exception {
		final BuscadorTextView campo = p.findViewById(R.id.textoBuscador);
		campo.setText(texto);
		// Advances the main looper by a second so work the typing posted with a delay runs before
		// the suggestions are awaited.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Pruebas.esperar(() -> campo.getAdapter() != null && campo.getAdapter().getCount() > 0);
		// A suggestion reads as the name, a comma and more text; the failure message is the
		// suggestion itself.
		assertTrue(campo.getAdapter().getItem(0) + "", campo.getAdapter().getItem(0).toString().startsWith(nombre + ", "));
		// The listener is called directly for position 0 with null parent and view, in place of a
		// tap on the first suggestion.
		campo.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Pruebas.esperar(() -> InicioTest.texto(p, R.id.localidad_marco).equals(nombre));
	}

	/** The star of the place on show. */
	private static View estrella(final PrediccionActivity p) {
		// The star sits in the first visible row of the day list.
		return ((ListView) p.findViewById(R.id.lista_dias)).getChildAt(0).findViewById(R.id.image_favorito);
	}

	/** The side menu's rows, one text per row. */
	private static String menu(final PrediccionActivity p) {
		final ListView lista = p.findViewById(R.id.lista);
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// Each row becomes its view's texts, with the temperature line dropped because it
			// changes with the forecast and newlines turned to spaces; a header becomes, for
			// example, etiqueta: Favoritos followed by a space, then the bar.
			s.append(Pruebas.textos(lista.getAdapter().getView(i, null, lista)).replaceAll("temperatura: .*\n", "")
					.replace('\n', ' ')).append('|');
		}
		return s.toString();
	}

	@Test
	public void estrellaFijaYSuelta() throws Exception {
		final PrediccionActivity p = abrir();
		final View estrella = estrella(p);
		assertTrue(estrella.isSelected());
		estrella.performClick();
		assertFalse(estrella.isSelected());
		// Unpinning rewrites Madrid's row, id 101, with fija 0 and moves it to the recent section
		// of the menu.
		assertTrue(InicioTest.filas(p).contains("101 Madrid 0;"));
		assertEquals("etiqueta: Últimas visitadas |localidad_favorito: Madrid |", menu(p));
		estrella.performClick();
		assertTrue(estrella.isSelected());
		assertTrue(InicioTest.filas(p).contains("101 Madrid 1;"));
		assertEquals("etiqueta: Favoritos |localidad_favorito: Madrid |", menu(p));
	}

	@Test
	public void compartir() throws Exception {
		final PrediccionActivity p = abrir();
		final Dia hoy = Localidades.predeterminada(p).getPrediccion().getDia(0);
		p.findViewById(R.id.compartir).performClick();
		final Intent selector = Shadows.shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		final Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		final String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
		// The word diciembre in the template is swapped for the name R.array.meses holds at
		// getMes, so the check holds in any month.
		assertTrue(texto, texto.contains(hoy.getDia() + " de diciembre , Madrid. ".replace("diciembre",
				p.getResources().getStringArray(R.array.meses)[hoy.getMes()])));
		assertTrue(texto, texto.contains("Mínima " + hoy.getTemperaturaMinima() + "ºC, máxima " + hoy.getTemperaturaMaxima() + "ºC"));
		assertTrue(texto, texto.endsWith(" http://localhost:18089/localidad/101"));
	}

	@Test
	public void buscarEnElMenu() throws Exception {
		final PrediccionActivity p = abrir();
		((TextView) p.findViewById(R.id.textoBuscador)).setText("Se");
		p.findViewById(R.id.buscar).performClick();
		// Two letters are refused with the minimo_letras toast, before any search.
		assertEquals(p.getString(R.string.minimo_letras), ShadowToast.getTextOfLatestToast());
		buscar(p, "Sevilla");
		// Found from the side menu, Sevilla is saved unpinned with id 104 and becomes the default.
		assertTrue(InicioTest.filas(p).contains("104 Sevilla 0;"));
		assertEquals(104, Localidades.predeterminada(p).getId());
		assertTrue(menu(p).startsWith("etiqueta: Últimas visitadas |localidad_favorito: Sevilla |"));
		// The saved Madrid, found again, is the pinned one.
		buscar(p, "Madrid");
		assertTrue(estrella(p).isSelected());
	}

	@Test
	public void autocompletarYElegirGuardada() throws Exception {
		final PrediccionActivity p = abrir();
		completar(p, "Valen", "Valencia");
		assertEquals(103, Localidades.predeterminada(p).getId());
		// The saved Madrid, picked in the side menu.
		final ListView lista = p.findViewById(R.id.lista);
		// menu ends with a bar, so split drops the trailing empty piece and the piece count minus
		// one indexes the last row; with four rows, for example, the index is 3, which the next
		// line checks is Madrid.
		final int madrid = menu(p).split("\\|").length - 1;
		assertEquals("localidad_favorito: Madrid ", menu(p).split("\\|")[madrid]);
		Shadows.shadowOf(lista).performItemClick(madrid);
		// The condition never holds, so this call only gives the pick time to load Madrid before
		// the asserts.
		Pruebas.esperar(() -> false);
		assertEquals("Madrid", InicioTest.texto(p, R.id.localidad_marco));
		assertEquals(101, Localidades.predeterminada(p).getId());
		// Suggested again, it is still the pinned one.
		completar(p, "Madri", "Madrid");
		assertTrue(estrella(p).isSelected());
	}

	@Test
	public void ordenarYFijarArrastrando() throws Exception {
		final PrediccionActivity p = abrir();
		buscar(p, "Sevilla");
		buscar(p, "Valencia");
		buscar(p, "Bilbao");
		p.findViewById(R.id.botonOrdenar).performClick();
		final DragSortListView lista = p.findViewById(R.id.lista);
		assertEquals(View.VISIBLE, lista.getAdapter().getView(1, null, lista).findViewById(R.id.drag_handle).getVisibility());
		// The drop listener is read from the private mDropListener field and called with from and
		// to positions, as a finished drag would call it.
		final Field campo = DragSortListView.class.getDeclaredField("mDropListener");
		campo.setAccessible(true);
		final DragSortListView.DropListener soltar = (DragSortListView.DropListener) campo.get(lista);
		// Bilbao to the top of its section, then below the pinned header.
		soltar.drop(3, 1);
		// Bilbao, searched last, was at row 3 below Sevilla and Valencia, so moving it from 3 to 1
		// gives this order; the headers are rows 0 and 4.
		assertEquals("etiqueta: Últimas visitadas |localidad_favorito: Bilbao |localidad_favorito: Sevilla |"
				+ "localidad_favorito: Valencia |etiqueta: Favoritos |localidad_favorito: Madrid |", menu(p));
		// Headers are menu rows but not places, so four places remain.
		assertEquals(4, Localidades.get().size());
		// Row 5 lies below the Favoritos header at row 4, so this drop pins Bilbao, leaving two
		// pinned and two unpinned places.
		soltar.drop(1, 5);
		assertTrue(InicioTest.filas(p).contains("111 Bilbao 1;"));
		assertEquals(2, Localidades.cantidadFijas());
		assertEquals(2, Localidades.cantidadNoFijas());
	}

	@Test
	public void borrarLocalidad() throws Exception {
		final PrediccionActivity p = abrir();
		buscar(p, "Sevilla");
		final DragSortListView lista = p.findViewById(R.id.lista);
		final Field campo = DragSortListView.class.getDeclaredField("mRemoveListener");
		campo.setAccessible(true);
		((DragSortListView.RemoveListener) campo.get(lista)).remove(1);
		// After remove(1), the row at position 1 is drawn with Sevilla's name in its delete view,
		// whose button the next step taps.
		final View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("Sevilla", ((TextView) fila.findViewById(R.id.localidad_borrar)).getText().toString());
		fila.findViewById(-100).performClick();
		assertNull(Localidades.getId(104));
		assertFalse(InicioTest.filas(p).contains("Sevilla"));
		assertFalse(menu(p).contains("Sevilla"));
	}

	@Test
	public void ubicarPorGps() throws Exception {
		final PrediccionActivity p = abrir();
		InicioTest.enBilbao(p);
		// The menu item is passed straight to onOptionsItemSelected with the gps id, in place of a
		// tap in the options menu.
		p.onOptionsItemSelected(new RoboMenuItem(R.id.gps));
		Pruebas.esperar(() -> InicioTest.texto(p, R.id.localidad_marco).equals("Bilbao"));
		assertEquals("Bilbao", InicioTest.texto(p, R.id.localidad_marco));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Bilbao"));
		// The GPS place is saved unpinned with id 111 and made the default.
		assertTrue(InicioTest.filas(p).contains("111 Bilbao 0;"));
		assertEquals(111, Localidades.predeterminada(p).getId());
		// Started again, GPS keeps one listener; it ends when the screen is destroyed, as on a rotation.
		final LocationManager gps = (LocationManager) p.getSystemService(Context.LOCATION_SERVICE);
		p.onOptionsItemSelected(new RoboMenuItem(R.id.gps));
		assertEquals(1, Shadows.shadowOf(gps).getLocationUpdateListeners().size());
		final Instrumentation sistema = ShadowInstrumentation.getInstrumentation();
		// The lifecycle calls go through Instrumentation without finish, so isFinishing stays
		// false while the listener is removed.
		sistema.callActivityOnPause(p);
		sistema.callActivityOnStop(p);
		sistema.callActivityOnDestroy(p);
		assertFalse(p.isFinishing());
		assertTrue(Shadows.shadowOf(gps).getLocationUpdateListeners().isEmpty());
	}
}
