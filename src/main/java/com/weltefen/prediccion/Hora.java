/*
 * Represents one forecast hour of a day, filled either from a row of the horas table through a
 * Cursor or from the attributes of an XML node, and written back to that table by guardar. Values
 * shared with other forecast data, such as wind, humidity, rain, pressure and symbol, are set
 * through setters inherited from DatosComunes; this class adds temperature, cloud, fog and
 * feels-like values. The day's date key, position, symbol and total rain are not read from the
 * source but passed in by the caller. Of the setters declared here, only those of posHora and
 * anticuada are public.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Hora extends DatosComunes {
	private String 	hora;
	
	private int		temperatura;
	private int		nubosidad;
	private int		sensacion;
	private int		niebla;
	
	private double temperatura_decimal;
	
	/**
	 * Starts false: the Cursor constructor sets it explicitly and the XML one leaves the default,
	 * and only setAnticuada changes it.
	 */
	private boolean anticuada;

	private float lluvia_dia;
	private int simbolo_dia;
	/**
	 * The initial 0 is overwritten by the diaPosHora argument in both constructors.
	 */
	private int posHora=0;
	private int fechaNormalizadaDia;
	//___________ Constructor por datos de la base de datos_________
	public Hora(Cursor resultados,int fechaNormalizadaDia,int simboloDia,float lluviaDia,int diaPosHora) {		
		this.fechaNormalizadaDia=fechaNormalizadaDia;
		posHora=diaPosHora;
		// The text hour comes from shora; the numeric hora column that guardar writes is not read
		// back here.
		setHora(resultados.getString(resultados.getColumnIndex("shora")));
		
		setTemperatura(resultados.getInt(resultados.getColumnIndex("temperatura")));
		setTemperaturaDecimal(resultados.getDouble(resultados.getColumnIndex("temperatura_decimal")));
		setVelocidadViento(resultados.getInt(resultados.getColumnIndex("velocidad_viento")));
		setRachas(resultados.getInt(resultados.getColumnIndex("rachas")));
		setSimboloViento(resultados.getInt(resultados.getColumnIndex("simbolo_viento")));
		setHumedad(resultados.getInt(resultados.getColumnIndex("humedad")));
		setCotaNieve(resultados.getInt(resultados.getColumnIndex("cota_nieve")));
		
		setLluvia(resultados.getFloat(resultados.getColumnIndex("lluvia")));		

		setPresion(resultados.getInt(resultados.getColumnIndex("presion")));
		
		setNubosidad(resultados.getInt(resultados.getColumnIndex("nubosidad")));
		
		setCape(resultados.getInt(resultados.getColumnIndex("cape")));
		
		setNiebla(resultados.getInt(resultados.getColumnIndex("niebla")));
		
		setSensacion(resultados.getInt(resultados.getColumnIndex("sensacion")));
		
		setAnticuada(false);
		
		setSimbolo(resultados.getInt(resultados.getColumnIndex("simbolo")));
		// Day symbol and day rain come from the caller, not the cursor, even though guardar stores
		// them in this same row.
		setSimboloDia(simboloDia);
		setLluviaDia(lluviaDia);
		
	}
	
	//___________ Constructor por datos de un nodo XML ____________
	public Hora(Node nodo,int fechaNormalizadaDia,float lluviaDia,int diaPosHora,int simboloDia) {
		this.fechaNormalizadaDia=fechaNormalizadaDia;
		posHora=diaPosHora;
		// A missing attribute makes getNamedItem return null, so the chained getNodeValue throws
		// NullPointerException; a non-numeric value throws NumberFormatException from the parse
		// call.
		NamedNodeMap elemento = nodo.getAttributes();
		
		setHora(elemento.getNamedItem("h").getNodeValue());
		
		setTemperatura(Integer.parseInt(elemento.getNamedItem("t").getNodeValue()));
		setTemperaturaDecimal(Double.parseDouble(elemento.getNamedItem("t_dec").getNodeValue()));
		setVelocidadViento(Integer.parseInt(elemento.getNamedItem("v_med").getNodeValue()));
		setRachas(Integer.parseInt(elemento.getNamedItem("v_max").getNodeValue()));
		setSimboloViento(Integer.parseInt(elemento.getNamedItem("v_simb").getNodeValue()));
		setHumedad(Integer.parseInt(elemento.getNamedItem("humed").getNodeValue()));
		setCotaNieve(Integer.parseInt(elemento.getNamedItem("c_nieve").getNodeValue()));

		setLluvia(Float.parseFloat(elemento.getNamedItem("lluvia").getNodeValue()));		
		setLluviaDia(lluviaDia);

		setPresion(Integer.parseInt(elemento.getNamedItem("pres").getNodeValue()));
		setSimboloDia(simboloDia);
		setSimbolo(Integer.parseInt(elemento.getNamedItem("simb").getNodeValue()));
		
		setNubosidad(Integer.parseInt(elemento.getNamedItem("nubosidad").getNodeValue()));
		setCape(Integer.parseInt(elemento.getNamedItem("cape").getNodeValue()));
		setNiebla(Integer.parseInt(elemento.getNamedItem("niebla").getNodeValue()));
		setSensacion(Integer.parseInt(elemento.getNamedItem("s_term").getNodeValue()));
		
		
	}
	

	
	public int getFechaNormalizadaDia() {
		return fechaNormalizadaDia;
	}
	
	
	//______ Setters / Getters _________________________
	public final String getHora() {
		return hora;
	}
	/**
	 * Takes the first two characters when the text is longer than two, e.g. "14:00" gives 14; it
	 * parses the whole text when it has one or two characters, e.g. "7" gives 7, and returns 0 for
	 * an empty string.
	 */
	public final int getHoraNormalizada() {
		int horaNormalizada=0;
		if(hora.length()>2)horaNormalizada=Integer.parseInt(hora.substring(0, 2));
		else if(hora.length()>0)horaNormalizada=Integer.parseInt(hora);
		return horaNormalizada;
	}
	public int getPosHora() {
		return posHora;
	}

	public void setPosHora(int posHora) {
		this.posHora = posHora;
	}
	private final void setHora(String hora) {
		this.hora = hora;
	}
	
	public final int getTemperatura() {
		return temperatura;
	}

	private final void setTemperatura(int temperatura) {
		this.temperatura = temperatura;
	}	

	public final int getNubosidad() {
		return nubosidad;
	}

	private final void setNubosidad(int nubosidad) {
		this.nubosidad = nubosidad;
	}
	
	//________ Setters / Getters de clase _______________
	public final static int horaActual() {
		// Hour of day, 0 to 23, from a calendar in the device's default time zone.
		Calendar fecha = Calendar.getInstance();
		return 	fecha.get(Calendar.HOUR_OF_DAY);
	}

	public final int getSensacion() {
		return sensacion;
	}

	private final void setSensacion(int sensacion) {
		this.sensacion = sensacion;
	}

	public final int getNiebla() {
		return niebla;
	}

	private final void setNiebla(int niebla) {
		this.niebla = niebla;
	}

	public final void guardar(int idLocalidad,int idDia,SQLiteDatabase bd) {
		ContentValues hora = new ContentValues();
		
		hora.put("localidad", idLocalidad);
		hora.put("dia", idDia);
		// Requires hora to start with two digits, e.g. "09:00" stores 9; a text shorter than two
		// characters throws StringIndexOutOfBoundsException here, unlike getHoraNormalizada.
		hora.put("hora", Integer.parseInt(getHora().substring(0, 2)));
		hora.put("shora", getHora());
		hora.put("temperatura", getTemperatura());
		hora.put("temperatura_decimal", getTemperaturaDecimal());
		hora.put("velocidad_viento", getVelocidadViento());
		hora.put("rachas", getRachas());		
		hora.put("simbolo_viento", getSimboloViento());
		hora.put("humedad", getHumedad());		
		hora.put("cota_nieve", getCotaNieve());		
		
		hora.put("lluvia", getLluvia());
		hora.put("presion", getPresion());
		// Stored modulo 20, so a symbol of 23 is written as 3, while the in-memory value stays 23.
		hora.put("simbolo", getSimbolo() % 20);
		hora.put("nubosidad", getNubosidad());
		hora.put("cape", getCape());
		
		hora.put("niebla", getNiebla());
		hora.put("sensacion", getSensacion());
		hora.put("simbolo_dia", getSimboloDia());
		hora.put("lluvia_dia", getLluviaDia());
				
		// replace inserts the row, or, when it clashes with a unique constraint of the table,
		// deletes the clashing row and inserts this one.
		bd.replace("horas", null, hora);
	}


	public final boolean isAnticuada() {
		return anticuada;
	}


	public final void setAnticuada(boolean anticuada) {
		this.anticuada = anticuada;
	}

	public final double getTemperaturaDecimal() {
		return temperatura_decimal;
	}

	private final void setTemperaturaDecimal(double temperatura_decimal) {
		this.temperatura_decimal = temperatura_decimal;
	}
	
	public final float getLluviaDia() {
		return lluvia_dia;
	}

	private final void setLluviaDia(float lluviaDia) {
		this.lluvia_dia = lluviaDia;
	}

	public final int getSimboloDia() {
		return simbolo_dia;
	}

	private final void setSimboloDia(int diaSimbolo) {
		this.simbolo_dia = diaSimbolo;
	}	
}
