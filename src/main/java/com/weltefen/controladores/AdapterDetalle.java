/*
 * Builds the rows of a forecast detail list in which the element at index 0 is a day summary and
 * every later element is read as an hourly entry. The constructor reads, once, the unit suffixes,
 * the wind template and the date label, which it takes from that first day. getView sends each
 * position by its type to completaCuadroDia or completaCuadroHora. Each of these reuses the holder
 * kept in the row's tag and ends in completaComunes for the fields that days and hours share. Hour
 * rows also read the first day and the previous entry to build their time label.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.R;
import com.weltefen.prediccion.DatosComunes;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Unidades;

/**
 * The constructor and every hour row cast objetos[0] to Dia, so the array must be non-empty and
 * start with a Dia, or a ClassCastException or index error follows.
 */
public final class AdapterDetalle extends ArrayAdapter<Object> {
  /**
   * Layout and view ids used when a row is inflated and its holder is filled.
   */
  private final static int
      layoutDia      = R.layout.bloque_extra_dia,
      layoutHora     = R.layout.bloque_extra_hora,

      textoFecha        = R.id.fecha,
      textoDescripcion  = R.id.descripcion,
      imagenSimbolo     = R.id.simbolo,

      textoReal         = R.id.real,
      textoSensacion    = R.id.sensacion,

      textoViento       = R.id.viento,
      textoPrecipitacion= R.id.precipitacion,
      textoPresion      = R.id.presion,
      textoHumedad      = R.id.humedad,
      textoCotaNieve    = R.id.cota_nieve,
      textoNubosidad    = R.id.nubosidad,
      textoNiebla       = R.id.niebla,
      textoCAPE         = R.id.cape,
      textoRachas       = R.id.rachas,
      textoUnidadVelocidad = R.id.unidad_velocidad,

      textoMinima       = R.id.minima,
      textoMaxima       = R.id.maxima,

      textoSolSalida    = R.id.sol_salida,
      textoSolPuesta    = R.id.sol_puesta,
      textoSolMedio     = R.id.sol_medio,

      textoLunaSalida     = R.id.luna_salida,
      textoLunaPuesta     = R.id.luna_puesta,
      imagenLuna          = R.id.luna,
      textoLunaIluminada  = R.id.luna_iluminada;

  /**
   * Unit suffixes taken from resource arrays at the index of the current Unidades setting, fixed
   * for the adapter's life.
   */
  final String
      simboloLluvia,
  simboloLongitud;

  private final String
  simbolo_temperatura,
  simbolo_velocidad,
  unidadPresion,
  unidad_hora;

  private final Resources recursos;
  private final Context contexto;
  private final Object[]   objetos;
  /**
   * Format template for the average wind label, which takes an integer speed and a unit symbol.
   */
  private String plantilla_rachas;
  /**
   * Date label built once from objetos[0] and reused by every row.
   */
  private String fecha;

  /**
   * Caches the views both layouts share, so findViewById runs only when a row is first inflated.
   */
  private class ViewHolderComun {
    TextView textoFecha;
    TextView textoDescripcion;
    ImageView imagenSimbolo;
    TextView textoViento;
    TextView textoPrecipitacion;
    TextView textoPresion;
    TextView textoHumedad;
    TextView textoCotaNieve;
    TextView textoCAPE;
    TextView textoRachas;
    TextView textoUnidadVelocidad;
  }

  private class ViewHolderDia extends ViewHolderComun {
    TextView textoMinima;
    TextView textoMaxima;
    TextView textoSolSalida;
    TextView textoSolPuesta;
    TextView textoSolMedio;
    TextView textoLunaSalida;
    TextView textoLunaPuesta;
    ImageView imagenLuna;
    TextView textoLunaIluminada;
  }

  private class ViewHolderHora extends ViewHolderComun {
    TextView textoReal;
    TextView textoSensacion;
    TextView textoNubosidad;
    TextView textoNiebla;
  }

  /**
   * Unit choices are read here once, so a unit change takes effect only when a new adapter is
   * built.
   */
  public AdapterDetalle(Context context, int textViewResourceId, Object[] objects) {
    super(context, textViewResourceId, objects);
    // Millibars show as "mb" for the listed languages and as "hPa" otherwise; any other pressure
    // setting shows "mmHG".
    if(Unidades.getUnidadPresion() == Unidades.Presion.MILIBARES) {
      if (Idioma.get().equals("es") || Idioma.get().equals("gl") || Idioma.get().equals("ca")
          || Idioma.get().equals("eu") || Idioma.get().equals("espa\u00f1ol") || Idioma.get().equals("catal\u00e0")) {
        unidadPresion = "mb";
      } else {
        unidadPresion = "hPa";
      }
    } else {
      unidadPresion = "mmHG";
    }
    contexto = context;
    // The adapter keeps its own copy of the array, so the caller replacing slots later does not
    // change the row count or row types.
    objetos = objects.clone();
    recursos = contexto.getResources();
    plantilla_rachas = recursos.getString(R.string.media_default);
    if(recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // In portrait the speed and unit move onto a new line, so the label wraps under the main
      // speed.
      plantilla_rachas = plantilla_rachas.replace("%1$d%2$s","\n%1$d%2$s");
    }
    completaEtiquetaFecha((Dia) objetos[0]);

    // Each setting is used as an array index, so it must lie inside the matching resource array.
    simboloLluvia = recursos.getStringArray(R.array.lluvia_simbolo)[Unidades.getUnidadPrecipitacion()];
        simbolo_temperatura = recursos.getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()];
        simbolo_velocidad = recursos.getStringArray(R.array.velocidad_simbolo)[Unidades.getUnidadVelocidad()];
        simboloLongitud = recursos.getStringArray(R.array.longitud_simbolo)[Unidades.getUnidadLongitud()];
    unidad_hora = recursos.getString(R.string.h);
  }

  @Override
  public int getViewTypeCount() {
    // Type 1 is a day and type 0 an hour, matching getItemViewType; the list then recycles a row
    // only for a position of the same type, which keeps the holder casts below valid.
    return 2;
  }

  @Override
  public int getCount() {
    return objetos.length;
  }

  @Override
  public int getItemViewType(int position) {
    return (objetos[position] instanceof Dia) ? 1 : 0;
  }

  @Override
  public View getView(int position, View bloquePrincipal, ViewGroup parent) {
    // Type 0 goes to the hour builder and anything else to the day builder.
    return getItemViewType(position) == 0 ?
        completaCuadroHora(position, bloquePrincipal) : completaCuadroDia(position, bloquePrincipal);
  }

  private View completaCuadroDia(int position, View bloquePrincipal) {
    final ViewHolderDia holder;
    // A null view means a fresh row, which is inflated and gets a new holder; a recycled row
    // brings its holder in the tag.
    if(bloquePrincipal == null) {
      bloquePrincipal = View.inflate(contexto, layoutDia, null);
      holder = new ViewHolderDia();
      inicializaComunes(holder, bloquePrincipal);
      holder.textoMinima = bloquePrincipal.findViewById(textoMinima);
      holder.textoMaxima = bloquePrincipal.findViewById(textoMaxima);
      holder.textoSolSalida = bloquePrincipal.findViewById(textoSolSalida);
      holder.textoSolPuesta = bloquePrincipal.findViewById(textoSolPuesta);
      holder.textoSolMedio = bloquePrincipal.findViewById(textoSolMedio);
      holder.textoLunaSalida = bloquePrincipal.findViewById(textoLunaSalida);
      holder.textoLunaPuesta = bloquePrincipal.findViewById(textoLunaPuesta);
      holder.imagenLuna = bloquePrincipal.findViewById(imagenLuna);
      holder.textoLunaIluminada = bloquePrincipal.findViewById(textoLunaIluminada);
      bloquePrincipal.setTag(holder);
    } else {
      holder = (ViewHolderDia) bloquePrincipal.getTag();
    }
    final Dia dia = (Dia) objetos[position];
    holder.textoFecha.setText(fecha);
    holder.textoMinima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
    holder.textoMaxima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
    holder.textoSolSalida.setText(dia.getSolSalida());
    holder.textoSolPuesta.setText(dia.getSolPuesta());
    holder.textoSolMedio.setText(dia.getSolCentro());
    holder.textoLunaSalida.setText(dia.getLunaSalida());
    holder.textoLunaPuesta.setText(dia.getLunaPuesta());
    // The moon picture is chosen by setting the drawable level to the day's moon symbol.
    holder.imagenLuna.setImageLevel(dia.getLunaSimbolo());
    holder.textoLunaIluminada.setText(dia.getLunaIluminada() + "%");
    completaComunes(holder, dia);
    return bloquePrincipal;
  }

  private View completaCuadroHora(int position, View bloquePrincipal) {
    final ViewHolderHora holder;
    if(bloquePrincipal == null) {
      bloquePrincipal = View.inflate(contexto, layoutHora, null);
      holder = new ViewHolderHora();
      inicializaComunes(holder, bloquePrincipal);
      holder.textoReal = bloquePrincipal.findViewById(textoReal);
      holder.textoSensacion = bloquePrincipal.findViewById(textoSensacion);
      holder.textoNubosidad = bloquePrincipal.findViewById(textoNubosidad);
      holder.textoNiebla = bloquePrincipal.findViewById(textoNiebla);
      bloquePrincipal.setTag(holder);
    } else {
      holder = (ViewHolderHora) bloquePrincipal.getTag();
    }
    final Hora hora = (Hora) objetos[position];
    final int horaNormalizada = hora.getHoraNormalizada();
    final Dia dia = (Dia) objetos[0];
    // For a day other than today with fewer than three hours, each row shows only its own hour,
    // not a range.
    if (dia.getIndice() != 0 && dia.getCantidadHoras() < 3) {
        holder.textoFecha.setText(fecha + " " + horaNormalizada + unidad_hora);
    } else {
      int horaAnterior;
      // Position 1 is the first hour because position 0 is the day. Today and tomorrow start one
      // hour before the current hour; later days start at 00h. For example, hour 14 on day index 1
      // gives "13h-14h", and hour 0 gives "23h-0h".
      if(position <= 1) {
        // No hay hora anterior: una hora antes de la actual o las 00h
        horaAnterior = (dia.getIndice() < 2) ? (horaNormalizada + 23) % 24 : 0;
      }
      else {
        // Later rows start the range at the previous entry's hour, so 12 before 15 gives
        // "12h-15h".
        horaAnterior = ((Hora)objetos[position - 1]).getHoraNormalizada();
      }
      holder.textoFecha.setText(fecha + " " + horaAnterior + unidad_hora + "-" + horaNormalizada + unidad_hora);
    }
    holder.textoReal.setText(Unidades.Temperatura.convertir(hora.getTemperatura(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
    holder.textoSensacion.setText(Unidades.Temperatura.convertir(hora.getSensacion(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
    holder.textoNubosidad.setText(hora.getNubosidad() + "%");
    holder.textoNiebla.setText(hora.getNiebla() + "%");
    completaComunes(holder, hora);
    return bloquePrincipal;
  }

  /**
   * The speed unit is set here, not per row, because it is the same for every row.
   */
  private void inicializaComunes(ViewHolderComun holder, View bloquePrincipal) {
    holder.textoFecha = bloquePrincipal.findViewById(textoFecha);
    holder.textoDescripcion = bloquePrincipal.findViewById(textoDescripcion);
    holder.imagenSimbolo = bloquePrincipal.findViewById(imagenSimbolo);
    holder.textoViento = bloquePrincipal.findViewById(textoViento);
    holder.textoRachas = bloquePrincipal.findViewById(textoRachas);
    holder.textoUnidadVelocidad = bloquePrincipal.findViewById(textoUnidadVelocidad);
    holder.textoPrecipitacion = bloquePrincipal.findViewById(textoPrecipitacion);
    holder.textoPresion = bloquePrincipal.findViewById(textoPresion);
    holder.textoHumedad = bloquePrincipal.findViewById(textoHumedad);
    holder.textoCotaNieve = bloquePrincipal.findViewById(textoCotaNieve);
    holder.textoCAPE = bloquePrincipal.findViewById(textoCAPE);
    holder.textoUnidadVelocidad.setText(simbolo_velocidad);
  }

  private void completaComunes(ViewHolderComun holder, DatosComunes datos) {
    final int rachas = datos.getRachas();
    // The description takes the symbol modulo 20, so symbol 23 shows description 3, while the
    // image level below gets the full value.
    holder.textoDescripcion.setText(recursos.getStringArray(R.array.descripcion_simbolo)[datos.getSimbolo() % 20]);
    holder.imagenSimbolo.setImageLevel(datos.getSimbolo());
    // Wind direction is shown by setting the level of the wind view's background drawable.
    holder.textoViento.getBackground().setLevel(datos.getSimboloViento());
    // Zero rain prints a plain "0" and skips the unit conversion.
    if (datos.getLluvia() == 0)
      holder.textoPrecipitacion.setText("0"+simboloLluvia);
    else
      holder.textoPrecipitacion.setText(Unidades.Precipitacion.convertir(datos.getLluvia(), Unidades.getUnidadPrecipitacion()) +
          simboloLluvia);
    holder.textoPresion.setText(Unidades.Presion.convertir(datos.getPresion(), Unidades.getUnidadPresion()) + unidadPresion);
    holder.textoHumedad.setText(datos.getHumedad() + "%");
    // Snow level and wind speeds are cast to int, which cuts off the fraction: 7.9 shows as 7.
    holder.textoCotaNieve.setText((int) Unidades.Longitud.convertir(datos.getCotaNieve(), Unidades.getUnidadLongitud())
        + simboloLongitud);
    holder.textoCAPE.setText(datos.getCape()+ "J/Kg");
    // The main wind figure shows the gusts; the average speed goes in the second label.
    holder.textoViento.setText(Integer.toString((int)Unidades.Velocidad.convertir(rachas, Unidades.getUnidadVelocidad())));
    // When the average equals the gusts the second label is hidden. Visibility is set in both
    // branches because a recycled row may carry the state of another.
    if (datos.getVelocidadViento() == rachas)
      holder.textoRachas.setVisibility(View.GONE);
    else {
      holder.textoRachas.setText(String.format(plantilla_rachas,
          (int)Unidades.Velocidad.convertir(datos.getVelocidadViento(), Unidades.getUnidadVelocidad()), simbolo_velocidad));
      holder.textoRachas.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Index 0 uses "today", 1 uses "tomorrow", and later days use a weekday name at (getDiaSemana()
   * - 1) % 7, so a value of 1 gives the first entry. The month name is read at getMes() with no
   * offset.
   */
  private void completaEtiquetaFecha(Dia dia) {
    final String plantilla_fecha = recursos.getString(R.string.grafica_fecha);
    switch (dia.getIndice()) {
      case 0:
        fecha = String.format(plantilla_fecha, recursos.getString(R.string.hoy),
            dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
        break;
      case 1:
        fecha = String.format(plantilla_fecha, recursos.getString(R.string.manana),
            dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
        break;
      default:
        fecha = String.format(plantilla_fecha, recursos.getStringArray(R.array.semana)[(dia.getDiaSemana()-1)%7],
            dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
        break;
    }
  }
}
