/*
 * Models a saved place and its forecast, backed by the localidades table. Every constructor goes
 * through inicializar, which builds a Prediccion when a database is given and leaves it null
 * otherwise. Instances with no row behind them (id not found, null database, or the no-argument
 * constructor) are marked erronea. guardar with an orden replaces the whole row and then saves the
 * forecast, while guardar without one only updates or inserts the row; the Context overloads open
 * a database through DB.iniciar and close it afterwards. borrar removes the place's rows from
 * horas, dias and localidades, but when not forced it refuses while a widget still refers to the
 * place.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.utiles.DB;

public final class Localidad implements LocalidadDelegate {
	private String 		nombre;
	private int 		id;
	private String 		provincia;
	private String 		url;
	private Prediccion 	prediccion;
	private int 		creacion;
	private boolean 	fija;
	private boolean 	seleccionada;
	private double		longitud;
	private double		latitud;
	private boolean		erronea;
	/**
	 * Only stored and read through its accessors; borrar does not consult it.
	 */
	private boolean		pendBorrar;
	
	
	//______________________ Constructores ___________________________________
	public Localidad(SQLiteDatabase db,int id) {		
		if(db!=null) {
			Cursor	localidades;
			
			localidades=db.rawQuery("SELECT * FROM localidades WHERE id=? ORDER BY orden ASC", new String[]{Integer.toString(id)});
			// When the id has no row, the instance gets empty values and is flagged erronea; the
			// cursor is closed in both cases.
			if(localidades.moveToFirst())
				inicializar(db,id,localidades.getString(localidades.getColumnIndex("nombre")),localidades.getString(localidades.getColumnIndex("provincia")),localidades.getString(localidades.getColumnIndex("url")), 
						localidades.getInt(localidades.getColumnIndex("creacion")), localidades.getInt(localidades.getColumnIndex("fija"))==1,
						localidades.getInt(localidades.getColumnIndex("seleccionada"))==1,localidades.getDouble(localidades.getColumnIndex("longitud")),
						localidades.getDouble(localidades.getColumnIndex("latitud")));
			else {
				inicializar(db,id,"","","",0,false,false,0,0);
				// Must come after inicializar, which resets erronea to false.
				setErronea(true);
			}
			localidades.close();
		} else {
			inicializar(db,id,"","","",0,false,false,0,0);
			setErronea(true);
		}
	}
	
	/**
	 * The cursor must already sit on a row; it is neither moved nor closed here, so the caller
	 * keeps ownership of it.
	 */
	public Localidad(SQLiteDatabase db,Cursor cursor) {
		inicializar(db,cursor.getInt(cursor.getColumnIndex("id")),cursor.getString(cursor.getColumnIndex("nombre")),cursor.getString(cursor.getColumnIndex("provincia")),
				cursor.getString(cursor.getColumnIndex("url")),cursor.getInt(cursor.getColumnIndex("creacion")),
				cursor.getInt(cursor.getColumnIndex("fija"))==1,cursor.getInt(cursor.getColumnIndex("seleccionada"))==1,cursor.getDouble(cursor.getColumnIndex("longitud")),cursor.getDouble(cursor.getColumnIndex("latitud")));
	}
	public Localidad() {
		// id still holds its default 0 here, and the null database leaves prediccion null.
		inicializar(null,id,"","","",0,false,false,0,0);
		setErronea(true);
	}
	public Localidad(SQLiteDatabase db, int id, String nombre, String provincia,String url,int creacion, boolean fija, boolean seleccionada,double longitud,double latitud) {
		inicializar(db,id,nombre,provincia,url,creacion,fija,seleccionada,longitud,latitud);
	}
	
	private final void inicializar(SQLiteDatabase db,int id, String nombre, String provincia,String url,int creacion, boolean fija, boolean seleccionada,double longitud,double latitud) {
		setId(id);
		setNombre(nombre);
		setProvincia(provincia);
		setUrl(url);
		setFija(fija);
		setCreacion(creacion);
		setSeleccionada(seleccionada);
		setErronea(false);
		setLongitud(longitud);
		setLatitud(latitud);
		// Runs after every field is set, since this instance is handed to the Prediccion
		// constructor.
		inicializarPrediccion(db);
	}

	public final void inicializarPrediccion(SQLiteDatabase db) {
		
		// Callers of getPrediccion must handle null, which any instance built without a database
		// has.
		if(db==null)prediccion = null;
		else prediccion = new Prediccion(db,this);
	}

	public final boolean borrar(SQLiteDatabase db, boolean forzar) {
		boolean borrado=false;
		
		// Forced deletion skips the widget checks; otherwise widgets is queried first and
		// widgetsReloj only when widgets has no match, and a match in either makes the method
		// return false without deleting.
		if(forzar) {
			borrado=borrar(db,this);
		} else {
			boolean existe=false;		 	
		 	
		 	Cursor resultado=db.rawQuery("SELECT id FROM widgets WHERE localidad=?", new String[]{Integer.toString(getId())});
		 	if(resultado.moveToFirst()==true) existe=true;
		 	resultado.close();
		 	if(existe==false) {
		 		resultado=db.rawQuery("SELECT id FROM widgetsReloj WHERE localidad=?", new String[]{Integer.toString(getId())});
		 	 	if(resultado.moveToFirst()==true) existe=true;
		 	 	resultado.close();
		 	}
		 	
		 	if(!existe) {		 		
		 		borrado=borrar(db, this);		 		
		 	}
		}

		return borrado;
	}
	
	/**
	 * Static synchronized, so it locks on the class and deletions through any instance run one at
	 * a time. Hour and day rows go before the place row. Returns true whenever db is non-null,
	 * even if no rows matched, and false with no change for a null db.
	 */
	private final static synchronized boolean borrar(SQLiteDatabase db,Localidad localidad) {
		boolean resultado = false;
		
		if(db!=null) {
			String[] idLoc = new String[]{Integer.toString(localidad.getId())};
			db.delete("horas", "localidad=?", idLoc);
			db.delete("dias", "localidad=?", idLoc);
			db.delete("localidades", "id=?", idLoc);		
			resultado=true;
		}
		
		return resultado;
	}

	/**
	 * Writes salida as 0; replace rewrites the whole row, so the forecast is then saved as well.
	 */
	public final synchronized void guardar(SQLiteDatabase db,int orden) {
		Prediccion prediccion;
		
		ContentValues localidad = new ContentValues();		
		localidad.put("id", getId());
		localidad.put("nombre", getNombre());
		localidad.put("provincia", getProvincia());
		localidad.put("url", getUrl());
		localidad.put("fija", isFija()?1:0);
		localidad.put("creacion", getCreacion());
		localidad.put("salida", 0);
		localidad.put("seleccionada", isSeleccionada()?1:0);
		localidad.put("orden", orden);
		localidad.put("longitud", getLongitud());
		localidad.put("latitud", getLatitud());
		
		db.replace("localidades", null, localidad);
		
		// The forecast is saved after the row, and only when inicializarPrediccion built one.
		prediccion=getPrediccion();
		if(prediccion!=null)prediccion.guardar(db,false);
	}
	/**
	 * When DB.iniciar returns null nothing is saved and no error is reported; otherwise the opened
	 * database is closed after saving.
	 */
	public final synchronized void guardar(Context contexto,int orden) {
		SQLiteDatabase db = DB.iniciar(contexto);
		
		if(db!=null) {
			guardar(db, orden);
			db.close();
		}
	}
	/**
	 * Updates the stored row, keeping its orden and validity, or inserts it when the id is new.
	 * Uses the forecast's salida, or 12 when there is no forecast.
	 */
	public final synchronized void guardar(SQLiteDatabase db) {
		ContentValues localidad = new ContentValues();		
		localidad.put("id", getId());
		localidad.put("nombre", getNombre());
		localidad.put("provincia", getProvincia());
		localidad.put("url", getUrl());
		localidad.put("fija", isFija()?1:0);
		localidad.put("creacion", getCreacion());
		localidad.put("salida", getPrediccion()!=null?getPrediccion().getSalida():12);
		localidad.put("seleccionada", isSeleccionada()?1:0);
		localidad.put("longitud", getLongitud());
		localidad.put("latitud", getLatitud());
		
		// update returns the number of rows changed; 0 means no row has this id, so the same
		// values are inserted, with no orden put.
		if(db.update("localidades", localidad, "id=?", new String[]{Integer.toString(getId())})==0) db.insert("localidades", null, localidad);
	}
	public final synchronized void guardar(Context contexto) {
		SQLiteDatabase db = DB.iniciar(contexto);
		
		if(db!=null) {
			guardar(db);
			db.close();
		}
	}	
	public final boolean comprobarLocalidad(SQLiteDatabase db) {
		boolean esNuevo=false;
		Cursor resultado=db.rawQuery("SELECT id FROM localidades WHERE id=?", new String[]{Integer.toString(getId())});
		// A missing row means the place is new: it is saved last in order through the full
		// guardar, forecast included when present, and true is returned; an existing row is left
		// untouched and false is returned.
		if(resultado.moveToFirst()==false) {
			esNuevo=true;
			resultado.close();
			// The highest current orden plus one, so the new row goes last. An empty table gives 0.
			resultado=db.rawQuery("SELECT orden FROM localidades ORDER BY orden DESC LIMIT 0,1",new String[]{});
			int orden=0;
			if(resultado.moveToFirst())orden=resultado.getInt(resultado.getColumnIndex("orden"))+1;
			resultado.close();
			guardar(db, orden);
		} else resultado.close();
		return esNuevo;
	}
	//____________________ Setters / Getters __________________________________
	public final int getId() {
		return id;
	}
	private final void setId(int id) {
		this.id = id;
	}
	public final String getNombre() {
		return nombre;
	}
	private final void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public final String getProvincia() {
		return provincia;
	}
	private final void setProvincia(String provincia) {
		this.provincia = provincia;
	}
	public final String getUrl() {
		return url;
	}
	private final void setUrl(String url) {
		this.url = url;
	}
	public final Prediccion getPrediccion() {
		return prediccion;
	}
	public final boolean isFija() {
		return fija;
	}
	private final void setFija(boolean fija) {
		this.fija = fija;
	}
	
	/**
	 * Public route to the private setFija; the change stays in memory until a guardar writes fija
	 * as 1 or 0.
	 */
	public final void establecerFija(boolean fija) {
		setFija(fija);
	}
	
	public final int getCreacion() {
		return creacion;
	}

	public final void setCreacion(int creacion) {
		this.creacion = creacion;
	}

	public final boolean isSeleccionada() {
		return seleccionada;
	}

	public final void setSeleccionada(boolean seleccionada) {
		this.seleccionada = seleccionada;
	}
	/**
	 * Implements LocalidadDelegate with an empty body, so notifications sent to a Localidad are
	 * ignored.
	 */
	@Override
	public final void actualizada(Localidad localidad,boolean exito) {
	}

	public final boolean isErronea() {
		return erronea;
	}

	private final void setErronea(boolean erronea) {
		this.erronea = erronea;
	}
	
	public final double getLongitud() {
		return longitud;
	}

	private final void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public final double getLatitud() {
		return latitud;
	}

	private final void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	public boolean isPendBorrar() {
		return pendBorrar;
	}

	public void setPendBorrar(boolean pendBorrar) {
		this.pendBorrar = pendBorrar;
	}		
}
