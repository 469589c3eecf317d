package com.jalmelor.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: opens TiempoActivity as a phone with a Spanish SIM card
 * would, does the host's part (starts the activities that the app asks for, runs its background
 * work), prints what the screen shows and saves a PNG of it as target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Pruebas.preparar();
		Activity pantalla = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		Intent siguiente;
		while ((siguiente = Shadows.shadowOf(pantalla).getNextStartedActivity()) != null) {
			pantalla = Robolectric.buildActivity(
					Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
					.setup().get();
		}
		final View vista = pantalla.getWindow().getDecorView();
		final String[] textos = { "", null };
		// The background work has ended when what the screen shows stays the same for a second.
		Pruebas.esperar(() -> {
			if (textos[0].equals(Pruebas.textos(vista)) && textos[1] != null) {
				return System.currentTimeMillis() - Long.parseLong(textos[1]) > 1000;
			}
			textos[0] = Pruebas.textos(vista);
			textos[1] = Long.toString(System.currentTimeMillis());
			return false;
		});
		System.out.println("== " + pantalla.getClass().getSimpleName() + " ==");
		for (final Activity pestana : TabsReales.HIJAS.values()) {
			System.out.println("-- " + pestana.getClass().getSimpleName());
		}
		System.out.print(textos[0]);
		final Bitmap imagen = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("PNG: target/pantalla.png");
	}
}
