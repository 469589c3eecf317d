package com.weltefen.utiles;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.widget.ActualizarWidgetRelojAbstract;

/* 
 * Este receptor actualiza los widgets de reloj al encenderse la pantalla
 * y avisa al servicio del estado de la pantalla
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Kept per receiver object; the value sent to the service is the one just set from this
	 * intent.
	 */
	private boolean screenOff;
	/**
	 * Servicio de los widgets de reloj al que se avisa.
	 */
	private final Class<?> servicio;

	public ScreenReceiver(Class<?> servicio) {
		this.servicio = servicio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen-off only records the state and returns; the service is told only when the screen
		// turns on, so screen_state is always sent as false.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOff = true;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOff = false;
			
			SQLiteDatabase db = DB.iniciar(context);
			// If the database cannot be opened, widget updates are skipped but the service is
			// still started.
			if (db != null) {
				Cursor resultados = db.rawQuery("SELECT id FROM widgetsReloj ", new String[]{});
				
				if (resultados != null) {
					if (resultados.moveToFirst()) {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						if (appWidgetManager != null) {
							do {
								final int idWidget =  resultados.getInt(0); 
								// Actualizo el widget
								ActualizarWidgetRelojAbstract act = new ActualizarWidgetRelojAbstract(context, appWidgetManager, idWidget) { 
									@Override
									protected Class<?> getTiempoActivity() {
										return ActivityTiempoAbstract.class;
									}
								};
								
								// Redraws the clock for each id stored in widgetsReloj as the
								// screen comes back on.
								act.actualizarHora(true, false);
							} while (resultados.moveToNext());
						}
					}
					resultados.close();
				}
				db.close();
			}
			
			Intent i = new Intent(context, servicio);
			i.putExtra("screen_state", screenOff);
			context.startService(i);
		}
	}
}
