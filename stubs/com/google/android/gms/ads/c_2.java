package com.google.android.gms.ads;

/**
 * Stand-in for the ad request builder of Google Mobile Ads; a() builds the request.
 */
public final class c_2 {

	public AdRequest a() {
		return new AdRequest();
	}
}
