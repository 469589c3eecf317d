/*
 * Runs one search request in the background and, on the UI thread, turns the XML reply into an
 * array of ResultadoBuscador for its delegate. The reply's first child must carry an elementos
 * count that sizes the array, and its next sibling holds one child node per result. The delegate
 * gets null when the task is cancelled or para was called, and also when the reply or its count is
 * missing.
 */
package com.weltefen.utiles;

import android.os.AsyncTask;

import com.weltefen.prediccion.BuscadorDelegate;
import com.weltefen.prediccion.ResultadoBuscador;

import org.w3c.dom.Node;

public class HiloBuscador extends AsyncTask<String, Void, Node>{

	private BuscadorDelegate delegate;
	/**
	 * Set by para from the UI thread and read in onPostExecute, which runs on the same thread.
	 */
	private boolean detiene = false;
	
	public HiloBuscador(BuscadorDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
    protected Node doInBackground(String... params) {
        return PeticionURL.peticionXMLInterpretada(params[0]);
    }

    @Override
    protected void onPostExecute(Node xml) {
    	ResultadoBuscador[] resultados = null;

        if (xml != null) {
        	xml = xml.getFirstChild();
        	if (xml != null && xml.hasAttributes()) {
        		Node nodo = xml.getAttributes().getNamedItem("elementos");
        		if (nodo != null) {
        			// Example: elementos="4" makes an array of four slots, filled in the order of
        			// the child nodes; a count that is not an integer throws
        			// NumberFormatException.
        			resultados = new ResultadoBuscador[Integer.parseInt(nodo.getNodeValue())];
        			int i=0;
    				xml = xml.getNextSibling();
    				
    				if (xml.hasChildNodes()) {
    					xml = xml.getFirstChild();
    					// Cancellation and para are checked between results, and the check after
    					// the loop throws away results already built, so a stopped search never
    					// reaches the delegate with data.
    					while (xml != null && !isCancelled() && !detiene) {
			    			resultados[i] = new ResultadoBuscador(xml);
			    			try {
			    				xml = xml.getNextSibling();
			    			}
			    			catch (IndexOutOfBoundsException e) {
			    				xml = null;
			    			}
			    			++i;
			    		}
			    		if (isCancelled() || detiene) {
			    			resultados = null;
			    		}
    				}
        		}
        	}
        }
        
        delegate.procesoTerminado(resultados);
        super.onPostExecute(xml);
    }
    
    @Override
    protected void onCancelled() {
    	// A cancelled task reports null here instead of running onPostExecute, so the delegate is
    	// called once either way.
    	delegate.procesoTerminado(null);
    	super.onCancelled();
    }

	/**
	 * Only sets the flag; BuscadorTextView pairs it with cancel(true).
	 */
	public void para() {
		detiene = true;
	}
	
}
