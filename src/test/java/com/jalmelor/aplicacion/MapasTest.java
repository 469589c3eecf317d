package com.jalmelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.weltefen.R;
import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.utiles.Configuracion;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

/**
 * The maps tab downloads the frames of a zone and a map type, keeps them on disk and shows
 * them; play, pause, the seek bar and refresh move through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class MapasTest {

	/** The maps tab of the main screen, as the user opens it. */
	static MapasActivity abrirMapas() throws Exception {
		final TiempoActivity tiempo = InicioTest.abrir("Madrid").get();
		tiempo.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		return TabsReales.hija(MapasActivity.class);
	}

	static boolean descargados() {
		return MapasMeteorologicosForm.cantidad() > 0 && MapasMeteorologicosForm.almacenadosMapasCache();
	}

	/** Waits while the animation's timer ticks, running what it posts. */
	static void ticks(final int cantidad) throws InterruptedException {
		for (int i = 0; i < cantidad * 4; i++) {
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void fotogramasDeUnaZonaYUnTipo() throws Exception {
		Pruebas.preparar();
		final MapasActivity mapas = abrirMapas();
		final ListView lista = mapas.findViewById(R.id.list);
		final ImageView imagen = mapas.findViewById(R.id.mapa);
		final SeekBar barra = mapas.findViewById(R.id.progreso);
		assertTrue(Pruebas.esperar(MapasTest::descargados));
		assertEquals(12, MapasMeteorologicosForm.cantidad());
		assertTrue(MapasMeteorologicosForm.getMapa(0).getUrl().contains("/espana/precip/"));
		assertEquals("Precipitación", InicioTest.texto(mapas, R.id.localidad_marco));
		assertTrue(lista.getAdapter().getView(1, null, lista).findViewById(R.id.opcion_imagen).isSelected());
		assertNotNull(imagen.getDrawable());
		assertEquals(11, barra.getMax());
		final File carpeta = mapas.getDir("Imagenes", 0);
		for (int i = 0; i < 12; i++) {
			assertTrue(new File(carpeta, "mapa_" + i).length() > 0);
			assertTrue(Configuracion.getImagenesCacheadas().containsKey("mapa_" + i));
		}

		// Canarias, then the temperature maps.
		Shadows.shadowOf(lista).performItemClick(2);
		assertTrue(Pruebas.esperar(() -> descargados() && MapasMeteorologicosForm.getMapa(0).getUrl().contains("/canarias/precip/")));
		Shadows.shadowOf(lista).performItemClick(7);
		assertTrue(Pruebas.esperar(() -> descargados() && MapasMeteorologicosForm.getMapa(0).getUrl().contains("/canarias/temp2m/")));
		assertEquals("Temperatura", InicioTest.texto(mapas, R.id.localidad_marco));

		// Play moves through the frames, past one that failed to download, pause stops them.
		MapasMeteorologicosForm.getMapasEstaticos().set(0, new Mapa(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<mapa fecha=\"20261213\" hora=\"00:00\" url=\"http://localhost/\"/>")))
				.getDocumentElement()));
		mapas.findViewById(R.id.control).performClick();
		assertTrue(mapas.findViewById(R.id.control).isSelected());
		ticks(2);
		assertTrue(barra.getProgress() > 0);
		mapas.findViewById(R.id.control).performClick();
		assertFalse(mapas.findViewById(R.id.control).isSelected());
		ShadowLooper.idleMainLooper();
		final int mostrado = barra.getProgress();
		ticks(2);
		assertEquals(mostrado, barra.getProgress());

		// The user drags the seek bar to frame 9: its date in the footer and its image.
		final Drawable antes = imagen.getDrawable();
		barra.setProgress(9);
		mapas.onProgressChanged(barra, 9, true);
		final Mapa noveno = MapasMeteorologicosForm.getMapa(9);
		assertEquals(noveno.getFecha().substring(6) + "/" + noveno.getFecha().substring(4, 6) + "/"
				+ noveno.getFecha().substring(0, 4), InicioTest.texto(mapas, R.id.texto_pie));
		assertNotSame(antes, imagen.getDrawable());

		// Refresh while playing stops the animation, downloads the frames again and shows them.
		final Mapa primero = MapasMeteorologicosForm.getMapa(0);
		mapas.findViewById(R.id.control).performClick();
		mapas.findViewById(R.id.refresca).performClick();
		final long refrescado = System.currentTimeMillis();
		assertFalse(mapas.findViewById(R.id.control).isSelected());
		assertTrue(Pruebas.esperar(() -> descargados() && MapasMeteorologicosForm.getMapa(0) != primero));
		assertTrue(Pruebas.esperar(() -> imagen.getDrawable() != null));
		assertEquals(12, MapasMeteorologicosForm.cantidad());

		// A slow zone picked 2 s later still waits when the refresh's 10 s limit runs out.
		Pruebas.perfil().setUrlPeticionMovil("http://localhost:" + ConexionLentaTest.sinRespuesta().getLocalPort() + "/peticionMovil.php");
		Thread.sleep(Math.max(0, refrescado + 2000 - System.currentTimeMillis()));
		Shadows.shadowOf(lista).performItemClick(1);
		final Dialog espera = ShadowDialog.getLatestDialog();
		Thread.sleep(refrescado + 10500 - System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		assertTrue(espera.isShowing());
	}
}
