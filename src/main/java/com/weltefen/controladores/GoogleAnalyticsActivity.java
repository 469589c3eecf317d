package com.weltefen.controladores;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Actividad que informa de su pantalla a Analytics y da a sus hijas los recursos.
 */
public abstract class GoogleAnalyticsActivity extends Activity {

	protected Resources recursos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Available to subclasses only after super.onCreate.
		recursos = getResources();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each activityStart is paired with the activityStop in onStop, so the screen view lasts
		// while the activity is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
