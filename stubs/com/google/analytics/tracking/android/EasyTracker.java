package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics v3's EasyTracker (analytics service): the one Tracker of the
 * process. activityStart reports a screen view named after the activity's class; activityStop
 * sends nothing.
 */
public class EasyTracker extends Tracker {

	private static EasyTracker instancia;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(final Context context) {
		if (instancia == null) {
			instancia = new EasyTracker();
		}
		return instancia;
	}

	public void activityStart(final Activity actividad) {
		send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, actividad.getClass().getCanonicalName()).build());
	}

	public void activityStop(final Activity actividad) {
	}
}
