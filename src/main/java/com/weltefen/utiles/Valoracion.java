/*
 * Shows a rating prompt dialog. peticion counts the rows in opiniones into etapa, and a trivial
 * background task then hops back to the main thread to choose a message from etapa. muestraOpinion
 * waits tiempoDeEspera on a Timer thread and posts back through the handler to build the dialog.
 * contexto must be an Activity, because it is cast for the finishing check and the dialog.
 */
package com.weltefen.utiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.weltefen.R;

import java.util.Timer;
import java.util.TimerTask;

public final class Valoracion {
	private String mensaje1="Te gusta la aplicacion?";
	private String mensaje2="Valoranos con 5 estrellas";
	private String mensaje3="mensaje3";
	private Context contexto;
	private Tracker tracker;
	/**
	 * Holds the row count of opiniones. 0 selects mensaje1, 1 selects mensaje2, and any higher
	 * count selects mensaje3.
	 */
	private int etapa;
	private int numeroEjecuciones3=6;
	private static long tiempoDeEspera=10000;// 10 segundos.
	/**
	 * Created with the Valoracion object, so posted dialog work runs on the looper of the thread
	 * that constructed it.
	 */
	private final Handler handler = new Handler();
	private static int numeroEjecuciones1=2;
	private static int numeroEjecuciones2=4;


public class CustomDialogClass extends Dialog implements
		android.view.View.OnClickListener {

	public Activity c;

	public Dialog d;

	public Button yes, no;

	public CustomDialogClass(Activity a) {
		// Uses the translucent theme so only the mi_dialog layout is visible over the activity.
		super(a, android.R.style.Theme_Translucent);
		this.c = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mi_dialog);

	}

	@Override
	public void onClick(View v) {

	}

}

	/**
	 * Runs the database count on the calling thread, and closes both the statement and the
	 * connection before returning.
	 */
	public void peticion(Context context){

		Peticion peticion=new Peticion();
    	peticion.execute("");	
		
		contexto=context;
		tracker= EasyTracker.getInstance(context);
		// Assumes DB.iniciar returns a non-null db.
		SQLiteDatabase db=DB.iniciar(contexto);
		SQLiteStatement s=db.compileStatement("SELECT count(*) FROM opiniones");
		long count=s.simpleQueryForLong();
		s.close();
		db.close();
		etapa=(int)count;
	}
	
	public static int getNumeroEjecuciones2(){
		return numeroEjecuciones2;
	}
		
	private final class Peticion extends AsyncTask<String,Void,Boolean>{    		

    	@Override
		protected Boolean doInBackground(String... params) {		
			
			// Does no work. The task only serves to get onPostExecute running on the main thread.
			return true;
		}
    	
    	@Override
		protected void onPostExecute(Boolean resultado) {    		
    		if(etapa==0){
    			muestraOpinion(mensaje1,etapa);
    		}else if(etapa==1){
    			muestraOpinion(mensaje2,etapa);
    		}else{
    			muestraOpinion(mensaje3,etapa);
    		}
    		super.onPostExecute(resultado);
    	}
    }
		
	private void muestraOpinion(final String mensajeValoracion,final int paso){		
		final Timer tiempo=new Timer();
		TimerTask opinar = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the task ends the Timer's thread after this single run.
				tiempo.cancel();
				// Skips the dialog when the activity is already closing, since showing a window on
				// it would fail.
				if(!((Activity)contexto).isFinishing()){
					handler.post(new Runnable(){
						public void run(){				
							
							muestraDialogo(mensajeValoracion,paso);							
						}
					});
				}
			}
		};			
		tiempo.schedule(opinar, tiempoDeEspera);	
	}

	private void muestraDialogo(final String mensajeValoracion, final int paso){
		final CustomDialogClass cdd = new CustomDialogClass((Activity) contexto);
		cdd.setCancelable(false);
		// show() must come first, because onCreate sets the layout during show and findViewById
		// returns nothing before that.
		cdd.show();
		TextView texto=cdd.findViewById(R.id.head);	
		// The header always gets mensaje1, while the body gets the message chosen by etapa.
		texto.setText(mensaje1);
		TextView texto1=cdd.findViewById(R.id.body);	
		texto1.setText(mensajeValoracion);
		// The dialog is not cancelable, so only this button closes it.
		cdd.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cdd.dismiss();
			}
		});					
	}

	private void cambiarOpinion(final int id,final int paso){
		Thread thread=new Thread(){
			public void run(){
				try{
					Thread.sleep(10000);
				}catch(Exception e){}
			
				if(!Configuracion.cambiarOpinar(id, contexto)){
					cambiarOpinion(id,paso);
				}
			}
			
		};
		
		thread.start();	
	}


    public int getEtapa(){
    	return etapa;
    }

	public static int getNumeroEjecuciones1() {
		return numeroEjecuciones1;
	}
}
