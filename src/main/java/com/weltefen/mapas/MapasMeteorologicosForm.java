package com.weltefen.mapas;

import java.util.ArrayList;

/**
 * Keeps one static list of parsed maps for the whole process, shared by the download and storage
 * tasks, along with a finished flag.
 */
public final class MapasMeteorologicosForm {
	private static boolean acabado;
	private final static ArrayList<Mapa> mapasEstaticos = new ArrayList<Mapa>();

	public static boolean isAcabado() {
		return acabado;
	}

	public static void setAcabado(boolean acabado) {
		MapasMeteorologicosForm.acabado = acabado;
	}

	public static ArrayList<Mapa> getMapasEstaticos() {
		return mapasEstaticos;
	}
	
	public static void limpiar() {
		acabado = false;
		mapasEstaticos.clear();
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public static Mapa getMapa(int index) {
		Mapa retorno = null;
		if (index >= 0 && index < mapasEstaticos.size())
				retorno = mapasEstaticos.get(index);
		
		return retorno;
	}
	
	public static int cantidad() {
		return mapasEstaticos.size();
	}
	
	public static boolean almacenadosMapasCache() {
		// Stays true for an empty list; any map lacking a path or the downloaded flag makes it
		// false.
		boolean resultado = true;
		// comprobamos que todos los mapas estén bien almacenados
		for (Mapa mapa : mapasEstaticos) {
			if (mapa.getRutaAlmacenado() == null || !mapa.isDescargado()) {
				resultado = false;
				break;
			}
		}
		
		return resultado;
	}
}
