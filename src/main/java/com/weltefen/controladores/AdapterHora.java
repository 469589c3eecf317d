/*
 * Builds the hourly forecast rows from a mixed list of Dia headers, Hora entries and AdView ads.
 * getView sorts each item by getItemViewType, then fills a header row or an hour row, or returns
 * the ad itself as the row. Header and hour rows share one layout and keep their looked-up views
 * in the tag for reuse. Hour rows pass their clicks to the context and get an id from their day
 * and their place in it.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.util.ArrayList;

/**
 * Adaptador de la lista por horas: cabeceras de día, filas de hora y filas de anuncio.
 */
final public class AdapterHora extends AdapterGeneral implements InterfaceAdaptadorDiaHora {

	private static final int layoutHora = R.layout.prediccion_hora;
	private static final int textoCabecera = R.id.dia;
	private static final int bloqueHora = R.id.bloque_hora;
	private static final int textoHora = R.id.hora;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int textoSimbolo = R.id.simbolo_descripcion;
	private final String manana;
	private final String string_hoy;

	/**
	 * Reads the today and tomorrow labels once, for completaDia.
	 */
	public AdapterHora(Context context, int textViewResourceId, ArrayList<Object> objects, String url) {
		super(context, textViewResourceId, objects, url);
		Resources recursos = contexto.getResources();
		manana = recursos.getString(R.string.manana);
		string_hoy = recursos.getString(R.string.hoy);
	}

	@Override
	public int getViewTypeCount() {
		// Must match the 0 to 2 range of getItemViewType, so a recycled view only reaches the
		// builder of its own kind and its tag has the type that builder casts to.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Dia: cabecera (0), AdView: anuncio (2), lo demás es una Hora (1).
		return (objetos.get(position) instanceof Dia) ? 0 : ((objetos.get(position) instanceof AdView) ? 2 : 1);
	}

	@Override
	public View getView(int position, View bloquePrincipal, ViewGroup parent) {
		int tipo = getItemViewType(position);
		if (tipo == 0)
			bloquePrincipal = completaDia(position, bloquePrincipal);
		else if (tipo == 1)
			bloquePrincipal = completaHora(position, bloquePrincipal);
		else {
			// el propio anuncio es la vista
			bloquePrincipal = (AdView) objetos.get(position);
			((AdView) bloquePrincipal).loadAd(Util.creaRequest(url));
			bloquePrincipal.setPadding(0, 2, 0, 2);
		}
		return bloquePrincipal;
	}

	private View completaDia(int position, View bloquePrincipal) {
		TextView cabecera;
		if (bloquePrincipal == null) {
			bloquePrincipal = View.inflate(contexto, layoutHora, null);
			// A header row hides the hour block, and completaHora hides the header text instead,
			// so one layout serves both kinds.
			bloquePrincipal.findViewById(bloqueHora).setVisibility(View.GONE);
			cabecera = bloquePrincipal.findViewById(textoCabecera);
			bloquePrincipal.setTag(cabecera);
		} else
			cabecera = (TextView) bloquePrincipal.getTag();

		Dia dia = (Dia) objetos.get(position);
		String texto;
		// Index 0 and 1 read as today and tomorrow; later days use their weekday, which is
		// one-based here, so weekday 1 reads dias[0].
		if (dia.getIndice() == 0)
			texto = string_hoy;
		else if (dia.getIndice() == 1)
			texto = manana;
		else
			texto = dias[dia.getDiaSemana() - 1];
		cabecera.setText(texto + ", " + String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]));
		return bloquePrincipal;
	}

	private View completaHora(int position, View bloquePrincipal) {
		ViewHolderHora holder;
		if (bloquePrincipal == null) {
			bloquePrincipal = View.inflate(contexto, layoutHora, null);
			bloquePrincipal.findViewById(textoCabecera).setVisibility(View.GONE);
			holder = new ViewHolderHora();
			iniciaCamposComunes(holder, bloquePrincipal);
			holder.textoHora = bloquePrincipal.findViewById(textoHora);
			holder.textoTemperatura = bloquePrincipal.findViewById(textoTemperatura);
			holder.textoSimbolo = bloquePrincipal.findViewById(textoSimbolo);
			// The context must implement View.OnClickListener, or this cast fails when the first
			// hour row is built.
			bloquePrincipal.setOnClickListener((View.OnClickListener) contexto);
			bloquePrincipal.setTag(holder);
		} else
			holder = (ViewHolderHora) bloquePrincipal.getTag();

		Hora hora = (Hora) objetos.get(position);
		holder.textoHora.setText(hora.getHora());
		int temperatura = Unidades.Temperatura.convertir(hora.getTemperatura(), unidad_temperatura);
		holder.textoTemperatura.setText(Integer.toString(temperatura) + simbolo_temperatura);
		// The modulo folds symbol numbers onto twenty descriptions, so 3 and 23 show the same
		// text.
		holder.textoSimbolo.setText(simbolo_descripcion[hora.getSimbolo() % 20]);
		holder.textoVientoSimbolo.setText(textoVelocidad);
		completaDatosComunes(holder, hora);
		if (tablet) {
			holder.textoCAPE.setVisibility(View.VISIBLE);
			holder.textoCAPE.setText(Integer.toString(hora.getCape()) + "J/Kg");
		}

		// La fila dentro de su día (tras la cabecera, sin contar anuncios) es la de la página de
		// detalle del día: id = 10000 + día del mes * 100 + fila.
		int fila = 0;
		// The walk stops at index 0 without testing it, so the list must begin with a Dia.
		// Example: Dia for day 14, Hora, Hora, AdView, Hora. At position 4 the ad is skipped and
		// the two hours give fila 2, so the id is 10000 + 1400 + 2 = 11402. The first hour, at
		// position 1, gets 11400.
		int i = position - 1;
		while (i > 0 && !(objetos.get(i) instanceof Dia)) {
			if (!(objetos.get(i) instanceof AdView)) {
				fila++;
			}
			i--;
		}
		bloquePrincipal.setId(10000 + ((Dia) objetos.get(i)).getDia() * 100 + fila);
		return bloquePrincipal;
	}

	private class ViewHolderHora extends ViewHolderComun {
		TextView textoHora;
		TextView textoTemperatura;
		TextView textoSimbolo;
	}

}
