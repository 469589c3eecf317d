package com.weltefen.mapas;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.PeticionURL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

public final class MapaMeteorologico {
		
	private final String urlAmandar;
	private MapaMeteorologicoDelegate mapaMeteorologicoDelegate;
	private static String urlBase;
	/**
	 * Indexed by the tipo argument of the constructor, so tipo must be from 0 to 6.
	 */
	private static final String[] tipos = {"precip", "viento", "temp2m", "nubes", "prcnub", "prsprc", "prsvie"};
	private static final String baseImagen = "Imagenes";
	
	public MapaMeteorologico(int localidad, int tipo, String urlPeticion) {
		// urlBase is static, so building any instance changes the template used by all of them.
		urlBase = urlPeticion + "?tipo=9&mapa=%1$s&categoria=%2$s";
		this.urlAmandar = componURL(Paises.getLocalizaciones()[localidad],
				tipos[tipo]);
	}
	
	public MapaMeteorologico(String url, String idRadar) {
		this.urlAmandar = url + idRadar;
	}

	private String componURL(String localizacion, String tipo) {
		return String.format(urlBase, localizacion, tipo);
	}
	
	public AlmacenarMapas almacenar(Context contexto) {
		AlmacenarMapas conexion = new AlmacenarMapas(contexto);
		conexion.execute();
		return conexion;
	}
	
	public DescargarMapas descargar() {
		DescargarMapas conexion = new DescargarMapas();
		conexion.execute(this.urlAmandar);
		return conexion;
	}
	
	public final class DescargarMapas extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Node xml = PeticionURL.peticionXMLInterpretada(params[0]);
			if (xml != null && !isCancelled())
			{
				// vamos al elemento primero
				xml = xml.getFirstChild();
				// Radar responses are detected by "radar" appearing in the request URL. They nest
				// the frames one level deeper and list them in the reverse order.
				boolean esUnRadar = params[0].contains("radar");
				
				// si es un radar el que descargamos tenemos que bajar otro nivel más en el árbol
				if (esUnRadar && xml != null)
					xml = xml.getFirstChild();
				// borramos para que no haya añejos
				MapasMeteorologicosForm.limpiar();
				
				while (xml != null) {
					final Mapa mapaDescargado = new Mapa(xml);
					if (!mapaDescargado.isAntiguo()) {
						MapasMeteorologicosForm.getMapasEstaticos().add(mapaDescargado);
					}
					
					try {
						xml = xml.getNextSibling();
					} catch (IndexOutOfBoundsException e) {
						xml = null;
					}
				}
				
				if (esUnRadar) Collections.reverse(MapasMeteorologicosForm.getMapasEstaticos());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void datos) {
			// notificamos al delegado del resultado
			getDelegate().descargado();
			super.onPostExecute(datos);
		}
	}
	
	/**
	 * Downloads every listed map to private storage in the background. The user can move one map
	 * to the front of the queue.
	 */
	public final class AlmacenarMapas extends AsyncTask<String, Integer, Boolean> {
		
		private final Context contexto;
		private boolean cargando;
		// índice del mapa que el usuario quiere descargar antes que los demás (-1 si ninguno)
		private volatile int peticionUsuario = -1;
		private final File dirImages;
		
		public AlmacenarMapas(Context context) {
			this.contexto = context;
			ContextWrapper cw = new ContextWrapper(this.contexto);
			this.dirImages = cw.getDir(MapaMeteorologico.baseImagen , Context.MODE_PRIVATE);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// número de reintentos de la descarga actual
			int numeroIntentos = 0;
			final ArrayList<Integer> mapasSolicitados = new ArrayList<Integer>();
			// mete los índices de todos los mapas
			for (int i = 0; i < MapasMeteorologicosForm.getMapasEstaticos().size(); i++)
				mapasSolicitados.add(i);
			
			// cargando stays true for the whole loop and goes false only when the queue is empty
			// or the task is cancelled.
			while (!mapasSolicitados.isEmpty() && !isCancelled()) {
				this.cargando = true;
				// si el usuario quiere cambiar el órden descargando unas antes que otras entonces rotamos la lista para empezar por la pedida
				if (peticionUsuario > -1) {
					try {
						int start = mapasSolicitados.lastIndexOf(peticionUsuario);
						int end = mapasSolicitados.size();
						final ArrayList<Integer> fragmento1 = new ArrayList<Integer>(mapasSolicitados.subList(start, end));
						final ArrayList<Integer> fragmento2 = new ArrayList<Integer>(mapasSolicitados.subList(0, start));
						fragmento1.addAll(fragmento2);
						mapasSolicitados.clear();
						mapasSolicitados.addAll(fragmento1);
					} catch (Exception e) {}
					this.peticionUsuario = -1;
					continue;
				}
				
				int indice = mapasSolicitados.get(0);
				Mapa mapa = MapasMeteorologicosForm.getMapa(indice);
				// descartamos los mapas inexistentes, ya descargados o antiguos
				if (mapa == null || mapa.isDescargado() || mapa.isAntiguo() || isCancelled()) {
					mapasSolicitados.remove(Integer.valueOf(indice));
					continue;
				}
				// descargo la imagen y la almaceno
				final boolean terminadoCorrectamente = almacenarImagen(PeticionURL.peticionBitmap(mapa.getUrl()), indice);
				if (terminadoCorrectamente) {
					mapa.setDescargado();
					mapa.setRutaAlmacenado(this.dirImages.getAbsolutePath() + "/mapa_" + indice);
					mapasSolicitados.remove(Integer.valueOf(indice));
					numeroIntentos = 0;
					publishProgress(indice);
				} else {
					// podemos repetir la acción solo si no ha fallado 2 veces
					if (numeroIntentos < 2) {
						numeroIntentos++;
						continue;
					// por algún motivo no puede acceder a la imagen
					} else {
						// After giving up, only the failed index leaves the queue; the map stays in
						// the shared list, undownloaded, so the later indexes keep their maps.
						mapasSolicitados.remove(Integer.valueOf(indice));
						numeroIntentos = 0;
					}
				}
			}
			
			this.cargando = false;
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// notificamos al delegado la carga de un mapa y que está actualizado
			getDelegate().cargadoMapa(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean resultado) {
			// notificamos al delegado que se ha terminado ya todo
			getDelegate().acabadaCargaMapaIndividual();
			super.onPostExecute(resultado);
		}
		
		/**
		 * Returns true only when the bitmap was written to mapa_<indice>. A null bitmap returns
		 * false without touching the cache.
		 */
		public boolean almacenarImagen(Bitmap img, int indice) {
			boolean almacenamientoPermitido = false;
			if (img != null) {
				// fichero dentro del directorio privado de imágenes
				final File myPath = new File(this.dirImages, "mapa_" + indice);
				if (myPath.getPath() != null) {
					// aunque falle el guardado la imagen queda cacheada de todas formas
					try{Configuracion.getImagenesCacheadas().put("mapa_" + indice, img);} catch (Exception e) {}
					try (FileOutputStream fos = new FileOutputStream(myPath)) {
						/* Use the compress method on the BitMap object to write image to the OutputStream */
						img.compress(Bitmap.CompressFormat.PNG, 10, fos);
						fos.flush();
						almacenamientoPermitido = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
			return almacenamientoPermitido;
		}

		public boolean isCargando() {
			return cargando;
		}

		public void cargarMapaPeticionUsuario(int indice) {
			this.peticionUsuario = indice;
		}
	}

	public MapaMeteorologicoDelegate getDelegate() {
		return mapaMeteorologicoDelegate;
	}

	public void setDelegate(MapaMeteorologicoDelegate mapaMeteorologicoDelegate) {
		this.mapaMeteorologicoDelegate = mapaMeteorologicoDelegate;
	}
}
