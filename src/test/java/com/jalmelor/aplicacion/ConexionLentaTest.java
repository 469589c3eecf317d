package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Pais;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The slow-connection notice when the server does not answer within the connect timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ConexionLentaTest {

	/** A server whose queue is full: a connect to it waits until it times out. */
	static ServerSocket sinRespuesta() throws Exception {
		final InetAddress local = InetAddress.getByName("localhost");
		final ServerSocket servidor = new ServerSocket(0, 1, local);
		for (int i = 0; i < 100; i++) {
			try {
				new Socket().connect(new InetSocketAddress(local, servidor.getLocalPort()), 300);
			} catch (final SocketTimeoutException e) {
				return servidor;
			}
		}
		throw new AssertionError("the queue never filled");
	}

	/** Searches in the side menu; a slow answer comes after the 10 s connect timeout. */
	private static void buscar(final PrediccionActivity p, final String texto) throws Exception {
		((TextView) p.findViewById(R.id.textoBuscador)).setText(texto);
		p.findViewById(R.id.buscar).performClick();
		final int antes = ShadowToast.shownToastCount();
		assertTrue(Pruebas.esperar(() -> ShadowToast.shownToastCount() > antes) || Pruebas.esperar(() -> ShadowToast.shownToastCount() > antes));
	}

	/** The slow-connection notices shown so far. */
	private static long avisos(final PrediccionActivity p) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
				&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals(p.getString(R.string.conexion_lenta))).count();
	}

	@Test
	public void avisaUnaVezHastaAceptar() throws Exception {
		InicioTest.abrir("Madrid");
		final PrediccionActivity p = TabsReales.hija(PrediccionActivity.class);
		final Pais perfil = Pruebas.perfil();
		final String url = perfil.getUrlPeticionMovil();
		final ServerSocket lento = sinRespuesta();
		perfil.setUrlPeticionMovil("http://localhost:" + lento.getLocalPort() + "/peticionMovil.php");

		buscar(p, "Sevilla");
		final AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aviso.isShowing());
		assertEquals(1, avisos(p));
		assertTrue(Configuracion.isAvisoConexionLenta());
		assertEquals(p.getString(R.string.sin_resultados), ShadowToast.getTextOfLatestToast());
		// While it shows, another slow answer brings no second notice.
		buscar(p, "Valencia");
		assertEquals(1, avisos(p));

		// OK; the server answers again: the results, and no notice.
		aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pruebas.esperar(() -> !aviso.isShowing());
		perfil.setUrlPeticionMovil(url);
		((TextView) p.findViewById(R.id.textoBuscador)).setText("Sevilla");
		p.findViewById(R.id.buscar).performClick();
		assertTrue(Pruebas.esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() > 0);
		assertFalse(Configuracion.isAvisoConexionLenta());
		assertEquals(1, avisos(p));
		lento.close();
	}
}
