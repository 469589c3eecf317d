/*
 * Groups the provinces of one alerts XML node. It reads the cantidad attribute and turns each
 * child node into a ProvinciaAlertas. A static list, shared across the process through getAlertas
 * and setAlertas, holds a set of Alertas such as the one AlertasCarga produces.
 */
package com.weltefen.alertas;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Alertas {
	
	private int cantidad;
	private final ArrayList< ProvinciaAlertas> provincias = new ArrayList<ProvinciaAlertas>( );
	/**
	 * Starts as null, so getAlertas returns null until setAlertas has been called.
	 */
	private static ArrayList< Alertas > alertas = null;
	
	public Alertas ( final Node alertas ) {
		
		final NamedNodeMap elemento = alertas.getAttributes( );
    	
    	if ( elemento != null ) {
    		
    		try {
    			
    			// If cantidad is missing, getNamedItem returns null and the chain throws
    			// NullPointerException, which is caught so the count defaults to 0. A value that
    			// is not a number still throws NumberFormatException, which is not caught.
    			this.cantidad = Integer.parseInt( elemento.getNamedItem( "cantidad" ).getNodeValue( ) );
    			
    		} catch ( NullPointerException e ) {
    			
    			this.cantidad = 0;
    			
    		}
    		
    	} else {
    		
    		this.cantidad = 0;
    	
    	}
    	
    	Node provincia = alertas.getFirstChild( );
    	
    	// Every child becomes a ProvinciaAlertas, including whitespace text nodes. Children
    	// without attributes or without an id get the empty defaults from ProvinciaAlertas.
    	while ( provincia != null ) {
    		
    		this.provincias.add( new ProvinciaAlertas( provincia ) );
    		
    		try {
    			
    			provincia = provincia.getNextSibling( );
    		
    		} catch ( IndexOutOfBoundsException e ) {
    			
    			provincia = null;
    		
    		}
    		
    	}	
		
	}
	
	public final int getCantidad( ) {
		
		return cantidad;
	
	}
	
	public final ArrayList<ProvinciaAlertas> getProvincias( ) {
		
		// Returns the internal list itself, not a copy, so callers that modify it change this
		// object.
		return provincias;
		
	}
	
	public final ProvinciaAlertas getProvincia ( final int i ) {
		
		return provincias.get( i );
		
	}

	public static final ArrayList<Alertas> getAlertas( ) {
		
		return alertas;
		
	}

	public static final void setAlertas( final ArrayList<Alertas> alertas ) {
		
		Alertas.alertas = alertas;
		
	}

}
