package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdSize (advertising service): only the five sizes the app
 * names. Plain stand-in, no network.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();
	public static final AdSize FULL_BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
