package com.weltefen.controladores;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltefen.R;

/**
 * Adapter for the results of the town query.
 */
public class ResultadosAdapter extends ArrayAdapter<Object> {
	private final CharSequence[] listaLocalidades, listaProvincias;
	private final Context contexto;
	private final int loc = R.id.localidad, prov = R.id.provincia;

	public ResultadosAdapter(Context context, int textViewResourceId, CharSequence[] localidades, CharSequence[] provincias) {
		super(context, textViewResourceId, localidades);
		// Copies are kept, so later changes to the caller's arrays do not show; both arrays are
		// indexed by the same position.
		this.listaLocalidades = localidades.clone();
		this.listaProvincias = provincias.clone();
		this.contexto = context;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getCount() {
		// The count comes from the localities, so provincias must be at least as long or getView
		// throws.
		return listaLocalidades.length;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

    /**
     * Uses a ViewHolder so that findViewById is only called when the view is created.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			convertView = View.inflate(contexto, R.layout.resultado_busqueda, null);
			holder = new ViewHolder();
			holder.localidad = convertView.findViewById(loc);
			holder.provincia = convertView.findViewById(prov);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
        }
		holder.localidad.setText(listaLocalidades[position]);
		holder.provincia.setText(listaProvincias[position]);
		// Row 0 gets id 0, row 3 gets id -3; reading it back means negating the id.
		convertView.setId(-position); //to save the positioning inside, so that it can be called later.
		return convertView;
	}
	
	private class ViewHolder {
		public TextView localidad;
		public TextView provincia;
	}
}
