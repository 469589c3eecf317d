/*
 * Runs the first-launch screen where the user picks a home place for forecasts. onCreate picks the
 * interface language from the device locale and the country from the SIM. It then fills a list of
 * candidate places in one of three ways: by reverse lookup of the last known GPS or network
 * position, by id lookups of the country's main cities, or by a name search from the text box.
 * Candidates live in a static list shared by every instance, so they survive the activity being
 * recreated. The list adapter always mirrors that list in the same order. Confirming saves the
 * chosen place, units and language, then finishes with RESULT_OK.
 */
package com.weltefen.controladores;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.BuscadorId;
import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.BuscadorTextView;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.UbicacionGPS;
import com.weltefen.utiles.Unidades;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Node;

public abstract class ActivityInicialAbstract extends GoogleAnalyticsActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Index into Idioma.codigoIdioma of the language in use; onClick saves it when the user
	 * confirms.
	 */
	private int idiomaSeleccionado = 0;
	/**
	 * Stays -1 when the SIM country code matches no entry in Paises.codigosIso, which makes
	 * onCreate load the default country.
	 */
	private int indicePais = -1;
	/**
	 * Position in localidades that onClick confirms; it starts at 0, so the first row is used if
	 * the user never taps one.
	 */
	private int localidadSeleccionada = 0;
	private Context contexto;
	private LocationManager locManager;
	private LocationListener locListener;
	private ProgressDialog cargando;
	private BuscadorTextView textView;
	private UbicacionGPSPrincipal gps;
	private MiAdapter adapterLocalidades;
	private ListView ruedaLocalidades;
	/**
	 * Static coordinates of the last reverse lookup, kept across instances; they start at 0.0.
	 */
	private static double latitudGuardada, longitudGuardada;
	/**
	 * ACCESO AL LAYOUT
	 */
	private static final int TEXTO_BUSCADOR = R.id.textoBuscador;
	private static final int BOTON_BUSCADOR = R.id.buscar;

	/**
	 * A compartir entre instancias
	 */
	private static final ArrayList<Localidad> localidades = new ArrayList<Localidad>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String displayLanguage = Locale.getDefault().getLanguage();
		idiomaSeleccionado = -1;
		String[] codigoIdioma = Idioma.codigoIdioma;
		int totalIdiomas = codigoIdioma.length;
		// The soft keyboard stays hidden when the screen opens; it is shown only after the search
		// field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		int i = 0;
		// Stops at the first language code equal to the locale's language; with no match,
		// idiomaSeleccionado stays -1.
		for (i = 0; i < totalIdiomas; i++) {
			if (codigoIdioma[i].equals(displayLanguage)) {
				Idioma.set(displayLanguage);
				Idioma.establecerIdioma(this);
				idiomaSeleccionado = i;
				break;
			}
		}
		if (idiomaSeleccionado < 0) {
			// No supported language matched, so the code falls back to index 3 and to "en".
			idiomaSeleccionado = 3;
			Idioma.set("en");
			Idioma.establecerIdioma(this);
		}
		setContentView(R.layout.pantalla_inicial);
		// contexto must be set before the next line, because the UbicacionGPSPrincipal constructor
		// casts contexto.
		contexto = this;
		gps = new UbicacionGPSPrincipal();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryIso = tm.getSimCountryIso();
		String[] relaccionCodigos = Paises.codigosIso;
		// totalIdiomas is reused here to hold the number of country ISO codes.
		for (i = 0, totalIdiomas = relaccionCodigos.length; i < totalIdiomas; i++) {
			if (relaccionCodigos[i].equals(simCountryIso)) {
				Paises.setPaisSeleccionadoIndice(i);
				indicePais = i;
				break;
			}
		}
		if (indicePais < 0) {
			Paises.cargaPaisDefecto();
		}
		// The chosen or default country is saved, with the loaded flag raised only for the
		// duration of the save.
		Paises.setCargado(true);
		Paises.guardar(this);
		Paises.setCargado(false);
		adapterLocalidades = new MiAdapter(this);
		cargando = new ProgressDialog(this);
		cargando.setCancelable(false);
		ruedaLocalidades = findViewById(R.id.spinner_localidades);
		comenzarLocalizacion();
		textView = findViewById(TEXTO_BUSCADOR);
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					buscarLocalidad();
				}
				// Returning false leaves the search action to the default handling as well.
				return false;
			}
		});
		textView.setOnItemClickListener(this);
		textView.setOnClickListener(this);
		findViewById(R.id.confirmar).setOnClickListener(this);
		// On landscape phones, as opposed to tablets, linearLayout is hidden.
		if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !recursos.getBoolean(R.bool.isTablet)) {
			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		}
		// The static list may already hold places from an earlier instance, for example after a
		// rotation, so the visible list is rebuilt from it.
		if (!localidades.isEmpty()) {
			rellenarLista();
		}
		findViewById(R.id.buscar).setOnClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One handler serves both the place list and the search box's dropdown, told apart by the
		// parent's id. A list tap only moves the highlight, while a dropdown pick is loaded at the
		// front of the list.
		if (parent.getId() == ruedaLocalidades.getId()) {
			adapterLocalidades.setIndiceSeleccionado(position);
			adapterLocalidades.refresca();
			localidadSeleccionada = position;
		} else {
			ocultaTeclado();
			cargarPrecargadasPrioridad(textView.getLocalidadesCompletadas()[position]);
		}
	}

	public void onClick(View v) {
		int idVista = v.getId();
		// Confirm does nothing while the list is empty. The row position indexes localidades
		// directly, which works because rellenarLista adds names in list order.
		if (idVista == R.id.confirmar && !localidades.isEmpty()) {
			Localidad confirmada = localidades.get(localidadSeleccionada);
			confirmada.establecerFija(true);
			// A place found by the search is already among the unpinned ones: it moves to the pinned.
			Localidades.ordenar(confirmada);
			SQLiteDatabase db = DB.iniciar(contexto);
			if (db != null) {
				Localidades.anadir(localidades.get(localidadSeleccionada), db);
				db.close();
			}
			Localidades.guardar(this);
			Localidades.predeterminar(localidades.get(localidadSeleccionada)
					.getId(), this);
			// Pressure, temperature and speed units come from the selected country's defaults.
			Unidades.setUnidadPresion(Paises.getUnidadPresion());
			Unidades.setUnidadTemperatura(Paises.getUnidadTemperatura());
			Unidades.setUnidadVelocidad(Paises.getUnidadVelocidad());
			Unidades.guardar(this);
			Idioma.set(idiomaSeleccionado, this);
			Idioma.guardar(this);
			setResult(RESULT_OK, new Intent());
			finish();
		} else if (idVista == BOTON_BUSCADOR) {
			buscarLocalidad();
		} else if (idVista == TEXTO_BUSCADOR) {
			// The keyboard is made visible once the user taps the search box.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			muestraTeclado();
			textView.showDropDown();
		}
	}

	private void buscarLocalidad() {
		String texto = textView.getText().toString();
		// Fewer than 3 characters, such as "Ro", shows a short notice and sends no request.
		if (texto.length() < 3) {
			Notificaciones.corta(
					recursos.getString(R.string.minimo_letras), this);
		} else {
			Analytics.trackCustomVar(Analytics.BUSQUEDA_TIPO, Analytics.BUSQUEDA_NOMBRE, texto);
			try {
				// The search object is not kept; its results come back through
				// BuscadorPrincipal.procesoTerminado.
				new BuscadorPrincipal(texto);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				cargando.dismiss();
			}
			ocultaTeclado();
			// Any progress dialog still showing is closed before it is shown again. The custom
			// layout is set after show(), and the message view is looked up inside that layout.
			cierraProgress();
			cargando.show();
			cargando.setContentView(R.layout.mi_progreso);
			((TextView) cargando.findViewById(R.id.message)).setText(recursos.getString(R.string.buscando_localidad));
		}
	}

	/**
	 * Name search tied to the selected country; when it finishes it closes the progress dialog and
	 * opens the results dialog.
	 */
	private class BuscadorPrincipal extends BuscadorLocalidad {
		public BuscadorPrincipal(String texto)
				throws UnsupportedEncodingException {
			super(Paises.getPeticion(), texto,
					Paises.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador[] resultados) {
			// The dialog is not touched once the activity is finishing, but results are still
			// passed on.
			if (!isFinishing() && cargando != null) {
				cierraProgress();
			}
			mostrarResultados(resultados);
		}
	}

	/**
	 * Lookup of a single place by id, used for the country's main cities. A null result is
	 * ignored, and a found one is appended by cargarPrecargadas.
	 */
	private class BuscadorIndexing extends BuscadorId {
		public BuscadorIndexing(String texto) {
			super(Paises.getPeticion(), texto,
					Paises.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador resultado) {
			if (resultado != null) {
				cargarPrecargadas(resultado);
			}
		}
	}

	/**
	 * Reverse lookup of a position: the URL is fetched and parsed off the main thread, and the
	 * place is added on the main thread.
	 */
	private class BuscadorGPS extends AsyncTask<String, Void, Node> {
		@Override
		protected Node doInBackground(String... params) {
			final String url = params[0];
			return PeticionURL.peticionXMLInterpretada(url);
		}

		@Override
		protected void onPostExecute(Node result) {
			Node xml = result;
			if (xml != null && xml.hasChildNodes()) {
				// The place node is taken as the first child of the root's second child; if either
				// level is missing or has no children, nothing is added.
				xml = xml.getFirstChild().getNextSibling();
				if (xml != null && xml.hasChildNodes()) {
					xml = xml.getFirstChild();
					obtenLocalidad(xml);
				}
			}
			super.onPostExecute(xml);
		}

		/**
		 * Builds a place from the node and puts it at position 0, the default selection, unless a
		 * place with the same id is already listed.
		 */
		private void obtenLocalidad(Node xml) {
			ResultadoBuscador resultado = new ResultadoBuscador(xml);
			boolean existe = false;
			for (Localidad localidad : localidades) {
				if (localidad.getId() == resultado.getId()) {
					existe = true;
					break;
				}
			}
			if (!existe) {
				SQLiteDatabase db = DB.iniciar(contexto);
				if (db != null) {
					Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud());
					localidades.add(0, localidad);
					rellenarLista();
					db.close();
				}
			}
		}
	}

	private void mostrarResultados(final ResultadoBuscador[] resultados) {
		if (resultados != null && resultados.length > 0) {
			// The names and provinces arrays are parallel, so index i in both describes
			// resultados[i], and the clicked item indexes resultados directly.
			final CharSequence[] nombres = new CharSequence[resultados.length];
			final CharSequence[] provincias = new CharSequence[resultados.length];
			for (int cont = 0, n = resultados.length; cont < n; cont++) {
				nombres[cont] = resultados[cont].getNombre();
				provincias[cont] = resultados[cont].getProvincia();
			}
			ArrayAdapter<Object> adapter = new ResultadosAdapter(this,
					R.layout.favorito, nombres, provincias);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View vistaTitulo = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busqueda_dialogo, null);
			builder.setCustomTitle(vistaTitulo);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					cierraProgress();
					ResultadoBuscador resultado = resultados[item];
					SQLiteDatabase db = DB.iniciar(contexto);
					// Unlike the other paths, this one does not check for null from DB.iniciar; a
					// place already listed is not listed again.
					Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud());
					// A picked result is stored in the database. It is put at the front of the
					// list only when its id is new, but the list is redrawn either way.
					Localidades.anadir(localidad, db);
					localidad.guardar(db);
					Analytics.trackCustomVar(Analytics.LOCALIDAD_TIPO, "localidad_seleccionada", resultado.getNombre()+" ("+resultado.getProvincia()+")");
					cierraProgress();
					if (comprueba(localidad.getId())) {
						localidades.add(0, localidad);
					}
					rellenarLista();
					db.close();
				}
			});
			final AlertDialog dialog = builder.create();
			// The built-in divider is removed; the custom title's close button dismisses the
			// dialog.
			dialog.getListView().setDivider(null);
			vistaTitulo.findViewById(R.id.cerrar_dialogo).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// A null or empty result array shows the "no results" notice instead of a dialog.
			Notificaciones.corta(recursos.getString(R.string.sin_resultados), this);
		}
	} 

	/**
	 * Closes the progress dialog when it is showing; any exception from dismiss is swallowed.
	 */
	private void cierraProgress() {
		if (cargando != null && cargando.isShowing()) {
			try {
				cargando.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private void ocultaTeclado() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(TEXTO_BUSCADOR)
				.getWindowToken(), 0);
	}

	private void muestraTeclado() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(findViewById(TEXTO_BUSCADOR), 0);
	}

	@Override
	public void onDestroy() {
		// A listener exists only when a last known position was found, so updates are removed only
		// in that case.
		if (locListener != null) {
			locManager.removeUpdates(locListener);
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		// Back also reports RESULT_OK, but carries the extra "cerrar" = true; confirm sends an
		// Intent with no extras.
		Intent intento = new Intent();
		intento.putExtra("cerrar", true);
		setResult(RESULT_OK, intento);
		finish();
	}

	/**
	 * The first call shows the list and attaches the adapter and click listener. Every call clears
	 * the adapter and re-adds all names in the static list's order.
	 */
	private void rellenarLista() {
		if (ruedaLocalidades.getAdapter() == null) {
			ruedaLocalidades.setVisibility(View.VISIBLE);
			ruedaLocalidades.setAdapter(adapterLocalidades);
			ruedaLocalidades.setOnItemClickListener(this);
		}
		adapterLocalidades.clear();
		for (Localidad loc : localidades) {
			adapterLocalidades.add(loc.getNombre());
		}
	}

	/**
	 * Appends the place to the end of the list when its id is new, so main cities keep their
	 * lookup order. If it is the country's first main city, it also becomes the default place.
	 */
	private void cargarPrecargadas(ResultadoBuscador rb) {
		if (comprueba(rb.getId())) {
			SQLiteDatabase db = DB.iniciar(contexto);
			if (db != null) {
				Localidad localidadWeb = new Localidad(db, rb.getId(), rb
						.getNombre(), rb.getProvincia(), rb.getUrl(), 0, false,
						false, rb.getLongitud(), rb.getLatitud());
				if (localidadWeb.getId() == Paises
						.getPrincipalesCiudadesPos()[0]) {
					Localidades.predeterminar(localidadWeb.getId(),
							ActivityTiempoAbstract.getYo());
				}
				localidades.add(localidadWeb);
				rellenarLista();
				db.close();
			}
		}
	}

	/**
	 * Like cargarPrecargadas, but the place goes to the front. It also checks that the main-city
	 * array is not empty before reading its first element.
	 */
	private void cargarPrecargadasPrioridad(ResultadoBuscador rb) {
		if (comprueba(rb.getId())) {
			SQLiteDatabase db = DB.iniciar(contexto);
			if (db != null) {
				Localidad localidadWeb = new Localidad(db, rb.getId(), rb
						.getNombre(), rb.getProvincia(), rb.getUrl(), 0, false,
						false, rb.getLongitud(), rb.getLatitud());
				if (Paises.getPrincipalesCiudadesPos().length != 0
						&& localidadWeb.getId() == Paises
								.getPrincipalesCiudadesPos()[0]) {
					Localidades.predeterminar(localidadWeb.getId(),
							ActivityTiempoAbstract.getYo());
				}
				if (!localidades.contains(localidadWeb)) {
					localidades.add(0, localidadWeb);
					rellenarLista();
				}
				db.close();
			}
		}
	}

	/**
	 * Returns true when no listed place has this id; for example, with ids [5, 9], id 9 gives
	 * false.
	 */
	private boolean comprueba(int id) {
		for (Localidad loc : localidades) {
			if (loc.getId() == id) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parte de localización (aunque la mayor parte es propia de cada clase)
	 */
	private void comenzarLocalizacion() {
		// hayLocalizacion records whether either provider gave a usable last fix.
		boolean hayLocalizacion = false;
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider comes first; the network provider is used only when GPS is off or has
		// no last fix.
		String proveedor = LocationManager.GPS_PROVIDER;
		Location loc = locManager.getLastKnownLocation(proveedor);
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& loc != null) {
			hayLocalizacion = true;
			muestraYConfiguraListener(loc, proveedor);
		} else {
			proveedor = LocationManager.NETWORK_PROVIDER;
			loc = locManager.getLastKnownLocation(proveedor);
			if (locManager.isProviderEnabled(proveedor) && loc != null) {
				hayLocalizacion = true;
				muestraYConfiguraListener(loc, proveedor);
			}
		}
		// With no fix, an empty list starts one id lookup per main city of the country; otherwise
		// the existing places are redrawn.
		if (!hayLocalizacion) {
			if (localidades.isEmpty()) {
				int[] principalesCiudades = Paises.getPrincipalesCiudadesPos();
				if (principalesCiudades != null) {
					for (int id : principalesCiudades) {
						new BuscadorIndexing(String.valueOf(id));
					}
				}
			} else {
				rellenarLista();
			}
		}
	}

	/**
	 * Starts the reverse lookup for the last fix, then registers for updates every 30000 ms with
	 * no minimum distance. All callbacks are empty, so updates change nothing; onDestroy
	 * unregisters the listener.
	 */
	private void muestraYConfiguraListener(Location loc, String proveedor) {
		mostrarPosicion(loc);
		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		locManager
				.requestLocationUpdates(proveedor, 30000, 0, locListener);
	}

	private void mostrarPosicion(Location loc) {
		if (loc != null) {
			gps.coordenadasCargadas(loc.getLatitude(), loc.getLongitude());
		}
	}

	/**
	 * Clase para la ubicación por GPS
	 * 
	 */
	private class UbicacionGPSPrincipal extends UbicacionGPS {
		public UbicacionGPSPrincipal() {
			super((ActivityInicialAbstract) contexto);
		}

		/**
		 * Queries only when both coordinates differ from the saved ones. Saved (40.4, -3.7) and
		 * new (40.4, -3.8) send nothing. With the saved 0.0 start, a fix with either coordinate at
		 * 0.0 sends nothing. Otherwise the URL is the country's request base plus
		 * "?tipo=4&lat=40.4&lon=-3.8&p=", the selected country and "&v=4".
		 */
		private void coordenadasCargadas(double latitud, double longitud) {
			if (latitud != latitudGuardada && longitud != longitudGuardada) {
				latitudGuardada = latitud;
				longitudGuardada = longitud;
				new BuscadorGPS().execute(Paises.getPeticion()
						+ "?tipo=4&lat="
						+ Double.toString(latitud) + "&lon="
						+ Double.toString(longitud) + "&p="
						+ Paises.getPaisSeleccionado() + "&v=4");
			}
		}
	}

	/**
	 * adapter_Localidades
	 * 
	 */
	private class MiAdapter extends ArrayAdapter<String> {
		/**
		 * Starts at 0, matching the default localidadSeleccionada.
		 */
		private int indiceSeleccionado = 0;

		public MiAdapter(Context context) {
			super(context, 0);
		}

		public void setIndiceSeleccionado(int indiceSeleccionado) {
			this.indiceSeleccionado = indiceSeleccionado;
		}

		/**
		 * Redraws the rows so the highlight follows a new selection.
		 */
		public void refresca() {
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			// New rows are inflated and their TextView is cached in the tag; recycled rows reuse
			// the cached view.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(
						R.layout.elementos_pantalla_inicial, null);
				holder = new ViewHolder();
				holder.primera = row.findViewById(R.id.primera);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			holder.primera.setText(getItem(position));
			if (indiceSeleccionado == position) {
				holder.primera.setTextColor(0xFF71B1C6);
			} else {
				holder.primera.setTextColor(0xFF7F8C98);
			}
			return row;
		}

		private class ViewHolder {
			public TextView primera;
		}
	}

}
