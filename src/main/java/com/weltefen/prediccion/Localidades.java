/*
 * Keeps the saved locations in two static lists, fixed and non-fixed, plus a merged list that is
 * rebuilt lazily whenever the cambio flag is set. cargar starts a task whose completion runs
 * cargaEnPrimerPlano, which fills both lists from the localidades table in orden order; guardar
 * writes them back with orden running across fixed and then non-fixed entries. anadir adds an
 * entry and trims both lists to the limits in limpiar. The default location is marked by the
 * seleccionada column, and predeterminar moves that mark. When the notification settings allow it,
 * the comma-joined ids of the fixed locations are sent with Util.peticionServidorNotificaciones.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Util;

import java.util.ArrayList;

public final class Localidades {

	/**
	 * Cap on fixed entries; the non-fixed entries are capped at whatever remains, but never below
	 * one.
	 */
	private static final int maxLocalidades = 7;
	private static final ArrayList<Localidad> fijas;
	private static final ArrayList<Localidad> nofijas;
	/**
	 * Merged view holding fijas then nofijas; get() rebuilds it and returns this same list object.
	 */
	private static final ArrayList<Localidad> todas;
	/**
	 * Stops cargar from starting a second load while one is pending; onPostExecute clears it.
	 */
	private static boolean cargando;
	/**
	 * Dirty flag that tells get() to rebuild todas; it is set after the lists change.
	 */
	private static boolean cambio;
	
	static {
		fijas = new ArrayList<Localidad>();
		nofijas = new ArrayList<Localidad>();
		todas = new ArrayList<Localidad>();
		cargando=false;
		cambio=false;
	}
	
	public static void cargar(Context contexto) {
		cargar(contexto,false);
	}
	
	public static void cargar(Context contexto,boolean forzar){
		// The flag is set before the task runs, so a second call made in the meantime is skipped
		// unless forzar is true.
		if((!isCargando()) || (forzar)){
			setCargando(true);
			new CargarLocalidades(contexto).execute();
		}
	}
	
	public static final class CargarLocalidades extends AsyncTask<Void, Void, Void> {

		private final Context contexto;
		
		public CargarLocalidades(Context contexto){
			this.contexto=contexto;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// Fills the lists on the main thread, where they are read, then clears the flag.
			Localidades.cargaEnPrimerPlano(contexto);
			Localidades.setCargando(false);
			super.onPostExecute(params);
		}		
	}
	
	public static void guardar(Context contexto) {

		// Nothing is written when DB.iniciar returns null.
		SQLiteDatabase bd = DB.iniciar(contexto);
		
		if (bd != null) {
			guardar(bd);
			bd.close();
		}
	}
	
	/**
	 * Clears seleccionada on any other selected entry and sets it on the entry with this id, both
	 * in memory and in the table. If no entry has the id, all selections are cleared.
	 */
	public static synchronized void predeterminar(int id,Context contexto){
		
		SQLiteDatabase bd = DB.iniciar(contexto);
		
		if (bd != null) {
		
			for (Localidad loc : get()) {
				if ((loc.isSeleccionada()) && (loc.getId()!=id)) {
					actualizaPredeterminada(bd, loc,false);
				} else if (loc.getId()==id) {
					actualizaPredeterminada(bd, loc,true);
				} 
			}
			cambio=true;
			bd.close();
		}
	}
	
	/**
	 * Same as the Context version, but on a database the caller opens and closes.
	 */
	public static synchronized void predeterminar(int id,SQLiteDatabase bd){
		
		for (Localidad loc : get()) {
			if ((loc.isSeleccionada()) && (loc.getId()!=id)) {
				actualizaPredeterminada(bd, loc,false);
			} else if (loc.getId()==id) {
				actualizaPredeterminada(bd, loc,true);
			} 
		}
		cambio=true;
	}
	
	/**
	 * Updates the object and writes 1 or 0 to the row whose id matches.
	 */
	protected static void actualizaPredeterminada(SQLiteDatabase bd, Localidad loc,boolean seleccionada) {
		loc.setSeleccionada(seleccionada);
		ContentValues cv = new ContentValues();
		cv.put("seleccionada", seleccionada ? 1 : 0);
		bd.update("localidades", cv, "id=?",
				new String[] { Integer.toString(loc.getId()) });
	}
	
	/**
	 * Returns the first selected entry in merged order, or null when there are no entries. If none
	 * is selected, the first entry becomes the default and is persisted; for example, with A and B
	 * unselected, A is returned and its row gets seleccionada=1.
	 */
	public static Localidad predeterminada(Context contexto){
		Localidad salida =null;
		if(cantidad()>0){
			boolean seleccionada=false;
			ArrayList<Localidad> locs = get();
			
			for(Localidad l : locs){
				if(l.isSeleccionada()){
					seleccionada=true;
					salida=l;
					break;
				}
			}	
			
			if(!seleccionada){
				salida = locs.get(0);
				Localidades.predeterminar(salida.getId(), contexto);
			} 
		}			
		return salida;
	}
	
	/**
	 * The lists change only when the row delete succeeds. On failure the database is closed here;
	 * on success it is left open, as the Localidad delete does not close it.
	 */
	public static boolean borrar(int id,Context contexto,boolean forzar) {
		boolean salida = false;
		Localidad borrar = getId(id);
		if (borrar != null) {
			SQLiteDatabase bd = DB.iniciar(contexto);
			if (bd != null) {
				if (borrar.borrar(bd,forzar)) {
					if (borrar.isFija()) {
						fijas.remove(borrar);
					} else {
						nofijas.remove(borrar);
					}
					salida = true;
					
					// Sends the ids of the remaining fixed locations: fixed ids 3 and 8 give
					// "3,8", and no fixed entries give an empty string.
					if((Configuracion.isAptoParaNotificaciones())&&(Configuracion.isNotificacionesAlertas())){
						
						String locs = "";
						
						for(Localidad l : fijas){
							locs+=l.getId()+",";
						}
						
						if(!locs.equals("")){
							locs=locs.substring(0, locs.length()-1);
						}
						
						Util.peticionServidorNotificaciones(locs);
					}
				} else {
					bd.close();
				}
			}
			cambio= true;
		}
		return salida;
	}

	/**
	 * Appends the entry to the list that matches isFija and removes it from the other list;
	 * ArrayList.add returns true, so the remove always runs.
	 */
	public static void ordenar(Localidad nueva) {
		if (nueva.isFija()) {
			if (fijas.add(nueva)) {
				nofijas.remove(nueva);
			}
		} else {
			if (nofijas.add(nueva)) {
				fijas.remove(nueva);
			}
		}
		cambio= true;
	}

	public static ArrayList<Localidad> get() {
		// Fixed entries come first, so the indexes used by getIndice and getId follow that order.
		if (todas.isEmpty() || cambio){
			cambio = false;
			todas.clear();
			todas.addAll(fijas);
			todas.addAll(nofijas);
		}
		return todas;
	}
	
	public static ArrayList<Localidad> getFijas(){
		// Returns the live list, not a copy.
		return fijas;
	}
	
	public static ArrayList<Localidad> getNoFijas(){
		return nofijas;
	}
	
	public static void anadir(Localidad l,SQLiteDatabase bd){
		
		// An entry whose id is already present is ignored; no row is written here.
		Localidad existe = getId(l.getId());

		if (existe == null) {
			if (l.isFija()) {
				fijas.add(l);
			} else {
				nofijas.add(l);
			}
			// The merged view is rebuilt, so a fixed entry goes before the non-fixed ones.
			cambio=true;
			// Trimming can delete the rows of the oldest entries in bd.
			limpiar(bd);
		}
	}

	/**
	 * Drops entries from the front of each list, which is the lowest orden after a load, and
	 * deletes their rows with forzar true. With 7 fixed entries maxNoFijas is max(0,1)=1; with 3
	 * fixed entries up to 4 non-fixed entries are kept.
	 */
	private static void limpiar(SQLiteDatabase bd) {
		while(cantidadFijas()>maxLocalidades){
			fijas.remove(0).borrar(bd,true);
			cambio=true;
		}
		
		int maxNoFijas = Math.max(maxLocalidades-cantidadFijas(),1);
		
		while(cantidadNoFijas()>maxNoFijas){
			nofijas.remove(0).borrar(bd,true);
			cambio=true;
		}
	}
	
	public static synchronized void actualizar(Context contexto) {
		
		SQLiteDatabase bd = DB.iniciar(contexto);
		if(bd!=null){
			// Each location and its forecast, when it has one, are written on the same open
			// database; forecasts are saved without validation.
			for(Localidad l : get()){
				
				l.guardar(bd);
				
				Prediccion p = l.getPrediccion();
				
				if(p!=null){
					p.guardar(bd, false);
				}
			}
			bd.close();
		}
	}
	
	public static synchronized void guardar(SQLiteDatabase bd) {

		// orden runs 0,1,2… across both lists, so a reload with ORDER BY orden restores the same
		// order. For example, 2 fixed and 1 non-fixed entries get 0, 1 and 2.
		int orden = 0;

		String locs = "";
		
		for (Localidad l : fijas) {
			l.guardar(bd, orden++);
			locs+=l.getId()+",";
		}
		for (Localidad l : nofijas) {
			l.guardar(bd, orden++);
		}
		
		if(!locs.equals("")){
			locs=locs.substring(0, locs.length()-1);
		}
		if((Configuracion.isAptoParaNotificaciones())&&(Configuracion.isNotificacionesAlertas())){
			Util.peticionServidorNotificaciones(locs);
		}
	}

	public static int cantidadFijas() {
		return fijas.size();
	}

	public static int cantidadNoFijas() {
		return nofijas.size();
	}

	public static int cantidad() {
		return fijas.size() + nofijas.size();
	}

	public static Localidad getIndice(int i) {
		
		Localidad salida = null;

		int tamano = fijas.size() + nofijas.size();
		
		// Returns null for an empty list or an index outside 0..size-1; the index refers to the
		// merged order.
		if ((tamano != 0) && (i >= 0) && (i < tamano)) {

			salida = get().get(i);
		}
		return salida;
	}

	/**
	 * Linear search of the merged list; returns the first match or null.
	 */
	public static Localidad getId(int id) {
		Localidad salida = null;
		
		for(Localidad l : get()){
			if(l.getId()==id){
				salida=l;
				break;
			}
		}
		return salida;
	}

	public static boolean isCargando() {
		return cargando;
	}

	public static void setCargando(boolean cargando) {
		Localidades.cargando = cargando;
	}

	/**
	 * Runs on the calling thread. The lists are replaced only when the query returns at least one
	 * row, so an empty table leaves the current lists unchanged.
	 */
	public static final void cargaEnPrimerPlano(Context contexto) {

		SQLiteDatabase bd = DB.iniciar(contexto);
		
		if (bd != null) {
			Cursor c = bd.rawQuery("SELECT * FROM localidades ORDER BY orden ASC",new String[] {});
			
			if (c.moveToFirst()) {

				fijas.clear();
				nofijas.clear();

				// Bucle por cada localidad.
				do {
					Localidad l = new Localidad(bd, c);
					
					if (l.isFija()) {
						fijas.add(l);
					} else {
						nofijas.add(l);
					}
				} while (c.moveToNext());
				
				cambio= true;
			}
			c.close();
			bd.close();
		}
	}
}
