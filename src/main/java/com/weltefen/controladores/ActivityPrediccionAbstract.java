/*
 * Shows a locality's weather forecast in one of two ways. Normally it uses a flipper with three
 * screens: a list of days (position 0), a list of hours (1) and a pager of per-day detail lists
 * (2). In landscape it can instead show a full-screen Grafica chart, but only when charts are
 * enabled, a locality with a loaded forecast already exists and
 * ActivityTiempoAbstract.getYo().getSeleccionada() is 0. onResume picks the default locality and
 * calls recargar. recargar registers the activity as the forecast's delegate, asks for a reload
 * and builds the current screen; recargada rebuilds that screen when a reload finishes. The day
 * and hour lists come from the Configuracion caches, or are rebuilt from the forecast with AdView
 * rows mixed in as Publicidad dictates. Static fields outlive the activity, so a new instance
 * after a rotation can reuse the locality and restore the detail list's scroll position.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.weltefen.R;
import com.weltefen.grafica.Grafica;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.MySliding;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ValidFragment")
public abstract class ActivityPrediccionAbstract extends FragmentActivity implements View.OnClickListener,
		PrediccionDelegate, SwipeRefreshLayout.OnRefreshListener {

	private static final int OPCION_GPS = R.id.gps;
	private static final int IMAGENFIJAR = R.id.image_favorito;
	private static final int SWITCHER = R.id.switcher;
	private static final int LISTA_DIAS = R.id.lista_dias;
	private static final int LISTA_HORAS = R.id.lista_horas;
	private static final int TEXTOLOCALIDAD = R.id.localidad;
	private static final int TEXTO_SENSACION = R.id.sensacion;
	private static final int BOTONVOLVER = R.id.volver;
	private static final int PAGER_DETALLES = R.id.pager;
	private static final int BOTON_COMPARTIR = R.id.compartir;

	/**
	 * Orientation recorded in onResume and compared in onDestroy to tell a rotation from a real
	 * teardown.
	 */
	private static int orientacion;
	private static ListView lista;
	/**
	 * Static, so onCreate sees the locality of the previous instance before onResume sets it; on a
	 * first launch it is null, which rules out chart mode.
	 */
	private static Localidad localidad = null;
	/**
	 * Set in onDestroy when the orientation changed and cleared at the end of onResume; while it
	 * is true, recargar restores saltoList on the detail screen.
	 */
	private static boolean cambiaOrientacion = false;
	/**
	 * Row to select in the current detail page: the first visible row saved in onDestroy on
	 * rotation, or the row decoded from a clicked id in inicializarDetallesDiasConSalto.
	 */
	private static int saltoList = 0;

	/**
	 * Index of the day shown on the hours and detail screens; the pager listener keeps it in sync
	 * with swipes.
	 */
	private int diaActual = 0;
	/**
	 * Flipper screen: 0 days, 1 hours, 2 detail pager; changed only through setPosicionFlipper,
	 * which clamps negatives to 0.
	 */
	private int posicionFlipper = 0;
	private ViewFlipper flipper;
	private Resources recursos;
	private Tracker tracker;
	private MenuBuscadorFragment buscador;
	private MySliding mSlidingLayout;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Day screen rows in order: optional ad, the current Hora, optional ad, the Dia objects with
	 * block ads inserted among them, optional final ad.
	 */
	private final ArrayList<Object> diasAlmacenados = new ArrayList<Object>();
	/**
	 * Hour screen rows: each Dia header followed by its non-stale hours, with block ads inserted.
	 */
	private final ArrayList<Object> horasAlmacenados = new ArrayList<Object>();
	private ArrayAdapter<Object> adaptador_dia;
	private ArrayAdapter<Object> adaptador_hora;
	private ViewPager pager;
	private AdapterDetallePager adaptador_detalle_pager;
	/**
	 * True while the chart popup inside marco_sombreado is open; Back and the popup click close
	 * it.
	 */
	private boolean desplegadoGrafico = false;
	/**
	 * Decided once in onCreate. When true, the prediccion layout is never inflated, so flipper,
	 * buscador, swipeLayout and the lists stay null and the code paths below guard against it.
	 */
	private boolean modoGrafico = false;

	/**
	 * Next index into adView to reuse. It is reset only in preparaObjetoDias, so rebuilds reuse
	 * the same AdView objects in order and horas() continues after the ones used by the day list.
	 */
	private int publicidad_i;
	/**
	 * Every AdView created by this instance; they are destroyed in onDestroy unless the activity
	 * is being recreated for a rotation.
	 */
	private ArrayList<AdView> adView;

	protected abstract Context getPackageContext();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = EasyTracker.getInstance(this);
		recursos = getResources();

		// Chart mode needs a non-portrait orientation, charts enabled, a locality already holding
		// a forecast and getSeleccionada() equal to 0.
		modoGrafico = recursos.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
				&& Configuracion.isMostrarGraficas() && localidad != null
				&& localidad.getPrediccion() != null && ActivityTiempoAbstract.getYo().getSeleccionada() == 0;

		if(!modoGrafico) {
			setContentView(R.layout.prediccion);

			// The layout may lack the sliding pane, which is why every later use of mSlidingLayout
			// checks for null.
			mSlidingLayout = findViewById(R.id.pane_prediccion);
			if (mSlidingLayout != null) {
				// Semi-transparent black fade over the content while the search pane is open.
				mSlidingLayout.setSliderFadeColor(0x80000000);
				mSlidingLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

					@Override
					public void onPanelOpened(View panel) {
					}

					@Override
					public void onPanelClosed(View panel) {
						// Closing the pane takes the focus off the search field.
						buscador.getTextView().clearFocus();
					}

					@Override
					public void onPanelSlide(View panel, float slideOffset) {
					}
				});
			}
			// coloca el menu buscador
			buscador = new MenuBuscadorFragment(this);
			// The search menu is put into the side pane; buscador is used later by
			// inicializarDias, recargada, the GPS option and onDestroy.
			getSupportFragmentManager().beginTransaction().replace(R.id.pane_opciones, buscador, "buscador").commit();

			// A fresh start takes the screen persisted in Configuracion; a recreation takes the
			// screen and day from the saved bundle.
			if (savedInstanceState == null) {
				setPosicionFlipper(Configuracion.getPosicionFlipper());
			} else {
				setPosicionFlipper(savedInstanceState.getInt("posicionFlipper"));
				diaActual = savedInstanceState.getInt("diaActual");
			}
			if (adView == null) {
				adView = new ArrayList<AdView>();
			}

			// The refresh gesture calls onRefresh.
			swipeLayout = findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(this);

			flipper = findViewById(SWITCHER);
			// setPosicionFlipper above ran while flipper was still null, so the saved position is
			// applied to the view here.
			flipper.setDisplayedChild(posicionFlipper);

			pager = findViewById(PAGER_DETALLES);
			// Only layouts that contain the detail pager get its adapter; the code that jumps to
			// screen 2 assumes it exists.
			if (pager != null) {
				adaptador_detalle_pager = new AdapterDetallePager();
				pager.setAdapter(adaptador_detalle_pager);
				pager.setOnPageChangeListener(new miOnPageChangeListener());
			}

			lista = findViewById(LISTA_DIAS);

			// Each of these buttons may be absent from the current layout, so only the ones found
			// are wired to onClick.
			final int[] botonesId = {R.id.acceso_buscador, BOTON_COMPARTIR, R.id.grafico};
			for (final int botonId : botonesId) {
				View boton = findViewById(botonId);
				if (boton != null) {
					boton.setOnClickListener(this);
				}
			}
		} else {
			// Chart mode charts each day with more than two hours, plus the first day (index 0)
			// whatever its hour count.
			Prediccion prediccion = localidad.getPrediccion();
			if (prediccion != null) {
				ArrayList<Dia> diasBuenos = new ArrayList<>();
				for(Dia d:prediccion.getDias()){
					if (d.getCantidadHoras() > 2 || d.getIndice() == 0) {
						diasBuenos.add(d);
					}
				}
				Grafica grafica = new Grafica(this, diasBuenos, localidad.getNombre());
				setContentView(grafica);
				tracker.set(Fields.SCREEN_NAME, "Grafica");
				tracker.send(MapBuilder.createAppView().build());
			}
		}
	}

	/**
	 * Clearing both caches forces inicializarDias and inicializarHoras to rebuild their rows from
	 * the new locality's forecast instead of reusing the old ones.
	 */
	public void muestraLocalidad(final Localidad localidad_) {
		setLocalidad(localidad_);
		cierraMenu();
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		recargar();
	}

	private void cierraMenu() {
		if (mSlidingLayout != null) {
			mSlidingLayout.closePane();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// These two values let onCreate or onRestoreInstanceState reopen the same screen and day.
		outState.putInt("posicionFlipper", posicionFlipper);
		outState.putInt("diaActual", diaActual);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setPosicionFlipper(savedInstanceState.getInt("posicionFlipper"));
		diaActual = savedInstanceState.getInt("diaActual");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The localities are loaded in the foreground if none are known. setLocalidad ignores a
		// null default, so the previous locality stays in that case.
		if (Localidades.get().isEmpty()) {
			Localidades.cargaEnPrimerPlano(this);
		}
		setLocalidad(Localidades.predeterminada(this));
		// Chart mode has no lists to fill.
		if(!modoGrafico) {
			recargar();
		}
		// Cleared after recargar has used it, so only the first reload after a rotation restores
		// the scroll position.
		cambiaOrientacion = false;
		orientacion = recursos.getConfiguration().orientation;
	}

	@Override
	public void onPause() {
		if (mSlidingLayout != null) {
			mSlidingLayout.closePane();
		}
		try {
			// Any exception from clearing the fragment manager's list is ignored so that the pause
			// always continues.
			getSupportFragmentManager().getFragments().clear();
		} catch(Exception e) {}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A rotation is detected by comparing with the orientation recorded in onResume. On
		// rotation the ads are kept and, on the detail screen, the first visible row of the
		// current day's page is saved in static saltoList for the next instance. Otherwise every
		// AdView is destroyed.
		cambiaOrientacion = orientacion != recursos.getConfiguration().orientation;
		if (cambiaOrientacion) {
			if(posicionFlipper == 2 && pager != null && adaptador_detalle_pager != null){
				ListView lista = adaptador_detalle_pager.getElementoLista(diaActual);
				if(lista != null) {
					saltoList = lista.getFirstVisiblePosition();
				}
			}
		} else if (adView != null) {
			for (final AdView av : adView) {
				av.destroy();
			}
		}
		if (buscador != null) {
			// Stops any GPS search the search menu started.
			buscador.paraGps();
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_principal, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		// The full-screen chart has no search pane to locate from.
		if (item.getItemId() == OPCION_GPS && !modoGrafico) {
			Notificaciones.corta(recursos.getString(R.string.buscando_gps), getApplicationContext());
			buscador.lanzaGps();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// In chart mode flipper is null, so Back takes the delayed-close path.
		if (!isFinishing()){
			if(flipper != null) {
				switch (flipper.getDisplayedChild()) {
				//si se ha pulsado atras en pantalla principal se sale de la aplicacion
				case 0:
					// On the day screen, Back first closes an open search pane, then an open chart
					// popup, and only then leaves.
					if (mSlidingLayout != null && mSlidingLayout.isOpen()) {
						mSlidingLayout.closePane();
					} else {
						if(!desplegadoGrafico) {
							Util.cerrarConRetardo(ActivityPrediccionAbstract.this);
						} else {
							// While the chart popup is open, Back closes it as a tap on its shade
							// does, instead of leaving the app.
							onClick(findViewById(R.id.marco_sombreado));
						}
					}
					break;
				// Screens 1 and 2 step back one screen.
				case 1:
				case 2:
					retrocedePantalla();
					break;
				default:
					this.finish();
				}
			} else {
				Util.cerrarConRetardo(ActivityPrediccionAbstract.this);
			}
		}
	}

	/**
	 * Captura los eventos de los botones que hemos registrado anteriormente y
	 * los interpreta para realizar una acción.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View vista) {
		// Besides fixed view ids, this handler decodes ids above 10000 and negative ids that
		// encode a target row or day.
		int id = vista.getId();

		if (id == BOTONVOLVER) {
			retrocedePantalla();
		} else if (id == R.id.acceso_buscador || (id == R.id.cabecera && ((TextView) findViewById(R.id.fecha)).getText().equals(""))) {
			mSlidingLayout.openPane();
		} else if (id == IMAGENFIJAR) {
			// Toggles whether the locality is pinned, reorders the localities around it, updates
			// the icon, saves the change and refreshes the search list.
			localidad.establecerFija(!localidad.isFija());
			Localidades.ordenar(localidad);
			findViewById(IMAGENFIJAR).setSelected(localidad.isFija());
			Localidades.guardar(this);
			buscador.inicializar();
		} else if (id == TEXTO_SENSACION) {
			Notificaciones.corta(recursos.getString(R.string.sensacion), this);
		} else {
			// The chart button toggles the popup flag. On opening with a locality the chart is
			// drawn and the handler returns; otherwise the id matches none of the branches below,
			// so only the flag changes.
			if(id == R.id.grafico){
				desplegadoGrafico = !desplegadoGrafico;
				if(desplegadoGrafico && localidad != null) {
					muestraGrafica();
					return;
				}
			}
			// A tap on the shade hides the popup and drops the chart view, so the next opening
			// adds a fresh chart at child 0.
			if(id == R.id.marco_sombreado) {
				ViewGroup popGrafica = findViewById(R.id.marco_sombreado);
				popGrafica.setVisibility(View.GONE);
				desplegadoGrafico = false;
				popGrafica.removeAllViews();
			} else if (id == BOTON_COMPARTIR){
				compartirPrediccion();
			} else if (id > 10000) {
				tracker.set(Fields.SCREEN_NAME, "Detalle Horas Ampliado");
				tracker.send(MapBuilder.createAppView().build());
				Analytics.trackCustomVar(Analytics.DETALLE_AMPLIADO_TIPO, Analytics.DETALLE_AMPLIADO_NOMBRE, id);
				inicializarDetallesDiasConSalto(id);
				modificaFlipper(R.anim.horas_in, R.anim.dias_out, 2);
			} else if (id < 0) {
				navegaPosicionHoras(-id - 1);
				modificaFlipper(R.anim.horas_in, R.anim.dias_out, 1);
			}
		}
	}

	private void muestraGrafica() {
		// Uses the same day filter as chart mode, but takes the days from the current day rows,
		// skipping ads and the Hora row.
		ArrayList<Dia> diasBuenos = new ArrayList<>();
		ViewGroup popGrafica = findViewById(R.id.marco_sombreado);
		popGrafica.setVisibility(View.VISIBLE);
		// Making the shade clickable routes taps to the marco_sombreado branch of onClick, which
		// closes the popup.
		popGrafica.setOnClickListener(this);
		for(Object d:diasAlmacenados){
			if(d instanceof Dia) {
				if(((Dia) d).getCantidadHoras() > 2 || ((Dia) d).getIndice() == 0){
					diasBuenos.add((Dia)d);
				}
			}
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The top margin equals the chart button's height, so the chart sits below that button.
		lp.setMargins(20, findViewById(R.id.grafico).getHeight(), 20, 20);

		popGrafica.addView(new Grafica(this, diasBuenos, null));
		popGrafica.getChildAt(0).setLayoutParams(lp);
	}

	private void compartirPrediccion(){
		String subject;
		// Without a locality, or when it has no first day, the shared text is the alerts URL from
		// Paises.
		String cadena = Paises.getUrlAlertas();
		ActivityShareAbstract.setShareOrigen("prediccion");
		Analytics.trackCustomVar(Analytics.COMPARTIR_TIPO, Analytics.COMPARTIR_NOMBRE, ActivityShareAbstract.getShareOrigen());
		if(localidad == null){
			ActivityShareAbstract.setShareAsunto(cadena);
			ActivityShareAbstract.setShareCuerpo(cadena);
		} else {
			ActivityShareAbstract.setShareAsunto(localidad.getNombre());
			ActivityShareAbstract.setShareCuerpo(localidad.getUrl());
			// getPrediccion() is not checked for null here.
			Dia dia = localidad.getPrediccion().getDia(0);
			if(dia != null){
				String semana[] = recursos.getStringArray(R.array.semana);
				String meses[] = recursos.getStringArray(R.array.meses);
				// The weekday array is indexed with getDiaSemana() - 1, so a value of 1 selects
				// the first name.
				subject = semana[dia.getDiaSemana() - 1] + " " + String.format(recursos.getString(R.string.fecha),
						dia.getDia(), meses[dia.getMes()]);
				subject = subject + " , " + localidad.getNombre();
				cadena = subject;

				// The symbol is reduced modulo 20 before indexing the description array.
				cadena=cadena+". " + recursos.getStringArray(R.array.descripcion_simbolo)[dia.getSimbolo() % 20];

				// The minimum and maximum temperatures are converted to the user's unit and each
				// is suffixed with that unit's symbol from temperatura_simbolo.
				cadena=cadena+" " + String.format(recursos.getString(R.string.texto_compartir),
						Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(),
								Unidades.getUnidadTemperatura()))
								+ recursos.getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()],
						Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(),
								Unidades.getUnidadTemperatura()))
								+ recursos.getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()]);
				cadena=cadena+" " + localidad.getUrl();
			}
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The intent carries cadena both inside the formatted subject and as the body; the values
		// stored on ActivityShareAbstract are not used in this intent.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(recursos.getString(R.string.share_prediccion_subject), cadena));
		sendIntent.putExtra(Intent.EXTRA_TEXT, cadena);
		startActivity(Intent.createChooser(sendIntent, recursos.getString(R.string.share_titulo)));
	}
	
	/**
	 * vuelve a la pantalla anterior del flipper
	 */
	private void retrocedePantalla() {
		// From the detail screen it goes back to the hours, rebuilt for diaActual; from the hours
		// it goes back to the days and resets the day to 0. The flipper then moves back one step,
		// and setPosicionFlipper clamps a step below 0 to 0.
		if (posicionFlipper == 2) {
			// BOTONVOLVER serves here as a marker value that makes navegaPosicionHoras keep
			// diaActual rather than treat it as a day index.
			navegaPosicionHoras(BOTONVOLVER);
		} else {
			tracker.set(Fields.SCREEN_NAME, "Prediccion");
			tracker.send(MapBuilder.createAppView().build());
			Analytics.trackCustomVar(Analytics.LOCALIDAD_TIPO, Analytics.LOCALIDAD_NOMBRE, BOTONVOLVER);
			diaActual = 0;
		}
		modificaFlipper(R.anim.dias_in, R.anim.horas_out, posicionFlipper - 1);
	}
	
	private void modificaFlipper(int entrada, int salida, int posicion) {
		flipper.setInAnimation(this, entrada);
		flipper.setOutAnimation(this, salida);
		setPosicionFlipper(posicion);
		if(mSlidingLayout != null){
			// Swiping the search pane open is allowed only on the day screen.
			mSlidingLayout.setShouldSwipe(posicion == 0);
		}
	}
	
	/**
	 * prepara la pantalla de detalle por horas
	 */
	private void navegaPosicionHoras(final int i) {
		tracker.set(Fields.SCREEN_NAME, "Detalle horas");
		tracker.send(MapBuilder.createAppView().build());
		Analytics.trackCustomVar(Analytics.DETALLE_TIPO, Analytics.DETALLE_NOMBRE, i);
		// The marker value rebuilds the hours for the current day; any other value first becomes
		// the new diaActual.
		if (i == BOTONVOLVER) {
			inicializarHoras(diaActual);
		} else {
			diaActual = i;
			inicializarHoras(i);
		}
	}

	@Override
	public void onRefresh() {
		// Stays true when there is no forecast to reload, so the spinner stops at once. Otherwise
		// it holds the return value of the forced reload, and when that is false the spinner stays
		// until the delayed task below hides it after 5 seconds.
		boolean completa = true;
		// comprobamos si la localidad tiene ya la prediccion cargada
		if (localidad != null && localidad.getPrediccion() != null) {
			completa = localidad.getPrediccion().recargar(this, Paises.getPeticion(), true);
			// oculta el indicador de recarga pasado un tiempo maximo
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
				}
			}, 5000);
		}
		if(completa) {
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * inicilizarDias
	 * inicializamos los días global
	 */
	private void inicializarDias() {
		// Fills the header, then takes the cached day rows, building them only when the cache is
		// empty.
		inicializarCabecera();
		diasAlmacenados.clear();
		diasAlmacenados.addAll(Configuracion.getDias());
		if (diasAlmacenados.isEmpty()) {
			preparaObjetoDias();
		}
		// The adapter is created once, then reloaded with the new rows, pinned state and URL.
		if (adaptador_dia == null) {
			adaptador_dia = new AdapterDia(this, R.layout.prediccion_dia, diasAlmacenados, localidad.isFija(), localidad.getUrl());
		} else {
			((AdapterDia) adaptador_dia).setFija(localidad.isFija());
			((InterfaceAdaptadorDiaHora) adaptador_dia).recargar(diasAlmacenados, localidad.getUrl());
		}
		if(lista != null && !isFinishing()) {
			// The adapter is attached to the static list only once, since later rebuilds reload
			// the same adapter.
			if(lista.getAdapter() == null){
				lista.setDividerHeight(0);
				lista.setAdapter(adaptador_dia);
			}
		}
		buscador.refrescar();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void preparaObjetoDias(){
		// publicidad_i restarts at 0 so the AdViews from an earlier build are reused in the same
		// order.
		Publicidad publicidad = Publicidad.getInstancia(this);
		publicidad_i = 0;
		aniadePublicidad(diasAlmacenados, publicidad.isDiasActualAntes(), publicidad.getTamanoDiasActualAntes(), publicidad.getIdDiasActualAntes(), -1);

		Prediccion prediccion = localidad.getPrediccion();
		try {
			// A missing first day or current hour throws NullPointerException. In that case a
			// forced reload is requested and nothing is cached, so the next inicializarDias tries
			// again.
			final Hora hora = prediccion.getDia(0).getHora(Hora.horaActual());
			diasAlmacenados.add(hora);
			aniadePublicidad(diasAlmacenados, publicidad.isDiasActualDespues(), publicidad.getTamanoDiasActualDespues(), publicidad.getIdDiasActualDespues(), -1);
			obtenDiasDePrediccion(publicidad);
			aniadePublicidad(diasAlmacenados, publicidad.isDiasFinal(), publicidad.getTamanoDiasFinal(), publicidad.getIdDiasFinal(), -1);
			Configuracion.setDias(diasAlmacenados);
		} catch (NullPointerException e) {
			prediccion.recargar(this, Paises.getPeticion(), true);
		}
	}

	/**
	 * aniadePublicidad
	 * @param obj, donde introducir el adviw
	 * @param condicion, si se debe introducir
	 * @param tamanoPubli, tamano de anuncio
	 * @param idPubli, id publicidad
	 * @param indice, a partir de cual se inicializa
	 */
	private void aniadePublicidad(final ArrayList<Object> obj, final boolean condicion,
			final String tamanoPubli, final String idPubli, final int indice) {
		// An ad is added only when requested, online and given a non-empty unit id and size. The
		// size name maps to an AdSize, and any other name gives SMART_BANNER.
		if (condicion && Util.isOnline(this) && idPubli != null && !idPubli.equals("")
				&& tamanoPubli != null && !tamanoPubli.equals("")) {
			boolean online = Util.isOnline(this);
			try {
				if (online) {
					AdSize tamano;
					if (tamanoPubli.equals("BANNER")) {
						tamano = AdSize.BANNER;
					} else if (tamanoPubli.equals("MEDIUM_RECTANGLE") || tamanoPubli.equals("IAB_MRECT")) {
						tamano = AdSize.MEDIUM_RECTANGLE;
					} else if (tamanoPubli.equals("FULL_BANNER")) {
						tamano = AdSize.FULL_BANNER;
					} else if (tamanoPubli.equals("LEADERBOARD")) {
						tamano = AdSize.LEADERBOARD;
					} else {
						tamano = AdSize.SMART_BANNER;
					}

					AdView publi;
					// A reused AdView keeps the unit id and size it was created with; the values
					// passed in apply only to new views.
					if (publicidad_i < adView.size()) {
						publi = adView.get(publicidad_i);
					} else {
						try {
							publi = new AdView(this);
							publi.setAdUnitId(idPubli);
							publi.setAdSize(tamano);
							adView.add(publi);
						} catch (OutOfMemoryError e) {
							publi = null;
						}
					}
					if (publi != null) {
						publi.setBackgroundResource(R.drawable.ficha_menu);
						// A negative index appends; otherwise the ad is inserted at that index of
						// the list as it stands, so each insertion shifts the later positions. Any
						// exception, such as an index past the end, drops just that ad.
						if (indice < 0) {
							obj.add(publi);
						} else {
							obj.add(indice, publi);
						}
						publicidad_i++;
					}
				}
			} catch (final Exception e) {
				// no hacer nada
			}
		}
	}

	/**
	 * Obtenemos los dias de la prediccion para publicarla
	 * 
	 * @param publicidad
	 */
	private void obtenDiasDePrediccion(final Publicidad publicidad) {
		final ArrayList<Integer> listado = publicidad.getDiasBloques();
		Prediccion prediccion = localidad.getPrediccion();
		// The forecast is cleaned before its days are read.
		prediccion.limpiarPrediccion();
		Dia dia;

		final int tamanoDias = prediccion.getDias().size();
		int i = 0;
		for (i = 0; i < tamanoDias; i++) {
			dia = prediccion.getDias().get(i);
			// Each day's index is set to its position in the forecast; the chart filters and the
			// share text rely on index 0 being the first day.
			dia.setIndice(i);
			diasAlmacenados.add(dia);
		}
		// The position, size and unit id lists are read in parallel by the same i.
		for (i = 0; i < listado.size(); i++) {
			aniadePublicidad(diasAlmacenados, true, publicidad.getTamanoBloques().get(i),
					publicidad.getIdBloques().get(i), listado.get(i));
		}
	}

	private void inicializarDetallesDias(final Dia miDia) {
		ArrayList<Object> obj = new ArrayList<Object>();
		// One detail page holds one day: the Dia first, then its non-stale hours; pages are added
		// only when the detail layout exists.
		if (miDia != null) {
			// añadimos el dia en la primera posicion
			aniadirDiaHoras(obj, miDia);
			if (!obj.isEmpty() && findViewById(R.id.bloqueSecundario) != null) {
				aniadeNuevaLista(obj);
				adaptador_detalle_pager.notifyDataSetChanged();
			}
		}
	}

	private void aniadeNuevaLista(final ArrayList<Object> obj){
		ListView lista = new ListView(this);
		lista.setDividerHeight(0);
		// The rows are copied to an array, so callers can clear obj afterwards without emptying
		// the page.
		lista.setAdapter(new AdapterDetalle(this, R.id.bloqueSecundario, obj.toArray(new Object[obj.size()])));
		lista.setCacheColorHint(0);
		lista.setSelector(R.drawable.invisible);
		adaptador_detalle_pager.addLista(lista);
	}
	
	private void textoLabelLocalidad(final TextView textView) {
		if(textView != null && localidad != null){
			String cadena = localidad.getNombre();
			// Outside landscape, names longer than 18 characters are cut to 16 plus "...". For
			// example, a 20-character name is shown as 19 characters.
			if (cadena.length() > 18 && recursos.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				cadena = cadena.substring(0, 16) + "...";
			}
			textView.setText(cadena);
		}
	}

	private void inicializarDetallesDiasConSalto(final int i) {
		int j = 0;
		Object dia_hora;
		ArrayList<Object> obj = new ArrayList<Object>();
		textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));

		// The target page is the encoded day of month minus today's. For example, 21505 on the
		// 14th gives 15 - 14 = 1, the second page.
		diaActual = i % 10000 / 100 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		// A negative result means the day falls in the next month: on the 30th of a 30-day month,
		// encoded day 2 gives 2 - 30 = -28, and -28 + 30 = 2.
		if (diaActual < 0) {
			diaActual = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) + diaActual;
		}
		inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
		if (adaptador_detalle_pager != null) {
			// Pages are built from horasAlmacenados as last filled by inicializarHoras, and only
			// when the pager is empty.
			if(adaptador_detalle_pager.getCount() == 0){
				// The flat hours list is split into one page per day. A new page starts each time
				// a Dia header is met, so every page begins with its day followed by that day's
				// hours; the detail rows show no ads.
				for (j = 0; j < horasAlmacenados.size(); j++) {
					dia_hora = horasAlmacenados.get(j);
					if (dia_hora instanceof Dia) {
						if (!obj.isEmpty()) {
							aniadeNuevaLista(obj);
							obj.clear();
						}
					}
					if (!(dia_hora instanceof AdView)) {
						obj.add(dia_hora);
					}
				}
				// The last day's rows are flushed here, since no Dia header follows them.
				aniadeNuevaLista(obj);
				obj.clear();
				adaptador_detalle_pager.notifyDataSetChanged();
			}
		}
		pager.setCurrentItem(diaActual);
		// The row is offset by one because each page starts with its Dia header. For example, row
		// 5 of 21505 selects list position 6.
		saltoList = i % 100 + 1;
		adaptador_detalle_pager.getElementoLista(diaActual).setSelection(saltoList);
	}

	/**
	 * Metodo que obtiene todas las caracteristicas de un día, añadiendo los
	 * detalles de cada hora dependiendo de su cantidad.
	 * 
	 * @param miDia
	 * 
	 * @param obj
	 */
	private void aniadirDiaHoras(final ArrayList<Object> obj, final Dia miDia) {
		// Hours flagged as stale are left out; the Dia row always comes first.
		obj.add(miDia);
		for (final Hora h : miDia.getHoras()) {
			if (!h.isAnticuada()) {
				obj.add(h);
			}
		}
	}

	/**
	 * Rellena la lista de horas y la coloca en el dia indicado
	 */
	private void inicializarHoras(final int dia) {

		// The cached hour rows are reused unless the cache is empty, in which case horas()
		// rebuilds and caches them.
		horasAlmacenados.clear();
		horasAlmacenados.addAll(Configuracion.getHoras());
		if (horasAlmacenados.isEmpty()) {
			horas();
		}

		textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));
		
		// The detail controls of the hours layout are bound only when the adapter is first
		// created.
		if (adaptador_hora == null) {
			inicializaControlesDetalles(findViewById(R.id.includeHoras));
			adaptador_hora = new AdapterHora(this, R.layout.prediccion_hora, horasAlmacenados, localidad.getUrl());
		} else {
			((InterfaceAdaptadorDiaHora) adaptador_hora).recargar(horasAlmacenados, localidad.getUrl());
		}
		final ListView lista = findViewById(LISTA_HORAS);
		if (lista != null) {
			lista.setDividerHeight(0);
			lista.setAdapter(adaptador_hora);
			lista.setSelection(calculaSalto(dia));
		}
	}

	private int calculaSalto(final int dia) {
		// Counts the Dia headers until the requested one and returns its list position. For
		// example, [Dia, Hora, Hora, AdView, Dia, ...] with dia 1 gives 4. It returns 0 when there
		// are fewer days.
		int numeroDeDia = -1;

		for (final Object o : horasAlmacenados) {
			if (o instanceof Dia && ++numeroDeDia == dia) {
				return horasAlmacenados.indexOf(o);
			}
		}
		return 0;
	}

	private void horas() {
		if (localidad != null && localidad.getPrediccion() != null) {
			Prediccion p = localidad.getPrediccion();
			// publicidad_i is not reset here, so the hour list's ads take the AdViews after those
			// used by the day list, or new ones.
			Publicidad publicidad = Publicidad.getInstancia();
			p.limpiarPrediccion();

			ArrayList<Integer> listado = publicidad.getDiasHorasBloques();
			for (Dia d : p.getDias()) {
				aniadirDiaHoras(horasAlmacenados, d);
			}
			for (int i = 0; i < listado.size(); i++) {
				aniadePublicidad(horasAlmacenados, true, publicidad.getTamanoHorasBloques().get(i),
						publicidad.getIdHorasBloques().get(i), listado.get(i));
			}
			Configuracion.setHoras(horasAlmacenados);
		}
	}

	private void mostrarBuscador() {
		final TextView texto = findViewById(R.id.localidad_marco);
		// The empty date text is what lets a tap on the header open the search pane.
		texto.setText(R.string.seleccione_una_localidad);
		((TextView) findViewById(R.id.fecha)).setText("");
	}

	private void recargar() {

		// comprobamos si la localidad tiene ya la prediccion cargada
		if (localidad != null && localidad.getPrediccion() != null) {
			final Prediccion prediccion = localidad.getPrediccion();
			prediccion.setDelegate(this);
			// A non-forced reload is requested with this activity as delegate, so recargada
			// redraws the screen when it completes.
			prediccion.recargar(this, Paises.getPeticion(), false);
			// solo se muestra si la prediccion tiene dias validos
			if (prediccion.tieneDiasBuenos()) {
				inicializarDias();
				// The day list is always rebuilt; the hours or the detail pages are rebuilt only
				// when that screen is showing.
				if (posicionFlipper == 1) {
					inicializarHoras(diaActual);
				} else if (posicionFlipper == 2) {
					// The detail pages are emptied and rebuilt one per day. After a rotation the
					// saved row is selected again.
					adaptador_detalle_pager.limpia();
					adaptador_detalle_pager.notifyDataSetChanged();
					prediccion.limpiarPrediccion();
					textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));
					final ArrayList<Dia> dias = prediccion.getDias();
					for (final Dia miDia : dias) {
						inicializarDetallesDias(miDia);
					}
					inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
					adaptador_detalle_pager.notifyDataSetChanged();
					pager.setCurrentItem(diaActual);
					if(cambiaOrientacion){
						adaptador_detalle_pager.getElementoLista(diaActual).setSelection(saltoList);
					}
				}
			} else {
				textoLabelLocalidad((TextView) findViewById(R.id.localidad_marco));
			}
		} else {
			// When no locality is usable the search is shown. Otherwise compruebaLocalidades has
			// just set a locality, and recargar runs again expecting it to hold a forecast.
			if (compruebaLocalidades()) {
				mostrarBuscador();
			} else {
				recargar();
			}
		}
	}

	/**
	 * Comprueba las localidades guardadas y selecciona una con prediccion.
	 * Devuelve true si no hay ninguna localidad, o ninguna base de datos de la que leer su prediccion.
	 */
	private boolean compruebaLocalidades() {
		// The order of preference is: the default locality with a forecast, then the first saved
		// locality with a forecast, then the first locality with its forecast read from the
		// database.
		final ArrayList<Localidad> listaLocalidades = Localidades.get();
		boolean sinLocalidades;
		if (listaLocalidades == null || listaLocalidades.isEmpty()) {
			sinLocalidades = true;
		} else {
			sinLocalidades = false;
			final Localidad predeterminada = Localidades.predeterminada(this);
			if (predeterminada != null && predeterminada.getPrediccion() != null) {
				setLocalidad(predeterminada);
			} else {
				// cargamos el tiempo que tenemos
				// guardado para la localidad
				if (listaLocalidades.get(0).getPrediccion() != null) {
					setLocalidad(listaLocalidades.get(0));
				} else {
					// Neither has its forecast loaded: the first locality's is read from the database,
					// and recargar then reloads it; with no database the search is shown.
					final SQLiteDatabase db = DB.iniciar(this);
					sinLocalidades = db == null;
					if (db != null) {
						listaLocalidades.get(0).inicializarPrediccion(db);
						db.close();
						setLocalidad(listaLocalidades.get(0));
					}
				}
			}
		}
		return sinLocalidades;
	}

	/**
	 * Metodo q se encarga de crear la cabecera con la localidad, la fecha y
	 * el tramo horario actual
	 */
	private void inicializarCabecera() {
		textoLabelLocalidad((TextView) findViewById(R.id.localidad_marco));
		// getPrediccion() is not checked for null here; callers check it first.
		Dia dia = localidad.getPrediccion().getDia(0);
		if (dia != null) {
			final TextView fecha = findViewById(R.id.fecha);
			if (fecha != null) {
				String subtitulo = "";
				Hora hora, horaAnterior;
				// The subtitle shows the current time slot as "previous·current". When no previous
				// hour is found, the NullPointerException path makes the slot start at 00:00.
				int hactual = Hora.horaActual();
				hora = dia.buscarHora(hactual);
				if (hora != null && hora.getHora() != null) {
					try {
						horaAnterior = dia.buscarHoraAnterior(hactual);
						subtitulo = "  " + horaAnterior.getHora() + "\u00b7" + hora.getHora();
					} catch (final NullPointerException e) {
						subtitulo = "  00:00" + "\u00b7" + hora.getHora();
					}

				}
				fecha.setText(String.format(recursos.getString(R.string.fecha_default),
						dia.getSDia(), dia.getSMes(), dia.getSAno())
						+ subtitulo);
			}
		}
	}

	/**
	 * Recibe el aviso de que la prediccion se ha recargado y redibuja la
	 * pantalla que se esta mostrando.
	 */
	@Override
	public void recargada(final Prediccion prediccion, final boolean exito) {
		// On success the screen currently showing is redrawn. On the day screen, the day cache and
		// the detail pages are emptied as well, so a later jump rebuilds them.
		if (exito && !isFinishing()) {
			buscador.inicializar();
			if (posicionFlipper == 0) {
				Configuracion.getDias().clear();
				if (localidad.getPrediccion() != null) {
					inicializarDias();
					if (adaptador_detalle_pager != null) {
						adaptador_detalle_pager.limpia();
						adaptador_detalle_pager.notifyDataSetChanged();
					}
				}
			} else if (posicionFlipper == 1) {
				// Clearing the hour cache makes inicializarHoras rebuild the rows from the
				// reloaded forecast.
				Configuracion.getHoras().clear();
				inicializarHoras(diaActual);
			} else {
				Prediccion pred = localidad.getPrediccion();
				pred.limpiarPrediccion();
				// The detail pages are built again, one per day, in place of the old ones.
				adaptador_detalle_pager.limpia();
				for (final Dia miDia : pred.getDias()) {
					inicializarDetallesDias(miDia);
				}
				inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
				pager.setCurrentItem(diaActual);
			}
		}
		// A failed reload is reported to the search menu only when the forecast still has valid
		// days.
		if (!exito && prediccion != null && prediccion.tieneDiasBuenos()) {
			buscador.recargada(false);
		}
	}

	private void setPosicionFlipper(int posicionFlipper) {
		// Negative positions, such as 0 - 1 from retrocedePantalla, become 0.
		if (posicionFlipper < 0) {
			posicionFlipper = 0;
		}
		if (mSlidingLayout != null) {
			// The search pane responds only on the day screen.
			mSlidingLayout.setEnabled(posicionFlipper == 0);
		}

		this.posicionFlipper = posicionFlipper;
		// The position is persisted so that a fresh onCreate reopens the same screen.
		Configuracion.setPosicionFlipper(posicionFlipper);
		if (flipper != null) {
			this.flipper.setDisplayedChild(posicionFlipper);
		}
	}
	
	public void setLocalidad(Localidad localidad_) {
		// A null locality is ignored and the current one is kept; each accepted locality passes
		// its URL to ActivityTiempoAbstract's ad setup.
		if (localidad_ != null){
			localidad = localidad_;
			ActivityTiempoAbstract.getYo().aniadePublicidad(localidad.getUrl());
		}
	}

	private class miOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(final int position) {
			// diaActual is kept equal to the visible page, so Back and reloads return to the same
			// day.
			diaActual = position;
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		}
	}

	/**
	 * Looks up the controls within the given included layout, so that copy's name label and its
	 * back and share buttons get set up and wired to onClick.
	 */
	private void inicializaControlesDetalles(View vista){
		if(vista != null) {
			textoLabelLocalidad((TextView) vista.findViewById(TEXTOLOCALIDAD));
			View boton = vista.findViewById(BOTONVOLVER);
			if (boton != null) {
				boton.setOnClickListener(this);
			}
			boton = vista.findViewById(BOTON_COMPARTIR);
			if (boton != null) {
				boton.setOnClickListener(this);
			}
		}
	}
}
