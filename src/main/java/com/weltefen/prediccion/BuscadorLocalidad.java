/*
 * Searches places by name and country in the background, and the constructor starts the request.
 * On the UI thread, the response's first child is read as a header whose elementos attribute sizes
 * the result array, and each child of the next sibling fills one slot. procesoTerminado gets null
 * when the response, the header or the elementos attribute is missing.
 */
package com.weltefen.prediccion;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class BuscadorLocalidad {
	
	public BuscadorLocalidad(String serverURL, String nombre, int pais) throws UnsupportedEncodingException{
		// UTF-8 encoding keeps spaces and accented letters from breaking the query string; a space
		// becomes +.
		String texto = URLEncoder.encode(nombre, "UTF-8");
		new HiloBuscador().execute(serverURL+"?tipo=3&texto="+texto+"&p="+Integer.toString(pais)+"&v=3");
	}
	
	/*PRIVATE*/
	
	private final class HiloBuscador extends AsyncTask<String, Void, Node> {
	    @Override 
	    protected Node doInBackground(String... serverURL) {
	    	return PeticionURL.peticionXMLInterpretada(serverURL[0]);
	    }
	    
	    @Override 
	    protected void onPostExecute(Node nodo) {
	    	ResultadoBuscador[] resultado = null;
	    	if(nodo != null) {
	    		nodo = nodo.getFirstChild();
	    		if(nodo != null) {
	    			if(nodo.hasAttributes()){
	    				NamedNodeMap atributos = nodo.getAttributes();
	    				Node atributo = atributos.getNamedItem("elementos");
	    				if(atributo != null){
	    					int elementos = Integer.parseInt(atributo.getNodeValue());
	    					// The array is sized from elementos, not from the children actually
	    					// present, so any unfilled slots stay null.
	    					resultado = new ResultadoBuscador[elementos];
	    					nodo = nodo.getNextSibling();
	    					if(nodo.hasChildNodes()){
	    						nodo = nodo.getFirstChild();
	    						// x is the next slot to fill; the walk stops when there is no
	    						// further sibling.
	    						for(int x=0; nodo != null; x++) {
									resultado[x] = new ResultadoBuscador(nodo);
									try{ nodo = nodo.getNextSibling(); }
									catch(IndexOutOfBoundsException e){ nodo = null; }
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	procesoTerminado(resultado);
	    	super.onPostExecute(nodo);
	    }
	}
	
	/*Unimplemented*/
	public abstract void procesoTerminado(ResultadoBuscador[] resultado);
	
}
