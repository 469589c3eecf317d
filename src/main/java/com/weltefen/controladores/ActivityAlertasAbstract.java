/*
 * Shows weather alerts for the selected country on a Google map, for one of three days at a time
 * (today, tomorrow, the day after), with a marker per province and a pop-up listing that
 * province's alerts. On creation it reuses the list cached in Alertas when it holds at least three
 * days. Otherwise compruebaAlertas starts a CargarAlertas load behind a non-cancelable progress
 * dialog and schedules a LimitePeticion that cancels the load after ten seconds. Both paths end in
 * inicializar, which fills the day buttons and counts and calls pintarMarcas for the selected day.
 * Day buttons, the pop-up close button and marker taps feed back into onClick, pintarMarcas and
 * pintaPop.
 */
package com.weltefen.controladores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltefen.R;
import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.AlertasCarga;
import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityAlertasAbstract extends GoogleAnalyticsMapActivity implements View.OnClickListener {

	private GoogleMap mapa;
	private CargarAlertas hiloConfiguracion;
	private ProgressDialog cargando;
	/**
	 * Set by LimitePeticion when it cancels a load on timeout, then read and reset by the dialog's
	 * dismiss listener, so only a timed-out dismissal triggers inicializar there.
	 */
	private boolean agotado;
	/**
	 * One timer per activity, shared by every load's time limit; onDestroy cancels it, after which
	 * java.util.Timer rejects further schedule calls with IllegalStateException.
	 */
	private final Timer t = new Timer();
	private LimitePeticion limite;
	private View popUp;

	// Posiciones en el XML
	private final List<Integer> lista = Arrays.asList(R.id.hoy, R.id.manana, R.id.pmanana);

	/**
	 * Index into lista of the selected day (0 today, 1 tomorrow, 2 the day after); being static,
	 * it survives activity recreation and is shared by all instances.
	 */
	private static int dia = 0;

	private ArrayList<Alertas> alertas;

	private final static int botonSetup = R.id.setup;

   /**
    * Markers of the day currently drawn, in the order the provinces were added; a tapped marker's
    * index here is the value passed to getProvincia.
    */
   private final ArrayList<Marker> markerList = new ArrayList<Marker>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recursos = getResources();
		final DisplayMetrics metricas = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metricas);

		setContentView(R.layout.alertas);

		alertas = Alertas.getAlertas();
		mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa)).getMap();

		if (mapa != null) {
			// Base zoom by screen density: 160 dpi or less gives 3, 320 or more gives 5, anything
			// between gives 4.
			int zoom = 4;
			if (metricas.densityDpi <= 160) {
				zoom = 3;
			} else if (metricas.densityDpi >= 320) {
				zoom = 5;
			}
			// Integer division by the country factor scales the zoom down, e.g. 240 dpi with a
			// factor of 2 gives 4 / 2 = 2; the country coordinates are then divided by 1E6 to get
			// degrees, e.g. 40416775 gives 40.416775.
			zoom = zoom / Paises.getZoom();
			// Centramos el mapa en el país actual.
         CameraPosition camPos = new CameraPosition.Builder()
                 .target(new LatLng(Paises.getLatitud() / 1E6, Paises.getLongitud() / 1E6))
                 .zoom(zoom).build();
         CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);

         mapa.animateCamera(camUpd);
			mapa.setMyLocationEnabled(false);
         mapa.getUiSettings().setMyLocationButtonEnabled(false);

		}
		// Fewer than three days means the cached list is missing or incomplete, so a fresh load
		// starts; otherwise the cached days are shown at once, with no task or dialog.
		if (alertas == null || alertas.size() < 3) {
			compruebaAlertas();
		} else {
			hiloConfiguracion = null;
			cargando = null;
			inicializar();
		}

		popUp = findViewById(R.id.poppy);
		popUp.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		// Starts a load when nothing is shown and no task exists, and also when a task exists but
		// is not running (for example one cancelled by onStop) and the list is empty; a running
		// task is left alone.
		if (hiloConfiguracion == null && (alertas == null || alertas.isEmpty())) {
			compruebaAlertas();
		} else if (hiloConfiguracion != null && hiloConfiguracion.getStatus() != AsyncTask.Status.RUNNING) {
			if (alertas.isEmpty()) {
				compruebaAlertas();
			}
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Stopping cancels the load and its time limit, so finalizacion does not run; the empty
		// list then makes onResume start a new load with a new limit.
		if (hiloConfiguracion != null)
			hiloConfiguracion.cancel(true);
		if (limite != null)
			limite.cancel();
		if (cargando != null)
			cargando.dismiss();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		t.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open province pop-up first; only when none is shown does it leave through
		// Util.cerrarConRetardo.
		if (popUp.getVisibility() == View.VISIBLE) {
			borraPop();
		} else {
			Util.cerrarConRetardo(this);
		}
	}

	/**
	 * Clears the list in place before loading, so inicializar sees fewer than three days until
	 * finalizacion replaces the list.
	 */
	private void compruebaAlertas() {
		if (alertas == null) {
			alertas = new ArrayList<Alertas>();
		} else {
			alertas.clear();
		}
		hiloConfiguracion = new CargarAlertas();
		// Request type 7 and the selected country are appended as query parameters to the
		// country's request address.
		hiloConfiguracion.execute(Paises.getPeticion() + "?tipo=7&p="
				+ Paises.getPaisSeleccionado());
		cargando = new ProgressDialog(this);
		cargando.setCancelable(false);
		// Runs on every dismissal but calls inicializar only after a timeout; after a normal
		// finish, finalizacion has already called it.
		cargando.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (agotado) {
					agotado = false;
					inicializar();
				}
			}
		});
		cargando.show();
		// Añadimos un estilo más acorde a la aplicación.
		cargando.setContentView(R.layout.mi_progreso);
		((TextView) cargando.findViewById(R.id.message)).setText(String.format(
				recursos.getString(R.string.cargando), recursos.getString(R.string.alertas)));
		// The limit is not cancelled when the load finishes, so it fires even after a load that has
		// already finished; the RUNNING check in LimitePeticion stops it from acting then.
		limite = new LimitePeticion();
		// 10000 ms gives the load ten seconds before LimitePeticion may cancel it.
		t.schedule(limite, 10000);
	}

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      menu.clear();
      getMenuInflater().inflate(R.menu.menu_prediccion_detalle, menu);
      return true;
   }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 0 goes to the default handling; any other id is consumed, and only the setup
		// item opens the setup screen.
		return (item.getItemId() == 0) ? super.onOptionsItemSelected(item) : compruebaSetup(item.getItemId());
	}

	private boolean compruebaSetup(int item) {
		if (item == botonSetup) {
			ActivityTiempoAbstract.getYo().mostrarSetup();
		}
		return true;
	}

	// Opciones del boton hoy/mañana
	@Override
	public void onClick(View v) {
		// Only the inner button of a day container counts as a day choice: its parent's id is
		// looked up in lista to get the day index, and tapping the day already shown does nothing.
		int idBoton = v.getId();
		if (idBoton == R.id.boton) {
			idBoton = ((View) v.getParent()).getId();
			if (dia != lista.lastIndexOf(idBoton)) {
				if (mapa != null) {
					Analytics.trackCustomVar(Analytics.ALERTAS_TIPO, "dia_alertas", idBoton);
					// Actualizamos el día con el botón pulsado y borramos todas
					// las marcas
					dia = lista.lastIndexOf(idBoton);
					mapa.clear();
					resaltaBoton(dia);
					pintarMarcas(dia);
				}
			}
		}
		// Any click, including the pop-up's close button, hides the pop-up.
		borraPop();
	}

	private void inicializar() {
		// All three days are needed because each day's count and button are filled by index; with
		// fewer days nothing is drawn. The count of day 0 is passed to the main screen.
		if (alertas.size() >= 3) {
			ActivityTiempoAbstract.getYo().setCantidadAlertas(alertas.get(0).getCantidad());
			final int recursoString[] = { R.string.hoy, R.string.manana, R.string.alertas_pmanana };
			for (int i = 0; i < 3; i++) {
				final Button boton = findViewById(lista.get(i)).findViewById(R.id.boton);
				// Si estamos en un país que no muestra alertas a largo alcanza
				// solo lo ocultamos.
				if (Paises.getDiasDeAlertas() > i) {
					boton.setOnClickListener(this);
					boton.setText(recursos.getString(recursoString[i]));
					if (i == dia)
						boton.setSelected(true);
				} else {
					((View) boton.getParent()).setVisibility(View.GONE);
				}
				inicializaAlertasDiarias(i, lista.get(i));

			}
			pintarMarcas(dia);
		}
	}

	/**
	 * The dia parameter shadows the static field; it indexes alertas, while indiceBoton identifies
	 * the container holding that day's count.
	 */
	private void inicializaAlertasDiarias(final int dia, final int indiceBoton) {
		final Alertas alerta = alertas.get(dia);
		final TextView tex = findViewById(indiceBoton).findViewById(R.id.alertas_cantidad);
		if (tex != null)
			tex.setText(String.valueOf(alerta.getCantidad()));
	}

	/**
	 * Inicializa los valores de la pop que sale al hacer clic en una provincia.
	 * 
	 * @param provinciaMarcada
	 */
	private void pintaPop(ProvinciaAlertas provinciaMarcada) {
		final TextView titulo = findViewById(R.id.titulo);
		final ListView lista = findViewById(R.id.listView);

		// The plural form is chosen by the province's alert count, with the count and the province
		// name as format arguments.
		titulo.setText(recursos.getQuantityString(R.plurals.cantidad_alertas, provinciaMarcada.getCantidad(),
				provinciaMarcada.getCantidad(), provinciaMarcada.getNombre()));

		final View cerrar = findViewById(R.id.cerrar_dialogo);
		// The close button reuses onClick, whose final borraPop hides the pop-up.
		cerrar.setOnClickListener(this);

		lista.setAdapter(new AdapterAlertas(this, R.layout.alerta_bloque, provinciaMarcada.getAlertas().toArray()));
		// A zero cache colour hint and an invisible selector keep the list transparent and show no
		// selection highlight.
		lista.setCacheColorHint(0);
		lista.setSelector(R.drawable.invisible);

		popUp.setAnimation(AnimationUtils.loadAnimation(this, R.anim.escala_in));
		popUp.setVisibility(View.VISIBLE);

	}

	/**
	 * Oculta la pop con una animación si está visible
	 */
	private void borraPop() {
		if (popUp.getVisibility() == View.VISIBLE) {
			popUp.setAnimation(AnimationUtils.loadAnimation(this, R.anim.escala_out));
			popUp.setVisibility(View.GONE);
		}
	}

	// ////////////////////////////
	// Métodos de tratamiento de datos //
	// ////////////////////////////

	protected abstract Context getPackageContext();

	/**
	 * Redraws the map for one day; a day index past the list or a missing map leaves the map
	 * unchanged.
	 */
	private void pintarMarcas(int dia) {
		if (alertas.size() > dia && mapa != null) {
			final Alertas alerta = alertas.get(dia);
			if (mapa != null) {
            // The marker list and the map are cleared together, so marker indices keep matching
            // the order of the provinces.
            markerList.clear();
				mapa.setMyLocationEnabled(true);
				mapa.clear();
				for (ProvinciaAlertas provincia : alerta.getProvincias()) {
					int riesgo;
					try {
						// Risk levels 1 to 3 map to riesgos[0..2]; any other value, such as 0 or
						// 4, falls outside the array and uses riesgo_0.
						riesgo = riesgos[provincia.getRiesgo() - 1];
					} catch (ArrayIndexOutOfBoundsException e) {
						riesgo = R.drawable.riesgo_0;
					}
               // Si hay más de una aplicamos el asset.
               if (provincia.getCantidad() > 1) {
                  // Provinces with several alerts get a rendered icon: the badge layout shows the
                  // risk as image level and the count as text, is measured with no size limit,
                  // laid out at that size and captured from its drawing cache.
                  final FrameLayout inflate = (FrameLayout) View.inflate(this, R.layout.imagen_badge, null);

                  final ImageView imagen = inflate.findViewById(R.id.principal);
                  final TextView badge = inflate.findViewById(R.id.texto_badge);
                  imagen.setImageLevel(provincia.getRiesgo());
                  badge.setText(String.valueOf(provincia.getCantidad()));
                  inflate.setDrawingCacheEnabled(true);
                  inflate.buildDrawingCache();

                  inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                  inflate.layout(0, 0, inflate.getMeasuredWidth(),
                          inflate.getMeasuredHeight());
                  Bitmap cache = inflate.getDrawingCache();
                  // The cache bitmap is copied because destroyDrawingCache releases it before the
                  // marker icon is built.
                  Bitmap bitmap = cache.copy(Bitmap.Config.ARGB_8888, false);
                  BitmapDrawable drawingCache = new BitmapDrawable(bitmap);
                  inflate.destroyDrawingCache();

                  if (drawingCache != null)
                     markerList.add(mapa.addMarker(new MarkerOptions().position(new LatLng(provincia.getLatitud(), provincia.getLongitud()))
                               .title(provincia.getNombre())
                               .icon(BitmapDescriptorFactory.fromBitmap(drawingCache.getBitmap()))));
               } else {
                  markerList.add(mapa.addMarker(new MarkerOptions().position(new LatLng(provincia.getLatitud(), provincia.getLongitud()))
                            .title(provincia.getNombre()).icon(BitmapDescriptorFactory.fromResource(riesgo))));
               }
               // Set on each pass, so the last listener stays; every one reads the same markerList
               // and alerta. Returning false keeps the map's default tap behaviour of showing the
               // title and moving the camera.
               mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                   @Override
                   public boolean onMarkerClick(Marker marker) {
                      final int id = markerList.indexOf(marker);
                      if (id >= 0) {
                         pintaPop(alerta.getProvincia(id));
                      }

                       return false;
                   }
               });
			}
		}}
	}

	/**
	 * Marker icons for risk levels 1 to 3, indexed by level minus one.
	 */
	final int riesgos[] = { R.drawable.riesgo_1, R.drawable.riesgo_2, R.drawable.riesgo_3 };

	/**
	 * Resalta el botón que ha sido pulsado
	 * 
	 * @param dia
	 */
	private void resaltaBoton(int dia) {
		// Leaves only the chosen day's button selected.
		for (int i = 0; i < 3; i++) {
			final Button boton = findViewById(lista.get(i)).findViewById(R.id.boton);
			boton.setSelected(i == dia);
		}
	}

	private class CargarAlertas extends AlertasCarga {

		@Override
		protected void finalizacion(ArrayList<Alertas> datos) {
			// The loaded days go into the shared Alertas cache and are read back, so a later
			// onCreate with three or more days skips the load.
			Alertas.setAlertas(datos);
			alertas = Alertas.getAlertas();
			inicializar();
			// The dialog is dismissed with agotado false, so its listener does not run inicializar
			// a second time; the task reference is cleared only on this path.
			if (!isFinishing() && cargando != null) {
				cargando.dismiss();
				hiloConfiguracion = null;
			}
		}
	}

	private class LimitePeticion extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's thread; the field is read once so that the status check and the
			// cancel act on the same task, and agotado is set before dismiss so the dismiss
			// listener sees it.
			final CargarAlertas carga = hiloConfiguracion;
			if (carga != null && carga.getStatus() == AsyncTask.Status.RUNNING) {
				carga.cancel(true);
				agotado = true;
				cargando.dismiss();
			}
		}
	}
}
