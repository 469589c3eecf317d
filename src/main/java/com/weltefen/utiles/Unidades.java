/*
 * Keeps five unit choices (temperature, speed, precipitation, length, pressure) as process-wide
 * static codes that default to 0 until cargar copies them from rows of the configuracion table,
 * and guardar writes them back. The nested classes convert a value from a fixed base unit
 * (Celsius, km/h, millimetres, metres, millibars) into the unit a code names. Callers are expected
 * to pass the matching getter's code into convertir. Any code a converter does not list falls
 * through and keeps the base value.
 */
package com.weltefen.utiles;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Unidades {
	private static int unidadTemperatura=0;
	private static int unidadVelocidad=0;
	private static int unidadPrecipitacion=0;
	private static int unidadLongitud=0;
	private static int unidadPresion=0;

	//GETTER & SETTER.
	public static final int getUnidadTemperatura() {
		return unidadTemperatura;
	}

	public static final void setUnidadTemperatura(int unidadTemperatura) {
		Unidades.unidadTemperatura = unidadTemperatura;
	}

	public static final int getUnidadVelocidad() {
		return unidadVelocidad;
	}

	public static final void setUnidadVelocidad(int unidadVelocidad) {
		Unidades.unidadVelocidad = unidadVelocidad;
	}

	public static final int getUnidadPrecipitacion() {
		return unidadPrecipitacion;
	}

	public static final void setUnidadPrecipitacion(int unidadPrecipitacion) {
		Unidades.unidadPrecipitacion = unidadPrecipitacion;
	}

	public static final int getUnidadLongitud() {
		return unidadLongitud;
	}

	public static final void setUnidadLongitud(int unidadCotaNieve) {
		Unidades.unidadLongitud = unidadCotaNieve;
	}

	public static final int getUnidadPresion() {
		return unidadPresion;
	}

	public static final void setUnidadPresion(int unidadPresion) {
		Unidades.unidadPresion = unidadPresion;
	}

	//---------------------------------------------------------------------------------------------

	public static final void cargar(SQLiteDatabase db){
		// The db is only read here, never closed, so the caller keeps ownership of the connection.
		// If a row is missing, moveToFirst fails and that unit keeps its previous value. Each
		// cursor is closed before the variable is reused for the next row.
		if(db!=null){
			String[] selectionArgs={};
    		Cursor resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=3",selectionArgs);
    		if(resultados.moveToFirst()){
    			setUnidadTemperatura(resultados.getInt(0));
    		}
    		resultados.close();

    		resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=4",selectionArgs);
    		if(resultados.moveToFirst()){
    			setUnidadVelocidad(resultados.getInt(0));
    		}
    		resultados.close();

    		resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=11",selectionArgs);
    		if(resultados.moveToFirst()){
    			setUnidadPrecipitacion(resultados.getInt(0));
    		}
    		resultados.close();

    		resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=12",selectionArgs);
    		if(resultados.moveToFirst()){
    			setUnidadLongitud(resultados.getInt(0));
    		}
    		resultados.close();

    		resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=17",selectionArgs);
    		if(resultados.moveToFirst()){
    			setUnidadPresion(resultados.getInt(0));
    		}

    		resultados.close();
		}
	}

	/**
	 * Opens and closes its own connection. update only changes rows that already exist, so a
	 * missing id row is left absent rather than created. If DB.iniciar returns null, nothing is
	 * saved.
	 */
	public static final void guardar(Activity contexto){
		SQLiteDatabase db=DB.iniciar(contexto);

		if(db!=null){
			ContentValues valores=new ContentValues();
			valores.put("valor", getUnidadTemperatura());
			db.update("configuracion", valores,"id=3", new String[]{});

			valores.clear();
			valores.put("valor", getUnidadVelocidad());
			db.update("configuracion", valores,"id=4", new String[]{});

			valores.clear();
			valores.put("valor", getUnidadPrecipitacion());
			db.update("configuracion", valores,"id=11", new String[]{});

			valores.clear();
			valores.put("valor", getUnidadLongitud());
			db.update("configuracion", valores,"id=12", new String[]{});

			valores.clear();
			valores.put("valor", getUnidadPresion());
			db.update("configuracion", valores,"id=17", new String[]{});
			db.close();
		}
	}

	public static final class Temperatura{
		public static final int CELSIUS=0;
		public static final int FAHRENHEIT=1;
		public static final int REAMUR=2;
		public static final int KELVIN=3;
		/**
		 * The result is an int truncated toward zero, and an unknown code returns just the
		 * truncated Celsius value.
		 */
		public static final int convertir(double original,int unidad){
			int convertida=(int)original;
			
			switch(unidad){
			case FAHRENHEIT:
				// The scaled value is truncated before 32 is added, e.g. 21.7 gives 39.06, then
				// 39, so the result is 71.
				convertida=(int)((original*9)/5)+32;
				break;
			case REAMUR:
				// Truncates before the integer division, e.g. 21.7*4 = 86.8, then 86, and 86/5
				// gives 17.
				convertida=((int)(original*4))/5;
				break;
			case KELVIN:
				// For example, 21.7 gives 294.85, which truncates to 294.
				convertida=(int)(original+273.15);
				break;
			}

			return convertida;
		}
	}

	public static final class Velocidad{
		public static final int KILOMETROSHORA=0;
		public static final int METROSSEGUNDO=1;
		public static final int MILLASHORA=2;
		public static final int NUDOS=3;		
		public static final double convertir(double original,int unidad){
			double convertida=original;
			
			switch(unidad){
			case METROSSEGUNDO:
				// For example, 36 km/h gives 10 m/s. The result is not rounded.
				convertida=(original*1000)/3600;
				break;
			case MILLASHORA:
				convertida=original/1.609344;
				break;
			case NUDOS:				
				// For example, 100 km/h gives 53.99 knots.
				convertida=original*0.5399;
				break;
			}

			return convertida;
		}
	}

	public static final class Precipitacion{
		public static final int MILIMETRO=0;
		public static final int PULGADAS=1;
		public static final double convertir(double original,int unidad){
			double convertida=original;
			switch(unidad){
			case MILIMETRO:
				// Rounds to one decimal with Math.rint, which breaks ties to the even digit:
				// 12.345 gives 12.3, and 0.25 gives 2.5, then 2, so 0.2.
				convertida=Math.rint(original*10)/10;
				break;
			case PULGADAS:
				// For example, 12.345 mm gives 0.486 inches, then 4.86 tenths, which rounds to 5,
				// so 0.5.
				convertida=Math.rint((original*0.03937)*10)/10;
				break;
			}

			return convertida;
		}
	}

	public static final class Longitud{
		public static final int METROS=0;
		public static final int PIES=1;
		public static final int MILLAS=2;
		public static final int MILLAS_NAUTICAS=3;
		public static final int PULGADAS=4;
		public static final int YARDAS=5;
		public static final double convertir(double original,int unidad){
			double convertida=original;
			switch(unidad){
			case PIES:
				// Feet, inches and yards are returned unrounded. Only the two mile cases round to
				// tenths.
				convertida=original*3.28;
				break;
			case MILLAS:
				// Metres are first turned into kilometres, e.g. 2500 gives 2.5, then 1.553 miles,
				// which rounds to 1.6.
				convertida=Math.rint(((original/1000)*0.621371)*10)/10;
				break;
			case MILLAS_NAUTICAS:
				convertida=Math.rint(((original/1000)*0.5399568)*10)/10;
				break;
			case PULGADAS:
				convertida=original*39.3701;
				break;
			case YARDAS:
				convertida=original*1.09361;
				break;
			}

			return convertida;
		}
	}

	public static final class Presion{
		public static final int MILIBARES=0;
		public static final int MILIMETROSMERCURIO=1;
		public static final int convertir(int original,int unidad){
			int convertida=original;
			switch(unidad){
			case MILIMETROSMERCURIO:
				// The value is rounded to tenths and then cast, so the cast truncates it: 1013
				// gives 759.75, then 759.8, then 759.
				convertida=(int)(Math.rint((0.75*original)*10)/10);
				break;
			}

			return convertida;
		}
	}
}
