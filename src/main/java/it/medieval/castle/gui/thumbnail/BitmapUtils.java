/*
 * Static helpers that release bitmaps, region decoders, streams and files while catching every
 * Throwable, so cleanup code never throws from here; recycleAll loops through recycleBitmap, and
 * toBitmap unwraps only bitmap-backed drawables.
 */
package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.io.File;

final class BitmapUtils {

	/**
	 * Converts a {@link Drawable} to a {@link Bitmap} if the drawable
	 * is backed by a bitmap.  Non bitmap drawables return null.
	 */
	static final Bitmap toBitmap(Drawable dr) {
		return (dr instanceof BitmapDrawable ? ((BitmapDrawable)(dr)).getBitmap() : null);
	}

	static final void recycleBitmap(Bitmap it) {
	    // The isRecycled check skips bitmaps already released, so null or repeated calls on the
	    // same bitmap do nothing.
	    if (it != null && !it.isRecycled()) {
	        try { it.recycle(); } catch (Throwable th) {}
	    }
	}

	static final void recycleDecoder(BitmapRegionDecoder dr) {
	    if (dr != null && !dr.isRecycled()) {
	        try { dr.recycle(); } catch (Throwable th) {}
	    }
	}

	static final void closeQuietly(Closeable c) {
	    if (c != null) {
	        try { c.close(); } catch (Throwable th) {}
	    }
	}

	static final void deleteQuietly(File f) {
	    if (f != null) {
            try { f.delete(); } catch (Throwable th) {}
        }
	}

    static final void recycleAll(Bitmap[] set) {
        // Null elements are passed on and then ignored by recycleBitmap.
        if (set != null) {
            for (Bitmap it : set) {
                recycleBitmap(it);
            }
        }
    }
}
