package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener of Google Mobile Ads; a() is called when an ad has loaded.
 */
public abstract class a_2 {

	public void a() {
	}
}
