/*
 * One province's entry in the alerts data, parsed from an XML DOM node. It holds an id, a name, an
 * alert count, coordinates, a risk level and the Alerta objects built from its child nodes. Fields
 * are written only through the private setters during construction, so after that the only way to
 * change an instance is through the list that getAlertas returns. A node without attributes or
 * without an id falls back to the camposVacios defaults.
 */
package com.weltefen.alertas;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ProvinciaAlertas implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 7715212915558651597L;
	private int id;
	private String nombre;
	private int cantidad;
	private double longitud;
	private double latitud;
	private int riesgo;
	private ArrayList<Alerta> alertas;
	
	public ProvinciaAlertas ( final Node provincia ) {
		
		final NamedNodeMap elemento = provincia.getAttributes( );
		
    	if ( elemento != null ) {
    		
    		final Node nodo = elemento.getNamedItem( "id" );
    		
    		// The id attribute decides the path. If it is present, every other attribute must
    		// exist and parse, or the constructor throws. If it is absent, the whole entry gets
    		// the default values instead.
    		if ( nodo != null ) {
    			
    			this.setId( Integer.parseInt( nodo.getNodeValue( ) ) );
        		this.setNombre( elemento.getNamedItem("nombre" ).getNodeValue( ) );
        		this.setCantidad( Integer.parseInt( elemento.getNamedItem( "cantidad" ).getNodeValue( ) ) );
        		this.setLongitud( Double.parseDouble( elemento.getNamedItem( "longitud" ).getNodeValue( ) ) );
        		this.setLatitud( Double.parseDouble( elemento.getNamedItem( "latitud" ).getNodeValue( ) ) );
        		this.setRiesgo( Integer.parseInt( elemento.getNamedItem( "riesgo" ).getNodeValue( ) ) );
        		
        		this.setAlertas( new ArrayList<Alerta>( ) );
        		
            	// Each child node becomes an Alerta, so a child without the required attributes,
            	// such as a whitespace text node, makes the Alerta constructor throw.
            	Node alerta = provincia.getFirstChild( );
            	
            	while ( alerta != null ) {
            		
            		this.anadirAlerta( new Alerta( alerta ) );
            		
            		try {
            			
            			alerta = alerta.getNextSibling( );
            		
            		} catch ( IndexOutOfBoundsException e ) {
            			
            			alerta = null;
            		
            		}
            		
            	}
    			
    		} else {
        		
        		this.camposVacios( );
        	
        	}
    		
    	} else {
    		
    		this.camposVacios( );
    	
    	}
		
	}
	
	/**
	 * Defaults for nodes that carry no province data: id 0, an empty name, zero count and
	 * coordinates, riesgo 1 rather than 0, and an empty but non-null alert list. Together with the
	 * other branch, this means getAlertas never returns null on a constructed instance.
	 */
	private void camposVacios( ) {
		
		this.setId ( 0 );
		this.setNombre ( "" );
		this.setCantidad ( 0 );
		this.setLongitud ( 0 );
		this.setLatitud  ( 0 );
		this.setRiesgo( 1 );
		this.setAlertas( new ArrayList<Alerta>( ) );
		
	}
	
	public final int getId( ) {
		
		return id;
		
	}

	private void setId ( final int id ) {
		
		this.id = id;
		
	}
	
	public final String getNombre( ) {
		
		return nombre;
		
	}

	private void setNombre ( final String nombre ) {
		
		this.nombre = nombre;
		
	}
	
	public final int getCantidad( ) {
		
		return cantidad;
		
	}
	
	private void setCantidad ( final int cantidad ) {
		
		this.cantidad = cantidad;
		
	}
	
	public final double getLongitud( ) {
		
		return longitud;
		
	}

	private void setLongitud ( final double longitud ) {
		
		this.longitud = longitud;
		
	}
	
	public final double getLatitud( ) {
		
		return latitud;
		
	}

	private void setLatitud ( final double latitud ) {
		
		this.latitud = latitud;
		
	}
	
	public final int getRiesgo( ) {
		
		return riesgo;
		
	}

	private void setRiesgo ( final int riesgo ) {
		
		this.riesgo = riesgo;
		
	}
	
	/**
	 * Returns the internal list, not a copy, so callers that modify it change this province.
	 */
	public final ArrayList<Alerta> getAlertas( ) {
		
		return alertas;
		
	}

	private void setAlertas ( final ArrayList<Alerta> alertas ) {
		
		this.alertas = alertas;
		
	}

	/**
	 * Requires alertas to be set already; the constructor assigns a new list before it adds any
	 * alert.
	 */
	private void anadirAlerta ( final Alerta alerta ) {
		
		this.alertas.add( alerta );
		
	}

}
