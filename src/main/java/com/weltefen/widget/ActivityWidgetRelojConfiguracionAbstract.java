package com.weltefen.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;

import java.util.ArrayList;

/**
 * Clock widget setup. The list ids are encoded in the same way as in the forecast configuration.
 */
public abstract class ActivityWidgetRelojConfiguracionAbstract extends ConfiguracionWidgetInterface{
	protected abstract Class<?> getTiempoActivity();  

	@Override
	public void onClick(View v) {//Metodo que se ejecuta cuando pulsamos en un item de la lista.
		int id=v.getId();

		if(id==botonAceptar){
			//Si hemos seleccionado una localidad en la lista...
			if(localidadSeleccionada!=null){
				Analytics.trackCustomVar(Analytics.WIDGET_TIPO, Analytics.WIDGET_NOMBRE,localidadSeleccionada.getNombre()+" ("+localidadSeleccionada.getProvincia()+")");

				SQLiteDatabase db=DB.iniciar(this);
				//Creamos el widget...
				if(db!=null){
					ContentValues valores=new ContentValues();
					valores.put("id", widgetId);
					valores.put("localidad", localidadSeleccionada.getId());
					// forzar=1 is stored with the new row. Its meaning lies in the code that reads
					// widgetsReloj.
					valores.put("forzar", 1);
					db.replace("widgetsReloj",null,valores);

					localidadSeleccionada.guardar(db);
					//Cerramos la conexion.
					db.close();
				}

				//Actualizar el widget.
				actualizarWidget(widgetId);

				//Le indicamos al gestor de widgets que este es el widget que estamos actualizando.
				Intent resultado=new Intent();
				resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// The host only keeps the widget when RESULT_OK is set. Cancelling or finishing
				// without a location leaves the widget unconfigured.
				setResult(RESULT_OK,resultado);
			}

			finish();//Cerramos la activity.
		}else if(id==cancelar){
			if(vista==0){
				finish();
			}else{
				vuelveOtraVista();
			}
		}else if(id==spinnerLocalidades){
			navegaOtraVista();
		}else if(id==botonBuscar){
			buscarLocalidad();
			///Si hemos pulsado sobre una de las localidades...
		}else if(id<=0){

			ArrayList<Localidad> localidades=Localidades.get();

			for(Localidad localidad:localidades){
				localidad.setSeleccionada(false);
			}

			// The negated view id is the list index, so -2 selects element 2. An out-of-range
			// index throws.
			localidades.get(id*-1).setSeleccionada(true);

			rellenarLista();
		}
	}
}
