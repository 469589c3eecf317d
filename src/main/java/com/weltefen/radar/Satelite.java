/*
 * Holds one satellite entry, built either from the zona, imagen and tipo attributes of a DOM node
 * or from values passed in, and exposes them read-only.
 */
package com.weltefen.radar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Satelite {
	
	private String zona;
	
	/** Url de la imagen */
	private final String imagen;
	
	private final int tipo;
	
	public Satelite(Node xml) {
		NamedNodeMap elemento = xml.getAttributes();
		// If the node lacks the zona, imagen or tipo attribute, getNamedItem returns null and the
		// constructor throws a NullPointerException.
		zona = elemento.getNamedItem("zona").getNodeValue();
		
		// Swaps each occurrence of this two-character sequence for a single character; zona is
		// left non-final so it can be reassigned here.
		if (zona.contains("\u00C3\u00B1")) {
			zona = zona.replace("\u00C3\u00B1", "\u00F1");
		}
		
		imagen = elemento.getNamedItem("imagen").getNodeValue();
		// A tipo that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
		tipo = Integer.valueOf(elemento.getNamedItem("tipo")
				.getNodeValue());
	}
	
	public Satelite(String zona, String imagen, int tipo) {
		this.zona = zona;
		this.imagen = imagen;
		this.tipo = tipo;
	}
	
	public String getZona() {
		return zona;
	}
	
	public String getImagen() {
		return imagen;
	}
	
	public int getTipo() {
		return tipo;
	}
}
