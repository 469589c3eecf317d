/*
 * Backs the favourites and recently visited list with its own object list. Localidad entries
 * become location rows, and Integer entries are section headers whose value is also their view
 * type: 2 shows the favourites label, any other value the recently visited one. The mutators
 * change the list without notifying the list widget, so callers end with recargar. A location row
 * shows the first forecast day's symbol and maximum temperature, plus a drag handle while
 * reordering is on. A location pending removal is drawn with a delete-confirmation layout instead.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

public final class AdapterFavorito extends ArrayAdapter<Object> {

    final private static int layoutLocalidad = R.layout.favorito;
    final private static int layoutEliminar = R.layout.favorito_borrar;
    final private static int bloqueFavoritas = R.layout.bloque_favoritas;
    private final static int imagenSimbolo = R.id.simbolo;
    private final static int textoTemperatura = R.id.temperatura;
    private final static int textoLocalidad = R.id.localidad_favorito;
    private final static int textoLocalidadBorrar = R.id.localidad_borrar;
    private final Fragment fragmentoPadre;
    private final Context contexto;
    /**
     * The superclass is built with no items, so this list is the only storage, and getCount and
     * getItemViewType read it instead of the superclass.
     */
    private final ArrayList<Object> objetos;
    /**
     * All unit symbols are kept, and the current one is picked on each row fill, so a unit change
     * shows after a reload without a new adapter.
     */
    private final String[] simbolo_temperatura;
    private boolean ordenarActivo = false;

    public AdapterFavorito(Context context, int textViewResourceId, MenuBuscadorFragment fragmentoPadre) {
        super(context, textViewResourceId);
        contexto = context;
        objetos = new ArrayList<>();
        this.fragmentoPadre = fragmentoPadre;
        simbolo_temperatura = contexto.getResources().getStringArray(R.array.temperatura_simbolo);
    }

    /**
     * Must follow any add, addTodas or limpiar call, since none of those notify the list widget.
     */
    public void recargar() {
        notifyDataSetChanged();
    }

    public void limpiar() {
        objetos.clear();
    }

    @Override
    public void add(Object objeto) {
        // Overrides ArrayAdapter.add so items land in objetos rather than the superclass storage,
        // and skips its automatic notification.
        objetos.add(objeto);
    }

    public void addTodas(ArrayList<Localidad> localidades) {
        objetos.addAll(localidades);
    }


    public final ArrayList<Object> getObjetos() {
        return objetos;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the location type 0 and the header values 1 and 2; a header Integer outside 0 to
        // 2 would break view recycling.
        return 3;
    }

    @Override
    public int getCount() {
        return objetos.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = objetos.get(position);
        // Anything other than a Localidad is cast to Integer and used directly as the type, so the
        // list may hold only those two kinds.
        return (obj instanceof Localidad) ? 0 : (Integer) obj;
    }

    @Override
    public View getView(int position, View bloquePrincipal, ViewGroup parent) {
        // Headers are labelled only when first inflated; a recycled header view is returned
        // unchanged.
        int tipo = getItemViewType(position);
        if (tipo == 0)
            bloquePrincipal = completaLocalidad(position, bloquePrincipal);
        else if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, bloqueFavoritas, null);
            TextView texto = bloquePrincipal.findViewById(R.id.etiqueta);
            if (tipo == 2)
                texto.setText(contexto.getResources().getString(R.string.favoritos));
            else texto.setText(contexto.getResources().getString(R.string.ultimas_visitadas));
        }

        // Every row, header or location, is forced to the parent's current width with wrapped
        // height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        bloquePrincipal.setLayoutParams(params);
        return bloquePrincipal;
    }

    /**
     * Always inflates a fresh confirmation layout rather than recycling, because its children
     * differ from a normal location row.
     */
    private View localidadBorrable(int position) {
        View bloquePrincipal = View.inflate(contexto, layoutEliminar, null);
        String localidad = ((Localidad) objetos.get(position)).getNombre();
        ((TextView) bloquePrincipal.findViewById(textoLocalidadBorrar)).setText(localidad);
        final View botonAceptar = bloquePrincipal.findViewById(R.id.confirmar_borrar);
        if (botonAceptar != null) {
            // Puts the row position into the button id as a negative multiple of 100, so position
            // 3 gives -300 and the parent fragment's listener receives it with the click.
            botonAceptar.setId(-position * 100);
            botonAceptar.setOnClickListener((View.OnClickListener) fragmentoPadre);
        }
        return bloquePrincipal;
    }

    private View completaLocalidad(int position, View bloquePrincipal) {
        ViewHolderFavorito holder;
        // Fallbacks shown when the location has no forecast or no first day: a dash for the
        // temperature and symbol level 1.
        String temperatura = "-";
        int simbolo = 1;
        Localidad localidad = (Localidad) objetos.get(position);
        if (localidad.isPendBorrar())
            bloquePrincipal = localidadBorrable(position);
        else {
            // una vista reciclada de borrado no tiene los hijos de una localidad
            if (bloquePrincipal == null || ((ViewGroup) bloquePrincipal).getChildCount() < 3) {
                bloquePrincipal = View.inflate(contexto, layoutLocalidad, null);
                holder = new ViewHolderFavorito();
                holder.imagenSimbolo = bloquePrincipal.findViewById(imagenSimbolo);
                holder.textoTemperatura = bloquePrincipal.findViewById(textoTemperatura);
                holder.textoLocalidad = bloquePrincipal.findViewById(textoLocalidad);
                // Rows act as click targets only when the adapter has no parent fragment; the host
                // context must then implement View.OnClickListener.
                if (fragmentoPadre == null)
                    bloquePrincipal.setOnClickListener((View.OnClickListener) contexto);
                bloquePrincipal.setTag(holder);
            } else
                holder = (ViewHolderFavorito) bloquePrincipal.getTag();

            Prediccion prediccion = localidad.getPrediccion();

            // Set on every fill, not only on inflate, because a recycled row may carry the other
            // handle state.
            if (ordenarActivo) {
                bloquePrincipal.findViewById(R.id.drag_handle).setVisibility(View.VISIBLE);

            } else {
                bloquePrincipal.findViewById(R.id.drag_handle).setVisibility(View.GONE);

            }
            if (prediccion != null) {
                prediccion.limpiarPrediccion();
                if (prediccion.cantidadDias() > 0) {
                    Dia dia = prediccion.getDia(0);
                    if (dia != null) {
                        simbolo = dia.getSimbolo();
                        // The temperature shown is the first day's maximum, converted to the
                        // current unit; only day 0 is ever read.
                        temperatura = Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), Unidades.getUnidadTemperatura()));
                    }
                }
            }
            holder.imagenSimbolo.setImageLevel(simbolo);
            holder.textoTemperatura.setText(temperatura + simbolo_temperatura[Unidades.getUnidadTemperatura()]);
            holder.textoLocalidad.setText(localidad.getNombre());
            // The negated location id lets the click handler recover which location was tapped
            // from the view alone.
            bloquePrincipal.setId(-localidad.getId());

        }
        return bloquePrincipal;
    }

    public final Object getObjeto(int position) {
        return objetos.get(position);
    }

    public boolean isOrdenarActivo() {
        return ordenarActivo;
    }

    /**
     * Returns the value just stored, so callers can toggle and read the new state in one call.
     */
    public boolean setOrdenarActivo(boolean ordenarActivo) {
        this.ordenarActivo = ordenarActivo;
        return this.ordenarActivo;
    }

    private static class ViewHolderFavorito {
        private ImageView imagenSimbolo;
        private TextView textoTemperatura;
        private TextView textoLocalidad;
    }
}
