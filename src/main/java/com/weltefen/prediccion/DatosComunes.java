/*
 * Plain holder for the weather values that Dia inherits: wind speed, gusts, wind symbol, humidity,
 * snow level, rain, pressure, symbol and CAPE, with getters and setters that do no checking.
 */
package com.weltefen.prediccion;

public class DatosComunes {
	
	private int velocidadViento;
	private int rachas;
	private int simboloViento;
	private int humedadRelativa;
	private int cotaNieve;
	/**
	 * Rain is the only fractional value here; the rest are whole numbers.
	 */
	private float lluvia;
	private int presion;
	private int simbolo;
	private int cape;
	
	public int getVelocidadViento() {
		return velocidadViento;
	}
	
	public void setVelocidadViento(int velocidadViento) {
		this.velocidadViento = velocidadViento;
	}
	
	public int getRachas() {
		return rachas;
	}
	
	public void setRachas(int rachas) {
		this.rachas = rachas;
	}
	
	public int getSimboloViento() {
		return simboloViento;
	}
	
	public void setSimboloViento(int iconoViento) {
		this.simboloViento = iconoViento;
	}
	
	/**
	 * The accessors are named Humedad while the field is humedadRelativa; Dia maps them to the
	 * humedad column and the humed XML attribute.
	 */
	public int getHumedad() {
		return humedadRelativa;
	}
	
	public void setHumedad(int humedadRelativa) {
		this.humedadRelativa = humedadRelativa;
	}
	
	public int getCotaNieve() {
		return cotaNieve;
	}
	
	public void setCotaNieve(int cotaNieve) {
		this.cotaNieve = cotaNieve;
	}
	
	public float getLluvia() {
		return lluvia;
	}
	
	public void setLluvia(float lluvia) {
		this.lluvia = lluvia;
	}
	
	public int getPresion() {
		return presion;
	}
	
	public void setPresion(int presion) {
		this.presion = presion;
	}
	
	public int getSimbolo() {
		return simbolo;
	}
	
	public void setSimbolo(int simbolo) {
		this.simbolo = simbolo;
	}
	
	public int getCape() {
		return cape;
	}
	
	public void setCape(int cape) {
		this.cape = cape;
	}
	
}
