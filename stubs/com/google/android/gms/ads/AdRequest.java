package com.google.android.gms.ads;

/**
 * Stand-in for an ad request of Google Mobile Ads, built by c_2.
 */
public final class AdRequest {

	AdRequest() {
	}
}
