package com.weltefen.controladores;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * Sugerencias del buscador, "nombre, provincia": son ya las coincidencias del servidor, así que el
 * filtro las muestra todas sin descartar ninguna.
 */
public class AdapterAutoCompletar extends ArrayAdapter<String> {

	/**
	 * Filtering never narrows the list: it reports the items already loaded and redraws them,
	 * whatever the text.
	 */
	private final Filter filtro = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence texto) {
			FilterResults resultados = new FilterResults();
			// The count is the adapter's current size and does not depend on the typed text.
			resultados.count = getCount();
			return resultados;
		}

		@Override
		protected void publishResults(CharSequence texto, FilterResults resultados) {
			notifyDataSetChanged();
		}
	};

	public AdapterAutoCompletar(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public Filter getFilter() {
		return filtro;
	}

}
