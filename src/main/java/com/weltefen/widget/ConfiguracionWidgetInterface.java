/*
 * Lets the user pick the location for a home-screen widget that is being configured. onCreate
 * loads the saved locations, reads the widget id from the launching intent, reports a cancelled
 * result by default, and wires the buttons, the autocomplete search field and the location list.
 * completaCampos waits, retrying once a second, until loading has finished, then preselects a
 * location and fills the list. A ViewSwitcher moves between its two children, and vista records
 * which one is showing. Locations picked from the autocomplete dropdown or from the remote search
 * dialog are stored through Localidades.anadir, and then the list is rebuilt.
 */
package com.weltefen.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.weltefen.R;
import com.weltefen.controladores.GoogleAnalyticsActivity;
import com.weltefen.controladores.ResultadosAdapter;
import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.BuscadorTextView;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the click listener for the accept, cancel, location and search buttons and as the
 * item listener of the autocomplete field. Being abstract, it leaves onClick, getPackageContext
 * and actualizarWidget to subclasses.
 */
public abstract class ConfiguracionWidgetInterface extends GoogleAnalyticsActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
		static final int botonAceptar = R.id.confirmar;
		static final int cancelar = R.id.cancelar;
		static final int botonBuscar = R.id.botonBuscador;
		static final int spinnerLocalidades = R.id.localidad;
		static final int listaLocalidades = R.id.listaLocalidades;
		static final int switcher = R.id.switchel;
		private ListView lista;
		private View botonCancelar;
		private BuscadorTextView buscadorTextView;

		/**
		 * Taken from the launching intent's extras; it stays AppWidgetManager.INVALID_APPWIDGET_ID
		 * (0) when the extra is absent.
		 */
		int widgetId = 0;
		
		private ViewSwitcher switchel = null;
		/**
		 * Set to the first fixed or non-fixed location by completaCampos, to the tapped row by the
		 * list listener, and to the first location by rellenarLista when still null.
		 */
		Localidad localidadSeleccionada = null;
		/**
		 * 0 while the first child of the switcher is showing, 1 after navegaOtraVista.
		 */
		int vista = 0;
		/**
		 * Progress dialog shown during a remote search; it is dismissed and set to null when the
		 * search finishes or cannot start.
		 */
		private ProgressDialog cargando = null;
		
		/**
		 * Computed once, when the activity is constructed, and passed to every BuscadorPrincipal.
		 */
		private final String urlPeticiones = Paises.getPeticion();


	    @Override
	    public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.widget_configuracion);
	        // completaCampos checks Localidades.isCargando and keeps retrying while loading is
	        // still in progress.
	        Localidades.cargaEnPrimerPlano(this);

	       
	        lista = findViewById(listaLocalidades);
	       	botonCancelar = findViewById(cancelar);
	      
	        Intent intentOrigen = getIntent();
	        Bundle params = intentOrigen.getExtras();
	        
	        switchel = findViewById(switcher);
	        widgetId = params.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
	        // Until another result is set, leaving the screen reports RESULT_CANCELED, which tells
	        // the widget host not to add the widget.
	        setResult(RESULT_CANCELED);
	        findViewById(botonAceptar).setOnClickListener(this);

			
	            buscadorTextView = findViewById(R.id.textoBuscador);		   
	            // Tapping the field opens its suggestion dropdown even before anything is typed.
	            buscadorTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buscadorTextView.showDropDown();		
					}
					
				});
		        // Choosing a suggestion reaches this class's onItemClick, which stores that
		        // location.
		        buscadorTextView.setOnItemClickListener(this);
			
	        botonCancelar.setOnClickListener(this);
	        findViewById(spinnerLocalidades).setOnClickListener(this);
	        findViewById(botonBuscar).setOnClickListener(this);

		   

	        completaCampos();       

	        
	        // A tap selects Localidades.getIndice(position), shows its name, marks only that row
	        // in the adapter, redraws, and switches back with vuelveOtraVista.
	        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					localidadSeleccionada = Localidades.getIndice(position);
					TextView texto = findViewById(R.id.textView2);
					if(texto!=null) {
						texto.setText(localidadSeleccionada.getNombre());
					}
					int cantidad = Localidades.cantidad();

					// The bound comes from Localidades.cantidad(), not from the adapter's count,
					// so it relies on the adapter holding one row per location, as rellenarLista
					// builds it.
					for(int i = 0; i< cantidad; i++) {
						((SimpleAdapter) lista.getAdapter()).getItem(i).setSeleccionado(false);
					}
					((SimpleAdapter) lista.getAdapter()).getItem(position).setSeleccionado(true);
				
					((SimpleAdapter)lista.getAdapter()).refresca();
					vuelveOtraVista();
				}
	        	
	        });


	    }
	    
	    
	    /**
	     * Runs from both onCreate and onResume, so after a launch it executes twice. If loading is
	     * still in progress, it schedules a single retry one second later. Otherwise fixed
	     * locations take priority: with fixed [A] and non-fixed [B], A is shown. If both lists are
	     * empty, the label is cleared and the selection is left unchanged.
	     */
	    private void completaCampos(){
	        if (Localidades.isCargando()){
	        	// Las localidades aun se estan cargando: se reintenta en un segundo
	        	final Timer t = new Timer();
	        	
	        	// The Handler belongs to the thread that calls completaCampos, which is the main
	        	// thread from the lifecycle callbacks. The retry therefore touches views there and
	        	// not on the Timer's own thread.
	        	final Handler handler = new Handler();
        		TimerTask iniciar = new TimerTask() {          
				     @Override
				     public void run() {
				       // One shot: its thread ends here, and a closed screen stops polling.
				       t.cancel();
				       handler.post(new Runnable() {
				         public void run() {
				           if (!isFinishing())
			 		    	completaCampos();
				         }
				       });
				     }
			
				};
				// A delay of 1000 ms; each Timer carries only this one task.
				t.schedule(iniciar, 1000);
	        }else{
		        String cadena = "";	
		        
		        if (!Localidades.getFijas().isEmpty()){
		        	cadena = Localidades.getFijas().get(0).getNombre();
		        	localidadSeleccionada = Localidades.getFijas().get(0);
		        }else
		        	if (!Localidades.getNoFijas().isEmpty()){
		        		cadena = Localidades.getNoFijas().get(0).getNombre();
		        		localidadSeleccionada = Localidades.getNoFijas().get(0);
		        }
		     
		        TextView texto = this.findViewById(R.id.textView2);
		        texto.setText(cadena);

		        rellenarLista();
	        }
	    }
	    
	   

	    @Override
	    protected void onResume() {
	    	// Rebuilds from the current locations every time the activity resumes.
	    	completaCampos();
	    	super.onResume();
	    }


		
		/**
		 * The cancel button becomes a back arrow and accept is hidden; vuelveOtraVista undoes each
		 * of these steps with the opposite animations.
		 */
		public void navegaOtraVista() {
			((ImageButton)botonCancelar).setImageResource(R.drawable.atras);
			findViewById(botonAceptar).setVisibility(View.GONE);
			vista=1;
			switchel.setInAnimation(this, R.anim.horas_in);
			switchel.setOutAnimation(this, R.anim.dias_out);
			switchel.showNext();
		}
		public void vuelveOtraVista() {
			((ImageButton)botonCancelar).setImageResource(R.drawable.cerrar);
			findViewById(botonAceptar).setVisibility(View.VISIBLE);
			vista = 0;

			switchel.setInAnimation(this, R.anim.dias_in);
			switchel.setOutAnimation(this, R.anim.horas_out);
			switchel.showPrevious();
		}

		

	    @Override
		public void onActivityResult(int peticion, int respuesta, Intent datos){
	        if (respuesta==android.app.Activity.RESULT_OK){
    			rellenarLista();
	        }
	    }

	
	    
	    
	  
		/**
		 * Builds a new adapter with one row per location, in the order Localidades.get() returns
		 * them. Rows are matched to the selection by name, so with [A,B,C] and B selected only row
		 * 1 is marked. Locations that share a name would all be marked.
		 */
		public void rellenarLista() {   
	        
	        SimpleAdapter adapterLista = new SimpleAdapter(this);
	        for (Localidad local : Localidades.get()){
	        	SampleItem objetoSimple = new SampleItem(local.getNombre(),false);
	        	if (localidadSeleccionada==null)
	        		localidadSeleccionada = local;
	        	if (local.getNombre().equals(localidadSeleccionada.getNombre()))
	        		objetoSimple.setSeleccionado(true);
	        	adapterLista.add(objetoSimple);
	        }
	        lista.setAdapter(adapterLista);
		}
		
		/**
		 * Rows are styled by their position and selected flag, and refresca redraws after the
		 * flags change.
		 */
		public class SimpleAdapter extends ArrayAdapter<SampleItem> {

	        public SimpleAdapter(Context context) {
	            // The resource id is 0 because getView inflates its own layout and never uses it.
	            super(context, 0);
	        }
	         
	        public void refresca(){
	        	this.notifyDataSetChanged();
	        }

	        /**
	         * A fresh row is inflated on every call, and convertView is not reused.
	         */
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            //Obtenemos el xml modelo para el elemento
	            View elemento = LayoutInflater.from(getContext()).inflate(R.layout.resultado_busqueda,null);
	            TextView texto = elemento.findViewById(R.id.localidad);
	            
	            texto.setPadding(10, 15, 0, 15);
            	elemento.findViewById(R.id.provincia).setVisibility(View.GONE);
	            texto.setText(getItem(position).tag);
	            texto.setTextSize(14);

	            
	            // For a selected row with 3 items: position 0 gets the top drawable, position 2
	            // the bottom drawable, and position 1 the plain azulillo colour. All selected rows
	            // use white text.
	            if (getItem(position).seleccionado){
	            	if (position==0){
	            		// In a one-row list, position 0 is also the last row, so it gets its own
	            		// drawable.
	            		if (this.getCount()==1)
	            			elemento.setBackgroundResource(R.drawable.fondo_opcion_r);
	            		else
	            			elemento.setBackgroundResource(R.drawable.fondo_opcion_seleccionado_sup);
	            	}else{
		            	if (position==this.getCount()-1)
		            		elemento.setBackgroundResource(R.drawable.fondo_opcion_seleccionado_inf);
		            	else
		            		elemento.setBackgroundResource(R.color.azulillo);
	            	} 
					texto.setTextColor(Color.WHITE);
	            }else{
					texto.setTextColor(Color.parseColor("#7d8896"));
	            	// The selector drawable's level depends on the position: 3 for the first row,
	            	// 2 for the last, 4 for others. Position 0 is checked first, so a single
	            	// unselected row gets level 3.
	            	elemento.setBackgroundResource(R.drawable.selector_layout);
	            	if (position==0){
	            		elemento.getBackground().setLevel(3);
	            	}else{
		            	if (position==this.getCount()-1)
		            		elemento.getBackground().setLevel(2);
		            	else
		            		elemento.getBackground().setLevel(4);
	            	}
	            }
	           
	            return elemento;
	        }
	    } 
		/**
		 * Model for one row: tag is the displayed location name, and seleccionado is the flag that
		 * getView reads.
		 */
		private class SampleItem {

			        public boolean seleccionado = false;
			        public final String tag;
			 
			        public SampleItem(String tag, boolean seleccionado) {
			            this.tag = tag;
			            this.seleccionado = seleccionado;
			        }
			        
			        public void setSeleccionado(boolean seleccionado){
			        	this.seleccionado = seleccionado;
			        }
		}

		/**
		 * Opens the database with the subclass context, takes the completion at pos, and stores it
		 * as a new Localidad with the constants 0, false, false. It then closes the database and
		 * rebuilds the list. Nothing happens when the database does not open or there are no
		 * completions.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
			SQLiteDatabase db = DB.iniciar(getPackageContext());
			if(db!=null) {
				if(buscadorTextView.getLocalidadesCompletadas()!=null) {
					if(buscadorTextView.getLocalidadesCompletadas().length!=0) {
						ResultadoBuscador resultado = buscadorTextView.getLocalidadesCompletadas()[pos];
						Localidades.anadir(new Localidad(db,resultado.getId(), resultado.getNombre(), resultado.getProvincia(),resultado.getUrl(),0,false,false,resultado.getLongitud(),resultado.getLatitud()),db);
						db.close();
						rellenarLista();
					}
				}
			}
			
		}
		
		/**
		 * At least 3 characters are required: "ab" only shows a short notice, while "abc" is
		 * logged to analytics, hides the keyboard, and starts a search behind a progress dialog.
		 */
		public void buscarLocalidad(){
	    	String texto = ((EditText)findViewById(R.id.textoBuscador)).getText().toString();
	    	if (texto.length()<3){
	    		Notificaciones.corta(recursos.getString(R.string.minimo_letras),getApplicationContext());
	    	}else{
	    		Analytics.trackCustomVar(Analytics.BUSQUEDA_TIPO, Analytics.BUSQUEDA_NOMBRE, texto);
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(findViewById(R.id.textoBuscador).getWindowToken(), 0);
	    		// Dismissing the old dialog first keeps repeated searches from stacking dialogs.
	    		if (cargando!=null)
	    			cargando.dismiss();
	    		cargando = ProgressDialog.show(this, "", recursos.getString(R.string.buscando_localidad), true);
	    		
	    		try {
					// The instance is not kept; only procesoTerminado below handles its results.
					new BuscadorPrincipal(texto);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					   cargando.dismiss();
					   cargando = null;
				}
	    	}
	    }
		
		private class BuscadorPrincipal extends BuscadorLocalidad {

			/**
			 * Each search uses urlPeticiones and the country selected at that moment.
			 */
			public BuscadorPrincipal(String texto) throws UnsupportedEncodingException {
				super(urlPeticiones, texto,Paises.getPaisSeleccionado());
			}

			@Override
			public void procesoTerminado(ResultadoBuscador[] resultados) {
				  // Skips dismissing and the results when the activity is finishing.
				  if(!isFinishing()){
					   if (cargando!=null)
					   {
						   cargando.dismiss();
						   cargando = null;
					   }
				   // Runs only while the activity is still alive, after the progress dialog is
				   // gone.
				   mostrarResultados(resultados);
				  }
			}
	    }

		/**
		 * For null or empty results it shows a sin_resultados notice. Otherwise it builds parallel
		 * name and province arrays for the dialog's adapter. Tapping item i stores resultados[i]
		 * the same way the autocomplete path does and rebuilds the list. The title's close button
		 * only dismisses the dialog.
		 */
		private void mostrarResultados(final ResultadoBuscador[] resultados){	
	    	if (resultados!=null && resultados.length >0){
	    		int length = resultados.length;
	       		final CharSequence[] nombres = new CharSequence[length];
	    		final CharSequence[] provincias = new CharSequence[length];
	    		for (int i=0;i<length;i++){
	    			nombres[i] = resultados[i].getNombre();
	    			provincias[i] = resultados[i].getProvincia();
	    		}

	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    		final View layout = factory.inflate(R.layout.busqueda_dialogo, null);
	    		final ArrayAdapter<Object> resultadosAdapter = new ResultadosAdapter(this,R.layout.favorito,nombres,provincias);
	    		
	    		builder.setCustomTitle(layout);

	    		builder.setAdapter(resultadosAdapter, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int item) {

	    				if (cargando!=null)
	    					cargando.dismiss();

	    				SQLiteDatabase db = DB.iniciar(getPackageContext());
	    				
	    				ResultadoBuscador resultado = resultados[item];
	    				Localidades.anadir(new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(),resultado.getUrl(),0,false,false,resultado.getLongitud(),resultado.getLatitud()),db);   			
						if(db!=null)
							db.close();
						rellenarLista();
	    			}
	    		});
	    		
	    		final AlertDialog dialog = builder.create();
	    		// The list view exists only after create(), so the divider is set between create()
	    		// and show().
	    		dialog.getListView().setDivider(recursos.getDrawable(R.drawable.separador_widget));
	    		
	    		layout.findViewById(R.id.cerrar_dialogo).setOnClickListener(new android.view.View.OnClickListener() {		
					@Override
					public void onClick(View v) {
	    				dialog.dismiss();
					}
				});
	    			
	    		dialog.show();
	    	}else{
	    		Notificaciones.corta(recursos.getString(R.string.sin_resultados), getApplicationContext());
	    	}

	    }
		
		/**
		 * Context used to open the database in both paths that add a location.
		 */
		protected abstract Context getPackageContext();
		
		protected abstract void actualizarWidget(int id);

}
