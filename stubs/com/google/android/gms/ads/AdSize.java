package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdSize (advertising service): only the five sizes the app
 * names, each with its height in dp. Plain stand-in, no network.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);
	public static final AdSize FULL_BANNER = new AdSize(60);
	public static final AdSize LEADERBOARD = new AdSize(90);
	/**
	 * This is fixed at 50 dp here, whereas the real SMART_BANNER height depends on the screen
	 * height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int alto;

	private AdSize(final int alto) {
		this.alto = alto;
	}
}
