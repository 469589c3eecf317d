/*
 * Base for the forecast adapters. The constructor reads each label array and the user's chosen
 * units once into final fields. Subclasses call iniciaCamposComunes when inflating a row and
 * completaDatosComunes when filling it, for the fields that days and hours share. Because units
 * are captured at construction, a unit change shows only in a newly built adapter. The item list
 * is a public field that recargar replaces, and getCount reads that field rather than the
 * superclass storage.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.DatosComunes;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

public abstract class AdapterGeneral extends ArrayAdapter<Object> {

    private final static int imagenSimbolo = R.id.simbolo;
    private static final int textoViento = R.id.viento;
    private static final int textoMedia = R.id.rachas;
    private static final int textoPrecipitacion = R.id.precipitacion;
    private static final int textoHumedad = R.id.humedad;
    private static final int textoPresion = R.id.presion;
    private static final int textoCotaNieve = R.id.cota_nieve;
    private static final int textoCAPE = R.id.cape;
    public static final int textoVientoSimbolo = R.id.viento_simbolo;
    public final Context contexto;
    public final String[] dias;
    public final String[] meses;
    public final String[] temperaturas;
    public final String plantilla_temperatura;
    public final String plantilla_Fecha;
    public final String texto_rachas;
    public final int unidad_temperatura;
    public final String simbolo_temperatura;
    public final String[] simbolo_descripcion;
    public final String[] simbolo_cota;
    public final String[] simbolo_precipitacion;
    public final int unidad_velocidad;
    public final int unidad_lluvia;
    public final int unidad_cota;
    final boolean tablet;
    public final String textoVelocidad;
    public final String unidad_hora;
    public final String unidadPresion;
    /**
     * Not final so recargar can swap it. The superclass keeps the list passed at construction,
     * which is why getCount is overridden to follow this field.
     */
    public ArrayList<Object> objetos;
    public String url;


    public AdapterGeneral(Context context, int textViewResourceId, ArrayList<Object> objeto, String url) {
        super(context, textViewResourceId, objeto);
        contexto = context;
        objetos = objeto;
        Resources recursos = context.getResources();
        dias = recursos.getStringArray(R.array.semana);
        meses = recursos.getStringArray(R.array.meses);
        temperaturas = recursos.getStringArray(R.array.temperatura_simbolo);
        plantilla_temperatura = recursos.getString(R.string.widget_temperatura);
        plantilla_Fecha = recursos.getString(R.string.fecha);
        texto_rachas = recursos.getString(R.string.media_default);
        unidad_temperatura = Unidades.getUnidadTemperatura();
        // The unit index picks both the conversion and the symbol, so the unit getters and the
        // symbol arrays must use the same ordering.
        simbolo_temperatura = recursos.getStringArray(R.array.temperatura_simbolo)[unidad_temperatura];
        simbolo_descripcion = recursos.getStringArray(R.array.descripcion_simbolo);
        simbolo_cota = recursos.getStringArray(R.array.longitud_simbolo);
        simbolo_precipitacion = recursos.getStringArray(R.array.lluvia_simbolo);
        unidad_velocidad = Unidades.getUnidadVelocidad();
        unidad_lluvia = Unidades.getUnidadPrecipitacion();
        unidad_cota = Unidades.getUnidadLongitud();
        // Read from resources, so the value depends on the resource qualifiers of the running
        // device; subclasses gate the tablet-only views on it.
        tablet = recursos.getBoolean(R.bool.isTablet);
        textoVelocidad = recursos.getStringArray(R.array.velocidad_simbolo)[unidad_velocidad];
        unidad_hora = recursos.getString(R.string.h);
        // los idiomas de España muestran milibares
        if (Unidades.getUnidadPresion() == Unidades.Presion.MILIBARES) {
            // Any match on these language values gives "mb", and every other language gets "hPa".
            // Both labels go with the same millibar conversion.
            if (Idioma.get().equals("es") || Idioma.get().equals("gl") || Idioma.get().equals("ca") || Idioma.get().equals("eu") || Idioma.get().equals("español") || Idioma.get().equals("català")) {
                unidadPresion = "mb";
            } else {
                unidadPresion = "hPa";
            }
        } else {
            // The leading space separates this label from the number, which the millibar labels do
            // not have.
            unidadPresion = " mmHG";
        }

        this.url = url;
    }

    @Override
    public int getCount() {
        // Counts the field, so after recargar the count follows the new list even though the
        // superclass still holds the old one.
        return objetos.size();
    }

    /**
     * Must run once per inflated row, before completaDatosComunes. The CAPE view is found only on
     * tablets, so on phones it stays null.
     */
    public void iniciaCamposComunes(ViewHolderComun holder, View bloquePrincipal) {
        holder.textoViento = bloquePrincipal.findViewById(textoViento);
        holder.textoPrecipitacion = bloquePrincipal.findViewById(textoPrecipitacion);
        holder.textoCotaNieve = bloquePrincipal.findViewById(textoCotaNieve);
        holder.textoHumedad = bloquePrincipal.findViewById(textoHumedad);
        holder.textoPresion = bloquePrincipal.findViewById(textoPresion);
        holder.imagenSimbolo = bloquePrincipal.findViewById(imagenSimbolo);
        holder.textoVientoSimbolo = bloquePrincipal.findViewById(textoVientoSimbolo);
        holder.textoMedia = bloquePrincipal.findViewById(textoMedia);
        transparencia(holder.textoHumedad);
        transparencia(holder.textoPrecipitacion);
        transparencia(holder.textoCotaNieve);
        transparencia(holder.textoPresion);
        if (tablet) {
            holder.textoCAPE = bloquePrincipal.findViewById(textoCAPE);
            transparencia(holder.textoCAPE);
        }
    }

    /**
     * Writes only the shared fields. Callers first convert the temperatures and set type-specific
     * text themselves.
     */
    public void completaDatosComunes(ViewHolderComun holder, DatosComunes comunes) {
        holder.imagenSimbolo.setImageLevel(comunes.getSimbolo());
        holder.textoHumedad.setText(Integer.toString(comunes.getHumedad()) + "%");
        holder.textoPresion.setText(Unidades.Presion.convertir(comunes.getPresion(), Unidades.getUnidadPresion()) + unidadPresion);
        // Zero rain is written directly as "0" plus the unit symbol rather than passed through the
        // conversion.
        if (comunes.getLluvia() == 0) {
            holder.textoPrecipitacion.setText("0" + simbolo_precipitacion[unidad_lluvia]);
        } else {
            holder.textoPrecipitacion.setText(Unidades.Precipitacion.convertir(comunes.getLluvia(), unidad_lluvia) + simbolo_precipitacion[unidad_lluvia]);
        }
        holder.textoCotaNieve.setText((int) Unidades.Longitud.convertir(comunes.getCotaNieve(), unidad_cota) + simbolo_cota[unidad_cota]);

        // The wind figure shown is the gusts, converted and truncated to a whole number;
        // subclasses show the average separately only when it differs.
        holder.textoViento.setText(Integer.toString((int) Unidades.Velocidad.convertir(comunes.getRachas(), unidad_velocidad)));

        // Relies on the wind text having a background drawable from the layout; the wind symbol
        // value becomes its level and picks the image.
        holder.textoViento.getBackground().setLevel(comunes.getSimboloViento());
    }

    /**
     * Replaces both the list and the ad request url, then redraws; the old list is no longer read
     * by this adapter.
     */
    public void recargar(ArrayList<Object> obj, String url) {
        objetos = obj;
        this.url = url;
        notifyDataSetChanged();
    }

    /**
     * Sets alpha 200 out of 255 on each compound drawable present, skipping the empty sides.
     */
    public void transparencia(TextView textView) {
        for (Drawable draw : textView.getCompoundDrawables())
            if (draw != null)
                draw.setAlpha(200);
    }

    /**
     * Inner, not static, so each holder is tied to an adapter instance; subclasses add their own
     * views and reach these fields through iniciaCamposComunes.
     */
    public class ViewHolderComun {
        TextView textoViento;
        TextView textoMedia;
        TextView textoPrecipitacion;
        TextView textoCotaNieve;
        TextView textoPresion;
        TextView textoHumedad;
        TextView textoCAPE;
        ImageView imagenSimbolo;
        TextView textoVientoSimbolo;
    }
}
