/*
 * Refreshes clock widgets only while the screen is on. onCreate registers a ScreenReceiver for
 * screen on/off broadcasts, and onDestroy unregisters it. Each start runs ejecutar unless the
 * intent carries screen_state true. ejecutar reads the widgetsReloj ids; if that table is empty,
 * it first moves the rows of widgets whose ids belong to the clock provider. It then calls
 * actualizarWidgetReloj for each placed clock widget whose id is stored.
 */
package com.weltefen.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.weltefen.utiles.DB;
import com.weltefen.utiles.ScreenReceiver;

import java.util.ArrayList;

public abstract class ServicioWidgetRelojAbstract extends Service {
	public final IBinder localBinder = new Binder();
	private BroadcastReceiver mReceiver;
	
	/*
	 * onCreate() is a managed lifecycle Android Service callback method.
	 * It is called when the service is first created in the lifecycle.
	 */
	@Override
	public void onCreate() {

	    super.onCreate();

	    // Declare a new IntentFilter object that specifies the Intents this service wants to receive
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);

	    // The receiver is given this service's concrete class.
	    mReceiver = new ScreenReceiver(getClass());

	    // Registers the BroadcastReceiver and the set of Intents it wants to receive.
	    registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		boolean screenOff = false;
		try{
			// A null intent, as on a restart, throws here. The catch leaves screenOff false, so
			// the refresh still runs.
			screenOff = intent.getBooleanExtra("screen_state", false);
		}catch(Exception e){}
		
        if (!screenOff) {	
    		ejecutar();
        } 
  
        return super.onStartCommand(intent, flag, startId);
    }
	
    private void ejecutar() {
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Checked again because a start without the extra does not say whether the screen is on.
        if (pm.isScreenOn()) {
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        SQLiteDatabase db = DB.iniciar(this);
	        
	        if(db != null) {
	        	Cursor resultados = db.rawQuery("SELECT id FROM widgetsReloj ", new String[] {});
	            ArrayList<Integer> listaIdsReloj = new ArrayList<Integer>();
	            
	            while(resultados.moveToNext()){
	            	listaIdsReloj.add(resultados.getInt(0));
	            }
	
	            resultados.close();
	            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, getWidgetReloj()));
	            
				// Sin widgets de reloj registrados: se migran los de la tabla widgets que son de reloj
				if (listaIdsReloj.isEmpty()) {
					resultados = db.rawQuery("SELECT * FROM widgets ", new String[] {});
					
					while(resultados.moveToNext()){
						int id = resultados.getInt(resultados.getColumnIndex("id"));
						
						if (contiene(appWidgetIds, id)){
							ContentValues cv = new ContentValues();
							cv.put("id", id);
							cv.put("localidad", resultados.getInt(resultados.getColumnIndex("localidad")));
							// replace inserts the row, or overwrites an existing row when it
							// conflicts on a unique key.
							db.replace("widgetsReloj", null, cv);
							db.delete("widgets", "id=?", new String[] { Integer.toString(id) });
							listaIdsReloj.add(resultados.getInt(0));
						}
					}
				}
	
	            resultados.close();
	            db.close();
	            
				for (int id: appWidgetIds){
	                if (listaIdsReloj.contains(id)){
	               		actualizarWidgetReloj(this, manager, id);                        
	                }
	            }
	        }
        }
    }
    
    /**
     * Linear search, returning true as soon as a match is found.
     */
    private boolean contiene(int[] array, int entero){
    	
    	for (int elem : array){
    		if (elem == entero){
    			return true;
    		}
    	}
    	
    	return false;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public abstract void actualizarWidgetReloj(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
	
	protected abstract Class<?> getWidgetReloj();
}
