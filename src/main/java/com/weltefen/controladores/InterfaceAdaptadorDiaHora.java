package com.weltefen.controladores;

import java.util.ArrayList;

/**
 * Adaptadores de la lista de días y de la lista de horas: se recargan con una nueva lista de
 * objetos y la url de la localidad.
 */
public interface InterfaceAdaptadorDiaHora {

	/**
	 * objetos is the new row list and url is that place's page.
	 */
	void recargar(ArrayList<Object> objetos, String url);

}
