package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.jalmelor.aplicacion.OpcionesActivity;
import com.weltefen.R;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Paises;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Leaving the options screen restarts the main screen only when a choice changed: the country list
 * is alphabetical, while the screen opened with the country's place in the profiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ActivityOpcionesAbstractTest {

	/**
	 * Picks row fila in the country list and leaves by the back button. Returns the result code:
	 * RESULT_OK only when the country changed.
	 */
	private static int elegirPais(final int fila) {
		final ActivityController<OpcionesActivity> pantalla = Robolectric.buildActivity(OpcionesActivity.class).setup();
		final Activity opciones = pantalla.get();
		opciones.findViewById(R.id.pais).performClick();
		Shadows.shadowOf((ListView) opciones.findViewById(R.id.lista_switch)).performItemClick(fila);
		opciones.findViewById(R.id.volver).performClick();
		// Runs the rest of the lifecycle so the screen ends as a user leaving it would.
		pantalla.pause().stop().destroy();
		return Shadows.shadowOf(opciones).getResultCode();
	}

	@Test
	public void soloOtroPaisCuentaComoCambio() {
		final Context contexto = RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = DB.iniciar(contexto);
		Idioma.cargar(db, contexto);
		Configuracion.cargar(contexto, db);
		Paises.aniadeContexto(contexto);
		Paises.cargar(db);
		db.close();
		// Index 0 is the first profile, España.
		Paises.setPaisSeleccionadoIndice(0);

		// España, first profile, is 7th in the sorted list; Alemania, the first row, is the 3rd.
		assertEquals(Activity.RESULT_CANCELED, elegirPais(6));
		// The selected country reads as its place in the profiles: 1 for España, 3 for Alemania.
		assertEquals(1, Paises.getPaisSeleccionado());
		assertEquals(Activity.RESULT_OK, elegirPais(0));
		assertEquals(3, Paises.getPaisSeleccionado());
		// Alemania is now the chosen country, so picking it again counts as no change.
		assertEquals(Activity.RESULT_CANCELED, elegirPais(0));
	}
}
