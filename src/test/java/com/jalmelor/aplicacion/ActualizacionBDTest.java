/*
 * Checks that a database left by version 100 survives the upgrade. version100 writes the old
 * schema with two places, and the application's onCreate is run again on it. The main screen must
 * then open without asking for another screen, keep both places and have Bilbao as its default.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Configuracion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** An install of database version 100 opens on its places after the upgrade. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ActualizacionBDTest {

	/** prediccion.db as version 100 left it: DB.onCreate's tables less those of steps 101 to 147. */
	static void version100(final Context c) {
		// Deleting first makes openOrCreateDatabase start from an empty file, so only the tables
		// below exist.
		c.deleteDatabase("prediccion.db");
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("prediccion.db"), null);
		// Barcelona is fixed and first in order, but Bilbao is the selected one, so the default
		// asserted later tells the selected place apart. The longitud and latitud columns take
		// their 0.0 defaults.
		for (final String sql : new String[] {
				"CREATE TABLE localidades (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, orden INTEGER, longitud REAL NOT NULL DEFAULT 0.0, latitud REAL NOT NULL DEFAULT 0.0)",
				"CREATE TABLE dias (localidad INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, rachas INTEGER, lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER, dhlocal INTEGER, sol_in TEXT, sol_out TEXT, sol_mid TEXT, luna_in TEXT, luna_out TEXT, luna_iluminada REAL, luna_simbolo INTEGER)",
				"CREATE TABLE horas (localidad INTEGER, dia INTEGER, hora INTEGER, shora TEXT, temperatura INTEGER, temperatura_decimal REAL, velocidad_viento INTEGER, rachas INTEGER, direccion_viento TEXT, simbolo_viento INTEGER, humedad INTEGER, cota_nieve INTEGER, lluvia REAL, presion INTEGER, simbolo INTEGER, nubosidad INTEGER, cape INTEGER, niebla INTEGER, sensacion INTEGER, lluvia_dia REAL, simbolo_dia REAL)",
				"CREATE TABLE configuracion (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER)",
				"INSERT INTO configuracion VALUES (2, 'Idioma', 0), (3, 'Temperatura', 0), (4, 'Velocidad', 0), (5, 'Graficas', 1), (6, 'Sensacion termica', 0), (7, 'Opinar', 15), (9, 'Pais', 1)",
				"CREATE TABLE widgets (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, localidad INTEGER)",
				"CREATE TABLE publicidad (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER,tamano TEXT,idPubli TEXT)",
				"CREATE TABLE publicidad_bloque (id INTEGER, valor INTEGER,tamano TEXT,idPubli TEXT,nombre TEXT)",
				"INSERT INTO localidades (id, nombre, provincia, url, fija, seleccionada, creacion, salida, orden) VALUES (102, 'Barcelona', 'Barcelona', '', 1, 0, 0, 0, 0), (111, 'Bilbao', 'Bizkaia', '', 0, 1, 0, 0, 1)" }) {
			db.execSQL(sql);
		}
		// The upgrade steps from 101 on start from the version 100 stored in the file. Closing
		// leaves the file for the app to open.
		db.setVersion(100);
		db.close();
	}

	@Test
	public void abreEnSusLocalidades() throws Exception {
		final Context c = Pruebas.preparar();
		// The Application made a new database on start: put the old one in its place and start
		// the process again on it.
		version100(c);
		// Cleared so that the second onCreate reads the configuration again from the swapped file.
		Configuracion.setCargada(false);
		RuntimeEnvironment.getApplication().onCreate();
		final Activity tiempo = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		// No started activity means opening went straight to the forecast instead of another
		// screen such as InicialActivity.
		assertNull(Shadows.shadowOf(tiempo).getNextStartedActivity());
		assertEquals(2, Localidades.cantidad());
		assertEquals("Bilbao", Localidades.predeterminada(c).getNombre());
		// The forecast tab fills in the background, hence the wait rather than a direct check.
		assertTrue(Pruebas.esperar(() -> Pruebas.textos(TabsReales.hija(PrediccionActivity.class).getWindow().getDecorView()).contains("Bilbao")));
	}
}
