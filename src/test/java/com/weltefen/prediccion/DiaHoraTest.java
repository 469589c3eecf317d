/*
 * Builds one forecast day as XML text, parses it with the JDK's DOM parser and gives the root
 * element to Dia, then checks what Dia read from it. The second test stores that Dia under place
 * 101 with guardar, rebuilds it from the dias row and compares both days' hour symbols, so storing
 * and reading must keep the same symbols.
 */
package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.utiles.DB;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

/** A day of the server's tipo 2 document, its hours, and the night symbols (+20) around the sun. */
@RunWith(RobolectricTestRunner.class)
public class DiaHoraTest {

	private static String hora(final String h, final int simbolo) {
		// Every hour shares these fixed values and only the time and symbol vary; t="9" is what
		// the first test reads back as the temperature.
		return "<hora h=\"" + h + "\" t=\"9\" t_dec=\"9.4\" v_med=\"8\" v_max=\"15\" v_simb=\"3\" humed=\"70\" c_nieve=\"1800\""
				+ " lluvia=\"0.5\" pres=\"1016\" simb=\"" + simbolo + "\" nubosidad=\"10\" cape=\"0\" niebla=\"0\" s_term=\"8\"/>\n";
	}

	private static Dia dia(final String salida, final String puesta) throws Exception {
		// The date 20240315 gives day 15 and month 3, dia="5" the weekday, and tmin/tmax 8 and 19;
		// the six hour elements make getCantidadHoras 6.
		final String xml = "<dia fecha=\"20240315\" dia=\"5\" solin=\"" + salida + "\" solout=\"" + puesta + "\" solmed=\"13:37\""
				+ " lunain=\"09:12\" lunaout=\"--:--\" iluminada=\"35.2\" luna_simb=\"3\" simb=\"2\" tmin=\"8\" tmax=\"19\""
				+ " v_simb=\"4\" v_med=\"12\" v_max=\"25\" lluvia=\"0.4\" pres=\"1015\" humed=\"60\" cape=\"0\" cnieve=\"1800\">\n"
				+ hora("00:00", 1) + hora("06:00", 1) + hora("07:00", 3) + hora("12:00", 2) + hora("19:00", 2) + hora("20:00", 1) + "</dia>";
		// getDocumentElement is the dia element itself, which is what Dia's constructor reads.
		final Node nodo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return new Dia(nodo);
	}

	private static String simbolos(final Dia dia) {
		final StringBuilder s = new StringBuilder();
		for (final Hora h : dia.getHoras()) {
			s.append(h.getHora()).append('=').append(h.getSimbolo()).append(' ');
		}
		// trim drops the space after the last pair, giving for example "00:00=21 06:00=21".
		return s.toString().trim();
	}

	@Test
	public void diaYHorasDelDocumento() throws Exception {
		final Dia dia = dia("07:30", "19:45");
		assertEquals(15, dia.getDia());
		assertEquals(3, dia.getMes());
		assertEquals(5, dia.getDiaSemana());
		assertEquals(19, dia.getTemperaturaMaxima());
		assertEquals(8, dia.getTemperaturaMinima());
		assertEquals(6, dia.getCantidadHoras());
		assertEquals(9, dia.getHoras().get(0).getTemperatura());
		// Sunrise 07:30 makes 06h the last night hour; sunset 19:45 makes 20h the first.
		assertEquals("00:00=21 06:00=21 07:00=3 12:00=2 19:00=2 20:00=21", simbolos(dia));
	}

	@Test
	public void nochesIgualesTrasGuardarYLeer() throws Exception {
		final Dia dia = dia("07:30", "19:45");
		final SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		dia.guardar(101, db);
		final Cursor fila = db.rawQuery("SELECT * FROM dias WHERE localidad=?", new String[] { "101" });
		// The cursor must be on the stored row before Dia reads its columns.
		fila.moveToFirst();
		final Dia leido = new Dia(fila, db);
		fila.close();
		// A forecast without a place reads none of them.
		assertEquals(0, new Prediccion(db, null).cantidadDias());
		// The database is closed before the symbol comparison, so that check only passes if leido
		// already holds its hours.
		db.close();
		assertEquals(simbolos(dia), simbolos(leido));
		assertEquals(19, leido.getTemperaturaMaxima());
	}
}
