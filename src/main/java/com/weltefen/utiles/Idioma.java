/*
 * Holds the app language as one static code, reads it from row id 2 of the configuracion table,
 * writes it back, and applies it to a Context's resources as a Locale. A cargar call must come
 * first, because guardar writes only once the cargado flag is set.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public final class Idioma {
	private static boolean cargado							= false;
	private static String idioma							= "";
	public static final String[] codigoIdioma				= new String[] {"-","ca","de","en","es","eu","fr","gl","it","pt","ru","pl","sv","nl"};	
	/**
	 * Maps a codigoIdioma index to the number stored in the database, and relacionIdiomaInverso
	 * maps it back: "fr" at index 6 is stored as 5, and index 5 of the inverse gives 6 again.
	 */
	public static final int[] relacionIdioma				= new int[] {0,1,2,3,4,9,5,6,7,8,10,11,12,13};
	public static final int[] relacionIdiomaInverso			= new int[] {0,1,2,3,4,6,7,8,9,5,10,11,12,13};

	public static void cargar(Context contexto, boolean forzar){
		if (!isCargado() || forzar){
			SQLiteDatabase dbW = DB.iniciar(contexto);
			if (dbW != null){
				leeIdioma(contexto, dbW);
				dbW.close();	
			}
			// The flag is set even when the database could not be opened, so later calls without
			// forzar do not retry.
			setCargado(true);
		}
	}
	
	public static void cargar(SQLiteDatabase dbW, Context contexto){
		if (!isCargado()){
			if (dbW != null) leeIdioma(contexto, dbW);
			setCargado(true);
		}
	}
	
	/**
	 * Lee el idioma guardado en la configuración; si no hay ninguno usa el del sistema.
	 */
	private static void leeIdioma(Context contexto, SQLiteDatabase dbW){
		int idiomaid = 0;
		Cursor c = dbW.rawQuery("SELECT valor FROM configuracion WHERE id=2", new String[]{});
		if (c.moveToFirst()){
			idiomaid = c.getInt(0);
			if(idiomaid>0){
				set(relacionIdiomaInverso[idiomaid], contexto);
			}
		}
		// When there is no row or the stored value is 0, the system language code is kept, and
		// establecerIdioma is not called on this path.
		if(idiomaid==0)Idioma.set(Locale.getDefault().getLanguage());
		c.close();
	}

	public static void guardar(Context contexto){
		if(isCargado()){
			SQLiteDatabase dbW = DB.iniciar(contexto);
			if (dbW != null){
				int position = 0;
				// Scans case-insensitively from index 1 and stops at the first match. An unlisted
				// code leaves position 0, which is stored as 0, so the next read falls back to the
				// system language. Example: "it" at index 8 is stored as 7.
				for (int i=1,np=codigoIdioma.length;i<np && position==0;i++)	if (codigoIdioma[i].equalsIgnoreCase(idioma)) position = i;
				ContentValues dbValues = new ContentValues();
				dbValues.put("valor",  relacionIdioma[position]);
				dbW.update("configuracion", dbValues, "id='2'",new String[] {});
				dbW.close();	
			}
		}
	}
	
	/**
	 * @return the cargado
	 */
	private static boolean isCargado() {
		return cargado;
	}

	private static void setCargado(boolean cargado) {
		Idioma.cargado = cargado;
	}
	
	public static String get(){
		return idioma;
	}
	
	public static int getPosicion(){
		int position = 0;		
		for (String codigo:codigoIdioma){
			// Matching is case-sensitive, so an unknown code returns 0, the same as "-".
			if(idioma.equals(codigo)) return position; 
			position++;
		}
		return 0;
	}
	
	public static void set(String idioma){
		Idioma.idioma	= idioma;
	}
	
	/**
	 * idiomaid is a codigoIdioma index, not the stored database number.
	 */
	public static void set(int idiomaid, Context contexto){
		if(idiomaid>0){
			set(codigoIdioma[idiomaid]);
		}else{
			set(Locale.getDefault().getLanguage());
		}
		establecerIdioma(contexto);
	}
	
    public static void establecerIdioma(Context context_idioma){
		Resources res = context_idioma.getResources();
		Configuration conf= res.getConfiguration();
		if (conf!=null && idioma!=null && !idioma.equals("")){
			conf.locale= new Locale(idioma);
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
    }
	
	
}
