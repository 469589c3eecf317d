/*
 * Configures clock widget 9 on the one place saved at first run, then checks the widget's text
 * each time it is redrawn. It redraws after Android's update broadcast, when the minute alarm's
 * service runs and when the screen comes on. It also checks the tap's intent. Before each trigger,
 * the widget's views are replaced by a blank layout, so a match afterwards can only come from that
 * redraw.
 */
package com.jalmelor.aplicacion;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.weltefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The clock widget, from its configuration to the minute refresh, the screen coming on and a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class WidgetRelojTest {

	/**
	 * (?s) lets .* cross line ends. The hour has one or two digits, the minutes two, and the
	 * temperature an optional minus, as in "texto_reloj: 9", "texto_minutos: 05", "temperatura:
	 * -2ºC".
	 */
	private static final String RELOJ = "(?s).*texto_reloj: \\d{1,2}\n.*texto_minutos: \\d\\d\n.*localidad: Barcelona\n.*temperatura: -?\\d+ºC.*";

	@Test
	public void configuradoMarcaLaHoraSeRefrescaYAbreLaApp() throws Exception {
		final Context c = Pruebas.preparar();
		// primeraVez leaves Barcelona as the only saved place, which RELOJ expects.
		WidgetTiempoTest.primeraVez();
		final AppWidgetManager gestor = AppWidgetManager.getInstance(c);
		final Activity config = WidgetTiempoTest.configurar(c, WidgetReloj.class, WidgetRelojConfiguracionActivity.class, 9);
		config.findViewById(R.id.confirmar).performClick();
		// Confirming must end the configuration screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
		assertTrue(Pruebas.esperar(() -> WidgetTiempoTest.textos(c, 9).matches(RELOJ)));

		// Android's update broadcast: a redraw and the minute alarm.
		gestor.updateAppWidget(9, new RemoteViews(c.getPackageName(), R.layout.widget_reloj));
		new WidgetReloj().onReceive(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {9}));
		assertTrue(Pruebas.esperar(() -> WidgetTiempoTest.textos(c, 9).matches(RELOJ)));
		// The interval of 60000 ms is one minute.
		final ShadowAlarmManager.ScheduledAlarm alarma = Shadows.shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(60000, alarma.interval);
		// The tap must carry widget_id 9; the default of 0 makes a missing extra fail.
		final Intent toque = WidgetTiempoTest.tocar(c, 9);
		assertEquals(TiempoActivity.class.getName(), toque.getComponent().getClassName());
		assertEquals(9, toque.getIntExtra("widget_id", 0));

		// The alarm's service draws the clock again.
		gestor.updateAppWidget(9, new RemoteViews(c.getPackageName(), R.layout.widget_reloj));
		// The alarm's saved intent starts the service directly, and startCommand runs at once, so
		// the check after it needs no wait.
		Robolectric.buildService(ServicioWidgetReloj.class, Shadows.shadowOf(alarma.operation).getSavedIntent()).create().startCommand(0, 1);
		assertTrue(WidgetTiempoTest.textos(c, 9).matches(RELOJ));

		// The screen coming on redraws it and wakes the service.
		gestor.updateAppWidget(9, new RemoteViews(c.getPackageName(), R.layout.widget_reloj));
		// Clearing the list makes the next started service the one that the screen-on broadcast
		// woke.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(Pruebas.esperar(() -> WidgetTiempoTest.textos(c, 9).matches(RELOJ)));
		assertEquals(ServicioWidgetReloj.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
