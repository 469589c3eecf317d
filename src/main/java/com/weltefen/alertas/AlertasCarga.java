/*
 * Background task that fetches alerts XML from the first URL and builds one Alertas for each child
 * of the node it gets back. It then passes the list to the subclass's finalizacion from
 * onPostExecute, which AsyncTask runs on the UI thread. Subclasses must implement finalizacion to
 * receive the result.
 */
package com.weltefen.alertas;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class AlertasCarga extends AsyncTask< String, Void, ArrayList<Alertas> > {
	
	protected abstract void finalizacion( ArrayList<Alertas> alertas );
	
	@Override
	protected ArrayList<Alertas> doInBackground ( final String... urls ) {
		
		// Only urls[0] is read, so executing the task with no URL throws
		// ArrayIndexOutOfBoundsException.
		Node alertas = PeticionURL.peticionXMLInterpretada ( urls[ 0 ] );
		
		final ArrayList<Alertas> listaAlertas = new ArrayList<Alertas>( );
		
		// When the request yields null, the empty list is returned, so doInBackground never
		// returns null.
		if ( alertas != null ) {
			
			alertas = alertas.getFirstChild( );
			
	    	while ( alertas != null ) {
	    		
	    		listaAlertas.add( new Alertas( alertas ) );
	    		
	    		try {
	    			
	    			alertas = alertas.getNextSibling( );
	    		
	    		} catch ( IndexOutOfBoundsException e ) {
	    			
	    			alertas = null;
	    		
	    		}
	    		
	    	}	
			
		}
		
		return listaAlertas;
		
	}

	@Override
	protected void onPostExecute ( final ArrayList<Alertas> alertas ) {
		
		// finalizacion runs before the superclass call and receives the exact list that
		// doInBackground built.
		finalizacion( alertas );
		
		super.onPostExecute( alertas );
		
	}
}
