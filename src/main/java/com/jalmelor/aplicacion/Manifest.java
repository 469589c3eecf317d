/*
 * Declares the C2D_MESSAGE permission name as a string constant inside a nested permission class.
 */
package com.jalmelor.aplicacion;

public final class Manifest {
	
    public static final class permission {
    	
        public static final java.lang.String C2D_MESSAGE = "aplicacion.tiempo.permission.C2D_MESSAGE";
    
    }
    
}
