package com.jalmelor.aplicacion;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of a tab activity: the framework's own TabActivity, TabHost and tab specs run (the
 * layout's TabHost, tab indicators in the TabWidget), in place of Robolectric's shadows, which keep
 * tabs of their own; each tab's activity is started through Robolectric, as the device's
 * LocalActivityManager would, and its window goes into the tab content.
 */
public final class TabsReales {

	/** Every tab activity started, by class. */
	static final Map<Class<?>, Activity> HIJAS = new HashMap<>();

	private TabsReales() {
	}

	/**
	 * Null for a class no tab has started.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T hija(final Class<T> clase) {
		return (T) HIJAS.get(clase);
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Ficha {
	}

	@Implements(TabActivity.class)
	public static class Actividad extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Gestor {

		/**
		 * One controller per tab id, so coming back to a tab reuses its activity.
		 */
		private final Map<String, ActivityController<? extends Activity>> hijas = new HashMap<>();
		private ActivityController<? extends Activity> actual;

		@Implementation
		protected Window startActivity(final String id, final Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> hija = hijas.get(id);
			// The tab being left is paused; showing the current tab again pauses nothing.
			if (actual != null && actual != hija) {
				actual.pause();
			}
			if (hija == null) {
				final Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// A new tab goes through its whole start, up to resume, before its window is
				// handed over.
				hija = Robolectric.buildActivity(clase, intent).create().start().postCreate(null).resume();
				hijas.put(id, hija);
				// Keyed by class: a second tab of the same class replaces the earlier entry.
				HIJAS.put(clase, hija.get());
			} else if (actual != hija) {
				hija.resume();
			}
			actual = hija;
			return hija.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null before any tab has started.
			return actual == null ? null : actual.get();
		}
	}
}
