/*
 * Makes a version 16 prediccion.db by hand, four tables with a row in each, then opens it through
 * DB.iniciar and compares it with nueva.db, which DB creates empty at version 159. esquema and
 * consulta turn the schema and query results into text, so every comparison is a plain string
 * equality, and the last asserts check that the old rows survive with their new columns filled.
 */
package com.weltefen.utiles;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DB.onUpgrade: every step from a version 16 database ends in DB.onCreate's schema, keeping the data. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

	/**
	 * Each row becomes its column values joined by '|', rows are joined by newlines, and an empty
	 * result gives an empty string; for example the Barcelona row reads "102|Barcelona|1".
	 */
	private static String consulta(final SQLiteDatabase db, final String sql) {
		final List<String> filas = new ArrayList<String>();
		final Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			final List<String> campos = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				campos.add(c.getString(i));
			}
			filas.add(String.join("|", campos));
		}
		c.close();
		return String.join("\n", filas);
	}

	/** Each table with its column names. */
	private static String esquema(final SQLiteDatabase db) {
		final StringBuilder sb = new StringBuilder();
		// android_metadata is left out because Android adds it to databases itself, and the tables
		// are sorted by name so their creation order does not matter.
		for (final String tabla : consulta(db, "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata') ORDER BY name").split("\n")) {
			// Column names are sorted, so a column added by ALTER TABLE at the end matches the
			// same column placed elsewhere by CREATE TABLE; each table becomes one line.
			sb.append(tabla).append(": ").append(consulta(db, "SELECT name FROM pragma_table_info('" + tabla + "') ORDER BY name").replace('\n', ',')).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void desdeLaVersion16() {
		final Context c = RuntimeEnvironment.getApplication();
		final SQLiteDatabase nueva = new DB(c, "nueva.db", null, 159).getWritableDatabase();
		// Removes a file left by an earlier run, which would already carry the newer version.
		c.deleteDatabase("prediccion.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("prediccion.db"), null);
		for (final String sql : new String[] {
				"CREATE TABLE localidades (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, orden INTEGER, antigua TEXT)",
				"CREATE TABLE dias (localidad INTEGER, dia INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER)",
				"CREATE TABLE horas (localidad INTEGER, dia INTEGER, hora INTEGER, shora TEXT, temperatura INTEGER, velocidad_viento INTEGER, direccion_viento TEXT, simbolo_viento INTEGER, humedad INTEGER, cota_nieve INTEGER, lluvia REAL, presion INTEGER, simbolo INTEGER, nubosidad INTEGER, cape INTEGER, niebla INTEGER, sensacion INTEGER)",
				"CREATE TABLE configuracion (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER)",
				"INSERT INTO configuracion VALUES (1, 'Maximo favoritos', 5)",
				"INSERT INTO localidades (id, nombre, provincia, url, seleccionada, orden) VALUES (102, 'Barcelona', 'Barcelona', '', 1, 0)",
				"INSERT INTO dias (localidad, dia, nfecha, minima, maxima) VALUES (102, 1, 20261212, 3, 14)",
				"INSERT INTO horas (localidad, dia, hora, temperatura) VALUES (102, 1, 12, 9)" }) {
			db.execSQL(sql);
		}
		// user_version 16 is the version DB sees when it opens this file.
		db.setVersion(16);
		db.close();

		db = DB.iniciar(c);
		assertEquals(esquema(nueva), esquema(db));
		assertEquals(consulta(nueva, "SELECT id FROM configuracion ORDER BY id"), consulta(db, "SELECT id FROM configuracion ORDER BY id"));
		assertEquals("102|Barcelona|1", consulta(db, "SELECT id, nombre, seleccionada FROM localidades"));
		assertEquals("102|20261212|3|14", consulta(db, "SELECT localidad, nfecha, minima, maxima FROM dias"));
		// The hour's dia changes from 1 to the day's nfecha 20261212, and temperatura_decimal = 9
		// yields 1 when the new column took the old whole temperature.
		assertEquals("102|20261212|12|9|1", consulta(db, "SELECT localidad, dia, hora, temperatura, temperatura_decimal = 9 FROM horas"));
		assertEquals("15|6", consulta(db, "SELECT valor, (SELECT count(*) FROM publicidad) FROM configuracion WHERE id=7"));
		db.close();
		nueva.close();
	}
}
