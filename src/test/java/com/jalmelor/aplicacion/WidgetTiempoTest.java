package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.weltefen.R;
import com.weltefen.prediccion.Localidades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The forecast widgets, small and medium, from their configuration to a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class WidgetTiempoTest {

	/** The welcome screen's second main city, confirmed as a user does; the app then holds one place. */
	static void primeraVez() throws Exception {
		// On a first launch the main screen starts the welcome screen; that intent is replayed
		// here.
		final Activity tiempo = Robolectric.buildActivity(TiempoActivity.class).setup().get();
		final Intent bienvenida = Shadows.shadowOf(tiempo).getNextStartedActivity();
		final Activity inicial = Robolectric.buildActivity(InicialActivity.class, bienvenida).setup().get();
		final ListView lista = inicial.findViewById(R.id.spinner_localidades);
		// Waits until the cities have loaded, at least four rows.
		assertTrue(Pruebas.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() >= 4));
		// Row 1 is the second city; once confirmed it is the only saved place.
		Shadows.shadowOf(lista).performItemClick(1);
		inicial.findViewById(R.id.confirmar).performClick();
	}

	/** The launcher binds a new widget id to its provider and opens the configuration screen. */
	static Activity configurar(final Context c, final Class<?> proveedor, final Class<? extends Activity> pantalla, final int id) {
		// addBoundWidget links the id to its provider, as a launcher binding it would.
		final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(c, proveedor);
		Shadows.shadowOf(AppWidgetManager.getInstance(c)).addBoundWidget(id, info);
		// The id travels as EXTRA_APPWIDGET_ID, as the launcher sends it.
		return Robolectric.buildActivity(pantalla, new Intent(c, pantalla).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
	}

	/** Picks the place called nombre in the configuration screen's list of saved places. */
	static void elegir(final Activity config, final String nombre) {
		// Opens the list of saved places first.
		config.findViewById(R.id.localidad).performClick();
		final ListView lista = config.findViewById(R.id.listaLocalidades);
		// Rows follow Localidades' order. A name not found picks nothing; a repeated name clicks
		// every match.
		for (int i = 0; i < Localidades.cantidad(); i++) {
			if (Localidades.getIndice(i).getNombre().equals(nombre)) {
				Shadows.shadowOf(lista).performItemClick(i);
			}
		}
	}

	static String textos(final Context c, final int id) {
		// The widget's current views, flattened to "field: value" lines by Pruebas.textos.
		return Pruebas.textos(Shadows.shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id));
	}

	/** Taps the widget and returns the intent it starts. */
	static Intent tocar(final Context c, final int id) {
		Shadows.shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id).performClick();
		// The activity the tap started, read from the application.
		return Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void configuradosSeDibujanSeRefrescanYAbrenSuLocalidad() throws Exception {
		final Context c = Pruebas.preparar();
		primeraVez();
		final AppWidgetManager gestor = AppWidgetManager.getInstance(c);
		final ShadowAppWidgetManager sombra = Shadows.shadowOf(gestor);

		// Medium widget on the saved place, picked from the list.
		Activity config = configurar(c, WidgetMediano.class, WidgetConfiguracionActivity.class, 7);
		elegir(config, "Barcelona");
		config.findViewById(R.id.confirmar).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
		assertTrue(Pruebas.esperar(() -> textos(c, 7).contains("localidad: Barcelona")));
		// The medium widget shows a description, the highs and the update time.
		assertTrue(textos(c, 7), textos(c, 7).matches("(?s).*temperatura: -?\\d+ºC.*descripcion: \\S.*maxima1: .*hora_actualizado: \\d\\d:\\d\\d.*"));

		// A screen closed while its search runs; its results come before the next screen's.
		final Activity cerrada = configurar(c, Widget.class, WidgetConfiguracionActivity.class, 10);
		((EditText) cerrada.findViewById(R.id.textoBuscador)).setText("Bilbao");
		cerrada.findViewById(R.id.botonBuscador).performClick();
		cerrada.findViewById(R.id.cancelar).performClick();

		// Small widget on a searched place: search, pick the result, then pick it in the list.
		config = configurar(c, Widget.class, WidgetConfiguracionActivity.class, 8);
		((EditText) config.findViewById(R.id.textoBuscador)).setText("Bilbao");
		config.findViewById(R.id.botonBuscador).performClick();
		assertTrue(Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
		for (final Dialog d : ShadowDialog.getShownDialogs()) {
			// Only a ProgressDialog may belong to the closed screen; a result list there would
			// mean its search answered a screen already gone.
			assertFalse(((ContextWrapper) d.getContext()).getBaseContext() == cerrada && !(d instanceof ProgressDialog));
		}
		// Taking the first result saves Bilbao; it is then picked in the list like any saved
		// place.
		Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		elegir(config, "Bilbao");
		config.findViewById(R.id.confirmar).performClick();
		assertTrue(Pruebas.esperar(() -> textos(c, 8).contains("localidad: Bilbao")));
		// The small widget has no description field.
		assertFalse(textos(c, 8).contains("descripcion:"));

		// Android's update broadcast: the provider redraws its widget and sets the hourly alarm.
		gestor.updateAppWidget(8, new RemoteViews(c.getPackageName(), R.layout.widget));
		// The blank layout set just before means the next check only passes after a redraw.
		new Widget().onReceive(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {8}));
		assertTrue(Pruebas.esperar(() -> textos(c, 8).contains("localidad: Bilbao")));
		assertEquals(TiempoActivity.class.getName(), tocar(c, 8).getComponent().getClassName());
		final ShadowAlarmManager alarmas = Shadows.shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
		// The forecast alarm repeats every 3600000 ms, once an hour.
		assertEquals(3600000, alarma.interval);

		// The alarm's service redraws both widgets.
		gestor.updateAppWidget(7, new RemoteViews(c.getPackageName(), R.layout.widget_mediano));
		gestor.updateAppWidget(8, new RemoteViews(c.getPackageName(), R.layout.widget));
		final Intent servicio = Shadows.shadowOf(alarma.operation).getSavedIntent();
		// A single service run must redraw every widget, medium and small.
		Robolectric.buildService(ServicioWidget.class, servicio).create().startCommand(0, 1);
		assertTrue(textos(c, 7).contains("localidad: Barcelona"));
		assertTrue(textos(c, 8).contains("localidad: Bilbao"));

		// The medium widget drawn after the small one's updater was built keeps its own fields.
		sombra.setAlwaysRecreateViewsDuringUpdate(true);
		final ActualizarWidget mediano = new ActualizarWidget(c, gestor, 7);
		// Built after mediano and never used; building it must not change what mediano draws.
		new ActualizarWidget(c, gestor, 8);
		mediano.actualizar(true);
		assertTrue(textos(c, 7), textos(c, 7).matches("(?s).*descripcion: \\S.*hora_actualizado: \\d\\d:\\d\\d.*"));

		// A tap on the small widget opens the app on Bilbao.
		final Intent toque = tocar(c, 8);
		// The tap carries id 8.
		assertEquals(8, toque.getIntExtra("widget_id", 0));
		Robolectric.buildActivity(TiempoActivity.class, toque).setup();
		// Opening the app from the widget makes its place the default.
		assertTrue(Pruebas.esperar(() -> "Bilbao".equals(Localidades.predeterminada(c).getNombre())));

		// With both removed the hourly alarm stops; a widget added later sets it again, alive.
		new Widget().onDeleted(c, new int[] {7, 8});
		// Deleting the last widgets cancels the alarm.
		assertNull(alarmas.peekNextScheduledAlarm());
		new Widget().onUpdate(c, gestor, new int[] {8});
		// The new alarm's PendingIntent must be a live one, not the one cancelled above.
		assertFalse(Shadows.shadowOf(alarmas.peekNextScheduledAlarm().operation).isCanceled());
	}
}
