/*
 * Gives weather widget providers shared update and delete handling, with subclasses supplying the
 * refresh service and the activity class. onUpdate refreshes every widget id on a background task
 * and sets an hourly repeating alarm that starts the service. onDeleted removes each id's widgets
 * row, and when no rows remain it stops the service and cancels that alarm. When no row was
 * deleted, or the database cannot be opened, it clears the id's saved preference keys.
 */
package com.weltefen.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.DB;

import java.util.Calendar;

public abstract class ActivityWidgetAbstract extends AppWidgetProvider {
	protected abstract Class<?> getServicio();
	protected abstract Class<?> getTiempoActivity();
	/**
	 * Static, so the PendingIntent is built once per process and reused by every later onUpdate.
	 */
	public static PendingIntent service = null;
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if(appWidgetIds.length>0){
			new RecargarWidget(context,appWidgetManager,appWidgetIds).execute("");
			AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			final Calendar TIME = Calendar.getInstance();
			TIME.setTimeInMillis(System.currentTimeMillis());
			// Rounds down to the top of the current hour, e.g. 14:37 becomes 14:00. That start is
			// already past, so the first alarm fires at once and then hourly.
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			
			final long intervalo = AlarmManager.INTERVAL_HOUR;
			
			Intent i = new Intent(context, getServicio());
			if (service == null) {
				service = PendingIntent.getService(context, 0, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}

			// Reusing the same PendingIntent makes this replace any earlier alarm instead of
			// adding another.
			m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), intervalo,
					service);			
		}		
	}
	
	@Override    
	public void onDeleted(Context contexto,int[] appWidgetIds) {
		SQLiteDatabase db = DB.iniciar(contexto);
		int borrados = 0;
		for (int id : appWidgetIds) {
			if(db!=null){
				// borrados is 1 when this id had a row. It stays 0 when there was no row or db is
				// null.
				borrados = db.delete("widgets", "id=?", new String[] { Integer
						.toString(id) });
				Cursor resultados = db.rawQuery(
						"SELECT id FROM widgets ",
						new String[] {});
				// The table is empty once the last widget is gone, so the background refresh is
				// stopped.
				if(!resultados.moveToFirst()){
					contexto.stopService(new Intent(contexto, getServicio()));
					
					AlarmManager m = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
	
					// This matches the stored alarm because it uses the same request code and
					// service intent.
					m.cancel(PendingIntent.getService(contexto, 0, new Intent(
							contexto, getServicio()), PendingIntent.FLAG_UPDATE_CURRENT));
				}
				resultados.close();
			}
			if (borrados == 0) {	
				SharedPreferences prefs = contexto.getSharedPreferences("ficheroconfiguracion",0);
				SharedPreferences.Editor editor = prefs.edit();
				// For example, id 42 gives keys such as widget_localidad_42_id.
				String local = "widget_localidad_"+ Integer.toString(id);
				editor.remove(local+ "_id");
				editor.remove(local+ "_nombre");
				editor.remove(local+ "_url");
				editor.remove(local+ "_xml");
				editor.remove(local+ "_creacion");
				editor.commit();
				            	
            }
		}
		if(db!=null){
			db.close();
		}
        super.onDeleted(contexto, appWidgetIds);
    }
	
	/**
	 * An inner class, so each refresher can forward getTiempoActivity to the enclosing provider.
	 */
	public final class RecargarWidget extends AsyncTask<String,Void,Void>{    		
    	Context contexto;
    	AppWidgetManager manager;
    	int[] ids;
    	
    	public RecargarWidget(Context contexto,AppWidgetManager manager,int[] ids){
    		this.contexto=contexto;
    		this.manager=manager;    		
    		this.ids=ids;
    	}
    	
    	@Override
		protected Void doInBackground(String... params) {    		
        	for(int i=0;i<ids.length;i++){
        		ActualizarWidgetAbstract w=new ActualizarWidgetAbstract(contexto,manager,ids[i]){
					@Override
					protected Class<?> getTiempoActivity() {
						return ActivityWidgetAbstract.this.getTiempoActivity();
					}
        		};
        		w.actualizar(true);
        	}    		
    		return null;
    	}
    }	
}
