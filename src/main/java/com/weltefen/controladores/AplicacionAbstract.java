package com.weltefen.controladores;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.Unidades;

/**
 * Aplicación: crea el tracker de analítica y carga el perfil del país y la configuración para el
 * código que se ejecuta sin la actividad principal (widgets, sus servicios y las notificaciones).
 */
public abstract class AplicacionAbstract extends Application {

	/**
	 * Instancia de la aplicación.
	 */
	private static AplicacionAbstract yo = null;
	private static Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// From here on getYo() returns this instance, which the loaders below and
		// ImagenesCacheadas rely on.
		yo = this;
		tracker = EasyTracker.getInstance(this);

		// Igual que ActivityTiempoAbstract.onCreate, sin el idioma: los widgets lo cargan ellos.
		SQLiteDatabase db = DB.iniciar(this);
		Configuracion.cargar(this, db);
		Paises.aniadeContexto(this);
		Paises.cargar(db);
		Paises.cargaPaises(Paises.getPaisSeleccionado());
		Unidades.cargar(db);
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Tracker al que se envían los eventos de Analytics.
	 */
	public static Tracker getGaTracker() {
		// Null until onCreate has run.
		return tracker;
	}

	/**
	 * Instancia de la aplicación, para las clases que no reciben un contexto.
	 */
	public static AplicacionAbstract getYo() {
		return yo;
	}

}
