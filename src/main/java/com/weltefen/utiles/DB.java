/*
 * Creates and migrates the app's SQLite database: the weather tables for places, days and hours,
 * plus configuration, widget, advertising and satellite tables. iniciar first fills the static
 * INSERT strings that depend on device resources, then opens the database through this helper.
 * Opening it makes SQLiteOpenHelper call onCreate or onUpgrade. Both methods read those static
 * strings, so iniciar must run before any database is created or upgraded.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltefen.R;

public final class DB extends SQLiteOpenHelper {

	/**
	 * A fully upgraded database reaches this same column list step by step: the <19 rebuild gives
	 * id through orden, <46 adds longitud and latitud, <130 adds validez and <147 adds
	 * fecha_respuesta.
	 */
	private final static String sqlCreateLocalidades="CREATE TABLE localidades (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, orden INTEGER, longitud REAL NOT NULL DEFAULT 0.0, latitud REAL NOT NULL DEFAULT 0.0,validez BIGINT,fecha_respuesta BIGINT)";

	/**
	 * This matches the table built by the <85 rebuild in onUpgrade, so new installs and upgraded
	 * installs share one dias layout.
	 */
	private final static String sqlCreateDias="CREATE TABLE dias (localidad INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, " +
			"simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, rachas INTEGER, " +
			"lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER, dhlocal INTEGER, sol_in TEXT, sol_out TEXT, sol_mid TEXT, " +
			"luna_in TEXT, luna_out TEXT, luna_iluminada REAL, luna_simbolo INTEGER)";

	/**
	 * Allows one dias row per (localidad, nfecha) pair; a second insert with the same pair
	 * violates the constraint unless the statement names a conflict clause.
	 */
	private final static String sqlCreateDiasIndex="CREATE UNIQUE INDEX IF NOT EXISTS localidad_dia ON dias (localidad, nfecha)";

	/**
	 * Upgrades reach these columns by adding temperatura_decimal at <46, rachas at <65, and
	 * lluvia_dia and simbolo_dia at <73.
	 */
	private final static String sqlCreateHoras="CREATE TABLE horas (localidad INTEGER, dia INTEGER, hora INTEGER, shora TEXT, temperatura INTEGER, temperatura_decimal REAL, velocidad_viento INTEGER, " +
            "rachas INTEGER, direccion_viento TEXT, simbolo_viento INTEGER, humedad INTEGER, cota_nieve INTEGER, lluvia REAL, presion INTEGER, simbolo INTEGER, " +
            "nubosidad INTEGER, cape INTEGER, niebla INTEGER, sensacion INTEGER, lluvia_dia REAL, simbolo_dia INTEGER)";

	private final static String sqlCreateHorasIndex="CREATE UNIQUE INDEX IF NOT EXISTS localidad_dia_hora ON horas (localidad, dia, hora)";

	/**
	 * Because the primary key is declared ON CONFLICT REPLACE, a plain INSERT with an id that
	 * already exists overwrites that row. This lets onUpgrade re-insert a setting to reset its
	 * value.
	 */
	private final static String sqlCreateConfiguracion="CREATE TABLE configuracion (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER)";

	/**
	 * Left null here and built in iniciar, because its value depends on resources or is assigned
	 * alongside them.
	 */
	private static String sqlCreateConfiguracionValores3;

	private static String sqlCreateConfiguracionValores4;

	/**
	 * Default for non-tablets; on the first iniciar call it is replaced by the tablet variant when
	 * the isTablet resource is true.
	 */
	private static String sqlCreateConfiguracionValores5 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('5','Graficas','1')";

	private static final String sqlCreateConfiguracionValores5Tablet = "INSERT INTO configuracion (id, nombre, valor) VALUES ('5','Graficas','0')";

	private static final String sqlCreateConfiguracionValores6 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('6','Sensacion termica','0')";

	private static final String sqlCreateConfiguracionValores7 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('7','Opinar','0')";

	private static String sqlCreateConfiguracionValores9;

	private static final String sqlCreateConfiguracionValores1 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('1','Maximo favoritos','5')";

	private static final String sqlCreateConfiguracionValores2 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('2','Idioma','0')";
	
	private static String sqlCreateConfiguracionValores11;
	
	private static String sqlCreateConfiguracionValores12;

	private static String sqlCreateConfiguracionValores17;

	private final static String sqlCreateWidgets="CREATE TABLE widgets (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, localidad INTEGER)";
	
	private final static String sqlCreateWidgetsReloj="CREATE TABLE widgetsReloj (id INTEGER PRIMARY KEY ON CONFLICT REPLACE,version INTEGER,forzar INTEGER, localidad INTEGER)";
	
	private final static String sqlCreatePublicidad="CREATE TABLE publicidad (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER,tamano TEXT,idPubli TEXT)";
	
	/**
	 * The statement has no column list, so the five values fill id, nombre, valor, tamano and
	 * idPubli in declaration order.
	 */
	private final static String sqlCreatePublicidadValores1 = "INSERT INTO publicidad VALUES ('1','Dias Actual Antes','0','','')";
	
	private final static String sqlCreatePublicidadValores2 = "INSERT INTO publicidad VALUES ('2','Dias Actual Despues','0','','')";
	
	private final static String sqlCreatePublicidadValores3 = "INSERT INTO publicidad VALUES ('3','Dias Operaciones Antes','0','','')";
	
	private final static String sqlCreatePublicidadValores4 = "INSERT INTO publicidad VALUES ('4','Dias Operaciones Despues','0','','')";
	
	private final static String sqlCreatePublicidadValores5 = "INSERT INTO publicidad VALUES ('5','Dias Final','0','','')";

	private final static String sqlCreatePublicidadValores6 = "INSERT INTO publicidad VALUES ('6','Menu','0','','')";

	/**
	 * Has no primary key. The unique index below spans all five columns, so only rows that match
	 * in every column count as duplicates.
	 */
	private final static String sqlCreatePublicidadBloque="CREATE TABLE publicidad_bloque (id INTEGER, valor INTEGER,tamano TEXT,idPubli TEXT,nombre TEXT)";
	
	private final static String sqlCreatePublicidadBloqueIndex="CREATE UNIQUE INDEX IF NOT EXISTS publicidad_bloque_index ON publicidad_bloque (id, valor,tamano,idPubli,nombre)";
	
	/**
	 * IF NOT EXISTS lets both onCreate and the <101 upgrade step run this statement.
	 */
	private final static String sqlCreateSatelites="CREATE TABLE IF NOT EXISTS satelites (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, zona TEXT, imagen TEXT, tipo INTEGER)";

	private static String sqlCreateConfiguracionValores13 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('13','Notificacion alertas','1')";

	private static String sqlCreateConfiguracionValores14 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('14','Sonido alertas','2')";

	private static String sqlCreateConfiguracionValores15 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('15','Vibracion alertas','1')";
	
	private static String sqlCreateConfiguracionValores16 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('16','Actualizar por wifi','0')";

	/**
	 * Set to false after the first iniciar call, so the resource-dependent strings are built once
	 * per process and kept for every later call.
	 */
	private static boolean INICIANDO=true;
	
	/**
	 * Builds a new helper on each call and returns its writable database, or null when opening
	 * throws SQLiteException or NullPointerException. The method is synchronized so the check and
	 * clearing of INICIANDO happen as one step across threads.
	 */
	public static final synchronized SQLiteDatabase iniciar(Context contexto){
		
		SQLiteDatabase sdb=null;
		if(INICIANDO){
			Resources res=contexto.getResources();
			// If resources are null on the first call, the strings stay null but INICIANDO is
			// still cleared, so later calls do not retry.
			if(res!=null){

				sqlCreateConfiguracionValores3 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('3','Temperatura','"+res.getInteger(R.integer.unidad_temperatura)+"')";

				sqlCreateConfiguracionValores4 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('4','Velocidad','0')";
				
				sqlCreateConfiguracionValores9 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('9','Pais','-1')";
				
				sqlCreateConfiguracionValores11 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('11','Precipitacion','"+res.getInteger(R.integer.unidad_precipitacion)+"')";
				
				sqlCreateConfiguracionValores12 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('12','CotaNieve','"+res.getInteger(R.integer.unidad_cota_nieve)+"')";

				sqlCreateConfiguracionValores17 = "INSERT INTO configuracion (id, nombre, valor) VALUES ('17','Presion','0')";

				// Changing the static field here also changes what onCreate and the <45 upgrade
				// insert as row 5.
				if(res.getBoolean(R.bool.isTablet)){
					sqlCreateConfiguracionValores5=sqlCreateConfiguracionValores5Tablet;
				}
			}
			INICIANDO=false;	
		}
		
		// The version code drives onUpgrade. Raising it needs a matching oldVersion block, and onCreate
		// must produce the same schema a fully upgraded database ends with.
		DB db=new DB(contexto,Configuracion.BBDD,null,Configuracion.VERSION_CODE);
		try{
		// onCreate or onUpgrade runs inside this call, after the strings above have been set.
		sdb = db.getWritableDatabase();
		}catch (SQLiteException e){
			
		} catch(NullPointerException np){

		}
		
		return sdb;
	}

	public DB(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {

		super(contexto, nombre, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(sqlCreateLocalidades);
		db.execSQL(sqlCreateDias);
		db.execSQL(sqlCreateDiasIndex);
		db.execSQL(sqlCreateHoras);
		db.execSQL(sqlCreateHorasIndex);
		db.execSQL(sqlCreateConfiguracion);
		db.execSQL(sqlCreateConfiguracionValores1);
		db.execSQL(sqlCreateConfiguracionValores2);
		db.execSQL(sqlCreateConfiguracionValores3);
		db.execSQL(sqlCreateConfiguracionValores4);
		db.execSQL(sqlCreateConfiguracionValores5);
		db.execSQL(sqlCreateConfiguracionValores6);
		db.execSQL(sqlCreateConfiguracionValores7);
		db.execSQL(sqlCreateConfiguracionValores9);
		db.execSQL(sqlCreateConfiguracionValores11);
		db.execSQL(sqlCreateConfiguracionValores12);
		db.execSQL(sqlCreateConfiguracionValores13);
		db.execSQL(sqlCreateConfiguracionValores14);
		db.execSQL(sqlCreateConfiguracionValores15);
		db.execSQL(sqlCreateConfiguracionValores16);
		db.execSQL(sqlCreateConfiguracionValores17);
		db.execSQL(sqlCreateWidgets);
		db.execSQL(sqlCreateWidgetsReloj);
		db.execSQL(sqlCreatePublicidad);
		db.execSQL(sqlCreatePublicidadValores1);
		db.execSQL(sqlCreatePublicidadValores2);
		db.execSQL(sqlCreatePublicidadValores3);
		db.execSQL(sqlCreatePublicidadValores4);
		db.execSQL(sqlCreatePublicidadValores5);
		db.execSQL(sqlCreatePublicidadValores6);
		db.execSQL(sqlCreatePublicidadBloque);
		db.execSQL(sqlCreatePublicidadBloqueIndex);
		db.execSQL(sqlCreateSatelites);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Set only when an upgrade actually runs, so the value is kept for the rest of the app to
		// read.
		Configuracion.VERSION_CODE_OLD=oldVersion;
		
		// Each block runs when the stored version is below its threshold. For example, an upgrade
		// from 100 runs the 101, 111, 115, 130, 134, 137, 147 and 159 blocks, in that order.
		if(oldVersion<17){
			db.execSQL(sqlCreateWidgets);
		}
		
		if(oldVersion<18){
			db.execSQL(sqlCreateConfiguracionValores2);
		}
		
		if(oldVersion<19){
			// SQLite cannot drop columns with ALTER, so the table is rebuilt and renamed. The copy
			// leaves out fija, so that column is NULL in every migrated row.
			db.execSQL("CREATE TABLE localidades2 (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, orden INTEGER)");
			db.execSQL("INSERT INTO localidades2 (id,nombre,provincia,url,seleccionada,creacion,salida,orden) SELECT id,nombre,provincia,url,seleccionada,creacion,salida,orden FROM localidades");
			db.execSQL("DROP TABLE localidades");
			db.execSQL("ALTER TABLE localidades2 RENAME TO localidades");
		}
		
		if(oldVersion<44){
			// Copies each hour row with dia set to the matching dias.nfecha. The DELETE on the
			// next line then removes every horas row whose dia is below 100.
			db.execSQL("INSERT INTO horas (localidad, dia, hora, shora, temperatura, velocidad_viento, direccion_viento, simbolo_viento, humedad, cota_nieve, lluvia, presion, simbolo, nubosidad, cape, niebla, sensacion) SELECT h.localidad, d.nfecha, h.hora, h.shora, h.temperatura, h.velocidad_viento, h.direccion_viento, h.simbolo_viento, h.humedad, h.cota_nieve, h.lluvia, h.presion, h.simbolo, h.nubosidad, h.cape, h.niebla, h.sensacion FROM horas h,dias d WHERE h.localidad=d.localidad AND h.dia=d.dia");
			db.execSQL("DELETE FROM horas WHERE dia<100");
			db.execSQL("CREATE TABLE dias2 (localidad INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER)");
			db.execSQL(sqlCreateDiasIndex);
			db.execSQL("INSERT INTO dias2 (localidad, nfecha, fecha, dia_semana, simbolo, minima, maxima, def_atmosfera, simbolo_viento, velocidad_viento, lluvia, presion, humedad, cape, cota_nieve) SELECT localidad, nfecha, fecha, dia_semana, simbolo, minima, maxima, def_atmosfera, simbolo_viento, velocidad_viento, lluvia, presion, humedad, cape, cota_nieve FROM dias");
			db.execSQL("DROP TABLE dias");
			db.execSQL("ALTER TABLE dias2 RENAME TO dias");
		}
		
		if(oldVersion<45){
			// Rows 3 and 5 take the values chosen in iniciar from resources and from the tablet
			// flag.
			db.execSQL(sqlCreateConfiguracionValores3);
			db.execSQL(sqlCreateConfiguracionValores4);
			db.execSQL(sqlCreateConfiguracionValores5);
		}
		
		if(oldVersion<46){
			// SQLite requires a non-null default when ADD COLUMN declares NOT NULL, so existing
			// rows get 0.0.
			db.execSQL("ALTER TABLE localidades ADD COLUMN longitud REAL NOT NULL DEFAULT 0.0");
			db.execSQL("ALTER TABLE localidades ADD COLUMN latitud REAL NOT NULL DEFAULT 0.0");
			
			db.execSQL("ALTER TABLE horas ADD COLUMN temperatura_decimal REAL NOT NULL DEFAULT 0.0");
			// Seeds the decimal column from the integer temperature, so a stored 21 becomes 21.0.
			db.execSQL("UPDATE horas SET temperatura_decimal=temperatura");
			
			db.execSQL("INSERT INTO configuracion (id, nombre, valor) VALUES ('6','Sensacion termica','0')");
		}
		
		if(oldVersion<48){
			// info_extra is not in the current dias schema; the <85 rebuild copies every column
			// except it, which removes it.
			db.execSQL("ALTER TABLE dias ADD COLUMN info_extra INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE dias ADD COLUMN dhlocal INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_in TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_out TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_mid TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_in TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_out TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_iluminada REAL NOT NULL DEFAULT 0.0");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_simbolo INTEGER NOT NULL DEFAULT 0");
		}
		
		if(oldVersion<60){
			// Upgrades from below 60 store 15 in row 7, while new installs store 0. The REPLACE
			// clause overwrites any existing row 7.
			db.execSQL("INSERT INTO configuracion (id, nombre, valor) VALUES ('7','Opinar','15')");
		}
		
		if(oldVersion<61){
			db.execSQL(sqlCreatePublicidad);
			db.execSQL(sqlCreatePublicidadValores1);
			db.execSQL(sqlCreatePublicidadValores2);
			db.execSQL(sqlCreatePublicidadValores3);
			db.execSQL(sqlCreatePublicidadValores4);
			db.execSQL(sqlCreatePublicidadBloque);
			db.execSQL(sqlCreatePublicidadBloqueIndex);
		}
		
		if(oldVersion<65){
			db.execSQL("ALTER TABLE dias ADD COLUMN rachas INTEGER NOT NULL DEFAULT -1");
			db.execSQL("ALTER TABLE horas ADD COLUMN rachas INTEGER NOT NULL DEFAULT -1");
		}
		
		if(oldVersion<73){
			db.execSQL("ALTER TABLE horas ADD COLUMN lluvia_dia REAL NOT NULL DEFAULT -1");
			db.execSQL("ALTER TABLE horas ADD COLUMN simbolo_dia REAL NOT NULL DEFAULT -1");
		}

		if(oldVersion<85){
			// Rebuilds dias into the exact layout of sqlCreateDias. This drops info_extra and
			// keeps the columns added at <48 and <65.
			db.execSQL("CREATE TABLE dias2 (localidad INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, " +
					"simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, rachas INTEGER, " +
					"lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER, dhlocal INTEGER, sol_in TEXT, sol_out TEXT, sol_mid TEXT, " +
					"luna_in TEXT, luna_out TEXT, luna_iluminada REAL, luna_simbolo INTEGER)");
			db.execSQL("INSERT INTO dias2 (localidad, nfecha, fecha, dia_semana, simbolo, minima, maxima, def_atmosfera, simbolo_viento, velocidad_viento, rachas, lluvia, presion, humedad, cape, cota_nieve, dhlocal, sol_in, sol_out, sol_mid, luna_in, luna_out, luna_iluminada, luna_simbolo) SELECT localidad, nfecha, fecha, dia_semana, simbolo, minima, maxima, def_atmosfera, simbolo_viento, velocidad_viento, rachas, lluvia, presion, humedad, cape, cota_nieve, dhlocal, sol_in, sol_out, sol_mid, luna_in, luna_out, luna_iluminada, luna_simbolo FROM dias");
			db.execSQL("DROP TABLE dias");
			db.execSQL("ALTER TABLE dias2 RENAME TO dias");
			// Dropping the old dias table also dropped its indexes, so the unique index is created
			// again on the renamed table.
			db.execSQL(sqlCreateDiasIndex);
		}
		
		if(oldVersion<90){
			// The string is null when iniciar found no resources, and in that case the row is
			// skipped.
			if(sqlCreateConfiguracionValores9!=null){
				db.execSQL(sqlCreateConfiguracionValores9);
			}
		}
		
		if(oldVersion<101){
			db.execSQL(sqlCreateConfiguracionValores11);
			db.execSQL(sqlCreateConfiguracionValores12);
			db.execSQL(sqlCreateSatelites);
		}

		if(oldVersion<111){
			// Drops both advertising tables along with all their rows, then recreates them and
			// inserts all six default rows.
			db.execSQL("DROP TABLE publicidad");
			db.execSQL("DROP TABLE publicidad_bloque");

			db.execSQL(sqlCreatePublicidad);
			db.execSQL(sqlCreatePublicidadBloque);
			db.execSQL(sqlCreatePublicidadBloqueIndex);

			db.execSQL(sqlCreatePublicidadValores1);
			db.execSQL(sqlCreatePublicidadValores2);
			db.execSQL(sqlCreatePublicidadValores3);
			db.execSQL(sqlCreatePublicidadValores4);
			db.execSQL(sqlCreatePublicidadValores5);
			db.execSQL(sqlCreatePublicidadValores6);
		}

		if(oldVersion<115){
			// Adds the Menu row for databases at versions 111 to 114. For older databases it just
			// replaces the row 6 that the <111 block inserted.
			db.execSQL(sqlCreatePublicidadValores6);
		}
		
		if(oldVersion<130){
			// Row 13 uses the value 1, the same as new installs.
			db.execSQL(sqlCreateConfiguracionValores13);
			db.execSQL(sqlCreateWidgetsReloj);
			db.execSQL("ALTER TABLE localidades ADD COLUMN validez BIGINT");
		}
		
		if(oldVersion<134){
			db.execSQL(sqlCreateConfiguracionValores14);
			db.execSQL(sqlCreateConfiguracionValores15);
		}
		
		if(oldVersion<137){
			db.execSQL(sqlCreateConfiguracionValores16);
		}
		
		if(oldVersion<147){
			db.execSQL("ALTER TABLE localidades ADD COLUMN fecha_respuesta BIGINT");
		}

		// La fila de la presión, que Unidades lee y guarda.
		if(oldVersion<159){
			// INSERT OR IGNORE overrides the column's REPLACE clause, so an existing row 17 keeps
			// its stored value instead of being reset to 0.
			db.execSQL("INSERT OR IGNORE INTO configuracion (id, nombre, valor) VALUES (?, ?, ?)", new Object[] { 17, "Presion", 0 });
		}
	}
}
