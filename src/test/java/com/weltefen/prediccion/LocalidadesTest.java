package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.utiles.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The pinned and recent lists: their limits, moves between them, the default place, saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class LocalidadesTest {

	private static Localidad anadir(final SQLiteDatabase db, final int id, final boolean fija) {
		final Localidad l = new Localidad(db, id, "L" + id, "P", "", 0, fija, false, 0, 0);
		Localidades.anadir(l, db);
		return l;
	}

	/**
	 * The lists are static and outlive each test, so every test starts with both lists empty and
	 * no default place (-1).
	 */
	@Before
	public void vacias() {
		Localidades.getFijas().clear();
		Localidades.getNoFijas().clear();
		Localidades.predeterminar(-1, RuntimeEnvironment.getApplication());
	}

	@Test
	public void fijasRecientesYLimites() {
		final Context contexto = RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = DB.iniciar(contexto);
		final Localidad primera = anadir(db, 1, false);
		// Adding id 1 again, even as pinned, keeps the first object and a count of 1.
		anadir(db, 1, true);
		assertEquals(1, Localidades.cantidad());
		assertSame(primera, Localidades.predeterminada(contexto));
		assertTrue(primera.isSeleccionada());
		for (int id = 2; id <= 6; id++) {
			anadir(db, id, false);
		}
		// No pinned places: seven recent ones at most, the oldest goes first.
		anadir(db, 7, false);
		anadir(db, 8, false);
		assertEquals(7, Localidades.cantidadNoFijas());
		// Ids 1 to 8 were all added as recent places, so 1, the oldest, was dropped.
		assertNull(Localidades.getId(1));
		// Five pinned leave room for two recent ones.
		for (int id = 11; id <= 15; id++) {
			anadir(db, id, true);
		}
		assertEquals(5, Localidades.cantidadFijas());
		assertEquals(2, Localidades.cantidadNoFijas());
		// Only 7 and 8, the newest, are left, with the older one at index 0.
		assertEquals(7, Localidades.getNoFijas().get(0).getId());
		// Seven pinned at most, and always one recent place.
		for (int id = 16; id <= 18; id++) {
			anadir(db, id, true);
		}
		assertEquals(7, Localidades.cantidadFijas());
		// Pinned ids 11 to 18 make eight, so 11 is dropped and 12 comes first.
		assertEquals(12, Localidades.getFijas().get(0).getId());
		assertEquals(1, Localidades.cantidadNoFijas());
		assertEquals(8, Localidades.getNoFijas().get(0).getId());
		// Unpinning moves a place to the recent list, after the pinned ones in the merged list.
		final Localidad suelta = Localidades.getId(12);
		suelta.establecerFija(false);
		Localidades.ordenar(suelta);
		assertEquals(6, Localidades.cantidadFijas());
		assertEquals(2, Localidades.cantidadNoFijas());
		// The merged list holds the six pinned places, then 8, then the unpinned 12 at index 7.
		assertSame(suelta, Localidades.get().get(7));
		assertEquals(8, Localidades.get().size());
		db.close();
	}

	@Test
	public void guardadasYCargadas() throws Exception {
		final Context contexto = RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = DB.iniciar(contexto);
		// These are real coordinates, one of them negative, to check that both survive saving and
		// loading unchanged.
		Localidades.anadir(new Localidad(db, 101, "Madrid", "Madrid", "", 0, false, false, -3.7038, 40.4168), db);
		final Localidad bilbao = anadir(db, 111, false);
		final Localidad sevilla = anadir(db, 104, true);
		// A place pinned when added goes before the recent ones.
		assertSame(sevilla, Localidades.get().get(0));
		Localidades.guardar(db);
		// Saved again on its own, as after a reload, a place keeps its turn.
		bilbao.guardar(db);
		db.close();
		// A load in the background leaves the lists alone until the main thread runs.
		Localidades.getNoFijas().clear();
		Localidades.cargar(contexto);
		Thread.sleep(500);
		assertEquals(0, Localidades.cantidadNoFijas());
		// Up to 100 rounds of 50 ms, about 5 seconds, running the main looper's tasks until the
		// load ends.
		for (int i = 0; i < 100 && Localidades.isCargando(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Madrid was added before Bilbao, so Bilbao is the second recent place.
		assertEquals(111, Localidades.getNoFijas().get(1).getId());
		assertEquals(40.4168, Localidades.getId(101).getLatitud(), 0);
		assertEquals(-3.7038, Localidades.getId(101).getLongitud(), 0);
		// Saving the list keeps each forecast's answer time: none yet here.
		assertEquals(0, Localidades.getId(101).getPrediccion().getFechaRespuesta());
	}
}
