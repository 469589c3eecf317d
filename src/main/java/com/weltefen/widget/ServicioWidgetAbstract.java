/*
 * Refreshes app widgets each time the service is started. It reads the widget ids stored in the
 * widgets table and asks AppWidgetManager for the ids placed for the two providers returned by
 * getWidget and getWidgetMediano. It calls the subclass's actualizarWidget only for ids that are
 * both placed and stored. If the database does not open, nothing is updated.
 */
package com.weltefen.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import com.weltefen.utiles.DB;

import java.util.ArrayList;

/**
 * Servicio usado para la actualizacion de los widgets
 *
 */
public abstract class ServicioWidgetAbstract extends Service {
	public final IBinder localBinder = new Binder();

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// Runs synchronously on every start request, before the default return value from Service.
		ejecutar();
        
        return super.onStartCommand(intent, flag, startId);
    }
	
    private void ejecutar() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        SQLiteDatabase db = DB.iniciar(this);
        ArrayList<Integer> listaIds = new ArrayList<Integer>();

        if(db != null) {
        	Cursor resultados = db.rawQuery("SELECT id FROM widgets ", new String[] {});
            while(resultados.moveToNext()){
            	listaIds.add(resultados.getInt(0));
            }

            resultados.close();
            db.close();
        }
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, getWidget()));
        actualizaCadaWidget(manager, listaIds, appWidgetIds);
        appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, getWidgetMediano()));
        actualizaCadaWidget(manager, listaIds, appWidgetIds);
    }

	/**
	 * Updates only the intersection: placed ids [5,7] with stored ids [7,9] update widget 7 alone.
	 */
	private void actualizaCadaWidget(AppWidgetManager manager, ArrayList<Integer> listaIds, int[] appWidgetIds) {
		if (appWidgetIds.length!=0){
			for (int id: appWidgetIds){
				if (listaIds.contains(id)){
					actualizarWidget(this, manager, id);                        
				}
			}                        
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A plain Binder that exposes no methods of its own.
		return localBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public abstract void actualizarWidget(Context context, AppWidgetManager appWidgetManager, int widgetId);

	protected abstract Class<?> getWidget();

	protected abstract Class<?> getWidgetMediano();

	protected abstract Class<?> getWidgetReloj();
}
