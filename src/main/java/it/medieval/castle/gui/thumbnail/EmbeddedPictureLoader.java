package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import it.medieval.castle.cache.FileItem;

/**
 * Retrieves the embedded picture of a media file using
 * {@link MediaMetadataRetriever#getEmbeddedPicture()}.  The resulting
 * byte array is decoded into a scaled bitmap.
 */
final class EmbeddedPictureLoader extends VideoFrameLoader {

	public EmbeddedPictureLoader(FileItem it) {
		super(it);
	}

	@Override
	protected final Object extract(MediaMetadataRetriever r) {
		// Obtain embedded picture bytes; may be null if unsupported
		return (r != null) ? r.getEmbeddedPicture() : null;
	}

	@Override
	public final Thumbnail load() {
		if (isCancelled()) {
			return null;
		}
		// Retrieve the extracted embedded picture bytes
		byte[] img = (byte[]) closeStream();
		Bitmap bmp = null;
		if (img != null && !isCancelled()) {
			BitmapFactory.Options bounds = createBoundsOptions();
			// First attempt: decode using the current opts
			bmp = decodeBytes(img);
			// The retry recomputes decode options from the reported dimensions and runs only when
			// the first decode failed, both bounds are positive and the task is not cancelled.
			if (bmp == null && bounds.outWidth > 0 && bounds.outHeight > 0 && !isCancelled()) {
				// Determine options based on original image dimensions and retry
				computeOptions(bounds.outWidth, bounds.outHeight);
				bmp = decodeBytes(img);
			}
		}
		// Scale to the target thumbnail size
		bmp = scaleFrame(bmp);
		// When no picture was embedded or both decodes failed, a null bitmap reaches scaleFrame
		// and ofBitmap.
		return Thumbnail.ofBitmap(bmp);
	}
}
