/*
 * Keeps the body, subject and origin of a share in static fields, each starting empty, so code can
 * set them before sharing and read them later; the lifecycle overrides only call the parent.
 */
package com.weltefen.controladores;

import android.os.Bundle;

public abstract class ActivityShareAbstract extends GoogleAnalyticsActivity {

	/**
	 * Static, so one set of values is shared by every instance and outlives recreation of the
	 * activity.
	 */
	private static String shareCuerpo = "";
	private static String shareAsunto = "";
	private static String shareOrigen = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static String getShareCuerpo() {
		return shareCuerpo;
	}

	public static void setShareCuerpo(String shareCuerpo) {
		ActivityShareAbstract.shareCuerpo = shareCuerpo;
	}

	public static String getShareAsunto() {
		return shareAsunto;
	}

	public static void setShareAsunto(String shareAsunto) {
		ActivityShareAbstract.shareAsunto = shareAsunto;
	}

	public static String getShareOrigen() {
		return shareOrigen;
	}

	public static void setShareOrigen(String shareOrigen) {
		ActivityShareAbstract.shareOrigen = shareOrigen;
	}

}
