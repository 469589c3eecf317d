package com.jalmelor.aplicacion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.weltefen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: opens TiempoActivity as a phone with a Spanish SIM card
 * would, in Spanish or in the language given by -Didioma, does the host's part (starts the
 * activities that the app asks for, runs its background work) and, given -Dlocalidad, picks that
 * place on the welcome screen as a user would; prints what the screen shows and saves a PNG of it
 * as target/pantalla.png. The app's databases stay in target/telefono for the next run, as on a
 * phone; without that folder it starts as a new install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		// The qualifiers are set before preparar, so resources load in the chosen language, "es"
		// by default.
		RuntimeEnvironment.setQualifiers(System.getProperty("idioma", "es"));
		Pruebas.preparar();
		final Path datos = RuntimeEnvironment.getApplication().getDataDir().toPath();
		// The previous run's databases are restored before the first activity starts, so the app
		// opens on them as it would on a phone.
		copiar(TELEFONO.resolve("databases"), datos.resolve("databases"));
		Activity pantalla = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		Intent siguiente;
		// Acting as the host, each activity the current one asks for is built and set up in turn,
		// until none asks for another.
		while ((siguiente = Shadows.shadowOf(pantalla).getNextStartedActivity()) != null) {
			final Activity anterior = pantalla;
			pantalla = Robolectric.buildActivity(
					Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
					.setup().get();
			if (pantalla instanceof InicialActivity && System.getProperty("localidad") != null) {
				// The user's part on the welcome screen: the place named by -Dlocalidad, then OK.
				final ListView lista = pantalla.findViewById(R.id.spinner_localidades);
				Pruebas.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
				InicioTest.elegir(pantalla, System.getProperty("localidad"));
				// The welcome screen's result goes back to the activity that asked for it, which
				// becomes current again. Without -Dlocalidad the welcome screen stays current.
				Shadows.shadowOf(anterior).receiveResult(siguiente, Shadows.shadowOf(pantalla).getResultCode(), new Intent());
				pantalla = anterior;
			}
		}
		final View vista = pantalla.getWindow().getDecorView();
		// textos[0] is the last text seen and textos[1] the time it was first seen, as a string.
		// textos[1] is null until the first poll.
		final String[] textos = { "", null };
		// The background work has ended when what the screen shows stays the same for a second.
		Pruebas.esperar(() -> {
			if (textos[0].equals(Pruebas.textos(vista)) && textos[1] != null) {
				// With the same text seen at 0 ms, 600 ms and 1100 ms, the wait ends at 1100 ms.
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
		// The bitmap takes the decor view's size after layout, in ARGB_8888 for a full-colour PNG.
		final Bitmap imagen = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("PNG: target/pantalla.png");
		// The databases are copied back only after a complete run, so a run that throws leaves the
		// previous copy in target/telefono.
		copiar(datos.resolve("databases"), TELEFONO.resolve("databases"));
	}

	/** The app's databases, kept between runs as a phone keeps them between starts. */
	private static final Path TELEFONO = Paths.get("target/telefono");

	/** Replaces the folder hasta with a copy of desde, when desde is there. */
	private static void copiar(final Path desde, final Path hasta) throws IOException {
		// When desde is missing, hasta is left untouched; on a first run nothing is restored and
		// the app starts as a new install.
		if (Files.isDirectory(desde)) {
			Files.createDirectories(hasta);
			try (Stream<Path> viejos = Files.list(hasta)) {
				// Only the entries directly inside hasta are deleted before copying, so no file
				// from an older run remains beside the new ones.
				viejos.map(Path::toFile).forEach(File::delete);
			}
			try (Stream<Path> archivos = Files.list(desde)) {
				for (final Path archivo : (Iterable<Path>) archivos::iterator) {
					Files.copy(archivo, hasta.resolve(archivo.getFileName()));
				}
			}
		}
	}
}
