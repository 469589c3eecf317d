/*
 * Abstract base taking an Activity; its constructor does nothing with it.
 */
package com.weltefen.utiles;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("HandlerLeak")
public abstract class UbicacionGPS {
	
	public UbicacionGPS(Activity activity) {}
}
