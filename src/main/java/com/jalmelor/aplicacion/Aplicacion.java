/*
 * Application class that adds nothing, so all its behaviour comes from AplicacionAbstract.
 */
package com.jalmelor.aplicacion;

import com.weltefen.controladores.AplicacionAbstract;

public class Aplicacion extends AplicacionAbstract {
	
}
