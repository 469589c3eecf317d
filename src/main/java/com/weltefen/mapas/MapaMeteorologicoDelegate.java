package com.weltefen.mapas;

/**
 * Callbacks for list parsed, one map stored by index, storing finished.
 */
public interface MapaMeteorologicoDelegate {
	public void descargado();
	public void cargadoMapa(int indice);
	public void acabadaCargaMapaIndividual();
}
