/*
 * Reads GPS latitude and longitude from EXIF metadata and converts each degrees/minutes/seconds
 * rational triple into signed decimal degrees. toGeoUri and toString print the result. The
 * constructor catches any parse failure, so a bad or incomplete tag set leaves the location
 * invalid instead of throwing.
 */
package it.medieval.castle.gui.dialog;

import android.media.ExifInterface;

public final class GpsLocation {

	private Float latitude;
	private Float longitude;
	private boolean valid;

	public GpsLocation(ExifInterface exif) {
		this.valid = false;
		if (exif != null) {
			final String latVal = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			final String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			final String lngVal = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			final String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			try {
				// All four tags must be present; if any is missing, valid stays false and both
				// coordinates stay null.
				if (latVal != null && latRef != null && lngVal != null && lngRef != null) {
					// Any latitude reference other than "N" negates the value, and the longitude
					// line below does the same for any reference other than "E".
					this.latitude = ("N".equals(latRef)) ? parseDms(latVal) : -parseDms(latVal);
					this.longitude = ("E".equals(lngRef)) ? parseDms(lngVal) : -parseDms(lngVal);
					this.valid = true;
				}
			} catch (Throwable t) {
				// Something was wrong with the numbers, the location stays invalid:
			}
		}
	}

	/**
	 * Expects three comma-separated rationals, "deg/1,min/1,sec/100" style; each part is split on
	 * "/" and divided.
	 */
	private static final Float parseDms(String dmsString) {
		final String[] parts = dmsString.split(",", 3);
		final double degrees;
		{
			final String[] sub = parts[0].split("/", 2);
			degrees = Double.valueOf(sub[0]) / Double.valueOf(sub[1]);
		}
		final double minutes;
		{
			final String[] sub = parts[1].split("/", 2);
			minutes = Double.valueOf(sub[0]) / Double.valueOf(sub[1]);
		}
		final double seconds;
		{
			final String[] sub = parts[2].split("/", 2);
			seconds = Double.valueOf(sub[0]) / Double.valueOf(sub[1]);
		}
		// For example, "40/1,26/1,4650/100" gives 40 + 26/60 + 46.5/3600 = 40.44625.
		return (float) (degrees + (minutes / 60.0D) + (seconds / 3600.0D));
	}

	public final boolean isValid() {
		return this.valid;
	}

	public final String toGeoUri() {
		// Produces text such as "geo:40.44625,-3.7038", built from the Float values' own string
		// form.
		return "geo:" + this.latitude + "," + this.longitude;
	}

	@Override
	public final String toString() {
		return String.valueOf(this.latitude) + ", " + String.valueOf(this.longitude);
	}
}
