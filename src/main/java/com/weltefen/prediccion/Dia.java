/*
 * Holds one forecast day with its hours. It is built either from a dias row plus the matching
 * horas rows, or from an XML day element and its hora children, and guardar writes the day back
 * and saves each hour. Both constructors turn sunrise and sunset into whole-hour bounds before
 * loading hours, so that every hour outside daylight gets 20 added to its symbol. Dates arrive as
 * yyyyMMdd or dd/mm/yyyy and are kept as display text, as separate day, month and year strings,
 * and as a yyyyMMdd integer that keys the hour rows.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Dia extends DatosComunes {
	
	/**
	 * Display date: it holds dd/mm/yyyy when the input was yyyyMMdd, and otherwise keeps the input
	 * as given.
	 */
	private String fecha;
	private String sdia;
	private String smes;
	private String sano;
	/**
	 * yyyyMMdd as an int, so numeric order matches date order; it is the dia value used to load
	 * and save the hour rows.
	 */
	private int fecha_normalizada;
	private int diaSemana;
	private int temperaturaMinima;
	private int temperaturaMaxima;
	
	/**
	 * --:-- marks an unknown time; obtenSalidaPuesta skips parsing it and leaves the matching
	 * bound at 0.
	 */
	private String sol_salida = "--:--";
	private String sol_puesta = "--:--";
	private String sol_centro = "--:--";
	private String luna_salida = "--:--";
	private String luna_puesta = "--:--";
	private double luna_iluminada = 0;
	private int luna_simbolo = 0;
	
	private int indice = 0;
	
	/**
	 * Whole-hour daylight bounds compared directly with each hour's normalized value: at or below
	 * sol_in, or at or above sol_out, counts as night. With sunset unknown, sol_out stays 0, so
	 * every hour whose normalized value is non-negative is treated as night.
	 */
	private int sol_in = 0;
	private int sol_out = 0;
	
	/**
	 * buscarHora and buscarHoraAnterior scan this list from the front and assume ascending
	 * normalized hours.
	 */
	private final ArrayList<Hora> horas = new ArrayList<Hora>();
	
	/**
	 * Reads the dias row at the cursor's current position, which the caller must set and later
	 * close; db is used only to load this day's hours.
	 */
	public Dia(Cursor cursor, SQLiteDatabase db) {
		setFecha(cursor.getString(cursor.getColumnIndex( "fecha" )));
		setFechaNormalizada(cursor.getInt(cursor.getColumnIndex( "nfecha" )));
		setDiaSemana(cursor.getInt(cursor.getColumnIndex( "dia_semana" )));
		setSimbolo(cursor.getInt(cursor.getColumnIndex( "simbolo" )));
		setTemperaturaMinima(cursor.getInt(cursor.getColumnIndex( "minima" )));
		setTemperaturaMaxima(cursor.getInt(cursor.getColumnIndex( "maxima" )));
		setSimboloViento(cursor.getInt(cursor.getColumnIndex( "simbolo_viento" )));
		setVelocidadViento(cursor.getInt(cursor.getColumnIndex( "velocidad_viento" )));
		setRachas(cursor.getInt(cursor.getColumnIndex( "rachas" )));
		setLluvia(cursor.getFloat(cursor.getColumnIndex( "lluvia" )));
		setPresion(cursor.getInt(cursor.getColumnIndex( "presion" )));
		setHumedad(cursor.getInt(cursor.getColumnIndex( "humedad" )));
		setCape(cursor.getInt(cursor.getColumnIndex( "cape" )));
		setCotaNieve(cursor.getInt(cursor.getColumnIndex( "cota_nieve" )));
		setSolSalida(cursor.getString(cursor.getColumnIndex( "sol_in" )));
		setSolPuesta(cursor.getString(cursor.getColumnIndex( "sol_out" )));
		setSolCentro(cursor.getString(cursor.getColumnIndex( "sol_mid" )));
		setLunaSalida(cursor.getString(cursor.getColumnIndex( "luna_in" )));
		setLunaPuesta(cursor.getString(cursor.getColumnIndex( "luna_out" )));
		setLunaIluminada(cursor.getDouble(cursor.getColumnIndex( "luna_iluminada" )));
		setLunaSimbolo(cursor.getInt(cursor.getColumnIndex( "luna_simbolo" )));
		// This must run after the sun times are set and before hours are loaded, because the night
		// check reads sol_in and sol_out.
		obtenSalidaPuesta();
		//Cargar horas
		Cursor consulta = db.rawQuery("SELECT * FROM horas WHERE localidad=? AND dia=? ORDER BY dia ASC,hora ASC", new String[]{cursor.getString(cursor.getColumnIndex( "localidad" )), Integer.toString(fecha_normalizada)});
		// Hours are matched by the day row's locality and this day's yyyyMMdd integer; j gives
		// each hour its position in the list.
		if (consulta.moveToFirst()) {
			 int j = 0;
			 do {
				 // This overload takes the day's symbol before its rain, while the XML overload
				 // takes rain, index, then symbol.
				 Hora hora = new Hora(consulta, fecha_normalizada, getSimbolo(), getLluvia(), j++);
				 int horaNormalizada = hora.getHoraNormalizada();
				 // For example, a sunrise of 07:30 gives sol_in 6, so an hour normalized to 6 or
				 // less gets symbol + 20.
				 if((horaNormalizada <= sol_in) || (horaNormalizada >= sol_out)) hora.setSimbolo(hora.getSimbolo()+20);
				 horas.add(hora);
			 } while(consulta.moveToNext());
		}
		consulta.close();
	}
	
	/**
	 * Builds a day from an XML element. Every attribute read below must exist, or getNamedItem
	 * yields null and getNodeValue throws. Without attributes, the fields keep their defaults and
	 * fecha stays null.
	 */
	public Dia(Node datos) {
		NamedNodeMap atributos;
		if(datos.hasAttributes()){
			atributos = datos.getAttributes();
			setFecha(atributos.getNamedItem("fecha").getNodeValue());
			// This must follow setFecha, since it rebuilds the integer from the stored display
			// date.
			crearFechaNormalizada();
			setDiaSemana(Integer.parseInt(atributos.getNamedItem("dia").getNodeValue()));
			setSolSalida(atributos.getNamedItem("solin").getNodeValue());
			setSolPuesta(atributos.getNamedItem("solout").getNodeValue());
			setSolCentro(atributos.getNamedItem("solmed").getNodeValue());
			setLunaSalida(atributos.getNamedItem("lunain").getNodeValue());
			setLunaPuesta(atributos.getNamedItem("lunaout").getNodeValue());
			setLunaIluminada(Double.parseDouble(atributos.getNamedItem("iluminada").getNodeValue()));
			setLunaSimbolo(Integer.parseInt(atributos.getNamedItem("luna_simb").getNodeValue()));
			setSimbolo(Integer.parseInt(atributos.getNamedItem("simb").getNodeValue()));
			setTemperaturaMinima(Integer.parseInt(atributos.getNamedItem("tmin").getNodeValue()));
			setTemperaturaMaxima(Integer.parseInt(atributos.getNamedItem("tmax").getNodeValue()));
			setSimboloViento(Integer.parseInt(atributos.getNamedItem("v_simb").getNodeValue()));
			setVelocidadViento(Integer.parseInt(atributos.getNamedItem("v_med").getNodeValue()));
			setRachas(Integer.parseInt(atributos.getNamedItem("v_max").getNodeValue()));
			setLluvia(Float.parseFloat(atributos.getNamedItem("lluvia").getNodeValue()));
			setPresion(Integer.parseInt(atributos.getNamedItem("pres").getNodeValue()));
			setHumedad(Integer.parseInt(atributos.getNamedItem("humed").getNodeValue()));
			setCape(Integer.parseInt(atributos.getNamedItem("cape").getNodeValue()));
			setCotaNieve(Integer.parseInt(atributos.getNamedItem("cnieve").getNodeValue()));
		}
		obtenSalidaPuesta();
		int j = 0;
		// j counts every child node, including non-hora ones such as whitespace text, so hour
		// indices can skip numbers.
		for(datos = datos.getFirstChild(); datos != null; j++) {
			if(datos.getNodeName().compareTo("hora") == 0){
				Hora h = new Hora(datos, fecha_normalizada, getLluvia(), j, getSimbolo());
				int horaNormalizada = h.getHoraNormalizada();
				if((horaNormalizada <= sol_in) || (horaNormalizada >= sol_out)) h.setSimbolo(h.getSimbolo() + 20);
				horas.add(h);
			}
			// The walk ends when getNextSibling yields null or throws IndexOutOfBoundsException.
			try{ datos = datos.getNextSibling(); }
			catch(IndexOutOfBoundsException e){ datos = null; }
		}
	}
	
	/**
	 * Turns HH:MM sunrise and sunset into whole-hour bounds, widening daylight outward. A sunrise
	 * of 07:30 gives sol_in 6, and only minute 59 keeps it at 7. A sunset of 20:01 gives sol_out
	 * 20, while 20:02 or later gives 21. The hour must be the first two characters and the minutes
	 * must start at index 3.
	 */
	private void obtenSalidaPuesta(){
		String cadena = getSolSalida();
		if(cadena.equalsIgnoreCase("--:--") == false){
			sol_in = Integer.parseInt(cadena.substring(0,2));
			int minutos = Integer.parseInt(cadena.substring(3));
			if(minutos <= 58) sol_in--;
		}
		cadena = getSolPuesta();
		if(cadena.equalsIgnoreCase("--:--") == false){
			sol_out = Integer.parseInt(cadena.substring(0,2));
			int minutos = Integer.parseInt(cadena.substring(3));
			if(minutos >= 2) sol_out++;
		}
	}

	public final String getFecha() {
		return getFecha(false);
	}

	/**
	 * corta returns only the first two characters, which is the day when fecha is dd/mm/yyyy.
	 */
	public final String getFecha(boolean corta) {
		return (!corta)?fecha:fecha.substring(0, 2); 
	}

	public final int getDia() {
		return Integer.parseInt(getSDia());
	}
	
	/**
	 * zero keeps the stored text with its leading zero; otherwise a round trip through int drops
	 * it, so 05 becomes 5.
	 */
	public final String getDia(boolean zero) {
		String cadena = getSDia();
		return (zero)?cadena:Integer.toString(Integer.parseInt(cadena));
	}

	public final int getMes() {
		return Integer.parseInt(getSMes());
	}
	
	public final String getMes(boolean zero) {
		String cadena = getSMes();
		return (zero)?cadena:Integer.toString(Integer.parseInt(cadena));
	}

	/**
	 * An 8-character value is read as yyyyMMdd and rewritten as dd/mm/yyyy. Any other value is
	 * sliced by position: day at 0-2, month at 3-5, year from 6.
	 */
	private final void setFecha(String fecha) {
		if(fecha.length() == 8){
			setSDia(fecha.substring(6));
			setSMes(fecha.substring(4,6));
			setSAno(fecha.substring(0,4));
			// Reassigning the parameter makes the converted text the value that is stored below.
			fecha = getSDia()+"/"+getSMes()+"/"+getSAno();
		} else {
			setSDia(fecha.substring(0,2));
			setSMes(fecha.substring(3,5));
			setSAno(fecha.substring(6));
		}
		this.fecha = fecha;
	}

	private final void crearFechaNormalizada() {
		String lafecha = getFecha();
		// Reorders dd/mm/yyyy into yyyyMMdd digits before parsing, so the result orders by date.
		if(lafecha.length() == 8) setFechaNormalizada(Integer.parseInt(lafecha));
		else setFechaNormalizada(Integer.parseInt(lafecha.substring(6)+lafecha.substring(3,5)+lafecha.substring(0,2)));
	}

	public final int getDiaSemana() {
		return diaSemana;
	}

	private final void setDiaSemana(int diaSemana) {
		this.diaSemana = diaSemana; 
	}

	public final int getTemperaturaMinima() {
		return temperaturaMinima;
	}

	private final void setTemperaturaMinima(int temperaturaMinima) {
		this.temperaturaMinima = temperaturaMinima; 
	}

	public final int getTemperaturaMaxima() {
		return temperaturaMaxima;
	}
	
	private final void setTemperaturaMaxima(int temperaturaMaxima) {
		this.temperaturaMaxima = temperaturaMaxima; 
	}

	/**
	 * Returns the first hour strictly later than horaNormalizada, or null when no hour is later.
	 */
	public final Hora buscarHora(int horaNormalizada) {
		Iterator<Hora> iterator = horas.iterator();
	    while (iterator.hasNext()) {
	    	Hora hora = iterator.next();
	    	if(hora.getHoraNormalizada() > horaNormalizada) return hora;
	    }
	    return null;
	}
	
	/**
	 * Returns the last hour at or before horaNormalizada: null when even the first hour is later,
	 * and the final hour when none is later. The list must not be empty, since the fallthrough
	 * reads index b-1.
	 */
	public final Hora buscarHoraAnterior(int horaNormalizada) {
		int a = 0;
		int b = horas.size();
		for(;a < b;) {
			Hora hora = horas.get(a);
			if(hora.getHoraNormalizada() > horaNormalizada) {
				if(a>0) return horas.get(a-1);
				return null;
			}
			a++;
		}
		return horas.get(b-1);
	}
	
	/**
	 * Out-of-range indices fall back to the first hour, so the list must hold at least one hour.
	 */
	public final Hora getHora(int indice) {
		if((indice<0) || (indice >= horas.size())) indice = 0;
		return horas.get(indice);
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this day.
	 */
	public final ArrayList<Hora> getHoras() {
		return horas;
	}
	
	public final int getCantidadHoras() {
		return horas.size(); 
	}

	public final int getFechaNormalizada() {
		return fecha_normalizada;
	}

	private void setFechaNormalizada(int fecha_normalizada) {
		this.fecha_normalizada = fecha_normalizada;
	}
	
	/**
	 * Today's date in the device's default time zone as a yyyyMMdd integer, comparable with
	 * getFechaNormalizada.
	 */
	public static final int diaActual() {
		SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		return Integer.parseInt(formatoFecha.format(c.getTime()));
	}
	
	/**
	 * Writes the same columns that the cursor constructor reads, so a saved day can be reloaded;
	 * fecha is stored as display text. SQLite replace overwrites a row that conflicts on a unique
	 * constraint instead of adding another. Each hour is then saved under this locality and the
	 * yyyyMMdd integer.
	 */
	public final void guardar(int localidad, SQLiteDatabase db) {
		int fecha = getFechaNormalizada();
		ContentValues cvalores = new ContentValues();
		cvalores.put( "localidad", localidad );
		cvalores.put( "fecha", getFecha() );
		cvalores.put( "nfecha", fecha );
		cvalores.put( "dia_semana", getDiaSemana() );
		cvalores.put( "simbolo", getSimbolo() );
		cvalores.put( "minima", getTemperaturaMinima() );
		cvalores.put( "maxima", getTemperaturaMaxima() );
		cvalores.put( "simbolo_viento", getSimboloViento() );
		cvalores.put( "velocidad_viento", getVelocidadViento() );
		cvalores.put( "rachas", getRachas() );
		cvalores.put( "lluvia", getLluvia() );
		cvalores.put( "presion", getPresion() );
		cvalores.put( "humedad", getHumedad() );
		cvalores.put( "cape", getCape() );
		cvalores.put( "cota_nieve", getCotaNieve() );
		cvalores.put( "sol_in", getSolSalida() );
		cvalores.put( "sol_out", getSolPuesta() );
		cvalores.put( "sol_mid", getSolCentro() );
		cvalores.put( "luna_in", getLunaSalida() );
		cvalores.put( "luna_out", getLunaPuesta() );
		cvalores.put( "luna_iluminada", getLunaIluminada() );
		cvalores.put( "luna_simbolo", getLunaSimbolo() );
		db.replace("dias", null, cvalores);
		int cantidad = getCantidadHoras();
		for(int j=0; j<cantidad;j++) getHora(j).guardar(localidad, fecha, db);
	}

	/**
	 * Hours at or before the current normalized hour are flagged as stale, not removed. Only the
	 * remaining hours get new positions, numbered from 0 in list order.
	 */
	public final void limpiarDia() {
		int horaNormalizada = Hora.horaActual();
		int j = 0;
		Iterator<Hora> iterator = horas.iterator();
	    while (iterator.hasNext()) {
	    	Hora hora = iterator.next();
	    	boolean eliminar = (hora.getHoraNormalizada() <= horaNormalizada);
	    	hora.setAnticuada(eliminar);
	    	if(eliminar == false){
	    		hora.setPosHora(j);
	    		j++;
	    	}
	    }
	}

	public final String getSolSalida() {
		return sol_salida;
	}

	private final void setSolSalida(String sol_salida) {
		this.sol_salida = sol_salida;
	}

	public final String getSolPuesta() {
		return sol_puesta;
	}

	private final void setSolPuesta(String sol_puesta) {
		this.sol_puesta = sol_puesta;
	}

	public final String getSolCentro() {
		return sol_centro;
	}

	private final void setSolCentro(String sol_centro) {
		this.sol_centro = sol_centro;
	}

	public final String getLunaSalida() {
		return luna_salida;
	}

	private final void setLunaSalida(String luna_salida) {
		this.luna_salida = luna_salida;
	}

	public final String getLunaPuesta() {
		return luna_puesta;
	}

	private final void setLunaPuesta(String luna_puesta) {
		this.luna_puesta = luna_puesta;
	}

	public final double getLunaIluminada() {
		return luna_iluminada;
	}

	private final void setLunaIluminada(double luna_iluminada) {
		this.luna_iluminada = luna_iluminada;
	}

	public final int getLunaSimbolo() {
		return luna_simbolo;
	}

	private final void setLunaSimbolo(int luna_simbolo) {
		this.luna_simbolo = luna_simbolo;
	}

	public final int getIndice() {
		return indice;
	}

	public final void setIndice(int indice) {
		this.indice = indice;
	}

	public final String getSDia() {
		return sdia;
	}

	private final void setSDia(String sdia) {
		this.sdia = sdia;
	}

	public final String getSMes() {
		return smes;
	}

	private final void setSMes(String smes) {
		this.smes = smes;
	}

	public final String getSAno() {
		return sano;
	}

	private final void setSAno(String sano) {
		this.sano = sano;
	}
	
}
