/*
 * Shows the weather views of the app: animated static maps of a region, radar frames for a zone,
 * and a third mode that shows one image sized to that image's own proportions. cambioGeneral
 * starts each selection, and cambiaMenu picks the mode. For maps and radar it builds a
 * MapaMeteorologico with this activity as delegate and starts a download. The callbacks descargado
 * and cargadoMapa then fill the seekbar and the view, and the stored frames are cycled once a
 * second by a Timer task that posts to the main-thread Handler. Selection, mode, zone and frame
 * index are static, so a recreated activity picks them up. A progress dialog with a 10 second
 * watchdog covers each load.
 */
package com.weltefen.controladores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltefen.R;
import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapaMeteorologico;
import com.weltefen.mapas.MapaMeteorologicoDelegate;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.radar.SatelitesDelegate;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.ImagenesCacheadas;
import com.weltefen.utiles.MySliding;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Paises;
import com.weltefen.utiles.TouchImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Subclasses supply only getPackageContext. The static fields below are shared by every instance,
 * and the setters write them too.
 */
public abstract class ActivityMapasAbstract extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MapaMeteorologicoDelegate, SatelitesDelegate {

    /**
     * Time in milliseconds of the back press that showed the exit toast. It is static, so the 3
     * second window carries over to a recreated instance.
     */
    private static long lastPress;
    /**
     * Null when the layout has no pane_mapas, which is why every use checks it first.
     */
    private static MySliding mSlidingLayout;
    /**
     * Orientation taken in onResume; onDestroy compares it with the current one to set
     * cambiaOrientacion.
     */
    private static int orientacion;

    /**
     * Index into Paises.getMapasActivos(), whose entry is then resolved through mapaDeMapas to a
     * base map drawable.
     */
    private static int lugarSeleccionado = 0;
    /**
     * Index into textos and the legend's image level; the header image uses this value plus one.
     */
    private static int tipoSeleccionado = 0;

    /**
     * Frame on screen and seekbar position; the animation, the seekbar and the download callbacks
     * all read and write it.
     */
    private static int indiceSeleccionado = 0;
    /**
     * True while the frame animation runs; it mirrors the selected state of the play button.
     */
    private static boolean marcha = false;
    private static final int imagenMapa = R.id.mapa;
    private static final int imagenLeyenda = R.id.leyenda;
    private static final int botonControl = R.id.control;
    private static final int seekbarProgreso = R.id.progreso;
    private static final int accesoBuscador = R.id.acceso_buscador;
    private static final int textoTitulo = R.id.localidad_marco;
    private static final int botonSetup = R.id.setup;
    /**
     * Radar index into Paises.getRadares() and Paises.getNombreRadares().
     */
    private static int zona = 0;
    /**
     * Set in onDestroy when the activity is torn down across a rotation, so the next cambioGeneral
     * keeps the maps already downloaded, once.
     */
    private static boolean cambiaOrientacion = false;
    /**
     * Mode 0 is the static maps and 1 is radar; any other value hides the seekbar and footer. Mode
     * 2 also centres the view and gets no watchdog, and -1 means no mode has been chosen yet.
     */
    private static int modo = -1;

    /**
     * Keys are drawable names as text, looked up with entries of Paises.getMapasActivos(). An
     * entry must match a key, since the Integer found is unboxed for setBackgroundResource.
     */
    private final static TreeMap<String, Integer> mapaDeMapas = new TreeMap<String, Integer>() {{
        put("R.drawable.mapa_espana", R.drawable.mapa_espana);
        put("R.drawable.mapa_alemania", R.drawable.mapa_alemania);
        put("R.drawable.mapa_francia", R.drawable.mapa_francia);
        put("R.drawable.mapa_inglaterra", R.drawable.mapa_inglaterra);
        put("R.drawable.mapa_italia", R.drawable.mapa_italia);
        put("R.drawable.mapa_portugal", R.drawable.mapa_portugal);
        put("R.drawable.mapa_chile_norte", R.drawable.mapa_chile_norte);
        put("R.drawable.mapa_chile_sur", R.drawable.mapa_chile_sur);
        put("R.drawable.mapa_europa", R.drawable.mapa_europa);
        put("R.drawable.mapa_canarias", R.drawable.mapa_canarias);
        put("R.drawable.mapa_argentina_norte", R.drawable.mapa_argentina_norte);
        put("R.drawable.mapa_argentina_sur", R.drawable.mapa_argentina_sur);
        put("R.drawable.mapa_brasil_amazonia", R.drawable.mapa_brasil_amazonia);
        put("R.drawable.mapa_brasil_este", R.drawable.mapa_brasil_este);
        put("R.drawable.mapa_brasil_sur", R.drawable.mapa_brasil_sur);
        put("R.drawable.mapa_mexico_oeste", R.drawable.mapa_mexico_oeste);
        put("R.drawable.mapa_mexico_este", R.drawable.mapa_mexico_este);
        put("R.drawable.mapa_honduras", R.drawable.mapa_honduras);
        put("R.drawable.mapa_colombia", R.drawable.mapa_colombia);
        put("R.drawable.mapa_usa_este", R.drawable.mapa_usa_este);
        put("R.drawable.mapa_usa_oeste", R.drawable.mapa_usa_oeste);
        put("R.drawable.mapa_canada_este", R.drawable.mapa_canada_este);
        put("R.drawable.mapa_canada_oeste", R.drawable.mapa_canada_oeste);
    }};
    /**
     * Made while the activity is constructed on the main thread, so work posted here can touch the
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * One background thread runs both the animation ticks and the watchdog. It is cancelled in
     * onDestroy, after which nothing more can be scheduled on it.
     */
    private final Timer t = new Timer();
    private MapaMeteorologico.AlmacenarMapas almacenar;
    private TouchImageView imageViewMapa;
    private ImageView imagenViewLeyenda;
    private TextView textoPie;
    private SeekBar progreso;
    private TextView titulo;
    private TimerTask scanTask;
    private String fecha = "";
    private String[] textos;
    private Resources recursos;
    private ProgressDialog cargando;
    private boolean isTablet;
    /**
     * Set by the watchdog before it dismisses the dialog. The dismiss listener turns it into one
     * connection error toast and clears it.
     */
    private boolean agotado;
    private LimitePeticion limite;
    private ViewGroup.LayoutParams lp;
    private MapaMeteorologico.DescargarMapas descargarMapas;
    private MapaMeteorologico mapa_actual;
    private Paint p;
    /**
     * From API 14 on, the frame's hour is drawn onto the seekbar thumb; below that it is appended
     * to the footer text.
     */
    private boolean horaEnThumb;
    private Display display;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating the layout is retried once after a garbage collection if it runs out of memory
        // or fails with any runtime error; a second failure propagates.
        try {
            setContentView(R.layout.mapas);
        } catch (final OutOfMemoryError | InflateException e) {
            System.gc();
            setContentView(R.layout.mapas);
        } catch (RuntimeException e) {
            System.gc();
            setContentView(R.layout.mapas);
        }

        recursos = getResources();
        cargando = new ProgressDialog(this);
        // Not cancelable, so only code closes it: acabadaCargaMapaIndividual, the watchdog or
        // onDestroy.
        cargando.setCancelable(false);
        cargando.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal caused by the watchdog has this flag set; a normal finish
                // dismisses quietly.
                if (agotado) {
                    Notificaciones.corta(recursos.getString(R.string.error_conexion), getPackageContext());
                    agotado = false;
                }
            }
        });

        isTablet = recursos.getBoolean(R.bool.isTablet);

        mSlidingLayout = findViewById(R.id.pane_mapas);
        // Half-transparent black over the content while the pane slides.
        if (mSlidingLayout != null) mSlidingLayout.setSliderFadeColor(0x80000000);

        // Restores the selection after recreation. On a first start only the type and zone are
        // reset, so place, mode and index keep the static values left by an earlier instance.
        if (savedInstanceState != null) {
            tipoSeleccionado = savedInstanceState.getInt("tipo");
            setLugarSeleccionado(savedInstanceState.getInt("lugar"));
            modo = savedInstanceState.getInt("modo", 0);
            zona = savedInstanceState.getInt("zona", 0);
            indiceSeleccionado = savedInstanceState.getInt("progreso", 0);
        } else {
            tipoSeleccionado = 0;
            zona = 0;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.pane_opciones_mapas, new OpcionesGeneralFragment(this), "opciones").commit();

        // Disk cache of 10 * 1024 * 1024 = 10485760 bytes, storing PNG.
        Configuracion.setImagenesCacheadas(new ImagenesCacheadas(10L * 1024 * 1024, Bitmap.CompressFormat.PNG, 1));

        textoPie = findViewById(R.id.texto_pie);
        final Calendar fech = Calendar.getInstance();
        // The footer shows today's date until a frame brings its own.
        fecha = String.format(recursos.getString(R.string.fecha_default), new SimpleDateFormat("dd").format(fech.getTime()), new SimpleDateFormat("MM").format(fech.getTime()), fech.get(Calendar.YEAR));
        textoPie.setText(fecha);
        titulo = findViewById(textoTitulo);
        findViewById(botonControl).setOnClickListener(this);

        final View botonOpcion = findViewById(accesoBuscador);
        if (botonOpcion != null) {
            // On a tablet in landscape the search button is hidden and gets no listener.
            if (isTablet && (recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                botonOpcion.setVisibility(View.GONE);
            } else {
                botonOpcion.setOnClickListener(this);
            }
        }

        imageViewMapa = findViewById(imagenMapa);
        imagenViewLeyenda = findViewById(imagenLeyenda);
        findViewById(R.id.refresca).setOnClickListener(this);
        progreso = findViewById(seekbarProgreso);
        progreso.setOnSeekBarChangeListener(this);
        textos = recursos.getStringArray(R.array.mapas_tipos);
        // Starts stopped. No task exists yet, so nothing is cancelled.
        cambiarControl(false);

        DisplayMetrics metrics = new DisplayMetrics();
        display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        final int densidad = metrics.densityDpi;
        // Kept so ajustarImagen can resize the map view later through the same params object.
        lp = imageViewMapa.getLayoutParams();

        p = new Paint();
        // 480 dpi gives 3, 240 dpi gives 1.5 and 120 dpi gives 0.75.
        final float proporcionDensidad = (float) densidad / DisplayMetrics.DENSITY_DEFAULT;
        // 14 scaled by density, so 21 px at 240 dpi. The shadow is offset one scaled pixel upward.
        p.setTextSize(14 * proporcionDensidad);
        p.setShadowLayer(proporcionDensidad, 0, -proporcionDensidad, Color.BLACK);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(0xff8995a2);
        horaEnThumb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open pane. Only with the pane shut does it count toward leaving.
        if ((mSlidingLayout != null) && mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            long currentTime = System.currentTimeMillis();
            // A first press shows the toast; a second within 3000 ms clears the shared map list
            // and finishes.
            if ((currentTime - lastPress) > 3000) {
                Toast.makeText(this, getResources().getString(R.string.salida), Toast.LENGTH_LONG).show();
                lastPress = currentTime;
            } else {
                MapasMeteorologicosForm.limpiar();
                finish();
            }
        }
    }

    /**
     * Lets other code turn swiping of the sliding pane on or off; it does nothing when there is no
     * pane.
     */
    public void touchMode(boolean enable) {
        if (mSlidingLayout != null) {
            mSlidingLayout.setShouldSwipe(enable);
        }
    }

    /**
     * Sizes the map view to the ratio ancho/alto. In portrait it fills the display width, and
     * outside mode 1 both sides shrink by 5% steps until the height fits half the display less 20.
     * Example at ratio 1.36, width 1080 and height 1280: the limit is 620, the height goes 794,
     * 754, 716, 680, 646, 614, and the width ends near 836.
     */
    private void ajustarImagen(double ancho, double alto) {
        double anchoReal;
        double altoReal;
        double proporcion = ancho / alto;
        if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityTiempoAbstract.getYo().ocultarPestanas(View.VISIBLE);
            anchoReal = display.getWidth();
            altoReal = anchoReal / proporcion;
            if (modo != 1) {
                // Integer division: a display height of 1281 gives a limit of 640 - 20 = 620.
                while (altoReal > (display.getHeight() / 2 - 20)) {
                    altoReal *= 0.95;
                    anchoReal *= 0.95;
                }
            }
        } else {
            // On a tablet in landscape the height is the display height over 1.85 in mode 0, else
            // over 1.4. At 1200 that is 648, with width 881 for ratio 1.36. Phones use the full
            // height less 50 and hide the tabs to make room.
            if (isTablet) {
                ActivityTiempoAbstract.getYo().ocultarPestanas(View.VISIBLE);
                double umbral;
                if (modo == 0) {
                    umbral = 1.85;
                } else {
                    umbral = 1.4;
                }
                altoReal = (int) (display.getHeight() / umbral);
                anchoReal = altoReal * proporcion;
            } else {
                ActivityTiempoAbstract.getYo().ocultarPestanas(View.GONE);
                altoReal = display.getHeight() - 50;
                anchoReal = altoReal * proporcion;

            }
        }
        if (modo == 2) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        // Fractions are truncated when the sizes go into the layout params.
        lp.width = (int) anchoReal;
        lp.height = (int) altoReal;
        imageViewMapa.setLayoutParams(lp);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Cleared before inflating because this runs each time the menu is shown; otherwise items
        // would pile up.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_prediccion_detalle, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumido;
        // The setup item is handled by the tab host activity; anything else goes to the default
        // handling.
        if (item.getItemId() == botonSetup) {
            ActivityTiempoAbstract.getYo().mostrarSetup();
            consumido = true;
        } else {
            consumido = super.onOptionsItemSelected(item);
        }
        return consumido;
    }

    @Override
    protected void onResume() {
        orientacion = recursos.getConfiguration().orientation;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen stops the animation and cancels the task storing frames.
        cambiarControl(false);
        detenAlmacenamiento();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the animation, the dialog and the timer thread with its watchdog, then notes
        // whether a rotation caused this teardown.
        if (scanTask != null) {
            scanTask.cancel();
        }
        if (cargando != null) {
            cargando.cancel();
        }
        t.cancel();
        cambiaOrientacion = orientacion != recursos.getConfiguration().orientation;
        super.onDestroy();
    }

    public void closePane() {
        if (mSlidingLayout != null) {
            mSlidingLayout.closePane();
        }
    }

    private void ejecutarAnimacion() {
        // With frames present, schedules a tick every 1000 ms starting at once. The timer thread
        // only posts, so views change on the main thread. The count is checked again inside the
        // tick because the list can be cleared between ticks.
        if (MapasMeteorologicosForm.cantidad() > 0) {
            scanTask = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (MapasMeteorologicosForm.cantidad() > 0) {
                                // Clamps an index left over from a longer list: index 7 with 5
                                // maps becomes 2.
                                indiceSeleccionado = indiceSeleccionado % MapasMeteorologicosForm.cantidad();
                                final Mapa m = MapasMeteorologicosForm.getMapa(indiceSeleccionado);
                                if ((m != null) && m.isDescargado()) {
                                    try {
                                        actualizaVistas(m.getFecha(), m.getHora());
                                        pintaImagen(indiceSeleccionado, m);
                                        // Advances and wraps: with 5 maps the sequence is
                                        // 0,1,2,3,4,0. The index is only advanced when the current
                                        // map was drawn, so an undownloaded frame holds the
                                        // animation on that index while the maps are being stored.
                                        setIndiceSeleccionado((indiceSeleccionado + 1) % MapasMeteorologicosForm.cantidad());
                                    } catch (OutOfMemoryError ignore) {
                                        // After a memory failure the index is not advanced, so the
                                        // same frame is tried on the next tick.
                                        System.gc();
                                    }
                                } else if (almacenar != null && !almacenar.isCargando()) {
                                    // Storing is over: a frame that failed to download is passed over.
                                    setIndiceSeleccionado((indiceSeleccionado + 1) % MapasMeteorologicosForm.cantidad());
                                }
                            }
                        }
                    });
                }
            };
            t.schedule(scanTask, 0, 1000);
        } else {
            // Nothing to animate, so the play button is put back to stopped.
            cambiarControl(false);
        }
    }

    /**
     * Moves the seekbar to the current frame and refreshes the date and hour. fechaMapa must be
     * laid out as yyyyMMdd, since the footer is rebuilt from its day, month and year substrings.
     */
    private void actualizaVistas(String fechaMapa, String hora) {
        progreso.setProgress(indiceSeleccionado);
        if (!fecha.equals(fechaMapa)) {
            fecha = fechaMapa;
            textoPie.setText(String.format(recursos.getString(R.string.fecha_default), fecha.substring(6), fecha.substring(4, 6), fecha.substring(0, 4)));
        }
        if (horaEnThumb) {
            // The decoded resource is immutable, so a mutable ARGB_8888 copy is made for the
            // Canvas, one per call.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb).copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(thumb);
            // x centres the text's width. y is the middle of the bitmap minus half of (descent +
            // ascent); ascent is negative, so the glyphs sit centred vertically.
            c.drawText(hora, (thumb.getWidth() - p.measureText(hora)) / 2, (int) (c.getHeight() / 2 - ((p.descent() + p.ascent()) / 2)), p);
            progreso.setThumb(new BitmapDrawable(getResources(), thumb));
        } else {
            // Keeps the first 10 characters of the footer, the formatted date, and appends the
            // hour, so the footer must hold at least 10 characters.
            textoPie.setText(textoPie.getText().subSequence(0, 10) + " " + hora);
        }
    }

    /**
     * Uses the cached bitmap under key "mapa_" plus the index, such as "mapa_3", when caching is
     * on. Otherwise it decodes the stored file.
     */
    private void pintaImagen(int actual, Mapa m) {
        final String recortado = "mapa_" + actual;
        if (Configuracion.getImagenesCacheadas().isSeCachean() && Configuracion.getImagenesCacheadas().containsKey(recortado)) {
            imageViewMapa.setImageBitmap(Configuracion.getImagenesCacheadas().getBitmap(recortado));
        } else {
            imageViewMapa.setImageDrawable(Drawable.createFromPath(m.getRutaAlmacenado()));
        }
    }

    /**
     * Changes the map type: it starts a fresh download for the same place, updates the legend,
     * title and header levels, and rewinds to frame 0.
     */
    public void cambiaTipo(int pos) {

        tipoSeleccionado = pos;
        cambioDeMapa();
        imagenViewLeyenda.setImageLevel(pos);
        if (titulo != null) {
            titulo.setText(textos[pos]);
        }
        ((ImageView) findViewById(R.id.imagen_cabecera)).setImageLevel(pos + 1);
        setIndiceSeleccionado(0);
        progreso.setProgress(0);
    }

    /**
     * Changes the place: the base map behind the frames is swapped and the old frame cleared, so
     * no overlay shows on the wrong country while the download runs.
     */
    public void cambiaLocalizacion(int pos) {
        setLugarSeleccionado(pos);
        cambioDeMapa();
        imageViewMapa.resetCurrent();
        imageViewMapa.setBackgroundResource(mapaDeMapas.get(Paises.getMapasActivos()[pos]));
        imageViewMapa.setImageBitmap(null);
        setIndiceSeleccionado(0);
        progreso.setProgress(0);
    }

    /**
     * The dialog goes up and the stored files and shared list are cleared before the download
     * starts, so the new frames never mix with the old ones.
     */
    private void cambioDeMapa() {
        if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imagenViewLeyenda.setVisibility(View.VISIBLE);
        }
        ponEnEspera(recursos.getString(R.string.mapas_mapa));
        mapa_actual = new MapaMeteorologico(getLugarSeleccionado(), getTipoSeleccionado(), Paises.getPeticion());
        mapa_actual.setDelegate(this);
        eliminarMapasAlmacenados();
        MapasMeteorologicosForm.setAcabado(false);
        MapasMeteorologicosForm.limpiar();
        descargarMapas = mapa_actual.descargar();
    }

    /**
     * Storing is cancelled before deleting, so files are not written while the directory is
     * emptied. Nothing is removed before the first map object exists.
     */
    private void eliminarMapasAlmacenados() {
        detenAlmacenamiento();
        if (mapa_actual != null) {
            ContextWrapper cw = new ContextWrapper(getPackageContext());
            File dirImages = cw.getDir("Imagenes", Context.MODE_PRIVATE);
            // Deletes every file in the app's private Imagenes directory.
            for (File imagen : dirImages.listFiles()) {
                imagen.delete();
            }
            if (Configuracion.getImagenesCacheadas().getmDiskCache() != null) {
                Configuracion.getImagenesCacheadas().clearCache();
                Configuracion.getImagenesCacheadas().getDirectory().delete();
            }
        }
    }

    /**
     * The single switch for the animation: true schedules a new tick task, and false cancels the
     * one running.
     */
    private void cambiarControl(boolean estado) {
        marcha = estado;
        findViewById(botonControl).setSelected(estado);
        if (marcha) {
            ejecutarAnimacion();
        } else if (scanTask != null) {
            scanTask.cancel();
        }
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == botonControl) {
            // The play button toggles the animation.
            cambiarControl(!marcha);
        } else if (id == accesoBuscador) {
            cambiarControl(false);
            if (mSlidingLayout != null) {
                mSlidingLayout.openPane();
            }
        } else if (id == R.id.refresca) {
            cambiarControl(false);
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
            // Refresh repeats the current mode, type and zone. cambioGeneral then throws away the
            // stored maps unless a rotation flag is pending.
            cambioGeneral(modo, tipoSeleccionado, zona);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Grabbing the seekbar stops the animation, so the ticks do not fight the user's position.
        cambiarControl(false);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves load a frame; setProgress calls from code come with fromUser false and
        // do not loop back here.
        if (fromUser) {
            setIndiceSeleccionado(progress);
            fuerzaCarga(indiceSeleccionado);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Shows frame actual at once if it is downloaded. Otherwise it asks the storing task to fetch
     * that index on demand; with no map entry at all, the view is emptied too.
     */
    private void fuerzaCarga(int actual) {
        final Mapa m = MapasMeteorologicosForm.getMapa(actual);
        if (m != null) {
            actualizaVistas(m.getFecha(), m.getHora());
            if (m.isDescargado()) {
                try {
                    pintaImagen(actual, m);
                } catch (OutOfMemoryError ignore) {
                }
            } else {
                if (almacenar != null) {
                    almacenar.cargarMapaPeticionUsuario(actual);
                }
            }
        } else {
            if (almacenar != null) {
                almacenar.cargarMapaPeticionUsuario(actual);
            }
            imageViewMapa.setImageDrawable(null);
        }
    }

    /**
     * The seekbar maximum is count - 1, so its positions match list indexes: 12 maps give 0 to 11.
     */
    public void acabadaCargaMapaIndividual() {
        if (cargando != null) {
            cargando.dismiss();
        }
        if (mSlidingLayout != null) {
            mSlidingLayout.closePane();
        }
        progreso.setMax(MapasMeteorologicosForm.cantidad() - 1);
    }

    /**
     * Runs when a download ends. It warns if no static maps came back, marks the list finished,
     * closes the dialog and starts storing the frames. Radar then shows the latest frame and other
     * modes the first. With 8 radar frames the index is 7; an empty list gives -1, which is not
     * loaded.
     */
    public void descargado() {
        if (MapasMeteorologicosForm.getMapasEstaticos().isEmpty()) {
            Notificaciones.corta(recursos.getString(R.string.error_conexion), getApplicationContext());
        }
        ActivityTiempoAbstract.getYo().compruebaErrorConexion();
        MapasMeteorologicosForm.setAcabado(true);
        acabadaCargaMapaIndividual();
        almacenar = mapa_actual.almacenar(this);

        if (modo == 1) {
            indiceSeleccionado = (MapasMeteorologicosForm.cantidad() - 1);
            progreso.setProgress(indiceSeleccionado);
            if (indiceSeleccionado >= 0) {
                fuerzaCarga(indiceSeleccionado);
            }
        } else {
            indiceSeleccionado = 0;
            progreso.setProgress(0);
        }
    }

    /**
     * Only the frame on screen is redrawn; storing other indexes in the background must not make
     * the view jump.
     */
    public void cargadoMapa(final int indice) {
        if (indice == indiceSeleccionado) {
            final Mapa m = MapasMeteorologicosForm.getMapa(indice);
            if ((m != null) && m.isDescargado()) {
                try {
                    final Drawable mapa = Drawable.createFromPath(m.getRutaAlmacenado());
                    imageViewMapa.setImageDrawable(mapa);
                    actualizaVistas(m.getFecha(), m.getHora());
                } catch (OutOfMemoryError ignore) {
                }
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Saves the selection so onCreate and onRestoreInstanceState can bring it back.
        outState.putInt("lugar", getLugarSeleccionado());
        outState.putInt("tipo", getTipoSeleccionado());
        outState.putInt("modo", modo);
        outState.putInt("zona", zona);
        outState.putInt("progreso", indiceSeleccionado);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Sets the same fields that onCreate restored, again after onStart, with 0 as the default
        // for missing keys.
        tipoSeleccionado = savedInstanceState.getInt("tipo");
        setLugarSeleccionado(savedInstanceState.getInt("lugar"));
        modo = savedInstanceState.getInt("modo");
        zona = savedInstanceState.getInt("zona");
        indiceSeleccionado = savedInstanceState.getInt("progreso");
    }

    /**
     * Switches the screen to mode pos. Mode 0 draws static maps over a country base at ratio
     * 1.36:1, mode 1 shows radar at 1:1, and other modes hide the seekbar, footer, legend and
     * header.
     */
    private void cambiaMenu(int pos, int tipo, int zona) {
        cambiarControl(false);
        imageViewMapa.setImageDrawable(recursos.getDrawable(R.drawable.vacio));
        modo = pos;
        Analytics.trackCustomVar(Analytics.MAPAS_TIPO, Analytics.MAPAS_NOMBRE, modo);
        setZona(zona);
        imageViewMapa.resetCurrent();
        final ImageView imagenCabecera = findViewById(R.id.imagen_cabecera);
        if (pos == 0) {
            // A negative place index is clamped to 0, since it indexes the active maps array.
            if (lugarSeleccionado < 0) lugarSeleccionado = 0;
            mapa_actual = new MapaMeteorologico(lugarSeleccionado, tipo, Paises.getPeticion());
            mapa_actual.setDelegate(this);
            // If the shared list is already finished, such as after a rotation, the frames are
            // reused: the seekbar is rebuilt, storing restarts only when the cache is incomplete,
            // and the saved frame is redrawn.
            if (!MapasMeteorologicosForm.isAcabado()) {
                ponEnEspera(recursos.getString(R.string.mapas_mapa));
                descargarMapas = mapa_actual.descargar();
                progreso.setVisibility(View.VISIBLE);
                progreso.setProgress(0);
            } else {
                progreso.setMax(MapasMeteorologicosForm.getMapasEstaticos().size() - 1);
                progreso.setProgress(indiceSeleccionado);
                if (!MapasMeteorologicosForm.almacenadosMapasCache()) {
                    almacenar = mapa_actual.almacenar(this);
                }
                cargadoMapa(indiceSeleccionado);
            }
            tipoSeleccionado = tipo;
            imageViewMapa.setBackgroundResource(mapaDeMapas.get(Paises.getMapasActivos()[lugarSeleccionado]));
            if (titulo != null) {
                titulo.setText(textos[getTipoSeleccionado()]);
                titulo.setVisibility(View.VISIBLE);
            }
            ajustarImagen(1.36, 1.0);
            imagenCabecera.setSelected(true);
            imagenCabecera.setImageLevel(tipoSeleccionado + 1);
            imagenCabecera.setVisibility(View.VISIBLE);
            // The legend shows in portrait, or on a tablet in either orientation.
            if ((recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || recursos.getBoolean(R.bool.isTablet)) {
                imagenViewLeyenda.setVisibility(View.VISIBLE);
                imagenViewLeyenda.setImageLevel(tipoSeleccionado);
            }
            findViewById(R.id.layout_inferior).setVisibility(View.VISIBLE);
            textoPie.setVisibility(View.VISIBLE);
        } else {
            imageViewMapa.setBackgroundResource(0);
            if (pos == 1) {
                cambiaRadar(zona);
                ajustarImagen(1.0, 1.0);
                progreso.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_inferior).setVisibility(View.VISIBLE);
                textoPie.setVisibility(View.VISIBLE);
                // Radar keeps refresh wired to onClick.
                findViewById(R.id.refresca).setOnClickListener(this);
            } else {
                progreso.setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_inferior).setVisibility(View.GONE);
                textoPie.setVisibility(View.GONE);
            }
            imagenViewLeyenda.setVisibility(View.GONE);
            imagenCabecera.setVisibility(View.GONE);
        }
    }

    private void detenAlmacenamiento() {
        if (almacenar != null) {
            almacenar.cancel(true);
        }
    }

    /**
     * Loads radar zone pos. A missing name leaves a blank title, but pos must still be a valid
     * index into Paises.getRadares(). A finished list is reused and shown at its latest frame
     * instead of downloading again.
     */
    public void cambiaRadar(int pos) {
        zona = pos;
        String text = "";
        try {
            text = Paises.getNombreRadares()[pos];
        } catch (Exception ignored) {
        }
        titulo.setText(text);
        indiceSeleccionado = 0;
        mapa_actual = new MapaMeteorologico(Paises.getPeticion() + "?tipo=10&radar=", Paises.getRadares()[pos]);
        mapa_actual.setDelegate(this);
        if (!MapasMeteorologicosForm.isAcabado()) {
            ponEnEspera(recursos.getString(R.string.radares));
            descargarMapas = mapa_actual.descargar();
        } else {
            progreso.setMax(MapasMeteorologicosForm.getMapasEstaticos().size() - 1);
            if (!MapasMeteorologicosForm.almacenadosMapasCache()) {
                almacenar = mapa_actual.almacenar(this);
            }
            indiceSeleccionado = (MapasMeteorologicosForm.cantidad() - 1);
            progreso.setProgress(indiceSeleccionado);
            cargadoMapa(indiceSeleccionado);
        }
    }

    /**
     * The 10 second watchdog of the latest load dismisses the dialog and flags a timeout if a
     * download or store is still running; mode 2 gets no watchdog.
     */
    public void ponEnEspera(String cadena) {
        // Shown only while the activity is not finishing, since a dialog cannot be shown for an
        // activity on its way out.
        if (!isFinishing()) {
            cargando.show();
            // The layout is set after show(), then the message is filled in with the name of what
            // is loading.
            cargando.setContentView(R.layout.mi_progreso);
            ((TextView) cargando.findViewById(R.id.message)).setText(String.format(recursos.getString(R.string.cargando), cadena));
            if (modo != 2) {
                // A new load takes the place of the earlier one's watchdog, which would cut it short.
                if (limite != null) {
                    limite.cancel();
                }
                limite = new LimitePeticion();
                t.schedule(limite, 10000);
            }
        }
    }

    /**
     * Lets other code set the header title text directly.
     */
    public void cambiaTitulo(String cadena) {
        titulo.setText(cadena);
    }

    public void descargadoSatelite() {
        // A satellite download has ended; the tab host checks for connection errors.
        ActivityTiempoAbstract.getYo().compruebaErrorConexion();
    }

    /**
     * Closes the dialog and pane, then sizes the view to the satellite image's own proportions
     * before showing it. A null image leaves the view as it was.
     */
    public void descargadoSateliteImagen(Drawable imagenSatelite) {
        acabadaCargaMapaIndividual();
        if (imagenSatelite != null) {
            ajustarImagen(imagenSatelite.getMinimumWidth(), imagenSatelite.getMinimumHeight());
            imageViewMapa.setImageDrawable(imagenSatelite);
        }
    }

    /**
     * The static accessors below share the selection with code outside this activity; the setters
     * write the same static fields.
     */
    public static int getLugarSeleccionado() {
        return lugarSeleccionado;
    }

    public static void setLugarSeleccionado(int lugarSeleccionado) {
        ActivityMapasAbstract.lugarSeleccionado = lugarSeleccionado;
    }

    public static int getTipoSeleccionado() {
        return tipoSeleccionado;
    }

    private void setIndiceSeleccionado(int indiceSeleccionado) {
        ActivityMapasAbstract.indiceSeleccionado = indiceSeleccionado;
    }

    public void setZona(int zona) {
        ActivityMapasAbstract.zona = zona;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        ActivityMapasAbstract.modo = modo;
    }

    public int getZona() {
        return zona;
    }

    /**
     * Context used for toasts and for locating the private images directory.
     */
    protected abstract Context getPackageContext();

    /**
     * Entry point for any new mode, type or zone. After a rotation the existing maps are kept once
     * and the flag is cleared; otherwise the shared list, the storing task and the stored files
     * are all discarded first.
     */
    public void cambioGeneral(int posicion, int tipo, int zona) {
        if (!cambiaOrientacion) {
            MapasMeteorologicosForm.limpiar();
            detenAlmacenamiento();
            eliminarMapasAlmacenados();
        } else {
            cambiaOrientacion = false;
        }
        cambiaMenu(posicion, tipo, zona);
    }

    /**
     * Watchdog run on the timer thread ten seconds after ponEnEspera.
     */
    private class LimitePeticion extends TimerTask {
        public void run() {
            // A load that has already finished has dismissed the dialog, so only one still showing
            // can time out. Either a running storing task or a running download flags the timeout.
            if (cargando.isShowing()) {
                if (almacenar != null && almacenar.isCargando()) {
                    agotado = true;
                    cargando.dismiss();
                }
                if ((descargarMapas != null) && (descargarMapas.getStatus() == AsyncTask.Status.RUNNING)) {
                    agotado = true;
                    cargando.dismiss();
                }
            }
        }
    }

}
