/*
 * Looks up one place by id and country in the background, and the constructor itself starts the
 * request. On the UI thread, the first child of the response root becomes a ResultadoBuscador for
 * the subclass's procesoTerminado, which is not called when the response or that child is missing.
 */
package com.weltefen.prediccion;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import org.w3c.dom.Node;

public abstract class BuscadorId {

	public BuscadorId(String serverURL, String id, int pais){
		new HiloBuscador().execute(serverURL+"?tipo=1&id="+id+"&p="+Integer.toString(pais)+"&v=3");
	}
	
	/*PRIVATE*/
	
	private final class HiloBuscador extends AsyncTask<String, Void, Node> {
	    @Override 
	    protected Node doInBackground(String... serverURL) {
	    	return PeticionURL.peticionXMLInterpretada(serverURL[0]);
	    }
	    
	    @Override 
	    protected void onPostExecute(Node xmlNode) {
	    	if(xmlNode!=null) {
	    		xmlNode = xmlNode.getFirstChild();
	    		// getAttributes is null for non-element nodes such as text, so a leading
	    		// whitespace node also skips the callback.
	    		if((xmlNode!=null) && (xmlNode.getAttributes()!=null)) {
	    			ResultadoBuscador resultado = new ResultadoBuscador(xmlNode);
	    			procesoTerminado(resultado);
	    		}
	    	}
	    	super.onPostExecute(xmlNode);
	    }
	}
	
	/*Unimplemented*/
	public abstract void procesoTerminado(ResultadoBuscador resultado);
	
}
