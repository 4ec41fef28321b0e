/*
 * Reads the GPS altitude from EXIF metadata, where it is stored as a rational string, and turns it
 * into signed meters that toString prints in meters and feet. The altitude is set only when
 * parsing succeeds, and isValid() reports whether it did.
 */
package it.medieval.castle.gui.dialog;

import android.media.ExifInterface;

public final class GpsAltitude {

	private Float altitudeMeters;
	private boolean valid;

	public GpsAltitude(ExifInterface exif) {
		this.valid = false;
		if (exif != null) {
			final int altitudeRef = exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, 0);
			final String altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			if (altitude != null) {
				try {
					final String[] parts = altitude.split("/", 2);
					final Float numerator = Float.valueOf(parts[0]);
					final Float denominator = Float.valueOf(parts[1]);
					// The value is the numerator divided by the denominator, negated when the
					// reference tag is 1. For example, "1234/10" with reference 1 gives -123.4 m.
					this.altitudeMeters = (numerator / denominator) * ((altitudeRef == 1) ? -1.0F : 1.0F);
					valid = true;
				} catch (Throwable t) {
					// Parsing error, altitude remains invalid:
				}
			}
		}
	}

	public final boolean isValid() {
		return this.valid;
	}

	@Override
	public final String toString() {
		// Feet use the factor 3.2808 per meter, so 100 m prints as "100.00000m (328.08000 ft)".
		return String.format("%.5fm (%.5f ft)", this.altitudeMeters, (this.altitudeMeters.floatValue() * 3.2808F));
	}
}
