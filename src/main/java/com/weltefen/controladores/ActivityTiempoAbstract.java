/*
 * Builds and runs a tabbed main screen with forecast, alerts and maps tabs, whose activity classes
 * a concrete subclass supplies through the abstract getters. On a fresh start, onCreate loads
 * language, configuration, country, unit and locality data from the database. With no stored
 * localities and no deep link, it shows the initial screen instead of the tabs. Otherwise onResume
 * calls iniciar and preparaEntorno, which pick the default locality (from a widget, the web link
 * or the stored list) and build the tabs once. It also starts a single alert download and, if
 * needed, a background push registration. Static state (yo, alert count, flags) is shared with the
 * tab activities and with later instances in the same process.
 */
package com.weltefen.controladores;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.NewRelic;
import com.weltefen.R;
import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.AlertasCarga;
import com.weltefen.prediccion.BuscadorId;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.ImagenesCacheadas;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;
import com.weltefen.widget.ActualizarWidgetAbstract;
import com.weltefen.widget.ActualizarWidgetRelojAbstract;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityTiempoAbstract extends BetterTabActivity implements
		TabHost.OnTabChangeListener, LocalidadDelegate, View.OnClickListener {

	private static final String ALERTAS_NOMBRE = "alertas";
	private static final String MAPAS_NOMBRE = "mapas";
	private static final String PREDICCION_NOMBRE = "prediccion";
	/**
	 * Tab indexes set by iniciarPestanas in the order the tabs are added; other classes read them
	 * statically to know which index each tab got.
	 */
	public static int ALERTAS_ID, MAPAS_ID, PREDICCION_ID;
	/**
	 * Que pestaña está seleccionada.
	 */
	private int seleccionada = 0;
	/**
	 * Si la aplicación ha sido iniciada ya una vez.
	 */
	private static boolean inicializado = false;
	/**
	 * Kept static so that when the tabs are rebuilt, iniciarPestanas can show the last known alert
	 * count on the new badge before any new download finishes.
	 */
	private static int cantidad_alertas = 0;
	private TabHost tabHost;

	/**
	 * Variables para GCM
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Preference key under which the app versionCode of the stored registration id is saved; it is
	 * the string form of the number shown, not a version value itself.
	 */
	private static final String PROPERTY_APP_VERSION = String
			.valueOf(159);
	/**
	 * Created in onCreate only when Play services are available; registerInBackground creates it
	 * lazily if it is still null.
	 */
	private GoogleCloudMessaging gcm;
	private String regid;

	/**
	 * widget externo.
	 */
	private int widget_id;
	/**
	 * Contenedor de la publicidad.
	 */
	private ViewGroup frame;
	/**
	 * Stored as static constants so onClick and setCantidadAlertas compare and look up the same
	 * ids.
	 */
	private static final int boton_configurar = R.id.configuracion;
	private static final int alertas_cantidad = R.id.alertas_cantidad;
	/**
	 * Instancia de la actividad.
	 */
	private static ActivityTiempoAbstract yo = null;

	/**
	 * One timer per instance; only the delayed rating prompt is scheduled on it, and onDestroy
	 * cancels it so a pending prompt never fires on a dead activity.
	 */
	private Timer t = new Timer();
	private final Handler handler = new Handler();
	/**
	 * Kept in a field so each dialog button can cancel the task that showed it.
	 */
	TimerTask opinar;
	/**
	 * Static so the alert download in preparaEntorno runs once per process, even if the activity
	 * is recreated.
	 */
	public static boolean alertasCargadas = false;
	/**
	 * True while a deep-link locality is still being looked up; iniciar skips preparing tabs until
	 * cargarLocalidadPorWeb clears it.
	 */
	private boolean cargaDesdeWeb = false;
	/**
	 * lanzoBienvenida makes onResume, onStop and the tab setup do nothing while the initial screen
	 * is shown; pendienteRegistro defers registration to the first iniciar call.
	 */
	private boolean hayPubli = false, lanzoBienvenida = false,
			pendienteRegistro = false;
	/**
	 * Id del proyecto de Google para GCM.
	 */
	final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Prevents a second connection warning while one is open; set before show and cleared by the
	 * OK button.
	 */
	private boolean mostrandoAviso = false;

	/**
	 * Steps run only when there is no saved state, so rotation does not reload data; the tab
	 * choice comes from the bundle, or from the "actividad" extra that restart passes.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pestanas);
		NewRelic.withApplicationToken(recursos.getString(R.string.new_relic))
				.start(this.getApplication());
		if (savedInstanceState != null) {
			seleccionada = savedInstanceState.getInt("seleccionada");
		} else {
			seleccionada = getIntent().getIntExtra("actividad", seleccionada);
			// The same database handle feeds every loader below and is closed once they and
			// compruebaLocalidades have run.
			SQLiteDatabase db = DB.iniciar(this);
			Idioma.cargar(db, this);
			Configuracion.cargar(this, db);
			Paises.aniadeContexto(this);
			Paises.setCargado(false);
			Paises.cargar(db);
			Paises.cargaPaises(Paises.getPaisSeleccionado());
			Unidades.cargar(db);
			lanzoBienvenida = compruebaLocalidades(db);
			if (db != null) {
				db.close();
			}
			// A deep link overrides the welcome screen, so a user opening a web link goes straight
			// to that locality even with no saved localities.
			if (lanzoBienvenida) {
				String datosDeepLingk = getIntent().getDataString();
				if (datosDeepLingk != null && !datosDeepLingk.isEmpty()) {
					lanzoBienvenida = false;
				}
			}
			if (!lanzoBienvenida) {
				Publicidad.inicializar(this);
				String datosDeepLingk = getIntent().getDataString();
				if (datosDeepLingk != null && !datosDeepLingk.isEmpty()) {
					cargaDesdeWeb = true;
					// Takes the text after "id=" as the search term; if "id=" is missing, indexOf
					// gives -1 and the substring starts at index 2.
					new BuscadorIndexing(datosDeepLingk.substring(datosDeepLingk
							.indexOf("id=") + 3));
				} else if (Localidades.get().isEmpty()) {
					Localidades.cargaEnPrimerPlano(this);
				}
				Publicidad.getInstancia(this).actualizar(Paises.getPeticion());
				// Notifications are allowed only with Play services; an empty stored id means
				// onResume must register in the background.
				final boolean compatiblePlay = checkPlayServices();
				Configuracion.setAptoParaNotificaciones(compatiblePlay);
				if (compatiblePlay) {
					gcm = GoogleCloudMessaging.getInstance(this);
					regid = getRegistrationId();
					Configuracion.setIdRegistro(regid);
					pendienteRegistro = regid.isEmpty();
				} else {
					Configuracion.setNotificacionesAlertas(false);
				}
			}
		}
		// Set before the tabs are built, because anonymous widget updaters and the rating dialog
		// reach the activity through getYo.
		setYo(this);

		if (!lanzoBienvenida) {
			tabHost = getTabHost();
			findViewById(boton_configurar).setOnClickListener(this);
			// Must come after setContentView, since addLegacyOverflowButton throws when the decor
			// view does not exist yet.
			addLegacyOverflowButton(getWindow());
		} else {
			mostrarVentanaInicial();
		}
	}

	/**
	 * Convierte la localidad de web en la selecionada y predeterminada y la lanza.
	 * @param resultado Localidad leída de la web.
	 */
	private void cargarLocalidadPorWeb(final ResultadoBuscador resultado){
		// Does nothing if the database cannot be opened, leaving cargaDesdeWeb true.
		SQLiteDatabase db = DB.iniciar(this);
		if (db != null) {
			final Localidad localidadWeb = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0, false, false,
					resultado.getLongitud(), resultado.getLatitud());
			//Desmarco el resto
			for (Localidad localidad : Localidades.get()) {
				// Clears every other selection so only the web locality is marked selected before
				// the list is saved.
				localidad.setSeleccionada(false);
			}
			//Marco la localidad web
			localidadWeb.setSeleccionada(true);
			Localidades.anadir(localidadWeb, db);
			Localidades.guardar(db);
			db.close();
			// Called after db.close, with the activity as argument instead of the closed handle.
			Localidades.predeterminar(localidadWeb.getId(), ActivityTiempoAbstract.this);
			//Para que no cargue otra predeterminada
			cargaDesdeWeb = false;
			//Cargo la localidad
			preparaEntorno();
		}
	}

	/**
	 * Comprueba si hay localidades. Si no las hay es que debería lanzar la bienvenida.
	 * @param db Acceso a la base de datos.
	 * @return Si hay que lanzar la pantalla de bienvenida.
	 */
	private boolean compruebaLocalidades(final SQLiteDatabase db){
		// Defaults to true, so a database that fails to open is treated as empty and leads to the
		// welcome screen.
		boolean sinLocalidades = true;
		if (db != null) {
			SQLiteStatement sentencia = db.compileStatement("SELECT count(*) FROM localidades");
			long count = sentencia.simpleQueryForLong();
			sentencia.close();
			if (count >= 1){
				sinLocalidades = false;
			}
		}
		return sinLocalidades;
	}

	/**
	 * The widget extra is removed from both the bundle and the intent so a later resume does not
	 * update the widget or reselect its locality again.
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		if (!lanzoBienvenida) {
			final Intent intent = getIntent();
			final Bundle reicieveParams = intent.getExtras();
			if (reicieveParams == null) {
				widget_id = 0;
			} else {
				if (reicieveParams.getInt("widget_id", 0) != 0) {
					widget_id = reicieveParams.getInt("widget_id");
					reicieveParams.remove("widget_id");
					intent.removeExtra("widget_id");
					actualizarWidget(widget_id, true);
				} else if (reicieveParams.getBoolean("notificacion", false)) {
					// A notification launch selects index 1, which is the alerts tab when that tab
					// was added.
					seleccionada = 1;
				}
			}
			iniciar();
			// Static flag: the rating check runs only on the first resume in the process.
			if (!inicializado) {
				opinar();
			}
		}
	}

	/**
	 * Para pedir una opinión al usuario o recordársela.
	 */
	private void opinar() {
		// Counter rules: above 30 the prompt appears after 10 seconds; from 0 to 30 each first
		// resume adds one (5 becomes 6). The buttons store -1 or -2, which match neither branch
		// and stop further prompts. "Later" stores 0, so counting starts over.
		if (Configuracion.getOpinar() > 30) {
			opinar = new TimerTask() {
				@Override
				public void run() {
					// The task runs on the timer thread, so it posts to the main-thread handler
					// before building the dialog.
					if (!yo.isFinishing()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder dialogo1 = new AlertDialog.Builder(
										yo);
								dialogo1.setTitle(recursos
										.getString(R.string.opina_puntuanos));
								dialogo1.setMessage(recursos
										.getString(R.string.opina_mensaje));
								dialogo1.setCancelable(false);
								dialogo1.setPositiveButton(
										recursos.getString(R.string.opina_puntuar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialogo1,
													final int id) {
												opinar.cancel();
												cambiarOpinion(-1);
												Analytics.trackCustomVar(
														Analytics.OPINAR_TIPO,
														Analytics.OPINAR_NOMBRE, "opinar");
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(recursos
																.getString(R.string.general_url_market))));
											}
										});
								dialogo1.setNeutralButton(
										recursos.getString(R.string.opina_luego),
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialogo1,
													final int id) {
												opinar.cancel();
												cambiarOpinion(0);
												Analytics.trackCustomVar(
														Analytics.OPINAR_TIPO,
														Analytics.OPINAR_NOMBRE, "luego");
											}
										});
								dialogo1.setNegativeButton(
										recursos.getString(R.string.opina_ignorar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialogo1,
													final int id) {
												opinar.cancel();
												cambiarOpinion(-2);
												Analytics.trackCustomVar(
														Analytics.OPINAR_TIPO,
														Analytics.OPINAR_NOMBRE, "ignorar");
											}
										});
								dialogo1.show();
							}
						});
					}
				}
			};
			t.schedule(opinar, 10000);
		} else if (Configuracion.getOpinar() >= 0) {
			cambiarOpinion(Configuracion.getOpinar() + 1);
		}
		// Set for both branches and for negative counters, so a second resume in this process
		// never checks again.
		inicializado = true;
	}

	/**
	 * Cambia y guarda el valor asociado a las opiniones.
	 * 
	 * @param contador
	 *            El nuevo valor.
	 */
	private void cambiarOpinion(final int contador) {
		// Saves on a new thread after a 10 second pause; if cambiarOpinar reports failure, the
		// call repeats itself with another 10 second pause until it succeeds.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (final Exception e) {

				}
				if (!Configuracion.cambiarOpinar(contador, yo)) {
					cambiarOpinion(contador);
				}
			};
		}.start();
	}

	/**
	 * Actualiza el widget externo.
	 * 
	 * @param widgetParaActualizar
	 *            El identificador del widget a actualizar.
	 * @param conFuerza
	 *            Si debe forzar la actualización.
	 */
	private void actualizarWidget(final int widgetParaActualizar,
			final boolean conFuerza) {
		// Providers whose component name contains "reloj" get the clock updater; all others get
		// the forecast updater. For an id with no widget info, getAppWidgetInfo returns null and
		// the caught NullPointerException skips the update.
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		try {
			if (manager.getAppWidgetInfo(widgetParaActualizar).provider
					.toString().toLowerCase().contains("reloj")) {
				new ActualizarWidgetRelojAbstract(this, manager,
						widgetParaActualizar) {
					protected Class<?> getTiempoActivity() {
						return getYo().getTiempoActivity();
					}
				}.actualizarHora(conFuerza, true);
			} else {
				new ActualizarWidgetAbstract(this, manager, widgetParaActualizar) {
					protected Class<?> getTiempoActivity() {
						return getYo().getTiempoActivity();
					}
				}.actualizar(conFuerza);
			}
		} catch (final NullPointerException e) {
		}
	}

	/**
	 * Añade el frame de la publicidad.
	 * 
	 */
	public void aniadePublicidad(final String ruta) {
		// Ads show only when the menu ad is active, the current tab is not index 2 and the device
		// is online; hayPubli records this for later tab changes.
		Publicidad publi = Publicidad.getInstancia(this);
		frame = findViewById(R.id.banner);
		if (frame != null) {
			// Mostrar publicidad
			hayPubli = publi.isMenuActivo()
					&& tabHost.getCurrentTab() != 2
					&& Util.isOnline(this);
			if (hayPubli) {
				frame.setVisibility(View.VISIBLE);
				try {
					AdView ad = new AdView(this);
					ad.setAdUnitId(publi.getIdMenu());
					ad.setAdSize(AdSize.SMART_BANNER);
					ad.loadAd(Util.creaRequest(ruta));
					ad.setBackgroundResource(R.drawable.ficha_menu);
					frame.addView(ad);
				} catch (final OutOfMemoryError | NullPointerException e) {
					frame.setVisibility(View.GONE);
				}
				// In landscape with charts on, the ad is hidden on the first tab; onTabChanged
				// applies the same rule.
				if (Configuracion.isMostrarGraficas()) {
					// Orientación horizontal
					if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Mostrando Inicio
						if (tabHost.getCurrentTab() == 0) {
							frame.setVisibility(View.GONE);
						}
					}
				}
			} else {
				frame.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the tab index so onCreate and onRestoreInstanceState can restore it after recreation.
	 */
	protected final void onSaveInstanceState(final Bundle outState) {
		outState.putInt("seleccionada", seleccionada);
		super.onSaveInstanceState(outState);
	}

	public final void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		seleccionada = savedInstanceState.getInt("seleccionada");
	}

	protected final void onStop() {
		// Locality updates are skipped while the welcome screen is shown, since no localities
		// exist yet.
		if (!lanzoBienvenida){
			Localidades.actualizar(this);
		}
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		t.cancel();
		final ImagenesCacheadas imagenesCacheadas = Configuracion
				.getImagenesCacheadas();
		if (imagenesCacheadas != null
				&& imagenesCacheadas.getmDiskCache() != null) {
			imagenesCacheadas.clearCache();
		}
		super.onDestroy();
	}

	/**
	 * Inicializa el entorno de la aplicación.
	 */
	private void iniciar() {
		// Skipped while a deep-link search is pending; cargarLocalidadPorWeb prepares the screen
		// when the search returns a result.
		if (!cargaDesdeWeb) {
			if (widget_id > 0) {
				// Cargo la lozalidad del widget.
				final SQLiteDatabase db = DB.iniciar(this);
				int id = -1;
				if (db != null) {
					final Cursor resultados = db.rawQuery(
							"SELECT localidad FROM widgets WHERE id=?", new String[] { Integer.toString(widget_id) });
					// A forecast widget's row first, else the clock widget's; the stored value must
					// parse as an integer.
					if (resultados.moveToFirst()) {
						// The stored value must parse as an integer, or parseInt throws.
						id = Integer.parseInt(resultados.getString(resultados
								.getColumnIndex("localidad")));
					} else {
						final Cursor resultadosReloj = db.rawQuery(
								"SELECT localidad FROM widgetsReloj WHERE id=?",
								new String[] { Integer.toString(widget_id) });
						if (resultadosReloj.moveToFirst()) {
							id = Integer.parseInt(resultadosReloj.getString(resultadosReloj
									.getColumnIndex("localidad")));
						}
						resultadosReloj.close();
					}
					resultados.close();
					// Only a locality in the loaded list becomes default, and the cached day and
					// hour data are cleared so the forecast is loaded for it fresh.
					if (id > -1) {
						final Localidad localidad = Localidades.getId(id);
						if (localidad != null) {
							Localidades.predeterminar(localidad.getId(), db);
							Configuracion.getDias().clear();
							Configuracion.getHoras().clear();
						}
					}
					db.close();
					actualizarWidget(widget_id, true);
				}
				// Reset even when the database failed, so the widget is handled only once.
				widget_id = 0;
			}
			preparaEntorno();
		}
		// Registration waits until here so it runs after the screen setup, and the flag stops it
		// from running again on later resumes.
		if (pendienteRegistro){
			registerInBackground();
			pendienteRegistro = false;
		}
	}
	
	private void preparaEntorno(){
		tabHost.getTabWidget().setStripEnabled(false);
		// Tabs are built only while the tab widget is empty, so repeated resumes only reapply the
		// strip setting.
		if (tabHost.getTabWidget().getChildCount() <= 0) {
			iniciarPestanas();
			tabHost.setCurrentTab(seleccionada);
			tabHost.setOnTabChangedListener(this);
			// Alerts are downloaded only when the selected country code is not 999, and
			// alertasCargadas is set first so another call cannot start a second download.
			if (!alertasCargadas
					&& Paises.getPaisSeleccionado() != 999) {
				alertasCargadas = true;
				new CargarAlertas().execute(new String[] { Paises.getPeticion()
						+ "?tipo=8&p=" + Paises.getPaisSeleccionado() });
			}
		}
	}

	/**
	 * Inicializa los activitys de las pestañas.
	 */
	private void iniciarPestanas() {
		Intent intent;
		TabHost.TabSpec spec;
		// Counts the tabs added so far, which gives each tab's index; if the alert block fails
		// before its addTab, maps takes index 1.
		short numeroPestana = 0;
		tabHost.setup();

		intent = new Intent().setClass(this, getPrediccionActivity());
		spec = tabHost
				.newTabSpec(PREDICCION_NOMBRE)
				.setIndicator(recursos.getString(R.string.prediccion),
						recursos.getDrawable(R.drawable.boton_prediccion))
				.setContent(intent);
		tabHost.addTab(spec);
		PREDICCION_ID = numeroPestana;
		numeroPestana++;
		final boolean activado = Paises.getPaisSeleccionado() != 999;
		try {
			spec = tabHost
					.newTabSpec(ALERTAS_NOMBRE)
					.setIndicator(recursos.getString(R.string.alertas),
							recursos.getDrawable(R.drawable.boton_alertas));
			intent = new Intent().setClass(this, getAlertasActivity());
			spec.setContent(intent);
			tabHost.addTab(spec);
			ALERTAS_ID = numeroPestana;
			numeroPestana++;
			final RelativeLayout bloque = (RelativeLayout) tabHost.getTabWidget()
					.getChildAt(ALERTAS_ID);
			final View vista = View.inflate(this, R.layout.alertas_badge, null);
			// Integer division gives a left offset in steps of 20 pixels. For example, 160 dpi
			// gives 1*20=20, 240 and 320 dpi give 2*20=40, and 480 dpi gives 80.
			final int desplazamiento = recursos.getDisplayMetrics().densityDpi / 120 * 20;
			vista.setPadding(desplazamiento, 0, 0, 0);
			vista.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
			bloque.addView(vista);
			// Restores the badge from the static count, so a rebuilt tab set keeps the last
			// number.
			setCantidadAlertas(cantidad_alertas);
		} catch (final NoClassDefFoundError e) {
		}

		spec = tabHost
				.newTabSpec(MAPAS_NOMBRE)
				.setIndicator(recursos.getString(R.string.mapas),
						recursos.getDrawable(R.drawable.boton_mapas));
		intent = new Intent().setClass(this, getMapasActivity());
		spec.setContent(intent);
		tabHost.addTab(spec);
		MAPAS_ID = numeroPestana;

		// numeroPestana is not incremented after maps, so adding one covers every tab. With all
		// three tabs, i runs 0 to 2.
		for (int i = 0; i < (numeroPestana + 1); i++) {
			final View childAt = tabHost.getTabWidget().getChildAt(i);
			childAt.setBackgroundResource(R.drawable.boton_pestana);
			// Alertas, Mapas, ...
			if ((i == 1 || i == 2) && !activado) {
				childAt.setEnabled(false);
			}
		}
	}

	/**
	 * Each branch stores the tab's index so onSaveInstanceState and restart reopen the same tab.
	 */
	public final void onTabChanged(final String tabId) {
		if (tabId.equalsIgnoreCase(PREDICCION_NOMBRE)) {
			if (hayPubli) {
				if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& Configuracion.isMostrarGraficas()) {
					visibilidadPublicidad(View.GONE);
				} else {
					visibilidadPublicidad(View.VISIBLE);
				}
			}
			seleccionada = PREDICCION_ID;
		} else if (tabId.equalsIgnoreCase(ALERTAS_NOMBRE)) {
			visibilidadPublicidad(View.VISIBLE);
			seleccionada = ALERTAS_ID;
		} else if (tabId.equalsIgnoreCase(MAPAS_NOMBRE)) {
			visibilidadPublicidad(View.GONE);
			seleccionada = MAPAS_ID;
		}
	}

	/**
	 * Muestra u oculta la publicidad.
	 * 
	 * @param visibilidad
	 *            Visible o no.
	 */
	private void visibilidadPublicidad(final int visibilidad) {
		// Frames never made visible by aniadePublicidad stay hidden, because hayPubli is false for
		// them.
		if (frame != null && hayPubli) {
			frame.setVisibility(visibilidad);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == boton_configurar) {
			mostrarSetup();
		}
	}

	/**
	 * Obtiene del todo el número de alertas y lo muestra.
	 * 
	 * @param cantidad
	 *            Número de alertas.
	 */
	public final void setCantidadAlertas(final int cantidad) {
		// The static count is stored even when the badge view is missing, so a later rebuild can
		// show it.
		ActivityTiempoAbstract.cantidad_alertas = cantidad;
		final TextView texto = findViewById(alertas_cantidad);
		if (texto != null) {
			// Zero or a negative count hides the badge and resets its text to "0".
			if (cantidad > 0) {
				texto.setText(Integer.toString(cantidad));
				texto.setVisibility(View.VISIBLE);
			} else {
				texto.setText("0");
				texto.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hago la llamada a la actividad de las opciones.
	 * 
	 */
	public final void mostrarSetup() {
		startActivityForResult(
				new Intent(getPackageContext(), getOpcionesActivity()), 0);
	}

	/**
	 * Hago la llamada a la actividad inicial.
	 */
	private void mostrarVentanaInicial() {
		startActivityForResult(
				new Intent(getPackageContext(), getInicialActivity()), 0);
	}

	@Override
	public void onActivityResult(final int peticion, final int respuesta,
			final Intent datos) {
		// A "cerrar" extra set to true closes the screen and cancels any pending restart, so the
		// block below is skipped.
		if (datos != null && datos.hasExtra("cerrar")
				&& datos.getBooleanExtra("cerrar", true)) {
			finish();
			Configuracion.setReiniciarTiempo(false);
		}
		// After options change, every forecast and clock widget is refreshed before the activity
		// is relaunched.
		if (Configuracion.isReiniciarTiempo()) {
			SQLiteDatabase db = DB.iniciar(this);
			if (db != null) {
				Cursor resultados = db.rawQuery(
						"SELECT id FROM widgets", new String[] {});
				while (resultados.moveToNext()) {
					actualizarWidget(resultados.getInt(0), true);
				}
				resultados.close();
				resultados = db.rawQuery(
						"SELECT id FROM widgetsReloj", new String[] {});
				while (resultados.moveToNext()) {
					actualizarWidget(resultados.getInt(0), true);
				}
				resultados.close();
				db.close();
			}
			restart();
		}
	}

	/**
	 * Reiniciar el activity.
	 */
	private void restart() {
		finish();
		// Passes the current tab as "actividad", which onCreate reads for a fresh start.
		final Intent intent = new Intent(getPackageContext(), getTiempoActivity());
		intent.putExtra("actividad", seleccionada);
		startActivity(intent);
	}

	/**
	 * Esta actividad ya está inicialziada.
	 * 
	 * @return Actividad iniciada.
	 */
	public static final ActivityTiempoAbstract getYo() {
		// Returns the last created instance, or null before any onCreate.
		return yo;
	}

	private static final void setYo(final ActivityTiempoAbstract yo) {
		ActivityTiempoAbstract.yo = yo;
	}

	/**
	 * Obtiene que activity está seleccionada.
	 * 
	 * @return ID del Activity.
	 */
	public final int getSeleccionada() {
		return seleccionada;
	}

	public final void actualizada(final Localidad localidad,
			final boolean exito) {
		// Saves only on success, so a failed update leaves the stored locality as it was.
		if (exito) {
			localidad.guardar(this);
		}
	}

	/**
	 * Ocultar las pestañas.
	 * 
	 * @param ocultadas
	 *            Si lo están.
	 */
	public void ocultarPestanas(final int ocultadas) {
		// Expects a View visibility constant such as View.GONE.
		findViewById(R.id.fondo_sur).setVisibility(ocultadas);
	}

	private static void addLegacyOverflowButton(final Window window) {
		if (window.peekDecorView() != null) {
			try {
				// Reads the flag by reflection; where the field is missing or not accessible, the
				// call is ignored.
				window.addFlags(WindowManager.LayoutParams.class.getField(
						"FLAG_NEEDS_MENU_KEY").getInt(null));
			} catch (final NoSuchFieldException | IllegalAccessException e) {
			}
		} else {
			throw new RuntimeException(
					"Must call addLegacyOverflowButton() after setContentView()");
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		// Any result other than SUCCESS, even one the user could resolve, counts as unavailable.
		return resultCode == ConnectionResult.SUCCESS;
	}

	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		// An empty result means "register again": no id stored, or the id was stored under a
		// different versionCode (a missing version reads as Integer.MIN_VALUE).
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			return "";
		}

		return registrationId;
	}

	private SharedPreferences getGCMPreferences() {
		// Registration data is kept in its own private preferences file named after this class.
		return getSharedPreferences(ActivityTiempoAbstract.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	protected abstract Class<?> getOpcionesActivity();

	protected abstract Class<?> getInicialActivity();

	protected abstract Class<?> getPrediccionActivity();

	protected abstract Class<?> getAlertasActivity();

	protected abstract Class<?> getMapasActivity();

	protected abstract Context getPackageContext();

	protected abstract Class<?> getTiempoActivity();

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = getApplicationContext()
					.getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is treated as fatal.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground() {
		// Runs the blocking register call off the main thread. If register throws IOException,
		// nothing is sent or stored, so the next start finds an empty id and tries again.
		new AsyncTask() {
			protected Object doInBackground(final Object[] params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getYo());
					}
					regid = gcm.register(SENDER_ID);
					Configuracion.setIdRegistro(regid);
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the server.
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(final Object o) {
				super.onPostExecute(o);
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		// The "Z" pattern yields offsets like "+0530" or "-0800". Dropping the sign and dividing
		// by 100 keeps whole hours, so "+0530" gives 5 and "-0800" gives 8, which is sent as
		// "tz=-8". Minutes are discarded.
		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.ENGLISH);
		final String zonaHoraria = format.format(Calendar.getInstance().getTime());
		int tz = Integer.valueOf(zonaHoraria.substring(1)) / 100;
		String ids = "";
		// Joins the fixed localities' ids with commas and trims the final one, so ids 12 and 34
		// become "12,34"; with none the value stays empty.
		for (final Localidad loc : Localidades.getFijas()) {
			ids += loc.getId() + ",";
		}
		if (!ids.equals("")) {
			ids = ids.substring(0, ids.length() - 1);
		}
		final String url;
		if (zonaHoraria.charAt(0) == '-') {
			url = Paises.getPeticion() + "?tipo=12&plataforma=1&id=" + regid
					+ "&alertas=" + ids + "&tz=-" + tz;
		} else {
			url = Paises.getPeticion() + "?tipo=12&plataforma=1&id=" + regid
					+ "&alertas=" + ids + "&tz=" + tz;
		}
		PeticionURL.peticionXMLInterpretada(url);
	}

	private void storeRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is fine on the background thread.
		editor.commit();
	}

	/**
	 * Muestra errores de red u otros.
	 * 
	 */
	public void mostrarErrorConexion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.conexion_lenta))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						mostrandoAviso = false;
					}
				});
		// Set before show so calls to compruebaErrorConexion made meanwhile do not stack another
		// dialog.
		mostrandoAviso = true;
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Comrueba si avisa de los errores de conexión lenta y si no se muestra ningún otro ya.
	 */
	public void compruebaErrorConexion() {
		// Shows the warning only when the option is on and no warning is already open.
		if (Configuracion.isAvisoConexionLenta() && !mostrandoAviso) {
			mostrarErrorConexion();
		}
	}
	
	private class BuscadorIndexing extends BuscadorId {

		public BuscadorIndexing(String texto) {
			// Searches with the current request URL and country, using the id text from the deep
			// link.
			super(Paises.getPeticion(), texto, Paises.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador resultado) {
			// A null result leaves the deep-link state unchanged and loads no locality.
			if (resultado != null) {
				cargarLocalidadPorWeb(resultado);
			}
		}
		
	}

	/**
	 * Se descargan las alertas y se muestra el número si lo hubiera. Actualiza el warning.
	 * 
	 */
	private class CargarAlertas extends AlertasCarga {

		@SuppressWarnings("unchecked")
		protected void finalizacion(final ArrayList<Alertas> datos) {
			// Calls mostrarErrorConexion directly, without the mostrandoAviso check done in
			// compruebaErrorConexion.
			if (Configuracion.isAvisoConexionLenta()) {
				mostrarErrorConexion();
			}
			// Only the first element's count is used for the badge; an empty list leaves the
			// current count.
			if (!datos.isEmpty()) {
				setCantidadAlertas(datos.get(0).getCantidad());
			}
		}
	}

}
