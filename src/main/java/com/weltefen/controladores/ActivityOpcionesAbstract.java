/*
 * Shows the settings screen as a ViewSwitcher: the first page holds the unit, language, country
 * and sound rows plus checkboxes, and the second page is a ListView of choices for the row that
 * was tapped. onCreate fills each row from Unidades, Idioma, Paises and Configuracion. On the
 * first opening it snapshots those values into static arrays keyed by view id. onItemClick and
 * onCheckedChanged write each change both to those stores and to the selected-values array, and
 * onPause saves units and configuration. Leaving through back or the return button compares
 * snapshot and selection, clears cached images and returns RESULT_OK when anything changed, then
 * drops the snapshot.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.weltefen.R;
import com.weltefen.alertas.Alertas;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Actividad de opciones de configuracion de la aplicacion.
 */
public abstract class ActivityOpcionesAbstract extends GoogleAnalyticsActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Values at first opening, keyed by view id: a choice index for rows, "true" or "false" for
	 * checkboxes. It is static so it survives the restart made by refresh(); null means the next
	 * onCreate must take a new snapshot.
	 */
	private static SparseArray<String> valoresIniciales;
	/**
	 * Current values under the same keys as valoresIniciales, which comprobarCambios needs because
	 * it compares the two arrays by position.
	 */
	private static SparseArray<String> valoresSeleccionados;
	/**
	 * Id of the row whose choice list is on screen, set in onClick and read in onItemClick.
	 */
	private static int opcionElegida;

	// View por id utilizadas.
	private static final int botonVolver = R.id.volver, layoutTemperatura = R.id.temperatura,
			layoutVelocidad = R.id.velocidad, layoutLluvia = R.id.lluvia,
			layoutPresion = R.id.presion, layoutCota = R.id.cota_nieve,
			layoutIdioma = R.id.idioma, layoutPais = R.id.pais, layoutAudio = R.id.activar_audio,
			checkboxGrafica = R.id.graficas, checkboxSensacionTermica = R.id.stermica,
			checkboxWifi = R.id.actualiza_wifi, checkboxAlertas = R.id.alertas,
			checkboxVibr = R.id.vibracion, switcher = R.id.switcher;

	/**
	 * Context that owns the "Imagenes" directory and that the restart Intent in refresh() is built
	 * from.
	 */
	protected abstract Context getPackageContext();

	private ViewSwitcher switchel;
	private String idioma_actual;
	/**
	 * True only when this onCreate created the snapshot; it gates every write into
	 * valoresIniciales.
	 */
	private boolean nuevosValores = false;
	private String[] perfiles;
	/**
	 * Country name to its index in perfiles, kept sorted by name so the country list appears in
	 * alphabetical order; filled once, on the first tap of the country row.
	 */
	SortedMap<String, Integer> perfilesMapeados = new TreeMap<String, Integer>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Idioma.cargar(this, true);
		// Taken after Idioma.cargar so it reflects the language in force; onItemClick restarts the
		// screen only when the picked language differs from it.
		idioma_actual = recursos.getConfiguration().locale.getLanguage();

		// A restart through refresh() keeps the static snapshot, so changes made before the
		// restart still count when the screen is left.
		if (valoresIniciales == null) {
			valoresIniciales = new SparseArray<String>();
			nuevosValores = true;
		} else {
			nuevosValores = false;
		}

		setContentView(R.layout.opciones);

		perfiles = recursos.getStringArray(R.array.perfiles);

		switchel = findViewById(switcher);

		completaSpinner(recursos.getStringArray(R.array.temperatura_unidad)[Unidades
				.getUnidadTemperatura()], layoutTemperatura, Unidades.getUnidadTemperatura());
		completaSpinner(recursos.getStringArray(R.array.velocidad_unidad)[Unidades
				.getUnidadVelocidad()], layoutVelocidad, Unidades.getUnidadVelocidad());
		completaSpinner(recursos.getStringArray(R.array.precipitacion_unidad)[Unidades
				.getUnidadPrecipitacion()], layoutLluvia, Unidades.getUnidadPrecipitacion());
		completaSpinner(recursos.getStringArray(R.array.longitud_unidad)[Unidades.getUnidadLongitud()],
				layoutCota, Unidades.getUnidadLongitud());
		completaSpinner(
				recursos.getStringArray(R.array.presion_unidad)[Unidades.getUnidadPresion()],
				layoutPresion, Unidades.getUnidadPresion());

		completaSpinner(recursos.getStringArray(R.array.idiomas)[Idioma.getPosicion()],
				layoutIdioma, Idioma.getPosicion());

		completaSpinner(perfiles[Paises.getIndicePais()],
				layoutPais, Paises.getIndicePais());

		// When the selected country is 999 the country value label is hidden; picking a country in
		// onItemClick makes text_pais visible.
		if (Paises.getPaisSeleccionado() == 999) {
			((ViewGroup) ((ViewGroup) findViewById(layoutPais)).getChildAt(1)).getChildAt(1)
					.setVisibility(View.GONE);
		}

		completaCheckbox(checkboxGrafica, Configuracion.isMostrarGraficas());
		completaCheckbox(checkboxSensacionTermica, Configuracion.isMostrarSensacionTermica());
		completaCheckbox(checkboxWifi, Configuracion.isActualizaWifi());

		// Alert, sound and vibration controls are filled only on notification-capable setups;
		// elsewhere their rows are hidden and never enter the snapshot. With alerts off, sound and
		// vibration are shown dimmed and inactive.
		if (Configuracion.isAptoParaNotificaciones()) {
			completaCheckbox(checkboxAlertas, Configuracion.isNotificacionesAlertas());
			completaSpinner(recursos.getStringArray(R.array.sonidos)[Configuracion.getTieneSonido()],
					layoutAudio, Configuracion.getTieneSonido());
			completaCheckbox(checkboxVibr, Configuracion.isTieneVibracion());

			if (!Configuracion.isNotificacionesAlertas()) {
				inutilizaOpcionesAlertas();
			}
		} else {
			findViewById(R.id.activar_vibracion).setVisibility(View.GONE);
			findViewById(R.id.activar_audio).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.notificacion_alertas).setVisibility(View.GONE);
			findViewById(R.id.textview69).setVisibility(View.GONE);
		}

		// The selection starts as a copy of the snapshot, so options left alone compare equal.
		if (nuevosValores) {
			valoresSeleccionados = new SparseArray<String>();
			for (int i = 0; i < valoresIniciales.size(); i++) {
				valoresSeleccionados.put(valoresIniciales.keyAt(i), valoresIniciales.valueAt(i));
			}
		}

		// On tablets these two rows are hidden, but their checkboxes were already filled and
		// snapshotted above.
		if (recursos.getBoolean(R.bool.isTablet)) {
			findViewById(R.id.layout_grafica).setVisibility(View.GONE);
			findViewById(R.id.layout_sensacion).setVisibility(View.GONE);
		}

		findViewById(botonVolver).setOnClickListener(this);
	}

	/**
	 * Sets the box before attaching the listener, so the initial state does not run
	 * onCheckedChanged; a missing view is skipped and left out of the snapshot.
	 */
	private void completaCheckbox(final int idCheckbox, final boolean checked) {
		CompoundButton checkbox = findViewById(idCheckbox);
		if (checkbox != null) {
			checkbox.setChecked(checked);
			checkbox.setOnCheckedChangeListener(this);
			if (nuevosValores) {
				valoresIniciales.put(idCheckbox, String.valueOf(checked));
			}
		}
	}

	/**
	 * Relies on the row layout: the row's second child is a group whose second child is the label
	 * showing the current choice. The row listens for clicks so onClick can open its list.
	 */
	private void completaSpinner(final String cadena, final int idSpinner, final int unidadSelec) {
		LinearLayout spinner = findViewById(idSpinner);
		spinner.setOnClickListener(this);
		((TextView) ((ViewGroup) spinner.getChildAt(1)).getChildAt(1)).setText(cadena);
		if (nuevosValores) {
			valoresIniciales.put(idSpinner, String.valueOf(unidadSelec));
		}
	}

	@Override
	protected void onPause() {
		// Saves on every pause, including the one that follows finish(), so changes persist
		// whether or not the screen reports them as changed.
		Unidades.guardar(this);
		Configuracion.guardar(this);
		super.onPause();
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == botonVolver) {
			retrocedePantalla();
		} else {
			switchel.setInAnimation(this, R.anim.horas_in);
			switchel.setOutAnimation(this, R.anim.dias_out);

			opcionElegida = v.getId();
			String[] cadenasUnidad = null;
			ListView lista = findViewById(R.id.lista_switch);
			SimpleAdapter adapter = new SimpleAdapter(this);
			if (v.getId() == layoutIdioma) {
				cadenasUnidad = recursos.getStringArray(R.array.idiomas);
			} else if (v.getId() == layoutLluvia) {
				cadenasUnidad = recursos.getStringArray(R.array.precipitacion_unidad);
			} else if (v.getId() == layoutCota) {
				String[] longitudes = recursos.getStringArray(R.array.longitud_unidad);
				// Only the first two length units are offered for the snow line.
				cadenasUnidad = new String[] {longitudes[0], longitudes[1]};
			} else if (v.getId() == layoutTemperatura) {
				cadenasUnidad = recursos.getStringArray(R.array.temperatura_unidad);
			} else if (v.getId() == layoutPresion) {
				cadenasUnidad = recursos.getStringArray(R.array.presion_unidad);
			} else if (v.getId() == layoutVelocidad) {
				cadenasUnidad = recursos.getStringArray(R.array.velocidad_unidad);
			} else if (v.getId() == layoutPais) {
				// Country names are listed in the map's sorted order, so a list position is not an
				// index into perfiles; onItemClick maps it back.
				final int length = perfiles.length;
				if (perfilesMapeados.isEmpty()) {
					for (int i = 0; i < length; i++) {
						perfilesMapeados.put(perfiles[i], i);
					}
				}
				cadenasUnidad = new String[length];
				int i = 0;
				for (Object cadena : perfilesMapeados.keySet().toArray()) {
					cadenasUnidad[i] = cadena.toString();
					i++;
				}
			} else if (v.getId() == layoutAudio) {
				cadenasUnidad = recursos.getStringArray(R.array.sonidos);
			} else {
				cadenasUnidad = new String[0];
			}

			final int length = cadenasUnidad.length;
			for (int i = 0; i < length; i++) {
				final SampleItem item = new SampleItem(cadenasUnidad[i]);
				if (perfiles[Paises.getIndicePais()].equals(cadenasUnidad[i])) {
					item.setSeleccionado();
				}
				adapter.add(item);
			}

			lista.setAdapter(adapter);
			lista.setDividerHeight(0);
			lista.setOnItemClickListener(this);
			switchel.showNext();
		}

	}

	@Override
	public void onBackPressed() {
		retrocedePantalla();
	}

	/**
	 * Child 1 is the choice list. From there it returns to the settings page and restores its
	 * title; from the settings page it closes the screen.
	 */
	private void retrocedePantalla() {
		if (switchel.getDisplayedChild() == 1) {
			((TextView) findViewById(R.id.textView4)).setText(recursos
					.getString(R.string.configurar));
			switchel.setInAnimation(this, R.anim.dias_in);
			switchel.setOutAnimation(this, R.anim.horas_out);
			switchel.showPrevious();
		} else {
			finalizarActividad();
		}
	}

	/**
	 * Deletes every file in the private "Imagenes" directory and, when a disk cache exists, clears
	 * it and deletes its directory; then resets the acabado flag of MapasMeteorologicosForm.
	 */
	private void limpiarImagenes() {
		File dirImages = new ContextWrapper(getPackageContext()).getDir("Imagenes",
				Context.MODE_PRIVATE);
		// Borramos los archivos que haya
		for (File imagen : dirImages.listFiles())
			imagen.delete();
		if (Configuracion.getImagenesCacheadas() != null
				&& Configuracion.getImagenesCacheadas().getmDiskCache() != null) {
			Configuracion.getImagenesCacheadas().clearCache();
			Configuracion.getImagenesCacheadas().getDirectory().delete();
		}

		MapasMeteorologicosForm.setAcabado(false);
	}

	/**
	 * Changes give RESULT_OK and set reiniciarTiempo, otherwise RESULT_CANCELED. The snapshot is
	 * dropped in both cases, so the next opening records fresh values.
	 */
	private void finalizarActividad() {
		if (comprobarCambios()) {
			limpiarImagenes();
			setResult(RESULT_OK, new Intent());
			Configuracion.setReiniciarTiempo(true);
		} else {
			setResult(RESULT_CANCELED, new Intent());
			Configuracion.setReiniciarTiempo(false);
		}
		if (valoresIniciales != null) {
			valoresIniciales = null;
		}
		finish();
	}

	/**
	 * Compares the two arrays by position, which works because SparseArray keeps keys in ascending
	 * order and both hold the same keys. The first difference also clears alertasCargadas on the
	 * screen returned by ActivityTiempoAbstract.getYo(). A null snapshot counts as changed.
	 */
	private boolean comprobarCambios() {
		if (valoresIniciales != null) {
			final int size = valoresIniciales.size();
			for (int i = 0; i < size; i++) {
				if (!valoresIniciales.valueAt(i).equals(valoresSeleccionados.valueAt(i))) {
					ActivityTiempoAbstract.getYo().alertasCargadas = false;
					return true;
				}
			}
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos,
			final long id) {
		switchel.setInAnimation(this, R.anim.dias_in);
		switchel.setOutAnimation(this, R.anim.horas_out);
		if (opcionElegida == layoutTemperatura) {
			Unidades.setUnidadTemperatura(pos);
			((TextView) findViewById(R.id.text_temp)).setText(recursos
					.getStringArray(R.array.temperatura_unidad)[pos]);
		} else if (opcionElegida == layoutVelocidad) {
			Unidades.setUnidadVelocidad(pos);
			((TextView) findViewById(R.id.text_vel)).setText(recursos
					.getStringArray(R.array.velocidad_unidad)[pos]);
		} else if (opcionElegida == layoutLluvia) {
			Unidades.setUnidadPrecipitacion(pos);
			((TextView) findViewById(R.id.text_lluv)).setText(recursos
					.getStringArray(R.array.precipitacion_unidad)[pos]);
		} else if (opcionElegida == layoutCota) {
			Unidades.setUnidadLongitud(pos);
			((TextView) findViewById(R.id.text_nie)).setText(recursos
					.getStringArray(R.array.longitud_unidad)[pos]);
		} else if (opcionElegida == layoutPresion) {
			Unidades.setUnidadPresion(pos);
			((TextView) findViewById(R.id.text_pre)).setText(recursos
					.getStringArray(R.array.presion_unidad)[pos]);
		} else if (opcionElegida == layoutIdioma) {
			Idioma.set(pos, getBaseContext());

			final String idioma = Idioma.get();
			// A language change is saved, tracked and applied by restarting the screen, which
			// keeps the static snapshot.
			if (idioma_actual == null || idioma != null && !idioma.equalsIgnoreCase(idioma_actual)) {
				Idioma.guardar(this);
				Analytics.trackCustomVar(Analytics.IDIOMA_TIPO, Analytics.IDIOMA_NOMBRE, idioma.toUpperCase());
				refresh();
			}
		} else if (opcionElegida == layoutPais) {

			// Walks the sorted entries up to the picked position to get the index into perfiles.
			// Example: perfiles {"B","A","C"} sorts to A→1, B→0, C→2, so position 0 selects index
			// 1. The new country is saved, Paises is marked not loaded and the alerts are cleared.
			Iterator<Map.Entry<String, Integer>> it = perfilesMapeados.entrySet().iterator();
			for (int i = 0; i < perfiles.length; i++) {
				Map.Entry<String, Integer> e = it.next();
				if (i == pos) {
					((TextView) findViewById(R.id.text_pais)).setText(perfiles[e.getValue()]);
					findViewById(R.id.text_pais).setVisibility(View.VISIBLE);
					Paises.setPaisSeleccionadoIndice(e.getValue());
					Paises.guardar(this);
					Paises.setCargado(false);
					Alertas.setAlertas(null);
					break;
				}
			}
		} else if (opcionElegida == layoutAudio) {
			Configuracion.setTieneSonido(pos);
			((TextView) findViewById(R.id.text_aud)).setText(recursos
					.getStringArray(R.array.sonidos)[pos]);
		}

		// For the country option the index in perfiles is recorded, as in the snapshot, not the
		// position in the sorted list.
		valoresSeleccionados.put(opcionElegida, String.valueOf(opcionElegida == layoutPais ? Paises.getIndicePais() : pos));
		((TextView) findViewById(R.id.textView4)).setText(recursos.getString(R.string.configurar));
		switchel.showPrevious();
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView.getId() == checkboxGrafica) {
			Configuracion.setMostrarGraficas(isChecked);
		} else if (buttonView.getId() == checkboxSensacionTermica) {
			Configuracion.setMostrarSensacionTermica(isChecked);
		} else if (buttonView.getId() == checkboxWifi) {
			Configuracion.setActualizaWifi(isChecked);
		} else if (buttonView.getId() == checkboxAlertas) {
			Configuracion.setNotificacionesAlertas(isChecked);
			if (Configuracion.isAptoParaNotificaciones()) {

				String ids = "";

				if (isChecked) {
					View botonSonido = findViewById(R.id.activar_audio);
					// setAlpha exists only from API 11, so older versions skip the fading.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						botonSonido.setAlpha(1.0f);
						findViewById(R.id.activar_vibracion).setAlpha(1.0f);
					}
					botonSonido.setOnClickListener(this);
					findViewById(checkboxVibr).setEnabled(true);

					ArrayList<Localidad> localidades = Localidades.getFijas();

					String provincias = "";

					for (Localidad loc : localidades) {
						// The localities are joined into comma-separated lists. For example, ids 5
						// and 8 give "5,8". Provinces are deduplicated by whole names between commas.
						ids += loc.getId() + ",";
						if (!("," + provincias).contains("," + loc.getProvincia() + ",")) {
							provincias += loc.getProvincia() + ",";
						}
					}
					if (!ids.equals("")) {
						ids = ids.substring(0, ids.length() - 1);
					}// Quitamos la ultima coma!!
					// The short notification naming the provinces is shown only when at least one
					// fixed locality exists.
					if (!provincias.equals("")) {
						provincias = provincias.substring(0, provincias.length() - 1);
						Notificaciones
								.corta(getResources().getString(R.string.mensaje_notif) + provincias,
										this);
					}

				} else {
					inutilizaOpcionesAlertas();
				}

				// Also reached when alerts are turned off, with ids still empty.
				Util.peticionServidorNotificaciones(ids);
			}
		} else if (buttonView.getId() == checkboxVibr) {
			Configuracion.setTieneVibracion(isChecked);
		}
		valoresSeleccionados.put(buttonView.getId(), String.valueOf(isChecked));
	}

	/**
	 * Dims the sound and vibration rows, removes the sound row's click listener so its list cannot
	 * open, and disables the vibration checkbox; turning alerts on reverses each step.
	 */
	private void inutilizaOpcionesAlertas() {
		View botonSonido = findViewById(R.id.activar_audio);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			findViewById(R.id.activar_vibracion).setAlpha(0.5f);
			botonSonido.setAlpha(0.5f);
		}
		botonSonido.setOnClickListener(null);
		findViewById(checkboxVibr).setEnabled(false);
	}

	/**
	 * Starts a new instance of the concrete class; static state, including the snapshot, carries
	 * over.
	 */
	private void refresh() {
		finish();
		startActivity(new Intent(getPackageContext(), getOpcionesActivity()));
	}

	protected abstract Class<?> getOpcionesActivity();

	/**
	 * One choice in the list; seleccionado picks the highlight colour.
	 */
	private class SampleItem {
		private final String tag;
		private boolean seleccionado = false;

		private SampleItem(final String tag) {
			this.tag = tag;
		}

		private void setSeleccionado() {
			seleccionado = true;
		}
	}

	private class SimpleAdapter extends ArrayAdapter<SampleItem> {
		public SimpleAdapter(final Context context) {
			// No resource id is passed because getView inflates its own row layout.
			super(context, 0);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.resultado_busqueda, null);
			TextView texto = view.findViewById(R.id.localidad);
			texto.setPadding(10, 15, 0, 15);
			view.findViewById(R.id.provincia).setVisibility(View.GONE);
			texto.setText(getItem(position).tag);
			texto.setTextSize(14);
			if (getItem(position).seleccionado) {
				texto.setTextColor(Color.parseColor("#71B1C6"));
			} else {
				texto.setTextColor(Color.parseColor("#7d8896"));
			}
			return view;
		}
	}

}
