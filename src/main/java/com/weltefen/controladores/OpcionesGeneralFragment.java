package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.radar.Satelite;
import com.weltefen.radar.Satelites;
import com.weltefen.radar.SatelitesDelegate;
import com.weltefen.utiles.Paises;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Barra izquierda flotante, con mapas, radar y satélite. Es la barra que aparece al pulsar el menú.
 */
public class OpcionesGeneralFragment extends Fragment implements
		View.OnClickListener, SatelitesDelegate, AdapterView.OnItemClickListener {

	/**
	 * Static, so the chosen satellite survives across fragment instances; it holds a real index
	 * into the satellite list, not a list row, and list rows are mapped through
	 * posicionRelativa/posicionLista.
	 */
	private static int indiceSatelite; //indice dentro del array de satélites.
	private LinearLayout contenedorBotones;
	private ListView listaVertical;
	int indiceSeparador;
	private boolean sateliteMantenido = false;
	int menuSeleccionado = 0; //defecto
	/**
	 * Only set by the one-argument constructor; with the no-argument constructor it stays null and
	 * onActivityCreated builds nothing.
	 */
	private Context context;
	private Satelites satelites;
	private int primerSeparador, segundoSeparador;
	private Satelites.DescargarSatelites procesoSatelites;
	private Satelites.DescargarImagen procesoImagen;

	//FIXME el fragment está vacío si se recrea.

	public OpcionesGeneralFragment() {
	}

	@SuppressLint("ValidFragment")
	public OpcionesGeneralFragment(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view stays empty; the real content goes into views of the hosting activity,
		// found there by id in onActivityCreated.
		return inflater.inflate(R.layout.list, null); // Se llena en
														// onActivityCreated
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The context is cast to ActivityMapasAbstract throughout, so the host activity must be of
		// that type.
		if (context != null) {

			Resources recursos = getResources();
			 contenedorBotones = ((ActivityMapasAbstract)
					 context).findViewById(R.id.button_container);
			 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			 lp.weight = 1;
			 boolean tieneMapas = Paises.getMapasActivos()!=null &&
                     Paises.getMapasActivos().length>0; //existe el menú mapas?
			 boolean tieneRadares = Paises.getNombreRadares().length>0; //existe el menú radares?
			 boolean fijadoModo = false;
             // A mode of -1 means none was stored yet; any other value is kept and the first
             // visible button is not auto-selected.
             if (((ActivityMapasAbstract) context).getModo() != -1) {
                 fijadoModo = true;
                 menuSeleccionado = ((ActivityMapasAbstract) context).getModo();
             }
			 //Add the mode graphics buttons, as the user has chosen.
			 for(int i=0; i<3; i++){
				ImageButton boton = new ImageButton(context);
				contenedorBotones.addView(boton);
				// The satellite button is always shown; maps and radar only when the country
				// provides them.
				if ((tieneMapas && i==0) || (tieneRadares && i==1) || (i == 2)) {
					boton.setBackgroundResource(android.R.color.transparent);
					Drawable imagen = recursos.getDrawable(R.drawable.tipo_mapa);
					// The levels 9, 10 and 11 pick the icon for each mode from one level-list
					// drawable.
					imagen.setLevel(9+i);
					boton.setImageDrawable(imagen.getCurrent());
					boton.setId(i);
					boton.setLayoutParams(lp);
					boton.setOnClickListener(this);
					if(!fijadoModo) { //fills in the first one by default.
                        ((ActivityMapasAbstract) context).setModo(i);
                        menuSeleccionado = i;
                        fijadoModo = true;
                    }
				} else {
                    boton.setVisibility(View.GONE);
                    // A stored mode that points at a hidden button falls back to satellite, which
                    // always exists.
                    if (menuSeleccionado == i) {
                        menuSeleccionado = 2; //let the satellite selected.
                    }
                }
			}
			//marca el menú seleccionado.
			contenedorBotones.getChildAt(menuSeleccionado).setSelected(true);

            //Creation of the list on the left menu.
			listaVertical = ((ActivityMapasAbstract) context)
					.findViewById(R.id.list);
			eligeMenu();
		}
	}

    /**
     * Mode menu selected on the left list.
     */
	@Override
	public void onClick(View v) {
		// A tap on the already selected mode does nothing, so its list is not rebuilt.
		if(menuSeleccionado!=v.getId()) {
			menuSeleccionado=v.getId();
			//Button selected pressed
			int childCount = contenedorBotones.getChildCount();
			for (int i = 0; i < childCount; i++) {
				contenedorBotones.getChildAt(i).setSelected(false);
			}
			contenedorBotones.getChildAt(menuSeleccionado).setSelected(true);

			//left list of images.
			eligeMenu();
			if (menuSeleccionado != ((ActivityMapasAbstract) context).getModo()) { //set the new one only if it has changed.
				((ActivityMapasAbstract) context).cambioGeneral(menuSeleccionado,0,0);
			}
		}
	}

	private void eligeMenu() {
		if (menuSeleccionado == 0) {
			cargaMenuMapas();
		} else if (menuSeleccionado == 1) {
			cargaMenuRadares();
			// Going into radar mode resets the selected place to 0 before cambioGeneral reads it
			// below.
			ActivityMapasAbstract.setLugarSeleccionado(0);  //no permite seleccionar mapa cuando se cambia modo.
		} else{
			cargaMenuSatelites();
		}

		((ActivityMapasAbstract) context).cambioGeneral(menuSeleccionado,
				ActivityMapasAbstract.getTipoSeleccionado(), ActivityMapasAbstract.getLugarSeleccionado());
	}

    /**
     * List of satellite images. It downloads them only once.
     */
	private void cargaMenuSatelites() {
		if (satelites == null) {
			satelites = new Satelites();
			satelites.setDelegate(this);
		}
		// An empty list triggers a download whose reply comes back through descargadoSatelite,
		// since this fragment is the delegate; a list that has already arrived is only rebuilt.
		if (satelites.getSatelites().isEmpty()) {
			procesoSatelites = satelites.descargar(Paises.getPeticion() + "?tipo=11&p=" + Paises.getPaisSeleccionado());
			LimitePeticion limit = new LimitePeticion();
			// After 10 seconds LimitePeticion cancels the download if it is still running.
			limit.temporizador.schedule(limit, 10000L);
		} else {
			descargadoSatelite(); // since they loaded them before.
		}
	}

    /**
     * List of the radar images.
     */
	private void cargaMenuRadares() {
		SimpleAdapterRadar adapter = new SimpleAdapterRadar(getActivity());
        String[] radares = Paises.getNombreRadares();
		for (String radar : radares) { //shows all radars if any.
			adapter.add(radar);
		}
		adapter.setSeleccionado(((ActivityMapasAbstract) context).getZona());
		listaVertical.setAdapter(adapter);
		listaVertical.setOnItemClickListener(this);
	}

    /**
     * List of selectable base maps.
     */
	private void cargaMenuMapas() {
		Resources recursos = getResources();
        String[] mapasActivos = Paises.getNombreMapasActivos(); //gets the names set up in the server.
        //number of map types.
        String[] tiposMapas = recursos.getStringArray(R.array.mapas_tipos);
        int numTiposMapas = tiposMapas.length;
		// The capacity is two title rows plus one row per active map and one per map type, and it
		// must match the add calls below or the icon array overflows.
		SimpleAdapterMapas adapter = new SimpleAdapterMapas(getActivity(), 2 + mapasActivos.length
                + numTiposMapas);
		adapter.add(recursos.getString(R.string.mapas_zona), 0);
		// Row layout: 0 is the zone title, 1..n the active maps, n+1 the type title, then the
		// types. With 3 maps the separator is 4 and type 0 sits on row 5.
		indiceSeparador = mapasActivos.length + 1;

		for (String cadena : mapasActivos) { //shows only managed maps
			adapter.add(cadena, 8);
		}
        adapter.setSeleccionadoMapa(ActivityMapasAbstract.getLugarSeleccionado() + 1);
        adapter.add(recursos.getString(R.string.mapas_mapa), 0);
		// The stored type index is turned into a row by skipping the separator row.
		adapter.setSeleccionadoTipo(ActivityMapasAbstract.getTipoSeleccionado() + indiceSeparador + 1);
		for (int i = 0; i < numTiposMapas; i++) {
			adapter.add(tiposMapas[i], i + 1);
		}
		listaVertical.setAdapter(adapter);
		//Although obvious, this listener is needed, as otherwise it is only on the first time.
		listaVertical.setOnItemClickListener(this);
	}

    /**
     * Listens on one of the maps of the left list.
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (menuSeleccionado == 0) { //mapas
			SimpleAdapterMapas adapter = (SimpleAdapterMapas) listaVertical.getAdapter();
			// Rows 0 and indiceSeparador are titles and ignore taps.
			if (position>0 && position!= indiceSeparador) {
				if(position<indiceSeparador && adapter.getSeleccionadoMapa() != position) {
					//active maps.
					((ActivityMapasAbstract) context).cambiaLocalizacion(position - 1);
					adapter.setSeleccionadoMapa(position);
					adapter.notifyDataSetChanged();
				} else if(position>indiceSeparador && adapter.getSeleccionadoTipo()!=position) {
					//map types.
					((ActivityMapasAbstract) context).cambiaTipo(position - indiceSeparador - 1);
					adapter.setSeleccionadoTipo(position);
					adapter.notifyDataSetChanged();
					((ActivityMapasAbstract) context).closePane(); //closes the left menu.
				}
			}
		} else if (menuSeleccionado == 1) { //radares
			//limpia la cache solo para el mapa que se quede más tiempo.
			SimpleAdapterRadar adapter = (SimpleAdapterRadar) listaVertical.getAdapter();
			// MapasMeteorologicosForm is cleared only when another radar is picked.
			if (position != adapter.seleccionado) { //solo cuando cambia.
                MapasMeteorologicosForm.limpiar();
                MapasMeteorologicosForm.setAcabado(false);
                ((ActivityMapasAbstract) context).cambiaRadar(position);
                adapter.setSeleccionado(position);
                adapter.refresca();
            }
		} else { //satélites
			int posicionR = posicionRelativa(position);
			// Title rows carry id -1, which getView of SimpleAdapterSatelites sets.
			if (view.getId() != -1 && posicionR != indiceSatelite) { //solo para los que están activos y si cambian.
				indiceSatelite = posicionR;

				descargarImagenesSatelite(indiceSatelite);
				((ActivityMapasAbstract) context).closePane();
				SimpleAdapterSatelites adapter = (SimpleAdapterSatelites) listaVertical.getAdapter();
				adapter.setSeleccionado(position);
				adapter.refresca();
 			}
		}
	}

    /**
     * Converts a position in the listview to a relative one, taking into account the labels.
     * @param pos Position in the list.
     * @return Position without labels.
     */
	private int posicionRelativa(int pos) {
		// Takes off the title rows above pos. With primerSeparador 3 and segundoSeparador 6, row 4
		// gives 2 and row 7 gives 4.
		return (pos < primerSeparador) ? pos - 1 : ((pos < segundoSeparador) ? pos - 2 : pos - 3);
	}

    /**
     * Converts a real position to a list one, counting also the labels.
     * @param pos Position in the list.
     * @return Position taking into account also the labels.
     */
	private int posicionLista(int pos) {
		// Reverse of posicionRelativa. With separators 3 and 6, index 2 gives row 4 and index 4
		// gives row 7.
		return ((pos + 1) < primerSeparador) ? pos + 1 : ((pos + 2) < segundoSeparador) ? pos + 2 : pos + 3;
	}

	// Downloaded the list of satellites, show them in the list.
	@Override
	public void descargadoSatelite() {
		// The list is taken to be grouped by type in the order 1, 2, 3; an entry out of that order
		// ends its group, and no row is added for it or for anything after it.
		int tipoSatelite;
		ArrayList<Satelite> lista = satelites.getSatelites();
		int size = lista.size();
		SimpleAdapterSatelites adapter = new SimpleAdapterSatelites(context,
				size + 3);
		adapter.add(context.getResources().getString(R.string.infrarojos), true); // texto.
																					// true=
																					// título
		int i = 0;
		for (; i < size; i++) {
			tipoSatelite = lista.get(i).getTipo();
			if (tipoSatelite != 1) {
				break;
			}
			adapter.add(lista.get(i).getZona(), false); // false= enlace
		}
		// With two infrared entries, rows 0..2 are used, so the "visible" title sits on row 3.
		primerSeparador = i + 1;
		adapter.add(context.getResources().getString(R.string.visible), true);
		for (; i < size; i++) {
			tipoSatelite = lista.get(i).getTipo();
			if (tipoSatelite != 2) {
				break;
			}
			adapter.add(lista.get(i).getZona(), false);
		}
		adapter.add(context.getResources().getString(R.string.vapor_agua), true); // vapor de agua.
		// With 2 infrared and 1 visible, i is 3 and the water vapour title sits on row 5; i + 2
		// counts the two earlier titles.
		segundoSeparador = i + 2;
		for (; i < size; i++) {
			tipoSatelite = lista.get(i).getTipo();
			if (tipoSatelite != 3) {
				break;
			}
			adapter.add(lista.get(i).getZona(), false);
		}
        //Autoselects pos.
		int posicion = posicionLista(((ActivityMapasAbstract) context).getZona());
		// A stored zone can map past the end of a shorter list, so it is checked before being
		// selected.
		if (posicion < adapter.getCount()) {
            adapter.setSeleccionado(posicion);
        }
		listaVertical.setAdapter(adapter);
		listaVertical.setOnItemClickListener(this);
		cargaSatelitesIniciales();
	}

	@Override
	public void descargadoSateliteImagen(Drawable imagen) { //nunca entra en esta vía
	}

    /**
     * Initial call for the download of the satellites.
     */
	private void cargaSatelitesIniciales() {
		if(!satelites.getSatelites().isEmpty()) { //Is their download ready?
			// An index kept from a longer list, such as another country's, starts again at the first.
			if (indiceSatelite >= satelites.getSatelites().size()) {
				indiceSatelite = 0;
			}
			// For country 18 the selection follows the time of day: visible from 08:00 up to
			// 20:59, infrared otherwise. It overrides the stored index and uses the first zone
			// name holding that word.
			if (Paises.getPaisSeleccionado() == 18) {
				int hora = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
				String cadena = "Visible"; //By day.
				if (hora > 20 || hora < 8) { //By the night.
                    cadena = "Infrarrojo";
                }
				for (Satelite sat : satelites.getSatelites()) {
					if (sat.getZona().contains(cadena)) {
						indiceSatelite = satelites.getSatelites().indexOf(sat);
						break;
					}
				}
			}
			SimpleAdapterSatelites adapter = (SimpleAdapterSatelites) listaVertical.getAdapter();
			adapter.setSeleccionado(posicionLista(indiceSatelite));
			adapter.refresca();
			descargarImagenesSatelite(indiceSatelite);
		}
	}

    /**
     * Download the satellite images of the selected position (real position).
     * @param pos Selected position.
     */
	private void descargarImagenesSatelite(int pos) {
		// A negative index, such as posicionRelativa gives for row 0, starts no download.
		if (pos >= 0) {
			// From here on the activity, not this fragment, gets the image result.
			satelites.setDelegate((SatelitesDelegate) context); //Quien recibe la respuesta
			procesoImagen = satelites.descargar(pos);
			((ActivityMapasAbstract) context).setZona(pos);
			((ActivityMapasAbstract) context).ponEnEspera(context.getResources().getString(R.string.satelite));
			((ActivityMapasAbstract) context).
                    cambiaTitulo(satelites.getSatelites().get(pos).getZona());
			LimitePeticion limit = new LimitePeticion();
			limit.temporizador.schedule(limit, 10000L); // no más de 10 segundos.
		}
	}

    /**
     * Checks if the operation takes more than expected.
     */
	private class LimitePeticion extends TimerTask {
		// The requests running when this limit was set; a later request has a limit of its own.
		private final Satelites.DescargarImagen imagen = procesoImagen;
		private final Satelites.DescargarSatelites lista = procesoSatelites;
		// Its own timer, ended once it has run.
		private final Timer temporizador = new Timer();

		/**
		 * Runs on the Timer thread, not the UI thread, so calls made to the activity here happen
		 * off the main thread.
		 */
		@Override
		public void run() {
			temporizador.cancel();
            //when the timer expires
			if (imagen != null && imagen.getStatus() == AsyncTask.Status.RUNNING) {
				// Each cancelled task tells the activity to end the load, so the activity does not
				// keep waiting.
				imagen.cancel(true);
				((ActivityMapasAbstract) context).acabadaCargaMapaIndividual();
			}
			if (lista != null	&& lista.getStatus() == AsyncTask.Status.RUNNING) {
				lista.cancel(true);
				((ActivityMapasAbstract) context).acabadaCargaMapaIndividual();
			}
		}
	}

    //Uses the same layout as SimpleAdapterMapas.
	private final class SimpleAdapterRadar extends ArrayAdapter<String> {
		int seleccionado;

		public SimpleAdapterRadar(Context context) {
			super(context, 0);
		}

		public void refresca() {
			notifyDataSetChanged();
		}

		public void setSeleccionado(int selec) {
			this.seleccionado = selec;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is never reused.
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.opcion_mapa, null);
			view.setBackgroundResource(R.drawable.ficha_menu);
			ImageView icon = view.findViewById(R.id.opcion_imagen);
			icon.setVisibility(View.VISIBLE);
			// Level 8 is the circle icon; its selected state marks the chosen radar.
			icon.setImageLevel(8); //círculo vacío
			TextView texto = view.findViewById(R.id.opcion_texto);
			icon.setSelected(position == seleccionado);
			texto.setText(getItem(position));
			return view;
		}
	};

	/**
	 * Clase para añadir las etiquetas 'AEMET', 'Andalucia','Infrarrojo', etc.
	 */
	public class SimpleAdapterSatelites extends ArrayAdapter<String> {
		int seleccionado;
		/**
		 * One flag per row, true for titles. It is sized once when built, so adding more rows than
		 * that number throws.
		 */
		final boolean[] titulos;

		public SimpleAdapterSatelites(Context context, int number) {
			super(context, 0);
			titulos = new boolean[number];
		}

		public void add(String objeto, boolean titulo) {
			this.add(objeto);
			titulos[this.getCount() - 1] = titulo;
		}

		public void setSeleccionado(int selec) {
			this.seleccionado = selec;
		}

		public void refresca() {
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView texto;
			if (titulos[position]) { // tipo separador
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.bloque_favoritas, null);
				texto=view.findViewById(R.id.etiqueta);
				texto .setTextColor(Color.parseColor("#7d8896"));
				view.setId(-1); // separador no seleccionable.
			} else { // tipo zona seleccionable.
				view= LayoutInflater.from(getContext()).inflate(R.layout.opcion_mapa, null);
				texto=view.findViewById(R.id.opcion_texto);
				final ImageView imagen=view.findViewById(R.id.opcion_imagen);
				imagen.setImageLevel(8);
				// The view id keeps the real satellite index, so onItemClick can tell title rows
				// (-1) apart from zones.
				view.setId(posicionRelativa(position));
				imagen.setImageLevel(8);
				imagen.setSelected(position==seleccionado);
			}
			if (texto!=null) {
				texto.setText(getItem(position));
			}
			return view;
		}
	}

    /**
     * Adapter class for the section of selectable maps.
     */
    private class SimpleAdapterMapas extends ArrayAdapter<String> {
        private final int[] imagenes;
        private int seleccionadoTipo; //selected tipe.
        private int seleccionadoMapa;

        public SimpleAdapterMapas(Context context, int number) {
            super(context, 0);
            imagenes = new int[number];
        }

        /**
         * Here too the icon array has a fixed size, so the rows added must not outnumber the
         * capacity given.
         */
        public void add(String cadena, int imagen) { //imagen= 0 = título, 8 = mapa, otro = tipo de mapa
            this.add(cadena);
            imagenes[this.getCount() - 1] = imagen;
        }

        public void setSeleccionadoTipo(int seleccionadoTipo) {
            this.seleccionadoTipo = seleccionadoTipo;
        }

        public void setSeleccionadoMapa(int seleccionadoMapa) {
            this.seleccionadoMapa = seleccionadoMapa;
        }

        public int getSeleccionadoTipo() {
            return seleccionadoTipo;
        }

        public int getSeleccionadoMapa() {
            return seleccionadoMapa;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vista;
            TextView texto;
            if (imagenes[position] == 0) { //title.
                vista = LayoutInflater.from(getContext()).inflate(
                        R.layout.bloque_favoritas, null);
                texto = vista.findViewById(R.id.etiqueta);
                texto.setTextColor(Color.parseColor("#7d8896"));
            } else { //selectable.
                vista = LayoutInflater.from(getContext()).inflate(
                        R.layout.opcion_mapa, null);
                final ImageView imagen = vista
                        .findViewById(R.id.opcion_imagen);
                vista.setBackgroundResource(R.drawable.ficha_menu); //set up the white panel background
                imagen.setVisibility(View.VISIBLE);
                imagen.setImageLevel(imagenes[position]); //set up the proper drawable.
                texto = vista.findViewById(R.id.opcion_texto);
                //Pinta el circulo en el mapa o tipo seleccionado.
                if (imagenes[position] == 8) { //map
                    imagen.setSelected(seleccionadoMapa == position);
                } else { //tipe
                    imagen.setSelected(seleccionadoTipo == position);
                }
            }
            texto.setText(getItem(position));
            return vista;
        }
    }
}
