/*
 * Holds the app's settings and some shared runtime state as static fields, and moves a subset of
 * them between memory and the configuracion table, whose rows are keyed by numeric id and hold an
 * integer valor. cargar reads ids 5, 6, 7, 13, 14, 15 and 16 while cargada is false. guardar
 * writes back the same ids except 7, and only after a load. The opinion counter (id 7) is written
 * on each change through cambiarOpinar, and opinionDelUsuario adds rows to the opiniones table.
 * guardar, cambiarOpinar and opinionDelUsuario each open their own database through DB.iniciar and
 * close it afterwards.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Gestiona las todas las configuraciones y carga de datos guardados.
 */
public final class Configuracion {
	
	/**
	 * Mutable, unlike VERSION_CODE, although both start at the same value.
	 */
	public static int VERSION_CODE_OLD = 159;
	
	private static boolean graficas = false;
	
	private static boolean sensacion_termica = false;
	
	/** Control de estado de encuesta de opinión. */
	private static int opinar = 0;
	
	public final static boolean DEBUG = false;
	
	/** ¿El sistema fué cargado? */
	private static boolean cargada = false;
	
	/** Nombre de la BBDD */
	public final static String BBDD = "prediccion.db";
	
	private static String header;
	
	private static int posicionFlipper;
	
	private static boolean reiniciarTiempo = true;
	
	/** Registro de imágenes cacheadas */
	private static ImagenesCacheadas imagenesCacheadas;
	
	private static String idRegistro;
	
	private static boolean notificaciones_alertas = true;
	
	private static boolean apto_para_notificaciones = false;
	
	/**
	 * setDias and setHoras copy into these same instances rather than replacing them, so a list
	 * obtained from getDias or getHoras reflects later sets.
	 */
	private static ArrayList<Object> dias = new ArrayList<Object>();
	
	private static ArrayList<Object> horas = new ArrayList<Object>();
	
	private static int tieneSonido = 2;
	
	private static boolean tieneVibracion = true;
	
	private static boolean actualizaWifi = true;
	
	/** Indica si le aparece al usuario el cuadro de conexiones lentas */
	private static boolean aviso_conexion_lenta = false;
	
	public final static String MARKET = "Google";
	
	/** C\u00F3digo de versi\u00F3n */
	public final static int VERSION_CODE = 159;	
	
	
	/**
	 * Loads each setting only if its row exists, so a missing id keeps the default above; bbdd is
	 * used as given and not closed here. With a null bbdd nothing is read and cargada stays false,
	 * so a later call tries again.
	 */
	public static void cargar(Context context, SQLiteDatabase bbdd) {
		if (!isCargada()) {
			// Empty selection arguments, since the ids are written into the SQL text itself.
			String[] cadena = new String[] {};

			if (bbdd != null) {
				Cursor resultados;
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=5", cadena);
				
				if (resultados.moveToFirst()) {
					// Flags are stored as 1 for true; any other integer, including 0 or 2, reads
					// as false.
					setMostrarGraficas((resultados.getInt(0) == 1));
				}
				resultados.close();
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=6", cadena);
				
				if (resultados.moveToFirst()) {
					setMostrarSensacionTermica((resultados.getInt(0) == 1));
				}
				resultados.close();

				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=7", cadena);
				
				if (resultados.moveToFirst()) {
					// The opinion counter is read as a plain integer, not as a flag.
					setOpinar(resultados.getInt(0));
				}
				resultados.close();
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=13", cadena);
				
				if (resultados.moveToFirst()) {
					setNotificacionesAlertas((resultados.getInt(0) == 1));
				}
				resultados.close();
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=14", cadena);
				
				if (resultados.moveToFirst()) {
					// Sound is kept as the raw integer, preserving the three-way choice described
					// on getTieneSonido.
					setTieneSonido((resultados.getInt(0)));
				}
				resultados.close();
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=15", cadena);
				
				if (resultados.moveToFirst()) {
					setTieneVibracion((resultados.getInt(0) == 1));
				}
				resultados.close();
				
				resultados = bbdd.rawQuery("SELECT valor FROM configuracion WHERE id=16", cadena);
				
				if (resultados.moveToFirst()) {
					setActualizaWifi((resultados.getInt(0) == 1));
				}
				
				// After this last close, the counter below is bumped and saved at once: a stored 3
				// becomes 4 in memory and in row 7, while a negative value such as -1 is left as
				// it is.
				resultados.close();

				// Cuenta las cargas mientras el contador de opinión no sea negativo.
				if (Configuracion.getOpinar() >= 0) Configuracion.cambiarOpinar(Configuracion.getOpinar() + 1, context);
				
				// Set only after every read and the counter update, so an exception from an
				// earlier query leaves cargada false and the load can be retried.
				setCargada(true);
			}
		}
	}

	public static void guardar(Context context) {
		// Does nothing before a successful cargar, so the defaults are never written over stored
		// values.
		if (isCargada()) {
			SQLiteDatabase bbdd;
	
			// Opens its own connection, unlike cargar, and closes it after the six updates.
			bbdd = DB.iniciar(context);
			
			if (bbdd != null) {
				// One ContentValues is reused; each put replaces the previous valor before its
				// update runs.
				ContentValues valores = new ContentValues();
				String[] cadena = new String[] {};

				valores.put("valor", (isMostrarGraficas() ? 1 : 0));
				// update only changes existing rows; a missing id is not created.
				bbdd.update("configuracion", valores, "id=5", cadena);
				
				valores.put("valor", (isMostrarSensacionTermica() ? 1 : 0));
				bbdd.update("configuracion", valores, "id=6", cadena);
				
				valores.put("valor", (isNotificacionesAlertas() ? 1 : 0));
				bbdd.update("configuracion", valores, "id=13", cadena);
				
				valores.put("valor", (getTieneSonido()));
				bbdd.update("configuracion", valores, "id=14", cadena);

				valores.put("valor", (isTieneVibracion() ? 1 : 0));
				bbdd.update("configuracion", valores, "id=15", cadena);

				valores.put("valor", (isActualizaWifi() ? 1 : 0));
				bbdd.update("configuracion", valores, "id=16", cadena);

				bbdd.close();
			}
		}
	}
	
	public static boolean isMostrarGraficas() {
		return graficas;
	}

	public static void setMostrarGraficas(boolean graficas) {
		Configuracion.graficas = graficas;
	}

	public static boolean isMostrarSensacionTermica() {
		return sensacion_termica;
	}

	public static void setMostrarSensacionTermica(boolean mostrar) {
		Configuracion.sensacion_termica = mostrar;
	}

	public static boolean isCargada() {
		return cargada;
	}

	public static void setCargada(boolean cargada) {
		Configuracion.cargada = cargada;
	}

	public static int getOpinar() {
		return opinar;
	}

	public static void setOpinar(int opinar) {
		Configuracion.opinar = opinar;
	}
	
	/**
	 * Sets the in-memory value first, so it changes even when the database cannot be opened;
	 * returns true only when the update was issued.
	 */
	public static boolean cambiarOpinar(int opinar, Context c) {
		boolean correcto = false;
		
		Configuracion.setOpinar(opinar);
		
		SQLiteDatabase bbdd = DB.iniciar(c);
		
		if (bbdd != null) {
			ContentValues valores = new ContentValues();
			
			valores.put("valor", opinar);
			// Changes row 7 only if it exists; the return value does not show whether a row
			// matched.
			bbdd.update("configuracion", valores, "id=7", new String[] {});
			
			bbdd.close();
			
			correcto = true;
		}
		
		return correcto;
	}
	
	/**
	 * Adds one row to opiniones with paso as its id and opinar as its opinion. It returns false
	 * only when no database is opened; insert's own result is ignored, so a row rejected by a
	 * table constraint still returns true.
	 */
	public static boolean opinionDelUsuario(int opinar, Context c,
			int paso) {
		boolean correcto;
		
		SQLiteDatabase bbdd = DB.iniciar(c);
		
		if (bbdd != null) {
			ContentValues valores = new ContentValues();
			
			valores.put("id", paso);
			valores.put("opinion", opinar);
			
			// The empty nullColumnHack is only used when valores is empty, which it never is here.
			bbdd.insert("opiniones", "", valores);
			
			bbdd.close();
			
			correcto = true;
		}
		else {
			correcto = false;
		}
		
		return correcto;
	}

	public static int getPosicionFlipper() {
		return posicionFlipper;
	}

	public static void setPosicionFlipper(int posicionFlipper) {
		Configuracion.posicionFlipper = posicionFlipper;
	}

	public static boolean isReiniciarTiempo() {
		return reiniciarTiempo;
	}

	public static void setReiniciarTiempo(boolean reiniciarTiempo) {
		Configuracion.reiniciarTiempo = reiniciarTiempo;
	}

	public static ImagenesCacheadas getImagenesCacheadas() {
		return imagenesCacheadas;
	}

	public static void setImagenesCacheadas(ImagenesCacheadas imagenesCacheadas) {
		Configuracion.imagenesCacheadas = imagenesCacheadas;
	}

	public static String getIdRegistro() {
		return idRegistro;
	}

	public static void setIdRegistro(String idRegistro) {
		Configuracion.idRegistro = idRegistro;
	}

	public static boolean isNotificacionesAlertas() {
		return notificaciones_alertas;
	}

	public static void setNotificacionesAlertas(boolean notificaciones_alertas) {
		Configuracion.notificaciones_alertas = notificaciones_alertas;
	}
	
	public static ArrayList<Object> getDias() {
		return dias;
	}

	public static boolean isAptoParaNotificaciones() {
		return apto_para_notificaciones;
	}

	public static void setAptoParaNotificaciones(boolean apto_para_notificaciones) {
		Configuracion.apto_para_notificaciones = apto_para_notificaciones;
	}

	public static void setDias(ArrayList<Object> dias) {
		// Clears before copying, so passing the list returned by getDias empties it.
		Configuracion.dias.clear();
		Configuracion.dias.addAll(dias);
	}

	public static ArrayList<Object> getHoras() {
		return horas;
	}

	public static void setHoras(ArrayList<Object> horas) {
		// Clears before copying, so passing the list returned by getHoras empties it.
		Configuracion.horas.clear();
		Configuracion.horas.addAll(horas);
	}

	public static String getHeader() {
		return header;
	}

	public static void setHeader(String header) {
		Configuracion.header = header;
	}

	/**
	 * The alert sound: 2 the app's own, 1 the system default, any other value none. The default is 2.
	 */
	public static int getTieneSonido() {
		return tieneSonido;
	}

	public static void setTieneSonido(int tieneSonido) {
		Configuracion.tieneSonido = tieneSonido;
	}

	public static boolean isTieneVibracion() {
		return tieneVibracion;
	}

	public static void setTieneVibracion(boolean tieneVibracion) {
		Configuracion.tieneVibracion = tieneVibracion;
	}

	public static boolean isActualizaWifi() {
		return actualizaWifi;
	}

	public static void setActualizaWifi(boolean actualizaWifi) {
		Configuracion.actualizaWifi = actualizaWifi;
	}

	public static boolean isAvisoConexionLenta() {
		return aviso_conexion_lenta;
	}

	public static void setAvisoConexionLenta(boolean aviso_conexion_lenta) {
		Configuracion.aviso_conexion_lenta = aviso_conexion_lenta;
	}
}
