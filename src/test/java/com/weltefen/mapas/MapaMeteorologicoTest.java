/*
 * Writes frame lists to temporary files and downloads them through MapaMeteorologico with file
 * URIs, as from the server. Each download is waited on until the delegate's descargado callback
 * fires, and the frames are then read from MapasMeteorologicosForm's static list. Dates are built
 * relative to today, so past, current and next days stay so on any run. The last test runs the
 * frame storage directly and checks the file name each frame gets.
 */
package com.weltefen.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Frame dating and order: a frame of an earlier day is left out, radar frames come newest first
 * and are played oldest first, map frames keep the server's order.
 */
@RunWith(RobolectricTestRunner.class)
public class MapaMeteorologicoTest {

	/**
	 * For example, an offset of -1 with "yyyyMMdd" gives yesterday as eight digits.
	 */
	private static String dia(final int desplazamiento, final String patron) {
		return LocalDate.now().plusDays(desplazamiento).format(DateTimeFormatter.ofPattern(patron));
	}

	/** Downloads the frame list from a file named nombre, as from the server. */
	private static MapaMeteorologico descargar(final String nombre, final String xml) throws Exception {
		final File carpeta = Files.createTempDirectory("fotogramas").toFile();
		Files.write(new File(carpeta, nombre).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// A one-element array lets the anonymous delegate set the flag.
		final boolean[] descargado = { false };
		final MapaMeteorologico mapa = new MapaMeteorologico(carpeta.toURI().toString(), nombre);
		mapa.setDelegate(new MapaMeteorologicoDelegate() {
			public void descargado() {
				descargado[0] = true;
			}

			public void cargadoMapa(final int indice) {
			}

			public void acabadaCargaMapaIndividual() {
			}
		});
		mapa.descargar();
		// The loop runs up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so
		// that a callback posted to it can run.
		for (int i = 0; i < 100 && !descargado[0]; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(descargado[0]);
		return mapa;
	}

	/**
	 * Joins each frame as "fecha hora url;".
	 */
	private static String fotogramas() {
		final StringBuilder texto = new StringBuilder();
		for (final Mapa mapa : MapasMeteorologicosForm.getMapasEstaticos()) {
			texto.append(mapa.getFecha()).append(' ').append(mapa.getHora()).append(' ').append(mapa.getUrl()).append(';');
		}
		return texto.toString();
	}

	@Test
	public void radarDelDiaDelMasAntiguoAlMasNuevo() throws Exception {
		final String hoy = dia(0, "yyyy-MM-dd"), ayer = dia(-1, "yyyy-MM-dd");
		// The server's order is newest first: today 00:10, today 00:00, then yesterday 23:50.
		descargar("radar.xml", "<radar><imagenes><imagen fecha=\"" + hoy + " 00:10:00\" imagen=\"http://r/2\"/>"
				+ "<imagen fecha=\"" + hoy + " 00:00:00\" imagen=\"http://r/1\"/>"
				+ "<imagen fecha=\"" + ayer + " 23:50:00\" imagen=\"http://r/0\"/></imagenes></radar>");
		final String fecha = dia(0, "yyyyMMdd");
		assertEquals(fecha + " 00:00 http://r/1;" + fecha + " 00:10 http://r/2;", fotogramas());
	}

	@Test
	public void mapasEnSuOrdenSinLosDeDiasPasados() throws Exception {
		descargar("mapas.xml", "<mapas><mapa fecha=\"" + dia(-1, "yyyyMMdd") + "\" hora=\"21:00\" url=\"http://m/0\"/>"
				+ "<mapa fecha=\"" + dia(0, "yyyyMMdd") + "\" hora=\"00:00\" url=\"http://m/1\"/>"
				+ "<mapa fecha=\"" + dia(1, "yyyyMMdd") + "\" hora=\"03:00\" url=\"http://m/2\"/></mapas>");
		// Only yesterday's map is dropped; tomorrow's stays, and the order is unchanged.
		assertEquals(dia(0, "yyyyMMdd") + " 00:00 http://m/1;" + dia(1, "yyyyMMdd") + " 03:00 http://m/2;", fotogramas());
	}

	/** The user moves frame 3 ahead, then frame 1 fails: every other frame is stored under its own index. */
	@Test
	public void fotogramaFallidoNoMueveLosDemas() throws Exception {
		// Six one-pixel frames are written, except f1, whose file is never created, so its load
		// fails.
		final File imagenes = Files.createTempDirectory("imagenes").toFile();
		String xml = "<mapas>";
		for (int i = 0; i < 6; i++) {
			if (i != 1) {
				ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "bmp", new File(imagenes, "f" + i));
			}
			// "0" + i gives the hours 00:00 to 05:00.
			xml += "<mapa fecha=\"" + dia(0, "yyyyMMdd") + "\" hora=\"0" + i + ":00\" url=\"" + new File(imagenes, "f" + i).toURI() + "\"/>";
		}
		final MapaMeteorologico.AlmacenarMapas almacenar = descargar("mapas.xml", xml + "</mapas>")
				.new AlmacenarMapas(RuntimeEnvironment.getApplication());
		// Frame 3 is requested first, as by the user, before the background run.
		almacenar.cargarMapaPeticionUsuario(3);
		almacenar.doInBackground();
		final StringBuilder guardados = new StringBuilder();
		for (final Mapa mapa : MapasMeteorologicosForm.getMapasEstaticos()) {
			guardados.append(mapa.getHora()).append(mapa.isDescargado() ? " " + new File(mapa.getRutaAlmacenado()).getName() : "").append(';');
		}
		// Frame 01:00 has no stored file, and each other frame keeps its own index in the name:
		// 02:00 is mapa_2, not mapa_1.
		assertEquals("00:00 mapa_0;01:00;02:00 mapa_2;03:00 mapa_3;04:00 mapa_4;05:00 mapa_5;", guardados.toString());
	}
}
