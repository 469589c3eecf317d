package com.weltefen.controladores;

import android.app.TabActivity;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Actividad de pestañas que da a sus hijas los recursos.
 */
@SuppressWarnings("deprecation")
public abstract class BetterTabActivity extends TabActivity {

	protected Resources recursos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, so subclasses can read recursos only after calling super.onCreate.
		recursos = getResources();
	}

}
