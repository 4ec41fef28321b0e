package it.medieval.castle.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

import java.io.Closeable;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Stateless helpers; every method is static.
 */
public class MediaUtils {
	
	/**
	 * Sets up the given matrix to scale a surface of some size (width, height)
	 * into another surface without changing the aspect ratio
	 * 
	 * @param out the matrix that is used for the conversion
	 * @param baseWidth the width of the original surface
	 * @param baseHeight the height of the original surface
	 * @param outWidth the width of the new surface
	 * @param outHeight the maximum height of the new surface
	 * @param startWidth the wanted width
	 * @param startHeight the maximum height
	 * @return the size of the new surface
	 */
	public static final Point scaleToFit(Matrix out, 
									     int baseWidth, int baseHeight,
									     int outWidth, int outHeight,
									     double startWidth, double startHeight) {
		// scale to fit, keeping the aspect ratio
		final double scaleFactor = (double) baseHeight / (double) baseWidth;
		
		// calculate the sizes still preserving the aspect ratio
		final int _outHeight = (int)((scaleFactor * outWidth) + 0.5);
		// outWidth is kept and outHeight only shrinks to match the base ratio. For a 400x300 base
		// (ratio 0.75), outWidth 200 gives 150, which replaces any larger outHeight; a result of 0
		// is ignored.
		if ((_outHeight > 0) && (_outHeight < outHeight)) outHeight = _outHeight;
		final double startHeight_ = (startWidth * scaleFactor);
		// The start rectangle is fitted to the same ratio: the side that would overflow is reduced
		// and the other is kept.
		if (startHeight_ > startHeight) {
			startWidth = startHeight / scaleFactor;
		} else {
			startHeight = startHeight_;
		}
		
		// now really scale by using the matrix
		out.setScale((float)(startWidth / outWidth), (float)(startHeight / outHeight));
		// The matrix scales each axis by start size over output size.
		return new Point(outWidth, outHeight);
	}
	
	/**
	 * @param seconds the time in seconds, with fractional part
	 * @return the time in HH:mm:ss format
	 */
	public static final String formatSeconds(double seconds) {
		// Each field is truncated, not rounded: 3725.9 gives "01:02:05". Hours do not wrap, so
		// 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", (int)(seconds / 3600.0), (int)((seconds / 60.0) % 60.0), (int)(seconds % 60.0));
	}
	
	/**
	 * @param seconds the time in seconds
	 * @return the time in mm:ss or hh:mm:ss format depending if hours are zero
	 */
	public static final String formatDuration(long seconds) {
		// 125 gives "02:05" and 3725 gives "01:02:05"; hours appear only when at least one.
		final int ss = (int)(seconds % 60);
		final int mm = (int)((seconds / 60) % 60);
		final int hh = (int)(seconds / 3600);
		return (hh > 0) 
			? String.format("%02d:%02d:%02d", hh, mm, ss)
			: String.format("%02d:%02d", mm, ss);
	}
	
	/**
	 * Safely closes the given {@link Cursor} object, handling 
	 * {@code null} object reference
	 * 
	 * @param c the object to close, can be {@code null}
	 */
	public static final void closeCursor(Cursor c) {
		// Any Throwable from close is swallowed, Errors included.
		if (c != null) try {
			c.close();
		} catch (Throwable t) {
			// ignore any error
		}
	}
	
	/**
	 * Safely closes the given {@link Closeable} object, handling 
	 * {@code null} object reference
	 * 
	 * @param s the object to close, can be {@code null}
	 */
	public static final void closeStream(Closeable s) {
		if (s != null) try {
			s.close();
		} catch (Throwable t) {
			// ignore any error
		}
	}
	
	/**
	 * Closes all the streams of type {@link Closeable} 
	 * and {@link Cursor} that are inside the given collection
	 * 
	 * @param items the collection of items to close
	 */
	public static final void closeAll(Collection items) {
		if (items != null) for (Object item : items) {
			// Closeable is tested first, so a Cursor that is also Closeable goes through
			// closeStream; nulls and other types are skipped.
			if (item instanceof Closeable) {
				MediaUtils.closeStream((Closeable) item);
			} else if (item instanceof Cursor) {
				MediaUtils.closeCursor((Cursor) item);
			}
		}
	}
	
	/**
	 * Allows the caller to save the loaded bitmap with appropriate compression
	 * 
	 * @param bmp the bitmap that must be encoded
	 * @param out the output stream where to write encoded data to
	 * @return {@code true} if the encoding succeeded
	 */
	public static final boolean saveBitmap(Bitmap bmp, OutputStream out) {
		// PNG keeps the alpha channel, which JPEG cannot store; quality 90 matters only for JPEG.
		// A null bitmap or stream gives false without writing.
		return ((bmp != null) && (out != null)) ? 
			   bmp.compress((bmp.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG), 90, out) : 
			   false;
	}
	
	private static String formatExactBytes(long bytes) {
		// Digit grouping follows the default locale, e.g. "1,536 bytes".
		return String.format("%,d bytes", bytes);
	}
	
	/**
	 * Safely compares two objects handling {@code null} values
	 * 
	 * @param o1 the source object
	 * @param o2 the object to compare
	 * @return {@code true} if {@code o1.equals(o2)} is true, or if both objects are null
	 */
	public static final boolean safeEquals(Object o1, Object o2) {
		// Null equals only null; a non-null o1 decides through its own equals.
		return (o1 == null && o2 == null) ? true : ((o1 != null) ? o1.equals(o2) : false);
	}
	
	/**
	 * Chnage the case of the given character: all upper case characters are
	 * mapped into lower case and vice-versa.
	 * All other characters are left untouched
	 * 
	 * @param s the string to process
	 * @return the new string with exchanged case
	 */
	public static final String swapCase(String s) {
		if (s != null && !s.isEmpty()) {
			final char[] cc = s.toCharArray();
			
			// process every character, one at a time
			for (int i = 0, n = cc.length; i < n; i++) {
				final char c = cc[i];
				// Characters that are neither upper nor lower case, such as digits, stay as they
				// are.
				if (Character.isUpperCase(c)) {
					cc[i] = Character.toLowerCase(c);
				} else if (Character.isLowerCase(c)) {
					cc[i] = Character.toUpperCase(c);
				}
			}
			
			// return the swap string
			s = new String(cc);
		}
		
		// the processed string, or the original one if empty or null
		return s;
	}
	
	/**
	 * Uppercases every first letter of every word in the given string.
	 * Any letter preceded by whitespace is considered to be the first
	 * letter in the word
	 * 
	 * @param s the string to process 
	 * @return the string with all leading letters upper cased
	 */
	public static final String capitalizeWords(String s) {
		if (s != null && !s.isEmpty()) {
			final char[] cc = s.toCharArray();
			boolean firstWord = true;
			
			// process every character, one at a time
			for (int i = 0, n = cc.length; i < n; i++) {
				final char c = cc[i];
				// Whitespace starts a new word. Other characters are upper-cased at a word start
				// and lower-cased elsewhere, so "hELLO wORLD" becomes "Hello World".
				if (Character.isWhitespace(c)) {
					cc[i] = c;
					firstWord = true;
				} else {
					cc[i] = firstWord ? Character.toUpperCase(c) : Character.toLowerCase(c);
					firstWord = false;
				}
			}
			
			// return the new string
			s = new String(cc);
		}
		
		// the processed string, or the original one if empty or null
		return s;
	}
	
	/**
	 * Checks if the given string is a valid hex string
	 * 
	 * @param s the string to test, normally non-{@code null} and non-empty
	 * @return {@code true} if the string is a non-{@code null}, non-empty hex string composed of [a-fA-F0-9] characters only
	 */
	public static final boolean isHex(String s) {
		if (s != null && !s.isEmpty()) {
			for (char c : s.toCharArray()) {
				if (!(c >= '0' && c <= '9') && 
					!(c >= 'a' && c <= 'f') && 
					!(c >= 'A' && c <= 'F')) {
					return false;
				}
			}
			
			return true;
		}
		
		// bad string
		return false;
	}

	/**
	 * @param bytes the transfer rate (in bytes/sec)
	 * @return its formatted size
	 */
	public static final String formatRate(double bytes) {
		int select = 0;
		// Divides while strictly above 1024, so 1024.0 stays "1024.00 bytes/s" and 2048.0 becomes
		// "2.00 KiB/s".
		while (bytes > 1024.0) {
			bytes *= (1.0 / 1024.0);
			select++;
		}
		return String.format("%01.2f %s/s", bytes, SIZE_UNITS[select]);
	}
	
	/**
	 * @param bytes the file size in bytes
	 * @return its string representation
	 */
	public static final String formatSize(long bytes) {
		// 1536 gives "1.50 KiB (1,536 bytes)"; below 1024 only the exact count is shown.
		return (bytes < 1024) ? formatExactBytes(bytes) : (formatHumanSize(bytes) + " (" + formatExactBytes(bytes) + ')');
	}
	
	/**
	 * @param filename the filename with wildcards to escape
	 * @return the escaped wildcards
	 */
	public static final String escapeWildcards(String filename) {
		// Each [, ? or * is wrapped in brackets so it matches itself: "a*b" becomes "a[*]b".
		return (filename != null) ? filename.replaceAll("([\\[\\?\\*])", "\\[$1\\]") : null;
	}
	
	/**
	 * @param bytes the file size in bytes
	 * @return its humanized string
	 */
	public static final String formatHumanSize(long bytes) {
		int units = 0;
		long value = bytes;
		long lastValue = value;
		// Strictly greater than 1024, so 1024 itself is reported in bytes.
		while (value > 1024) {
			++units;
			// keep the value before the shift for the fractional part
			lastValue = value;
			value >>>= 10;
		}
		// The low 10 bits dropped by the last shift give the fraction: 1536 shifts to 1 with
		// remainder 512, so 1 + 512/1024 gives "1.50 KiB".
		return (units > 0) ?  // %1.2f x TB/GB/MB...etc
			String.format("%1.2f %s", (double)((lastValue & 0x3FF) * (1.0 / 1024.0) + value), SIZE_UNITS[units]) : 
			// %,d bytes only for units == 0
			String.format("%,d %s", value, SIZE_UNITS[units]);
	}
	
	/**
	 * @param width the width of a 2D surface in pixels
	 * @param height the height of a 2D surface in pixels
	 * @return the largest base-2 logarithm of the size compared to 100x100
	 */
	public static final double logScale(int width, int height) {
		return logScaleWithBase(width, height, 100.0, 100.0);
	}
	
	/**
	 * @param width the width of a 2D surface in pixels
	 * @param height the height of a 2D surface in pixels
	 * @param baseWidth the base width
	 * @param baseHeight the base height
	 * @return the largest base-2 logarithm of the size compared to the base size
	 */
	public static final double logScaleWithBase(int width, int height, double baseWidth, double baseHeight) {
		// 400x100 against 100x100 gives max(2, 0) = 2. A zero side contributes negative infinity,
		// so the other side decides.
		return Math.max(Math.log(width / baseWidth) * LOG2_RECIPROCAL, Math.log(height / baseHeight) * LOG2_RECIPROCAL);
	}
	
	/**
	 * The index equals the number of 1024 divisions applied.
	 */
	private static final String[] SIZE_UNITS = new String[] {
		"bytes",
		"KiB",
		"MiB",
		"GiB",
		"TiB",
		"PiB",
		"EiB",
		"ZiB",
		"YiB"
	};

	// restrict to base 2 logarithmic function calls
	private static final double LOG2_RECIPROCAL = 1.0 / Math.log(2.0); // log2 ^ -1
}
