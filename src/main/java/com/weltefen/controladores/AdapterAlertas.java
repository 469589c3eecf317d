/*
 * Builds one row per alert from an array of Alerta objects. Each row shows a risk icon set through
 * the image level, the phenomenon, a formatted update time, and optional blocks for area, start,
 * end, probability and comments. Through ajustaTextos, each optional block and its separator are
 * shown when its text is non-empty and hidden otherwise.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.alertas.Alerta;

/**
 * Adaptador utilizado para visualizar el layout de cada alerta que contiene el campo objects.
 * 
 */
public class AdapterAlertas extends ArrayAdapter<Object> {

	// View por id utilizadas.
	private static final int layoutAlerta = R.layout.alerta_bloque, imagenNivel = R.id.nivel,
			textoFenomeno = R.id.fenomeno, textoFecha = R.id.fecha,
			layoutBloqueFenomeno = R.id.bloque_fenomeno, textoAmbito = R.id.ambito,
			layoutSeparadorAmbito = R.id.separador_ambito,
			layoutBloqueAmbito = R.id.bloque_ambito, textoInicio = R.id.inicio,
			layoutSeparadorInicio = R.id.separador_inicio,
			layoutBloqueInicio = R.id.bloque_inicio, textoFin = R.id.fin,
			layoutSeparadorFin = R.id.separador_fin, layoutBloqueFin = R.id.bloque_fin,
			textoProbabilidad = R.id.probabilidad,
			layoutSeparadorProbabilidad = R.id.separador_probabilidad,
			layoutBloqueProbabilidad = R.id.bloque_probabilidad, textoComentarios = R.id.comentarios,
			layoutSeparadorComentarios = R.id.separador_comentarios,
			layoutBloqueComentarios = R.id.bloque_comentarios;

	/**
	 * Alertas a mostrar.
	 */
	private final Object[] objetos;

	/**
	 * Contexto propio.
	 */
	private final Context contexto;

	/**
	 * Constructor del adaptador. Guarda el contexto y los objetos a visualizar.
	 * 
	 * @param context
	 *            El contexto actual.
	 * @param textViewResourceId
	 *            El id del recurso TextView.
	 * @param objects
	 *            El conjunto de alertas a visualizar.
	 */
	public AdapterAlertas(final Context context, final int textViewResourceId,
			final Object[] objects) {
		super(context, textViewResourceId, objects);
		// Kept apart from the parent's storage because getView reads alerts straight from this
		// array and casts each element to Alerta.
		objetos = objects;
		contexto = context;
	}

	@Override
	public View getView(final int position, View bloquePrincipal, final ViewGroup parent) {
		// A row is inflated only when there is none to reuse, and filled on every call.
		if (bloquePrincipal == null) {
			bloquePrincipal = View.inflate(contexto, layoutAlerta, null);
		}

		final Alerta alerta = (Alerta) objetos[position];

		ImageView imagen = bloquePrincipal.findViewById(imagenNivel);
		// The risk value becomes the image level of the icon.
		imagen.setImageLevel(alerta.getRiesgo());

		String texto = alerta.getFenomeno();
		TextView desc;

		// A reused row may have this block hidden from an earlier alert, so visibility is set in
		// both branches.
		if (texto.length() > 0) {
			desc = bloquePrincipal.findViewById(textoFenomeno);
			desc.setText(texto);
			bloquePrincipal.findViewById(layoutBloqueFenomeno).setVisibility(View.VISIBLE);
		} else {
			bloquePrincipal.findViewById(layoutBloqueFenomeno).setVisibility(View.GONE);
		}

		desc = bloquePrincipal.findViewById(textoFecha);
		// Cuts fixed positions from the update text: characters 0–1, 3–4, 8–9 and everything from
		// 11 on. The text must have at least 11 characters, or substring throws.
		desc.setText(String.format(
				contexto.getResources().getString(R.string.alertas_fecha),
				alerta.getActualizacion().substring(0, 2),
				alerta.getActualizacion().substring(3, 5),
				alerta.getActualizacion().substring(8, 10),
				alerta.getActualizacion().substring(11)));

		ajustaTextos(alerta.getAmbito(), textoAmbito, bloquePrincipal, layoutSeparadorAmbito,
				layoutBloqueAmbito);
		ajustaTextos(alerta.getInicio(), textoInicio, bloquePrincipal, layoutSeparadorInicio,
				layoutBloqueInicio);
		ajustaTextos(alerta.getFin(), textoFin, bloquePrincipal, layoutSeparadorFin,
				layoutBloqueFin);
		ajustaTextos(alerta.getProbabilidad(), textoProbabilidad, bloquePrincipal, layoutSeparadorProbabilidad,
				layoutBloqueProbabilidad);
		ajustaTextos(alerta.getComentario(), textoComentarios, bloquePrincipal,
				layoutSeparadorComentarios, layoutBloqueComentarios);

		return bloquePrincipal;
	}

	/**
	 * Sets the text, separator and block for one optional field; the text must not be null, as
	 * length() is called on it.
	 */
	void ajustaTextos(final String texto, final int id, final View bloquePrincipal,
			final int idSeparador, final int idBloque) {
		if (texto.length() > 0) {
			TextView desc = bloquePrincipal.findViewById(id);
			desc.setText(texto);
			bloquePrincipal.findViewById(idSeparador).setVisibility(View.VISIBLE);
			bloquePrincipal.findViewById(idBloque).setVisibility(View.VISIBLE);
		} else {
			bloquePrincipal.findViewById(idSeparador).setVisibility(View.GONE);
			bloquePrincipal.findViewById(idBloque).setVisibility(View.GONE);
		}
	}
}
