package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad banner of Google Mobile Ads (ad services are not rebuilt here): it never loads
 * an ad, so its listener is never called and the view stays as the layout declares it.
 */
public class AdView extends View {

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the ad listener: no ad loads, so it is never called. */
	public void a(final a_2 listener) {
	}

	/** Loads an ad: there is none to load here. */
	public void a(final AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
