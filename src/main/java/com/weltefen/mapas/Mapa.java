/*
 * Parses one map entry from the attributes of an XML node into a date, a time and an image URL,
 * and marks it as old when its date is before today. Two attribute layouts are read: one with
 * "fecha", "hora" and "url", and the radar one with a "fecha" timestamp and "imagen". The download
 * flag and stored path start empty and are filled in through the setters.
 */
package com.weltefen.mapas;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Mapa {

	private final String fecha, hora;
	private String url = null;
	private String rutaAlmacenado = null;
	private boolean descargado = false;
	private final boolean antiguo;
	
	public Mapa(Node xml) {
		if (xml.hasAttributes()) {
			NamedNodeMap elemento = xml.getAttributes();
			if (elemento.getNamedItem("url") != null) {
				// si el elemento tiene el formato convencional
				this.fecha = elemento.getNamedItem("fecha").getNodeValue();
				this.hora = elemento.getNamedItem("hora").getNodeValue();
				this.url = elemento.getNamedItem("url").getNodeValue();
			} else {
				// el formato es el de los radares
				String timeStamp = elemento.getNamedItem("fecha").getNodeValue();
				this.url = elemento.getNamedItem("imagen").getNodeValue();
				// The first ten characters of the timestamp, with hyphens removed, give the
				// digits-only yyyyMMdd form that is compared below; characters 11 to 15 become the
				// time.
				this.fecha = timeStamp.substring(0, 10).replace("-", "");
				this.hora = timeStamp.substring(11, 16);
			}
			
			String hoy = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
			// Compared as integers, so a date equal to today is not old; a non-numeric date throws
			// NumberFormatException.
			this.antiguo = Integer.valueOf(this.fecha) >= Integer.valueOf(hoy) ? false : true;
		} else {
			// A node without attributes yields empty date and time, a null URL, and counts as old.
			this.fecha = "";
			this.hora = "";
			this.antiguo = true;
		}
	}

	public final String getFecha() {
		return fecha;
	}

	public final String getHora() {
		return hora;
	}

	public final String getUrl() {
		return url;
	}

	public String getRutaAlmacenado() {
		return rutaAlmacenado;
	}

	public void setRutaAlmacenado(String rutaAlmacenado) {
		this.rutaAlmacenado = rutaAlmacenado;
	}

	public boolean isDescargado() {
		return descargado;
	}

	public void setDescargado() {
		this.descargado = true;
	}

	public boolean isAntiguo() {
		return antiguo;
	}
}
