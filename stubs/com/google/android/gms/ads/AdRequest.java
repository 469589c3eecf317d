package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdRequest (advertising service): it only keeps the content
 * url given to its Builder. Plain stand-in, no network.
 */
public final class AdRequest {

	private final String urlContenido;

	private AdRequest(final String urlContenido) {
		this.urlContenido = urlContenido;
	}

	public String getContentUrl() {
		return urlContenido;
	}

	public static final class Builder {

		private String urlContenido;

		public Builder setContentUrl(final String url) {
			urlContenido = url;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(urlContenido);
		}
	}
}
