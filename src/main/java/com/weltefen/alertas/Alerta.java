/*
 * Immutable record of one weather alert, read from the attributes of an XML DOM node. The
 * constructor copies each attribute once and the getters return the stored values, so an Alerta
 * never changes after it is built. ProvinciaAlertas creates one for each child node of a province.
 */
package com.weltefen.alertas;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Alerta {

	private final int riesgo;
	private final String ambito, inicio, fin, probabilidad, comentario, actualizacion, fenomeno;
	
	/**
	 * Every attribute must be present. getNamedItem returns null for a missing name, so the
	 * chained getNodeValue throws NullPointerException. A node with no attributes, such as a text
	 * node, also fails, because getAttributes returns null for it.
	 */
	public Alerta ( final Node alerta ) {

		final NamedNodeMap elemento = alerta.getAttributes( );
		
		this.fenomeno = elemento.getNamedItem( "fenomeno" ).getNodeValue( );
		// riesgo is the only numeric field, so a value that is not an integer throws
		// NumberFormatException.
		this.riesgo = Integer.parseInt( elemento.getNamedItem( "riesgo" ).getNodeValue( ) );
		this.ambito = elemento.getNamedItem( "ambito" ).getNodeValue( );
		// The XML attribute is named comienzo but is stored as inicio.
		this.inicio = elemento.getNamedItem( "comienzo" ).getNodeValue( );
		this.fin = elemento.getNamedItem( "fin" ).getNodeValue( );
		this.probabilidad = elemento.getNamedItem( "probabilidad" ).getNodeValue( );
		this.comentario = elemento.getNamedItem( "comentario" ).getNodeValue( );
		this.actualizacion = elemento.getNamedItem( "actualizacion" ).getNodeValue( );
		
	}
	
	public final int getRiesgo( ) {
		
		return riesgo;
		
	}
	
	public final String getAmbito( ) {
		
		return ambito;
		
	}
	
	public final String getInicio( ) {

		return inicio;
	
	}
	
	public final String getFin( ){
		
		return fin;
		
	}
	
	public final String getProbabilidad( ) {
		
		return probabilidad;
		
	}
	
	public final String getComentario( ) {
		
		return comentario;
		
	}
	
	public final String getActualizacion( ) {
		
		return actualizacion;
		
	}
	
	public final String getFenomeno( ) {
		
		return fenomeno;
		
	}

}
