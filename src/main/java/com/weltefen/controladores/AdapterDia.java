/*
 * Builds the rows of the forecast list. Each entry in the shared list becomes a day row, a
 * current-conditions row or an embedded ad, and getItemViewType picks which from the entry's
 * runtime class. getView dispatches on that type. The day and current builders inflate a layout
 * once and keep its child views in a holder stored as the view tag. On every call they refill the
 * holder, handing the fields both row kinds share to the base adapter's iniciaCamposComunes and
 * completaDatosComunes. Tablet layouts carry extra fields, so each lookup and write of those is
 * gated on the same tablet flag.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.weltefen.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.util.ArrayList;

final public class AdapterDia extends AdapterGeneral implements InterfaceAdaptadorDiaHora {

    private static final int layoutDia = R.layout.prediccion_dia;
    private static final int layoutActual = R.layout.prediccion_actual;
    private static final int textoDia = R.id.dia;
    private static final int textoFecha = R.id.fecha;
    private static final int textoTemperaturaMaxima = R.id.maxima;
    private static final int textoTemperaturaMinima = R.id.minima;
    private static final int textoNubosidad = R.id.nubosidad;
    private final static int textoNiebla = R.id.niebla;
    private final static int textoSimbolo = R.id.simbolo_descripcion;
    private static final int textoTemperatura = R.id.temperatura;
    private static final int textoSensacion = R.id.sensacion;
    private static final int textoSolSalida = R.id.sol_salida;
    private static final int textoSolPuesta = R.id.sol_puesta;
    private static final int textoSolMedio = R.id.sol_medio;
    private static final int imagenLuna = R.id.luna;
    /**
     * Static, so one pinned state is shared by every AdapterDia instance; the constructor and
     * setFija both overwrite it for all of them.
     */
    private static boolean fija = false;
    private final String manana;
    private final String string_hoy;

    public AdapterDia(Context context, int textViewResourceId, ArrayList<Object> objects, boolean fija,
                      String url) {
        super(context, textViewResourceId, objects, url);
        Resources recursos = contexto.getResources();
        manana = recursos.getString(R.string.manana);
        string_hoy = recursos.getString(R.string.hoy);
        // Writing through the class name makes the last constructed adapter decide the pin state
        // that all rows show.
        AdapterDia.fija = fija;
    }

    /**
     * Only the field changes here; rows already on screen keep the old favourite icon until
     * getView runs for them again.
     */
    public void setFija(boolean fija) {
        AdapterDia.fija = fija;
    }

    @Override
    public int getViewTypeCount() {
        // Views are recycled per type number, so this must stay above every value getItemViewType
        // returns (0, 1 and 3).
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is neither a Dia nor an AdView gets type 1, and completaActual then casts
        // it to Hora. A non-Hora entry there would throw ClassCastException.
        return (objetos.get(position) instanceof Dia) ? 0 : ((objetos.get(position) instanceof AdView) ? 3 : 1);
    }

    @Override
    public View getView(int position, View bloquePrincipal, ViewGroup parent) {
        int tipo = getItemViewType(position);
        if (tipo == 0)
            bloquePrincipal = completaDia(position, bloquePrincipal);
        else if (tipo == 1)
            bloquePrincipal = completaActual(position, bloquePrincipal);
        else {
            // el propio anuncio es la vista
            bloquePrincipal = (AdView) objetos.get(position);
            ((AdView) bloquePrincipal).loadAd(Util.creaRequest(url));
            // The AdView instance is itself returned as the row, so a new ad request is made each
            // time getView runs for this position.
            bloquePrincipal.setPadding(0, 2, 0, 2);
        }
        return bloquePrincipal;
    }

    /**
     * Fills the current-conditions row from a Hora. It inflates and builds the holder only when
     * there is no view to recycle, then writes every value on each call, so no stale text survives
     * reuse.
     */
    private View completaActual(int position, View bloquePrincipal) {
        ViewHolderActual holder;
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutActual, null);
            holder = new ViewHolderActual();
            iniciaCamposComunes(holder, bloquePrincipal);
            holder.textoSimbolo = bloquePrincipal.findViewById(textoSimbolo);
            holder.textoTemperatura = bloquePrincipal.findViewById(textoTemperatura);
            holder.textoSensacion = bloquePrincipal.findViewById(textoSensacion);
            holder.textoNubosidad = bloquePrincipal.findViewById(textoNubosidad);
            holder.textoNiebla = bloquePrincipal.findViewById(textoNiebla);

            holder.imagenFavorito = bloquePrincipal.findViewById(R.id.image_favorito);

            // The holder travels with the view as its tag; the recycle branch below relies on
            // every view of this type carrying one.
            bloquePrincipal.setTag(holder);

        } else
            holder = (ViewHolderActual) bloquePrincipal.getTag();

        // The speed unit label is set before the null check, so it appears even when the entry has
        // no data.
        holder.textoVientoSimbolo.setText(textoVelocidad);
        holder.imagenFavorito.setSelected(fija);
        // The context is cast to a click listener, so any host showing this adapter must implement
        // View.OnClickListener or this throws ClassCastException.
        holder.imagenFavorito.setOnClickListener((View.OnClickListener) contexto);

        Hora hora = (Hora) objetos.get(position);
        if (hora != null) {
            int temperatura = Unidades.Temperatura.convertir(hora.getTemperatura(), unidad_temperatura);
            holder.textoTemperatura.setText(Integer.toString(temperatura) + simbolo_temperatura);
            // The description array is indexed with the symbol modulo 20, so symbol 23 reads entry
            // 3; the array must hold at least 20 entries.
            int simbolo = hora.getSimbolo() % 20;
            holder.textoSimbolo.setText(simbolo_descripcion[simbolo]);
            completaDatosComunes(holder, hora);
            // CAPE is only looked up on tablets, so it and the other fields below are only written
            // there.
            if (tablet) {
                int media = hora.getVelocidadViento();
                int sensacion = Unidades.Temperatura.convertir(hora.getSensacion(), unidad_temperatura);
                holder.textoSensacion.setText(Integer.toString(sensacion) + simbolo_temperatura);
                holder.textoNubosidad.setText(Integer.toString(hora.getNubosidad()) + "%");
                holder.textoNiebla.setText(Integer.toString(hora.getNiebla()) + "%");
                holder.textoCAPE.setText(Integer.toString(hora.getCape()) + "J/Kg");
                // The average-wind line only shows when it differs from the gusts; it is made
                // visible again because the row may be reused.
                if (media != hora.getRachas()) {
                    holder.textoMedia.setVisibility(View.VISIBLE);
                    holder.textoMedia.setText(String.format(texto_rachas, (int) Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
                } else
                    holder.textoMedia.setVisibility(View.GONE);
            }
        }
        return bloquePrincipal;
    }

    /**
     * Fills a day row. The label reads "today" or "tomorrow" for the first two indices and the
     * weekday name after that. On tablets the date is appended to the label, and the second text
     * shows the weather description instead of the date.
     */
    private View completaDia(int position, View bloquePrincipal) {

        ViewHolderDia holder;
        Dia dia = (Dia) objetos.get(position);
        // The day's index drives both the label choice below and the view id set at the end.
        int indice = dia.getIndice();
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutDia, null);
            holder = new ViewHolderDia();
            iniciaCamposComunes(holder, bloquePrincipal);
            holder.textoDia = bloquePrincipal.findViewById(textoDia);
            holder.textoFecha = bloquePrincipal.findViewById(textoFecha);
            holder.textoTemperaturaMaxima = bloquePrincipal.findViewById(textoTemperaturaMaxima);
            holder.textoTemperaturaMinima = bloquePrincipal.findViewById(textoTemperaturaMinima);
            if (tablet) {
                holder.textoSolSalida = bloquePrincipal.findViewById(textoSolSalida);
                holder.textoSolPuesta = bloquePrincipal.findViewById(textoSolPuesta);
                holder.textoSolMedio = bloquePrincipal.findViewById(textoSolMedio);
                holder.imagenLuna = bloquePrincipal.findViewById(imagenLuna);
            }
            // Unlike the current row, the click listener is attached only when the view is first
            // inflated, because it never changes.
            bloquePrincipal.setOnClickListener((View.OnClickListener) contexto);
            bloquePrincipal.setTag(holder);
        } else
            holder = (ViewHolderDia) bloquePrincipal.getTag();

        // The weekday is 1-based, so getDiaSemana() of 3 selects dias[2].
        String texto;
        if (indice == 0)
            texto = string_hoy;
        else if (indice == 1)
            texto = manana;
        else
            texto = dias[dia.getDiaSemana() - 1];

        // Example: with a template such as "%d %s", day 5 and month index 2 give "5 " plus
        // meses[2]. The month value is used directly as the array index.
        if (tablet)
            texto += ", " + String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]);

        holder.textoDia.setText(texto);
        int temperatura = Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), unidad_temperatura);
        holder.textoTemperaturaMaxima.setText(Integer.toString(temperatura) + simbolo_temperatura);
        temperatura = Unidades.Temperatura.convertir(dia.getTemperaturaMinima(), unidad_temperatura);
        holder.textoTemperaturaMinima.setText(Integer.toString(temperatura) + simbolo_temperatura);
        completaDatosComunes(holder, dia);

        // Every tablet-only holder field was found only when tablet was true, so this block must
        // stay behind the same flag or it dereferences null views.
        if (tablet) {
            int media = dia.getVelocidadViento();
            holder.textoCAPE.setText(Integer.toString(dia.getCape()) + "J/Kg");
            if (media != dia.getRachas()) {
                holder.textoMedia.setVisibility(View.VISIBLE);
                holder.textoMedia.setText(String.format(texto_rachas, (int) Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
            } else
                holder.textoMedia.setVisibility(View.INVISIBLE);

            holder.textoVientoSimbolo.setText(textoVelocidad);
            holder.textoSolSalida.setText(dia.getSolSalida());
            holder.textoSolPuesta.setText(dia.getSolPuesta());
            holder.textoSolMedio.setText(dia.getSolCentro());
            holder.imagenLuna.setImageLevel(dia.getLunaSimbolo());
            // On tablets the date already sits in the day label, so this view is reused for the
            // symbol description, again taken modulo 20.
            holder.textoFecha.setText(simbolo_descripcion[dia.getSimbolo() % 20]);
        } else
            holder.textoFecha.setText(String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]));

        // Maps index 0 to id -1, 1 to -2, and so on. Every id is negative and never 0, and the
        // clicked row's index is recoverable as -id - 1.
        bloquePrincipal.setId(-indice - 1);
        return bloquePrincipal;
    }

    /**
     * Holder for the current-conditions layout; the shared fields come from ViewHolderComun and
     * are found by iniciaCamposComunes.
     */
    private class ViewHolderActual extends ViewHolderComun {
        TextView textoTemperatura;
        TextView textoSensacion;
        TextView textoNubosidad;
        TextView textoNiebla;
        TextView textoSimbolo;
        ImageView imagenFavorito;
    }

    /**
     * Holder for the day layout; the sun and moon views stay null on phones because completaDia
     * looks them up only on tablets.
     */
    private class ViewHolderDia extends ViewHolderComun {
        TextView textoDia;
        TextView textoFecha;
        TextView textoTemperaturaMaxima;
        TextView textoTemperaturaMinima;
        public TextView textoSolSalida;
        public TextView textoSolPuesta;
        public TextView textoSolMedio;
        public ImageView imagenLuna;
    }


}
