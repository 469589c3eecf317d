/*
 * Drives a place-search screen made of a text box with suggestions, a drag-sortable list of saved
 * places, and GPS detection of the current place. A typed search (or a picked suggestion) builds a
 * Localidad, adds it to Localidades and the database, starts its forecast reload and shows it on
 * the hosting activity. The saved list is rebuilt from Localidades into the adapter's object list,
 * where Integer markers 1 and 2 head the unpinned and pinned sections. Dragging a row across
 * marker 2 pins or unpins it and saves the change. Location fixes are sent as a query, and a place
 * not yet stored is added and shown.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.weltefen.R;
import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.BuscadorTextView;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.UbicacionGPS;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

/**
 * Every view lookup, dialog, cast to the hosting activity and database call goes through the
 * context given to the constructor.
 */
@SuppressLint("ValidFragment") 
public class MenuBuscadorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
 	/**
 	 * View ids used by onClick to tell which view was tapped.
 	 */
 	private static final int BOTON_ORDENAR = R.id.botonOrdenar;
 	private static final int TEXTO_BUSCADOR = R.id.textoBuscador;
 	private static final int LISTA = R.id.lista;
 	private static final int BOTON_BUSCADOR = R.id.buscar;

	/**
	 * Suggestion box; onItemClick reads its completed results by the tapped position.
	 */
	private BuscadorTextView textView;
    private DragSortListView list;
    private DragSortController controller;
	
	/**
	 * Its object list mixes the Integer section markers with Localidad rows.
	 */
	private AdapterFavorito adaptador;
	/**
	 * Mirrors the adapter's sort mode so nuevoAdapter can restore it on a new adapter.
	 */
	private boolean activadoOrdenar;
	/**
	 * Created in onActivityCreated, so it is null before then; cierraProgress checks for that.
	 */
	private ProgressDialog cargando;
	private LocationManager locManager;
	/**
	 * Created lazily by lanzaGps.
	 */
	private UbicacionGPSPrincipal gps;
	/**
	 * Built once by muestraYConfiguraListener and reused for every later request.
	 */
	private LocationListener locListener;
	private Resources recursos;
	private Context context;

	/**
	 * With this constructor context stays null, and onActivityCreated then wires nothing.
	 */
	public MenuBuscadorFragment() {
		super();
	}
	
	public MenuBuscadorFragment(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public void onStop() {
        super.onStop();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.buscador, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a context none of the views can be found, so setup is skipped as a whole.
		if (context != null) {
			recursos = getResources();
			
			// Builds the list and adapter before the search box listeners are attached.
			inicializar();
			
			// teclado
			textView = ((Activity)context).findViewById(TEXTO_BUSCADOR);
			textView.setOnClickListener(this);
			textView.setOnItemClickListener(this);
				
			textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	// The keyboard's search key runs the same search as the search button;
			    	// returning false leaves the event unconsumed.
			    	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    		buscarLocalidad();
			    	}
			    	return false;
			    }
			});
			((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			((Activity)context).findViewById(BOTON_ORDENAR).setOnClickListener(this);
	  		
	  		((Activity)context).findViewById(BOTON_BUSCADOR).setOnClickListener(this);
	  		
	  		// Not cancelable, so the user cannot dismiss it while a search is running.
	  		cargando = new ProgressDialog(context);
	        cargando.setCancelable(false);
		}
	}
	  
	public void onClick(View vista) {
		int id = vista.getId();
		if (id == BOTON_BUSCADOR) {
			buscarLocalidad();
		} else if (id == BOTON_ORDENAR) {
			ocultaTeclado();
			// setOrdenarActivo returns the new mode, which is kept here and pushed to the drag
			// controller.
			activadoOrdenar = adaptador.setOrdenarActivo(!adaptador.isOrdenarActivo());
			controller.setSortEnabled(activadoOrdenar);
			((Activity)context).findViewById(BOTON_ORDENAR).setSelected(activadoOrdenar);
			
			// si no hay separador y la lista no está vacía, añade el separador y recarga el adaptador
			if (activadoOrdenar && !adaptador.getObjetos().isEmpty() && !adaptador.getObjetos().contains(2)) {
				adaptador.getObjetos().add(Integer.valueOf(2));
			}
			adaptador.recargar();
		} else if (id == TEXTO_BUSCADOR) {
			textView.showDropDown();
		} else if (id <= -100) {
			// los botones de borrado llevan como id la posición negativa multiplicada por 100
			Localidades.borrar(((Localidad)adaptador.getObjetos().remove(-(id /100))).getId(), context, true);
			// The delete button's id encodes the row: id -300 gives -(-300/100) = 3, so row 3 is
			// removed and deleted from storage; favoritos then rebuilds the rows and headers from
			// what Localidades still holds.
			favoritos();
			adaptador.recargar();
		}
	}
	
	/**
	 * Needs at least three characters: "ab" only shows a short notice, "abc" starts a search.
	 * Results come back through BuscadorPrincipal.procesoTerminado, which closes the progress
	 * dialog.
	 */
	private void buscarLocalidad() {
		String texto = textView.getText().toString();
		if (texto.length() < 3) {
			Notificaciones.corta(recursos.getString(R.string.minimo_letras), context);
		} else {
			Analytics.trackCustomVar(Analytics.BUSQUEDA_TIPO, Analytics.BUSQUEDA_NOMBRE, texto);
			try {
				new BuscadorPrincipal(texto);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				cargando.dismiss();
			}
			
			ocultaTeclado();

			// Closes any dialog still showing, then sets the custom progress layout after show and
			// looks up its message view inside it.
			cierraProgress();
			cargando.show();
			cargando.setContentView(R.layout.mi_progreso);
			((TextView)cargando.findViewById(R.id.message)).setText(recursos.getString(R.string.buscando_localidad));
		}
	}
	
	private void mostrarResultados(final ResultadoBuscador[] resultados) {
		// Lets the activity check for a connection error before any results are shown.
		ActivityTiempoAbstract.getYo().compruebaErrorConexion();
    	
    	// A null or empty result array only shows the "no results" notice.
    	if (resultados != null && resultados.length > 0) {
    		final int length = resultados.length;
    		CharSequence[] nombres = new CharSequence[length];
    		CharSequence[] provincias = new CharSequence[length];
    		
    		// Fills name and province arrays at the same index as resultados, so a dialog position
    		// maps straight back to a result.
    		for (int i = 0; i < length; i++) {
    			nombres[i] =  resultados[i].getNombre();
    			provincias[i] =  resultados[i].getProvincia();
    		}
    		
    		ArrayAdapter<Object> resultadosAdapter = new ResultadosAdapter(context, R.layout.favorito, nombres, provincias);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Custom title that holds the close button wired below.
			View tituloDialogo = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busqueda_dialogo, null);
			builder.setCustomTitle(tituloDialogo);

			builder.setAdapter(resultadosAdapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Choosing a result shows the progress dialog again while the place is stored
			    	// and its forecast is requested.
			    	cierraProgress();
			    	cargando.show();
			    	cargando.setContentView(R.layout.mi_progreso);
			    	((TextView)cargando.findViewById(R.id.message)).setText(recursos.getString(R.string.buscando_localidad));
			    	SQLiteDatabase db = DB.iniciar(context);
			    	// item is the index in the dialog list, which was filled from resultados in the same
			    	// order.
			    	ResultadoBuscador resultado = resultados[item];
			    	Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud());
			    	Localidades.anadir(localidad, db);
			    	// Re-reads the place by id, so the rest works on the instance that Localidades
			    	// holds for it.
			    	localidad = Localidades.getId(localidad.getId());
			    	Analytics.trackCustomVar(Analytics.LOCALIDAD_TIPO, "localidad_seleccionada", resultado.getNombre() + " (" + resultado.getProvincia() + ")");
			    	// Makes the place current and starts its reload before the activity shows it.
			    	obtenPrediccionLocalidad(localidad);
			    	((ActivityPrediccionAbstract)getActivity()).muestraLocalidad(localidad);
			    	// DB.iniciar may return null; the database is closed only after every use
			    	// above.
			    	if (db != null) {
			    		db.close();
			    	}
			    }
			});
			final AlertDialog dialog = builder.create();
			dialog.getListView().setDivider(null);
			tituloDialogo.findViewById(R.id.cerrar_dialogo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
    	} else {
    		Notificaciones.corta(recursos.getString(R.string.sin_resultados), context);
    	}
	}
	
	private void ocultaTeclado() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search box's window token, so the box must be in the activity's layout.
		imm.hideSoftInputFromWindow(((Activity)context).findViewById(TEXTO_BUSCADOR).getWindowToken(), 0);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ocultaTeclado();
		
		// position indexes the completed results in the order the suggestions were shown.
		ResultadoBuscador resultado = textView.getLocalidadesCompletadas()[position];
		
     	SQLiteDatabase db = DB.iniciar(context);
     	Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud() );
     	Localidades.anadir(localidad, db);
     	localidad = Localidades.getId(localidad.getId());
     	Analytics.trackCustomVar(Analytics.LOCALIDAD_TIPO, "localidad_seleccionada", resultado.getNombre() + " (" + resultado.getProvincia() + ")");
     	obtenPrediccionLocalidad(localidad);
     	// Clears the suggestions so the dropdown does not reopen with stale entries.
     	textView.setAdapter(null);
     	((ActivityPrediccionAbstract)getActivity()).muestraLocalidad(localidad);
     	
     	if (db != null) {
     		db.close();
     	}
	}	
	
	/**
	 * Rebuilds the rows: marker 1 and the unpinned places, then marker 2 and the pinned ones; a
	 * section with no places gets no marker. Two unpinned A, B and one pinned C give [1, A, B, 2,
	 * C].
	 */
	private void favoritos() {
		this.adaptador.limpiar();
		if (Localidades.cantidadNoFijas() > 0) {
			this.adaptador.add(1);
			this.adaptador.addTodas(Localidades.getNoFijas());
		}
		if (Localidades.cantidadFijas() > 0) {
			this.adaptador.add(2);
			this.adaptador.addTodas(Localidades.getFijas());
		}
	}
	
	/**
	 * Drag starts from the row's drag handle and removal is enabled, but the RemoveListener only
	 * flags a row as pending deletion.
	 */
	private class SectionController extends DragSortController {
    	/**
    	 * Set to the float view's height the first time a drag callback finds it at -1.
    	 */
    	private int origHeight = -1;
    	private final DragSortListView mDslv;
    	/**
    	 * Records whether the last touch-down allowed dragging, so moves that fall outside any row
    	 * keep reaching the base controller.
    	 */
    	private boolean permitir = true;

        public SectionController(DragSortListView dslv) {
        	super(dslv, R.id.drag_handle, 0, 1, 0, 0);
        	setRemoveEnabled(true);
        	this.mDslv = dslv;
        	if (adaptador.isOrdenarActivo()) {
        		setSortEnabled(true);
        	}
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        	super.onDragFloatView(floatView, floatPoint, touchPoint);
        	if (origHeight == -1) {
        		// when we start dragging
        		origHeight = floatView.getHeight();
        	}

        	View divUltimas = mDslv.getChildAt(0);
        	// Only acts when the first visible child is of view type 1, the header row.
        	if (divUltimas != null && mDslv.getAdapter().getItemViewType(0) == 1) {
        		// modifica el alto si el touch está a la derecha
        		if (touchPoint.x > mDslv.getWidth()/2) {
        			// Stretches the row as the touch moves right of centre; integer division is
        			// used for the width parts. Width 500, x 400: (400 - 250) / 100 = 1.5, so
        			// height becomes 1.5 times the original; at x 300 the scale is 0.5 and
        			// Math.max keeps the original.
        			float scale = touchPoint.x - mDslv.getWidth()/2;
        			scale /= mDslv.getWidth()/5;
        			ViewGroup.LayoutParams lp = floatView.getLayoutParams();
        			lp.height = Math.max(origHeight, (int) (scale * origHeight));
        			floatView.setLayoutParams(lp);
        		}
        		// evita dragging por encima del separador 
        		int limit = divUltimas.getBottom();
        		if (floatPoint.y < limit) {
        			floatPoint.y = limit;
        		}
        	}
        }
        
        @Override
        public boolean onDown(MotionEvent ev) {
            // A down on a place row allows dragging and goes to the base controller; a down
            // outside every row forbids it; a header row changes nothing and is not consumed.
            boolean consumido = false;
            
            int pos = mDslv.pointToPosition((int)ev.getX(), (int)ev.getY());
            if (pos == AdapterView.INVALID_POSITION) {
            	permitir = false;
            }
            
    		if (pos >= 0) {
    			if (adaptador.getObjeto(pos) instanceof Localidad) {
	    			permitir = true;
	            	consumido = super.onDown(ev);
        		}
    		}
            
            return consumido;
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
        	int pos = mDslv.pointToPosition((int)ev.getX(), (int)ev.getY());
        	
        	// Passes the event on only over a place row, or outside every row when the last down
        	// allowed it.
        	return (pos >= 0 && adaptador.getObjeto(pos) instanceof Localidad || pos == AdapterView.INVALID_POSITION && permitir) && super.onTouch(v, ev);
        }
    }
	
	private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int desde, int hasta) {
        	// check that it wasn't dragged back into itself
			if (desde != hasta && !adaptador.getObjeto(desde).equals(0)) {
				ordenarFavoritos(desde, hasta);
			}
        }
	};
	
	private void ordenarFavoritos(int desde, int hasta) {
		boolean aplicarCambios = false;
		boolean fijar = false;
		// Index of the pinned-section marker, or -1 when there is none.
		int favorito = adaptador.getObjetos().lastIndexOf(2);
		// Dragging an unpinned place down onto or past the marker pins it, and dragging a pinned
		// place up to or above it unpins it; drops that stay inside one section change no stored
		// state and only move the row in the list.
		if (hasta > desde) {
			// With [1, A, B, 2, C] the marker is at 3: A dropped from 1 to 3 gets pinned, while C
			// dropped from 4 to 2 takes the other branch and is unpinned.
			if (favorito >= 0 && desde < favorito && hasta >= favorito) {
				fijar = true;
				aplicarCambios = true;
			}
		} else {
			// When there is no marker (-1) this never holds, since hasta is at least 0, so nothing
			// is unpinned.
			if (desde > favorito && favorito >= hasta) {
				aplicarCambios = true;
			}
		}
		
		if (aplicarCambios) {
			// Changes the instance stored in Localidades, found by id, then re-sorts and saves it.
			Localidad localidad = Localidades.getId((((Localidad)adaptador.getObjetos().get(desde))).getId());
			localidad.establecerFija(fijar);
			Localidades.ordenar(localidad);
			Localidades.guardar(context);
			// actualiza la imagen
			if (localidad.isSeleccionada()) {
				View imagenFavorito = ((ActivityPrediccionAbstract)context).findViewById(R.id.image_favorito);
				if (imagenFavorito != null) {
					imagenFavorito.setSelected(fijar);
				}
			}
		}
		
		// Moves the row itself whether or not stored state changed.
		adaptador.getObjetos().add(hasta, adaptador.getObjetos().remove(desde));
		// A row dropped at the very top gets marker 1 put in front of it again, so the list still
		// starts with a header.
		if (hasta == 0) {
			adaptador.getObjetos().add(0, Integer.valueOf(1));
		}
		adaptador.recargar();
	}
	
	private final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
        	sustituirLocalidad(which);
        }
	}; 
	
	/**
	 * Header rows are ignored. A place already pending deletion is cleared; otherwise every other
	 * flag is cleared first, so at most one place is pending at a time.
	 */
	private void sustituirLocalidad(int which) {
		if (adaptador.getObjeto(which) instanceof Localidad) {
			// si no es el título: evita el borrado
			Localidad miLocalidad = (Localidad)adaptador.getObjeto(which);
			if (miLocalidad.isPendBorrar()) {
				miLocalidad.setPendBorrar(false);
			} else {
				for (Object objeto : adaptador.getObjetos()) {
					if (objeto instanceof Localidad) {
						((Localidad)objeto).setPendBorrar(false);
					}
				}
				miLocalidad.setPendBorrar(true);
			}
			adaptador.recargar();
		}
	}
	
	public void inicializaLista() {
		// Creates the adapter if needed, then uses the drag controller both as touch listener and
		// float view manager, and wires the drop and remove listeners.
		this.list = ((Activity)context).findViewById(LISTA);
		if (this.adaptador == null) {
			nuevoAdapter();
		}
        this.controller = new SectionController(list);
        this.list.setOnTouchListener(controller);
        this.list.setFloatViewManager(controller);
        this.list.setDropListener(onDrop);
        this.list.setRemoveListener(onRemove);
		this.list.setDividerHeight(0);
		AdapterView.OnItemClickListener clicListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only place rows open a forecast; a NullPointerException while showing it is
				// caught and dropped.
				if (adaptador.getObjeto(position) instanceof Localidad) {
					try {
						mostrarPrediccion((Localidad)adaptador.getObjeto(position));
					} catch (NullPointerException e) {}
				}
			}
		};		
		list.setOnItemClickListener(clicListener);
	}
	
	public void inicializar() {		
		// The list is set up first because inicializaLista creates the adapter that favoritos
		// fills.
		if (list == null) {
			inicializaLista();
		}
		
		favoritos();
		
		if (adaptador == null) {
			nuevoAdapter();
		} else {
			adaptador.recargar();
		}
		cierraProgress();
	}
	
	/**
	 * Works even before onActivityCreated has created the dialog.
	 */
	private void cierraProgress() {
		if (cargando != null && cargando.isShowing()) {
			cargando.dismiss();
		}
	}
	
	/**
	 * Uses the last GPS fix when that provider is on and has one, otherwise the last network fix;
	 * with neither, no position is shown and no updates are requested.
	 */
	public void lanzaGps() {
		if (gps == null) {
			gps = new UbicacionGPSPrincipal();
		}
		locManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && loc != null) {
			muestraYConfiguraListener(loc);
		} else {
			loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && loc != null) {
				muestraYConfiguraListener(loc);
			}
		}
	}
	
	private void muestraYConfiguraListener(Location loc) {
		// Shows the known fix at once, then asks for GPS updates every 30000 ms with no minimum
		// distance, even when the first fix came from the network.
		mostrarPosicion(loc);
		// One listener for every GPS start: requesting again with it replaces its earlier request.
		if (locListener == null) {
			locListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					mostrarPosicion(location);
				}
				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
		}
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, locListener);	
	}
	
	/** Ends the GPS updates that lanzaGps started; the hosting screen calls it when it is destroyed. */
	public void paraGps() {
		// locManager is set whenever the listener exists, since lanzaGps sets it before the
		// listener is built.
		if (locListener != null) {
			locManager.removeUpdates(locListener);
		}
	}
	
	private void mostrarPosicion(Location loc) {
		if (loc != null) {
			gps.coordenadasCargadas(loc.getLatitude(),
					loc.getLongitude());
		}
	}
	
	/**
	 * Needs list to be set, since the new adapter is attached to it.
	 */
	private void nuevoAdapter() {
		this.adaptador = new AdapterFavorito(context, R.layout.favorito, this);
		this.adaptador.setOrdenarActivo(activadoOrdenar);
		this.list.setAdapter(adaptador);
	}
	
	public void refrescar() {
		this.adaptador.recargar();
	}
	
	private void mostrarPrediccion(Localidad localidad) {
		ocultaTeclado();
		// Loads a forecast from the database only when the place has none in memory.
		if (localidad.getPrediccion() == null) {
			SQLiteDatabase db = DB.iniciar(context);
			if (db != null) {
				localidad.inicializarPrediccion(db);
			 	db.close();
			}
		}
		if (localidad.getPrediccion() != null) {
			Prediccion pred = localidad.getPrediccion();
			// A forecast with good days just makes the place the default; otherwise it is reloaded
			// from the server.
			if (pred.tieneDiasBuenos()) {
				Localidades.predeterminar(localidad.getId(), context);
			} else {
				cierraProgress();
				pred.recargar(context, Paises.getPeticion(), false);
			}
		}
		((ActivityPrediccionAbstract)context).muestraLocalidad(localidad);
	}

	/**
	 * Makes the place current and saves the list; only a place with a forecast becomes the default
	 * and gets its forecast reloaded, with the activity as delegate.
	 */
	private void obtenPrediccionLocalidad(Localidad loc) {
		cierraProgress();
		((ActivityPrediccionAbstract)context).setLocalidad(loc);
		Localidades.guardar(context);
		Prediccion prediccion = loc.getPrediccion();
		if (prediccion != null) {
			prediccion.setDelegate((ActivityPrediccionAbstract)context);
			Localidades.predeterminar(loc.getId(), context);
			prediccion.recargar(context, Paises.getPeticion(), false);
		}
	}
	
	/**
	 * Called with the result of a reload; only a successful one rebuilds the list.
	 */
	public void recargada(boolean exito) {
		cierraProgress();
		if (exito) {
			inicializar();
		}
	}

	private class UbicacionGPSPrincipal extends UbicacionGPS {
		public UbicacionGPSPrincipal() {
			super((ActivityPrediccionAbstract)context);
		}
		
		protected void coordenadasCargadas(double latitud, double longitud) {
			// Builds the query from the fix: lat 40.5 and lon -3.5 give
			// "?tipo=4&lat=40.5&lon=-3.5&p=" plus the selected country and "&v=4".
			new BuscadorGPS().execute(Paises.getPeticion() + "?tipo=4&lat=" + Double.toString(latitud) + "&lon=" + Double.toString(longitud) + "&p=" + Paises.getPaisSeleccionado() + "&v=4");
		}
		
		/**
		 * Fetches and parses the XML off the UI thread; onPostExecute then runs on the UI thread,
		 * where the place can be stored and shown.
		 */
		private class BuscadorGPS extends AsyncTask<String, Void, Node> {
			@Override
			protected Node doInBackground(String... params) {
		    	return PeticionURL.peticionXMLInterpretada(params[0]);
			}

			@Override
			protected void onPostExecute(Node xml) {
				if (xml != null && xml.hasChildNodes()) {
					// Takes the root's second child and then its first child as the result node;
					// if either level is missing or empty nothing happens.
					xml = xml.getFirstChild().getNextSibling();
					if (xml != null && xml.hasChildNodes()) {
						xml = xml.getFirstChild();
						obtenLocalidad(xml);
					}
				}
				super.onPostExecute(xml);
			}
			
			private void obtenLocalidad(Node xml) {
				ResultadoBuscador resultado = new ResultadoBuscador(xml);
				// Only a place not already stored is added, announced and loaded, so repeated
				// fixes in the same place do nothing.
				if (Localidades.getId(resultado.getId()) == null) {
					SQLiteDatabase db = DB.iniciar(context);
					Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud() );
					Localidades.anadir(localidad, db);
					if (db != null) {
				     	db.close();
					}
					Notificaciones.corta(String.format(recursos.getString(R.string.ubicacion_detectada), resultado.getNombre(), resultado.getProvincia()), context);
					obtenPrediccionLocalidad(localidad);
				}
			}
		}
	}
	
	private class BuscadorPrincipal extends BuscadorLocalidad {
		
		public BuscadorPrincipal(String texto) throws UnsupportedEncodingException {
			super(Paises.getPeticion(), texto, Paises.getPaisSeleccionado());
		}
		
		@Override
		public void procesoTerminado(ResultadoBuscador[] resultados) {
			// A null activity means the fragment is detached, so results are dropped; the dialog
			// is only closed while the activity is not finishing.
			if (getActivity() != null) {
				if (!getActivity().isFinishing() && cargando != null) {
					cierraProgress();
				}
				mostrarResultados(resultados);
			}
		}
	}
	
	public BuscadorTextView getTextView() {
		return textView;
	}
}
