/*
 * Drives the app's first run with Robolectric. The main screen starts the welcome screen. That
 * screen's list pick and confirm are handed back as RESULT_OK, and the main screen then starts
 * itself again. abrir bundles this sequence for the other test classes and returns the restarted
 * main screen's controller once its forecast has rows. elegir, enBilbao, texto and filas are
 * shared helpers as well; filas reads the localidades table directly so tests can check what the
 * app saved.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-3: the start on the saved place, the first run through the welcome screen, a web link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class InicioTest {

	/** First run: picks a place of the welcome list, confirms, and opens the main screen again. */
	static ActivityController<TiempoActivity> abrir(final String nombre) throws Exception {
		final Context contexto = Pruebas.preparar();
		// A new process: no places kept from an earlier test.
		Localidades.getFijas().clear();
		Localidades.getNoFijas().clear();
		Localidades.predeterminar(-1, contexto);
		// Days and hours kept by Configuracion's static getters are emptied along with the places
		// before any screen is built.
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		// setup takes the main screen through its start; its next started intent is the welcome
		// screen's, which is then built by hand with that same intent.
		final ActivityController<TiempoActivity> primera = Robolectric.buildActivity(TiempoActivity.class).setup();
		final Intent bienvenida = Shadows.shadowOf((Activity) primera.get()).getNextStartedActivity();
		final InicialActivity inicial = Robolectric.buildActivity(InicialActivity.class, bienvenida).setup().get();
		final ListView lista = inicial.findViewById(R.id.spinner_localidades);
		// Waits for at least four places so the name to pick is already listed; with fewer rows
		// elegir could confirm with nothing picked.
		Pruebas.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() >= 4);
		elegir(inicial, nombre);
		// Hands the welcome screen's RESULT_OK to the first main screen, which then starts a fresh
		// one; the controller returned is built from that restart intent.
		Shadows.shadowOf((Activity) primera.get()).receiveResult(bienvenida, Activity.RESULT_OK, new Intent());
		final Intent reinicio = Shadows.shadowOf((Activity) primera.get()).getNextStartedActivity();
		final ActivityController<TiempoActivity> tiempo = Robolectric.buildActivity(TiempoActivity.class, reinicio).setup();
		final ListView dias = TabsReales.hija(PrediccionActivity.class).findViewById(R.id.lista_dias);
		// More than five day rows means the forecast has arrived, so callers can read it at once.
		Pruebas.esperar(() -> dias.getAdapter() != null && dias.getAdapter().getCount() > 5);
		return tiempo;
	}

	/** Taps the place named nombre in the welcome screen's list, then OK. */
	static void elegir(final Activity inicial, final String nombre) {
		final ListView lista = inicial.findViewById(R.id.spinner_localidades);
		// Every row whose item equals nombre is clicked; with no match no row is picked and
		// confirm is still pressed.
		for (int fila = 0; fila < lista.getAdapter().getCount(); fila++) {
			if (nombre.equals(lista.getAdapter().getItem(fila))) {
				Shadows.shadowOf(lista).performItemClick(fila);
			}
		}
		inicial.findViewById(R.id.confirmar).performClick();
	}

	/** The GPS on, with its last fix in Bilbao. */
	static void enBilbao(final Context contexto) {
		final Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(43.26);
		aqui.setLongitude(-2.93);
		final LocationManager gps = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
		// Only the shadow's state changes: the provider is on and its last fix is set, so code
		// asking for the last known GPS location gets Bilbao.
		Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
	}

	/**
	 * The view is cast to TextView, so an id of another kind of view fails with a
	 * ClassCastException.
	 */
	static String texto(final Activity a, final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The saved places' rows: id, name, pinned. */
	static String filas(final Context c) {
		final SQLiteDatabase db = DB.iniciar(c);
		// Rows come in id order, each written as id, name and the fija flag and ended by a
		// semicolon, so tests can look for pieces such as 110 Marbella 1; with contains.
		final Cursor cursor = db.rawQuery("SELECT id, nombre, fija FROM localidades ORDER BY id", new String[] {});
		final StringBuilder s = new StringBuilder();
		while (cursor.moveToNext()) {
			s.append(cursor.getInt(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getInt(2)).append(';');
		}
		// Cursor and database are closed here, so every call opens its own connection.
		cursor.close();
		db.close();
		return s.toString();
	}

	@Test
	public void arrancaConTresPestanasYAlertas() throws Exception {
		final TiempoActivity tiempo = abrir("Barcelona").get();
		final TabHost tabs = ((TabActivity) tiempo).getTabHost();
		assertEquals(3, tabs.getTabWidget().getChildCount());
		final String[] palabras = { "Predicción", "Alertas", "Mapas" };
		for (int i = 0; i < palabras.length; i++) {
			assertEquals(palabras[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i)
					.findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(0, tabs.getCurrentTab());
		final PrediccionActivity prediccion = TabsReales.hija(PrediccionActivity.class);
		assertEquals("Barcelona", texto(prediccion, R.id.localidad_marco));
		// The badge shows only after the alerts arrive, so the test waits for it before parsing
		// its text as a count.
		final TextView badge = tiempo.findViewById(R.id.alertas_cantidad);
		Pruebas.esperar(() -> badge.getVisibility() == View.VISIBLE);
		assertTrue(Integer.parseInt(badge.getText().toString()) > 0);
	}

	@Test
	public void primeraVezConGpsBusquedaYConfirmar() throws Exception {
		// Unlike abrir, this run sets a GPS fix before the first main screen is built, so the
		// welcome screen starts from a located place.
		final Context contexto = Pruebas.preparar();
		enBilbao(contexto);
		final ActivityController<TiempoActivity> primera = Robolectric.buildActivity(TiempoActivity.class).setup();
		final Intent bienvenida = Shadows.shadowOf((Activity) primera.get()).getNextStartedActivity();
		assertEquals(InicialActivity.class.getName(), bienvenida.getComponent().getClassName());
		final ActivityController<InicialActivity> pantalla = Robolectric.buildActivity(InicialActivity.class, bienvenida).setup();
		final InicialActivity inicial = pantalla.get();
		final ListView lista = inicial.findViewById(R.id.spinner_localidades);
		Pruebas.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
		// The GPS place heads the welcome list before any search.
		assertEquals("Bilbao", lista.getAdapter().getItem(0));
		((TextView) inicial.findViewById(R.id.textoBuscador)).setText("Marbella");
		inicial.findViewById(R.id.buscar).performClick();
		Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog resultados = ShadowAlertDialog.getLatestAlertDialog();
		// Picking the first search result puts Marbella at the head of the list in place of
		// Bilbao.
		Shadows.shadowOf(resultados.getListView()).performItemClick(0);
		assertEquals("Marbella", lista.getAdapter().getItem(0));
		inicial.findViewById(R.id.confirmar).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(inicial).getResultCode());
		// Closed, it asks the GPS for no more fixes.
		pantalla.pause().stop().destroy();
		assertTrue(Shadows.shadowOf((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().isEmpty());
		assertTrue(filas(contexto).contains("110 Marbella 1;"));
		// Found by the search, it is among the pinned places only.
		assertTrue(Localidades.getFijas().contains(Localidades.getId(110)));
		assertFalse(Localidades.getNoFijas().contains(Localidades.getId(110)));
		// Marbella becomes the default place, and RESULT_OK handed back makes the main screen
		// start itself again.
		assertEquals(110, Localidades.predeterminada(contexto).getId());
		Shadows.shadowOf((Activity) primera.get()).receiveResult(bienvenida, Activity.RESULT_OK, new Intent());
		final Intent reinicio = Shadows.shadowOf((Activity) primera.get()).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), reinicio.getComponent().getClassName());
	}

	@Test
	public void enlaceWebConId() throws Exception {
		final Context contexto = abrir("Madrid").get().getApplicationContext();
		// A view intent with id=106 in its query opens a new main screen on that place.
		final Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/tiempo?id=106"));
		final TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, enlace).setup().get();
		Pruebas.esperar(() -> "Málaga".equals(texto(TabsReales.hija(PrediccionActivity.class), R.id.localidad_marco)));
		assertEquals(3, ((TabActivity) tiempo).getTabHost().getTabWidget().getChildCount());
		assertEquals("Málaga", texto(TabsReales.hija(PrediccionActivity.class), R.id.localidad_marco));
		// The link also makes place 106 the default and saves it in the localidades table.
		assertEquals(106, Localidades.predeterminada(contexto).getId());
		assertTrue(filas(contexto).contains("106 Málaga"));
	}
}
