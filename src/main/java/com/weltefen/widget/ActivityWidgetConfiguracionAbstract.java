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
 * Configuration screen for the forecast widget. A location row whose view id is <= 0 encodes its
 * list index as the negated id.
 */
public abstract class ActivityWidgetConfiguracionAbstract extends ConfiguracionWidgetInterface{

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
					// replace overwrites the row if this widget id was configured before.
					db.replace("widgets",null,valores);
	
					localidadSeleccionada.guardar(db);
					//Cerramos la conexion.
					db.close();
				}

				//Actualizar el widget.
				actualizarWidget(widgetId);

				//Le indicamos al gestor de widgets que este es el widget que estamos actualizando.
				Intent resultado=new Intent();
				resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// RESULT_OK with the widget id is set only when a location was chosen. Otherwise
				// finish() leaves the default result, so the host discards the widget.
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
		
			// An id of -3 selects index 3. Ids 0 and below are tested only after all button ids,
			// so a button id that is <= 0 would be treated as a location.
			localidades.get(id*-1).setSeleccionada(true);
				
			rellenarLista();
		}
	}
}
