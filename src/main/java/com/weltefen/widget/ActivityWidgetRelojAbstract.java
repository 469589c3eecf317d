/*
 * Gives clock widget providers the same lifecycle handling as the weather widgets, but uses the
 * widgetsReloj table and a per-minute alarm. onUpdate launches a background refresh of the time
 * and weather for all given ids, sets a repeating alarm for the subclass's service, and reuses one
 * static PendingIntent. onDeleted deletes each id's row and shuts the service and alarm down once
 * the table is empty. It removes the id's preference keys when no row was deleted or the database
 * cannot be opened.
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
import android.text.format.DateUtils;

import com.weltefen.utiles.DB;

import java.util.Calendar;

public abstract class ActivityWidgetRelojAbstract extends AppWidgetProvider {
	protected abstract Class<?> getServicioReloj();
	protected abstract Class<?> getTiempoActivity();	
	/**
	 * Kept separately from the weather provider's field, so each provider keeps its own alarm
	 * intent.
	 */
	public static PendingIntent service = null;
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {	
				
		if(appWidgetIds.length>0){
			SQLiteDatabase db=DB.iniciar(context);
			
			if(db!=null){
				// Only the first id is checked. If it has no widgetsReloj row, no id is refreshed.
				Cursor cursor=db.rawQuery("SELECT * FROM widgetsReloj where id=?",new String[]{String.valueOf(appWidgetIds[0])});
				// The refresh runs in the background because it may touch the database and network
				// for each id.
				if(cursor.moveToFirst()){
					new RecargarWidget(context,appWidgetManager,appWidgetIds).execute("");	
				}
				cursor.close();
				db.close();
			}
			
			// The alarm is set even when db is null or the first id has no row.
			AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent(context, getServicioReloj());
			if (service == null) {
				service = PendingIntent.getService(context, 0, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			
			Calendar TIME = Calendar.getInstance();
			// Starts from the top of the current hour, e.g. 14:37 becomes 14:00. That time is
			// past, so the alarm fires at once and then every 60000 ms.
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			final long intervalo = DateUtils.MINUTE_IN_MILLIS;

			m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), intervalo,service);					
		}
	}

	@Override
	public void onDeleted(Context contexto, int[] appWidgetIds) {
		SQLiteDatabase db = DB.iniciar(contexto);
		int borrados = 0;
		for (int id : appWidgetIds) {
			if(db!=null){
				// borrados ends up 0 when the id had no row, and it also stays 0 if db is null.
				borrados =db.delete("widgetsReloj", "id=?", new String[] { Integer
						.toString(id) });				
				Cursor resultados = db.rawQuery(
						"SELECT id FROM widgetsReloj ",
						new String[] {});
				// With no clock widgets left, the per-minute service and its alarm are stopped.
				if(!resultados.moveToFirst()){
					contexto.stopService(new Intent(contexto, getServicioReloj()));
					
					AlarmManager m = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
					// The rebuilt PendingIntent equals the stored one, because it has the same
					// request code and component, so cancel removes that alarm.
					m.cancel(PendingIntent.getService(contexto, 0,
						               new Intent(contexto, getServicioReloj()), PendingIntent.FLAG_UPDATE_CURRENT));
				}
				resultados.close();
			}
			
			if (borrados == 0) {	
				SharedPreferences prefs = contexto.getSharedPreferences("ficheroconfiguracion",0);
				SharedPreferences.Editor editor = prefs.edit();
				// For example, id 7 gives keys starting with widget_localidad_7.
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
        		ActualizarWidgetRelojAbstract w=new ActualizarWidgetRelojAbstract(contexto,manager,ids[i]){
                    @Override
                    protected Class<?> getTiempoActivity() {
                        return ActivityWidgetRelojAbstract.this.getTiempoActivity();
                    }
                };
                // Both flags are passed as true on every refresh from onUpdate.
                w.actualizarHora(true,true);
        	}    		
    		return null;
    	}
    }
}
