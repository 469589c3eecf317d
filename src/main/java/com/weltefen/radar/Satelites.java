/*
 * Keeps the list of satellites read from an XML feed and runs two AsyncTask downloads: one parses
 * the feed into Satelite objects and replaces the list, the other fetches the image of one list
 * entry. Each task's onPostExecute runs on the UI thread and reports to the delegate given to
 * setDelegate. That delegate must be set before a task finishes, or the callback throws a
 * NullPointerException. The shared list is only changed on the UI thread, after a parse completes.
 */
package com.weltefen.radar;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Satelites {
	/**
	 * getSatelites returns this same instance, so callers see each reload in place rather than
	 * getting a new list.
	 */
	private final ArrayList<Satelite> satelites = new ArrayList<Satelite>();
	
	private SatelitesDelegate satelitesDelegate;
	
	public ArrayList<Satelite> getSatelites() {
		return satelites;
	}
	
	public DescargarSatelites descargar(String url) {
		DescargarSatelites conexion = new DescargarSatelites();
		// Returns the running task so the caller can cancel it or check its status.
		conexion.execute(url);
		return conexion;
	}
	
	/**
	 * pos must be a valid index into the current list when this is called, or it throws.
	 */
	public DescargarImagen descargar(int pos) {
		DescargarImagen conexion = new DescargarImagen();
		// Se pasa la imagen del satélite, leída aquí y no en el hilo de la descarga.
		conexion.execute(satelites.get(pos).getImagen());
		return conexion;
	}
	
	public void setDelegate(SatelitesDelegate delegate) {
		satelitesDelegate = delegate;
	}
	
	private SatelitesDelegate getDelegate() {
		return satelitesDelegate;
	}
	
	public final class DescargarImagen extends AsyncTask<String, Void, Drawable> {
		@Override
        protected Drawable doInBackground(String... params) {
			return PeticionURL.peticionDrawable(params[0]);
        }

        @Override
        protected void onPostExecute(Drawable imagen) {
        	// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the delegate is
        	// not called after cancel.
        	getDelegate().descargadoSateliteImagen(imagen);
            super.onPostExecute(imagen);
        }
	}
	
	public final class DescargarSatelites extends AsyncTask<String, Void, ArrayList<Satelite>>{

        @Override
        protected ArrayList<Satelite> doInBackground(String... params) {
        	// Results go into a separate list so the shared list is never touched off the UI
        	// thread; an empty list comes back when the request yields null or the task is already
        	// cancelled.
        	ArrayList<Satelite> satelitesEnCarga = new ArrayList<Satelite>();
        	Node xml = PeticionURL.peticionXMLInterpretada(params[0]);
            
            if (xml != null && !isCancelled()) {
            	// Descends two levels, to the first child of the first child, and treats that node
            	// and each of its siblings as one satellite.
            	xml = xml.getFirstChild();
            	if (xml != null) {
            		xml = xml.getFirstChild();
            		while (xml != null) {
            			Satelite sateliteDescargado = new Satelite(xml);

            			satelitesEnCarga.add(sateliteDescargado);
            			try {
            				// getNextSibling returns null after the last node, which ends the
            				// loop; the catch also ends it if the call throws
            				// IndexOutOfBoundsException.
            				xml = xml.getNextSibling();
            			}
            			catch (IndexOutOfBoundsException e) {
            				xml = null;
            			}
            		}
            	}
            }
            
            return satelitesEnCarga;
        }

        @Override
        protected void onPostExecute(ArrayList<Satelite> datos) {
        	// Clearing and then adding keeps the same list instance; an empty result empties the
        	// list before the delegate is told.
        	satelites.clear();
        	satelites.addAll(datos);
        	getDelegate().descargadoSatelite();
            super.onPostExecute(datos);
        }
   }

}
