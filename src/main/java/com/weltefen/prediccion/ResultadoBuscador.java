/*
 * Search result built from the attributes of one XML element. id, nombre, provincia and url are
 * read directly; pais is read only when present and otherwise stays 0. The coordinates are parsed
 * as double, then retried with Float.valueOf, and stay 0 when both attempts fail.
 */
package com.weltefen.prediccion;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ResultadoBuscador {
	
	private final int id;
	private final String nombre;
	private final String provincia;
	private final String url;
	private double longitud;
	private double latitud;
	private int pais;
	
	public ResultadoBuscador(Node nodo) {
		longitud=0;
		latitud=0;
		pais=0;
		NamedNodeMap atributos = nodo.getAttributes();
		// id and pais go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of the constructor.
		this.id = Integer.parseInt(atributos.getNamedItem("id").getNodeValue());
		this.nombre = atributos.getNamedItem("nombre").getNodeValue();
		this.provincia = atributos.getNamedItem("provincia").getNodeValue();
		this.url = atributos.getNamedItem("url").getNodeValue();
		if(atributos.getNamedItem("pais")!=null){
			this.pais = Integer.parseInt(atributos.getNamedItem("pais").getNodeValue());
		}
		// If the first parse of latitud fails after longitud succeeded, the retry parses both
		// again; if the retry also fails on latitud, longitud keeps its retried value and latitud
		// stays 0.
		try{
			this.longitud = Double.parseDouble(atributos.getNamedItem("longitud").getNodeValue());
			this.latitud = Double.parseDouble(atributos.getNamedItem("latitud").getNodeValue());
		}catch(NumberFormatException error){
			try{
				this.longitud = Float.valueOf(atributos.getNamedItem("longitud").getNodeValue());
				this.latitud = Float.valueOf(atributos.getNamedItem("latitud").getNodeValue());
			}catch(NumberFormatException error2){
			
			}
		}
	}

	public final int getId() {
		return id;
	}

	public final String getNombre() {
		return nombre;
	}

	public final String getProvincia() {
		return provincia;
	}

	public final String getUrl() {
		return url;
	}

	public final double getLongitud() {
		return longitud;
	}

	public final double getLatitud() {
		return latitud;
	}

	public final int getPais() {
		return pais;
	}
}
