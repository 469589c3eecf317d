/*
 * Turns an AutoCompleteTextView into a debounced locality search. Each text change of three or
 * more characters without a comma schedules a search 500 ms later on a Handler, and keys typed
 * within 500 ms of the previous one push the search back. The delayed Runnable starts a
 * HiloBuscador request built from Paises. That task calls back procesoTerminado, which fills a new
 * adapter with "name, province" lines, shows the drop-down and keeps the results for
 * getLocalidadesCompletadas. hiloActual holds the latest task, so a new keystroke can stop it
 * while it runs.
 */
package com.weltefen.utiles;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.weltefen.R;
import com.weltefen.controladores.AdapterAutoCompletar;
import com.weltefen.prediccion.BuscadorDelegate;
import com.weltefen.prediccion.ResultadoBuscador;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BuscadorTextView extends AutoCompleteTextView implements BuscadorDelegate{
	private ArrayAdapter<String> adapter;
	private Context contexto;
	
	/** Momento de la última pulsación */
	private long ultimaPulsacion;
	
	/** Cadena a buscar */
	private CharSequence cadenaBuscador = "";
	
	/** Localidades Completadas en el momento */
	private ResultadoBuscador[] localidadesCompletadas;
	
	/**
	 * Task started by the last delayed search, or null; procesoTerminado sets it back to null
	 * after a non-null result.
	 */
	private HiloBuscador hiloActual;
	
	/**
	 * Created with no arguments, so it is bound to the looper of the thread that builds the view,
	 * and the delayed searches run there.
	 */
	private Handler handler = new Handler();
	
	public BuscadorTextView(Context context) {
		super(context);
		init(context);
	}
	
	public BuscadorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public BuscadorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		contexto = context;
		
		setOnFocusChangeListener(new EditListener());
		setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_opcion_r));
		
		addTextChangedListener(getWatcher());
	}
	
	private void ocultaTeclado() {
		InputMethodManager imm =
				(InputMethodManager) contexto.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				this.getWindowToken(), 0);
	}
	
	/**
	 * Establece el evento que se realiza cuando el buscador gana o pierde el foco.
	 */
	private class EditListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				ocultaTeclado();
				// Losing focus hides the keyboard and restores the placeholder hint; gaining focus
				// clears it so the hint does not show while typing.
				setHint(contexto.getResources().getString(R.string.buscadorName));
			}
			else {
				setHint("");
			}
		}
	}

	private TextWatcher getWatcher() {
		return new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text with a comma, such as a chosen suggestion in the "name, province" form
				// built in procesoTerminado, triggers nothing: no stop, no new search and no
				// adapter reset.
				if (!s.toString().contains(",")) {
					// Para el posible hilo actual
					if (hiloActual != null && hiloActual.getStatus() == AsyncTask.Status.RUNNING) {
						// para makes HiloBuscador's result loop discard what it built, and
						// cancel(true) interrupts the background request and routes the end to
						// onCancelled instead of onPostExecute.
						hiloActual.para();
						hiloActual.cancel(true);
					}
					
					// Si hay tres o más caracteres
					if (s.length() >= 3) {
						// Pulsación de tecla
						long tiempoTemp = System.currentTimeMillis() - ultimaPulsacion;
						
						// Si no me han pulsado ninguna tecla desde hace 500 milisegundos
						if (tiempoTemp > 500) {
							// Example: a key 800 ms after the last one takes this branch and
							// schedules a search; a key 200 ms after takes the else branch, which
							// drops pending callbacks and schedules again, so the search runs 500
							// ms after the last key of a quick burst.
							cadenaBuscador = s;
							ultimaPulsacion = System.currentTimeMillis();
							
							// Se ejecuta la ultima búsqueda tras 500 milisegundos
							handler.postDelayed(autocompletar, 500);
						}
						// Me han pulsado una tecla
						else {
							// Resetear cualquier instancia si el usuario sigue pulsando
							handler.removeCallbacksAndMessages(null);
							
							// Se ejecuta la ultima búsqueda tras 500 milisegundos
							handler.postDelayed(autocompletar, 500);
							
							ultimaPulsacion = System.currentTimeMillis();				
						}
					}
					// Si hay menos de tres caracteres se limpia el autoComplete
					else {
						adapter = new AdapterAutoCompletar(contexto, android.R.layout.simple_list_item_1);
						setAdapter(adapter);
					}
				}
			}
			
		};
	}

	/**
	 * One shared instance, so each delayed search posted by the watcher runs
	 * comienzaAutocompletar.
	 */
	private final Runnable autocompletar = new Runnable() {
		public void run() {
			comienzaAutocompletar();
		}
	};

	private void comienzaAutocompletar() {
		// Stores the new task, or null when cadenaBuscador has fewer than three characters or
		// encoding failed, so the watcher's next stop check skips it.
		hiloActual = buscadorRapido();
	}
	
	private HiloBuscador buscadorRapido() {
		HiloBuscador buscador = null;

		// Checked again because cadenaBuscador is read when the delayed Runnable fires, not when
		// it was posted.
		if (cadenaBuscador.length() >= 3) {
			buscador = new HiloBuscador(this);
			
			try {
				// The URL is Paises.getPeticion() plus tipo=3, the URL-encoded text, the selected
				// country as p, and v=3; e.g. the text "San Jo" is sent as texto=San+Jo.
				buscador.execute(Paises.getPeticion() +
						"?tipo=3&texto=" +
						URLEncoder.encode(cadenaBuscador.toString(), "UTF-8") +
						"&p=" +
						Integer.toString(Paises.getPaisSeleccionado()) +
						"&v=3");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected; if it ran, no task would start and null would be returned.
				e.printStackTrace();
			}
		}
		
		return buscador;
	}

	@Override
	public void procesoTerminado(ResultadoBuscador[] resultados) {
		// A null result, which HiloBuscador sends when the task is cancelled or stopped or the
		// reply has no elementos count, leaves the current suggestions, localidadesCompletadas and
		// hiloActual as they are.
		if (resultados != null && contexto != null) {
			CharSequence[] nombres = new CharSequence[resultados.length];
			CharSequence[] provincias = new CharSequence[resultados.length];
			
			// Passes the full array length, so every index of both arrays is filled from the
			// matching result.
			interpretaResultados(resultados, resultados.length, nombres, provincias);
			
			// Nombre y provincia concatenados para mostrar resultados.
			adapter = new AdapterAutoCompletar(contexto,
	               android.R.layout.simple_list_item_1);
			
			// Entry i joins nombres[i] and provincias[i], so adapter position i matches index i of
			// resultados, which is kept below as localidadesCompletadas.
			for (int i=0; i < nombres.length; ++i)
				adapter.add(nombres[i] + ", " + provincias[i]);
	
			setAdapter(adapter);
			
			showDropDownRetardo();
			
			localidadesCompletadas = resultados;
			
			hiloActual = null;
		}
	}

	/**
	 * Muestra el drop down solo si la actividad no se está cerrando.
	 */
	public void showDropDownRetardo() {
		// A context that is not an Activity never shows the drop-down.
		if ((contexto instanceof Activity) && !((Activity)contexto).isFinishing()) {
			showDropDown();
		}
	}
	
	private void interpretaResultados(ResultadoBuscador[] resultados, int length,
			CharSequence[] nombres, CharSequence[] provincias) {
		for (int i=0; i<length; i++) {
			// Expects at least length entries in resultados, none of them null.
			nombres[i] = resultados[i].getNombre();
			provincias[i] = resultados[i].getProvincia();
		}
	}

	public ResultadoBuscador[] getLocalidadesCompletadas() {
		return localidadesCompletadas;
	}
}
