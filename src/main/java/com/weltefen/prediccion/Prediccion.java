/*
 * Holds one location's forecast: its days, the validity time, salida and the time of the last
 * response. The constructor reads those fields from the location's row and loads the stored days,
 * after deleting days and hours older than today. recargar decides whether to download again and
 * starts Recargar, which fetches XML, parses the days, computes validez, saves everything in one
 * transaction and then calls the delegate on the main thread. setDelegate must be called before a
 * reload finishes, because onPostExecute calls the delegate.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Prediccion {

	/**
	 * Query appended to the host, followed by the location id.
	 */
	private static final String PARAMETROS_DESCARGA = "?tipo=2&v=2&id=";

	private Localidad localidad;
	private ArrayList<Dia> dias;
	/**
	 * Epoch seconds after which recargar reloads without being forced.
	 */
	private long validez;
	/**
	 * Defaults to 12 when the row or the server gives no usable value.
	 */
	private int salida;
	/**
	 * Epoch milliseconds of the last successful download.
	 */
	private long fecha_respuesta;

	private PrediccionDelegate delegate;
	
	public Prediccion(SQLiteDatabase bd,Localidad localidad) {
		this.localidad = localidad;
		this.dias = new ArrayList<Dia>();
		
		// A null location queries id 0.
		Cursor c = bd.rawQuery("SELECT salida,validez,fecha_respuesta FROM localidades WHERE id=?",new String[]{Integer.toString((localidad!=null) ? localidad.getId() : 0)});

		if (c.moveToFirst()) {

			this.salida = c.getInt(0);
			this.validez = c.getLong(1);
			this.fecha_respuesta = c.getLong(2);

		} else {
			this.salida = 12;
			this.validez = 0;
			this.fecha_respuesta=0;
		}
		c.close();
		
		cargarPrediccion(bd,this);
	}

	/**
	 * A disk I/O error during the deletes is ignored, so the stored days can still be read.
	 */
	private static synchronized void cargarPrediccion(SQLiteDatabase bd, Prediccion este){

		// A null location reads id 0, as in the constructor.
		String id = Integer.toString((este.localidad!=null) ? este.localidad.getId() : 0);
		try {
			String[] cadena = {id,Integer.toString(Dia.diaActual())};
			bd.delete("dias", "localidad=? AND nfecha<?",cadena);
			bd.delete("horas", "localidad=? AND dia<?",cadena);
		} catch (SQLiteDiskIOException e) {
		}
		
		Cursor consulta = bd.rawQuery("SELECT * FROM dias WHERE localidad=? ORDER BY nfecha ASC",new String[]{id});
		if(consulta.moveToFirst()){
			do{
				este.dias.add(new Dia(consulta,bd));
			}while(consulta.moveToNext());
			este.limpiarPrediccion();
		}
		consulta.close();
	}
	
	/**
	 * Walks the days in order. A day before today is removed and the scan restarts at index 0
	 * (i=-1, then i++); today's entry gets limpiarDia; the first future day ends the scan. For
	 * example, [yesterday, today, tomorrow]: yesterday is removed, today is cleaned, and tomorrow
	 * returns.
	 */
	public final void limpiarPrediccion() {
		int hoy = Dia.diaActual();
		int cantidad = cantidadDias();
		
		for(int i=0;i<cantidad;i++){
			Dia d = getDia(i);
			if(d.getFechaNormalizada()<hoy){
				dias.remove(i);
				i=-1;
				cantidad--;
			}else{
				if(d.getFechaNormalizada()!=hoy){
					return;
				}
				d.limpiarDia();
			}
		}	
	}
	
	public final Dia getDia(int dia) {
		// Returns null for an index out of range.
		return (dia >= 0) && (dia < dias.size()) ? dias.get(dia) : null;
	}
	
	public final ArrayList<Dia> getDias(){
		return dias;
	}
	
	public final int getSalida() {
		return salida;
	}

	private void setSalida(int salida) {
		this.salida = salida;
	}

	public final int cantidadDias() {
		return dias.size();
	}
	
	/**
	 * True when any day has more than two hours.
	 */
	public final boolean tieneDiasBuenos(){
		for(Dia d : dias){
			if(d.getCantidadHoras()>2){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inside one transaction it optionally validates the location, updates its row, deletes all of
	 * its days and hours, and rewrites the current days.
	 */
	private static synchronized void guardar(SQLiteDatabase bd,boolean validar, Prediccion este){
		
		bd.beginTransaction();
		
		if(validar) este.localidad.comprobarLocalidad(bd);
		
		ContentValues cv = new ContentValues();
		
		cv.put("creacion", este.localidad.getCreacion());
		cv.put("salida", este.salida);
		cv.put("validez", este.validez);
		cv.put("fecha_respuesta", este.fecha_respuesta);
		
		int id = este.localidad.getId();
		
		String[] parametro ={Integer.toString(id)};
		
		bd.update("localidades", cv, "id=?", parametro);
		bd.delete("dias", "localidad=?", parametro);
		bd.delete("horas", "localidad=?", parametro);
		
		for(Dia d: este.getDias()){
			if(d!=null){
				d.guardar(id,bd);
			}
		}
		
		bd.setTransactionSuccessful();
		bd.endTransaction();
	}
	
	/**
	 * Opens and closes its own connection; nothing is saved when DB.iniciar returns null.
	 */
	private static void guardar(Context contexto, boolean validar, Prediccion este) {
		
		SQLiteDatabase bd = DB.iniciar(contexto);
		
		if(bd!= null){
			guardar(bd,validar, este);
			bd.close();
		}
	}
	
	public final void guardar(SQLiteDatabase bd,boolean validar) {
		Prediccion.guardar(bd, validar ,this);
	}
	
	public final void setDelegate(PrediccionDelegate de){
		delegate=de;
	}
	
	/**
	 * Returns whether a reload was started. For example, validez 1000 with the current time 1200
	 * reloads whatever the Wi-Fi setting is. A null host makes Recargar use Paises.getPeticion().
	 */
	public final boolean recargar(Context contexto,String host,boolean forzar){
		
		long fecha = Calendar.getInstance().getTimeInMillis()/1000;
		// Reloads when validez, in epoch seconds, has passed, or when forced without
		// Wi-Fi-only updates, or when Wi-Fi-only is on and Wi-Fi is connected.
		boolean salida = (validez < fecha)||((forzar)&&(!Configuracion.isActualizaWifi()))||((Configuracion.isActualizaWifi())&&(Util.isWifiConect(contexto)));

		if (salida) {
			new Recargar(contexto,this).execute(host);
		}
		return salida;
	}
	
	/**
	 * Inner class; besides the passed prediccion, it writes validez and fecha_respuesta on the
	 * enclosing instance, which recargar passes as that same prediccion.
	 */
	public final class Recargar extends AsyncTask<String, Void, Boolean> {

		private final Context contexto;
		private final Localidad localidad;
		private final Prediccion prediccion;

		public Recargar(Context contexto,Prediccion prediccion) {
			this.prediccion=prediccion;
			this.localidad = prediccion.localidad;
			this.contexto = contexto;
		}

		@Override
		protected Boolean doInBackground(String... params) {
		
			boolean salida = false;
		
			String host = params[0];
			
			if(host==null){
				host = Paises.getPeticion();
			}
			
			Node nodo = PeticionURL.peticionXMLInterpretada(host + PARAMETROS_DESCARGA+ Integer.toString(localidad.getId()));
			
			// A null response or a node without children returns false and leaves the forecast
			// unchanged.
			if(nodo != null){
				if(nodo.hasChildNodes()){
					
					NamedNodeMap atributos = nodo.getAttributes();
					Node item = null;
					
					if(atributos!=null){
						item = atributos.getNamedItem("validez");
					}
					
					if((item!=null)&&(Configuracion.getHeader()!=null)){

						try {
						    SimpleDateFormat formatoFecha = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
						    Date fecha = formatoFecha.parse(Configuracion.getHeader());
						    int servidor = Integer.parseInt(atributos.getNamedItem("servidor").getNodeValue()); 
							Calendar hoy = Calendar.getInstance();
							// Moves the servidor time onto the device clock using the offset from
							// the header date. With now=1000, header=990 and servidor=980, valor =
							// 1000 - (990 - 980) = 990, and validez = 990 plus the validez
							// attribute.
							long valor = (hoy.getTimeInMillis()/1000)-((fecha.getTime()/1000)-servidor);
							validez=valor+Integer.parseInt(item.getNodeValue());
						} catch (ParseException errores) {
							errores.printStackTrace(); 
						}
					}		
		
					// The first child carries the salida and fecha attributes, and its children
					// are the days.
					nodo = nodo.getFirstChild();
										
					ArrayList<Dia> dias = new ArrayList<Dia>();
					
					if(nodo.hasAttributes()){
						atributos= nodo.getAttributes();
						item = atributos.getNamedItem("salida");
						if(item!=null){
							try{
								prediccion.setSalida(Integer.parseInt(item.getNodeValue()));
							} catch(NumberFormatException|NullPointerException error){
								prediccion.setSalida(12);
							}
						}else{
							prediccion.setSalida(12);
						}
						item = atributos.getNamedItem("fecha");
						if(item!=null){
							try{
								localidad.setCreacion(Integer.parseInt(item.getNodeValue()));
							} catch(NumberFormatException|NullPointerException error){
								localidad.setCreacion(0);
							}
						}
					} else {
						localidad.setCreacion(0);
						prediccion.setSalida(12);
					}

					fecha_respuesta = System.currentTimeMillis();
					
					// Only siblings named "dia" become Dia entries.
					for (nodo = nodo.getFirstChild();nodo != null; ) {
						if (nodo.getNodeName().compareTo("dia") == 0) {
							dias.add(new Dia(nodo));
						}
						try{
							nodo = nodo.getNextSibling();
						} catch(IndexOutOfBoundsException peligro){
							nodo = null;
						}
					}
					// The new days replace the old ones, are trimmed, and are saved with
					// validation on a connection opened from this background thread.
					prediccion.dias=dias;
					prediccion.limpiarPrediccion();
					Prediccion.guardar(contexto, true, prediccion);
					salida = true;
				} 
			} 
			return salida;
		}

		@Override
		protected void onPostExecute(Boolean correcto) {
			// Runs on the main thread and passes the result of doInBackground.
			prediccion.delegate.recargada(prediccion, correcto);
			super.onPostExecute(correcto);
		}
	}
	
	public final Localidad getLocalidad(){
		return this.localidad;
	}

	public long getFechaRespuesta() {
		return fecha_respuesta;
	}
}
