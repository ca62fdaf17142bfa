// Stand-in for the Google Mobile Ads request (Play services); it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	/**
	 * Builds an empty request; the real builder also takes keywords and test devices.
	 */
	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
