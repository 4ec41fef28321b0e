package it.medieval;

/**
 * Stand-in for the callback of the separate licence app's client library (not rebuilt here): the
 * licence app calls back with the answer of its check.
 */
public abstract class BaseLicenseCallback {

	public abstract void onLicensed();

	public abstract void onNotLicensed();
}
