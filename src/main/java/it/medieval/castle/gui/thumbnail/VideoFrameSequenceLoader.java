package it.medieval.castle.gui.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import it.medieval.castle.cache.FileItem;

/**
 * Retrieves a series of frames from a video at evenly‑spaced times.
 * This loader uses {@link MediaMetadataRetriever#getFrameAtTime()} to
 * extract bitmaps at time offsets spread over the video duration.  The
 * number of frames is derived from {@link ThumbConfig#getFrameCount()}
 * and, when set, scaled by the duration relative to
 * {@link ThumbConfig#getFrameDelay()}.
 */
final class VideoFrameSequenceLoader extends VideoFrameLoader {

	/** The number of frames requested for animation generation. */
	private final int numFrames;

	/** Duration step, in milliseconds, used to scale the frame count. */
	private final int delayMs;

	/**
	 * Indicates whether multiple frames may be extracted for this item.
	 * If {@code false}, only a single frame will be produced.
	 */
	private final boolean animated;

	public VideoFrameSequenceLoader(FileItem it) {
		super(it);
		this.numFrames = ThumbConfig.getFrameCount();
		this.delayMs   = ThumbConfig.getFrameDelay() * 1000;
		// Animation needs seeking, so a non-seekable source always yields a single-frame
		// thumbnail.
		this.animated  = it.getDatabase().storage.isOpen();
	}

	/**
	 * Returns -1 for a null or unparsable string, which the caller treats as an unknown duration.
	 */
	private static final long parseDuration(String duration) {
		long time = -1L;
        try { time = Long.parseLong(duration); } catch (Throwable ignored) {}
        return time;
	}

    /**
     * Recycles every given bitmap and returns null, so cancel paths can return its result
     * directly.
     */
    private static final Thumbnail recycleFrames(Bitmap[] frames, Bitmap... additional) {
        BitmapUtils.recycleAll(frames);
        BitmapUtils.recycleAll(additional);
        return null;
    }

	@Override
	protected final Object extract(MediaMetadataRetriever r) {
		if (r == null || isCancelled()) {
            return null;
        }
		// The first frame is the fallback: every later failure still returns it alone, except
		// cancellation, which recycles it too.
		Bitmap first = r.getFrameAtTime();
        first = scaleFrame(first);
        if (first == null || isCancelled()) {
            return null;
        }
        if (animated && numFrames > 1) {
            Bitmap last = null;
            String durationStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                long durationMs = parseDuration(durationStr);
                if (durationMs > 0L) {
                    // Determine how many frames to produce
                    int calculated = numFrames;
                    if (delayMs > 0) {
                        // Example: a 60000 ms video with frame delay 10 (delayMs 10000) and 5
                        // frames gives round(ln(7) * 7.5) = round(14.59) = 15.
                        calculated = (int)Math.round(Math.log1p((double)durationMs / (double)delayMs) * (double)numFrames * 1.5);
                    }
                    if (calculated > 1) {
                        int framesToExtract = calculated;
                        Bitmap[] frames = new Bitmap[framesToExtract];
                        long durUs = durationMs * 1_000L;
                        // Dividing by count + 1 keeps the samples inside the video: 60000000 µs
                        // over 15 frames gives 3750000 µs steps.
                        long frameInterval = durUs / (framesToExtract + 1);
                        long timeUs = frameInterval;
                        int i = 0;
                        while (true) {
                            if (i >= framesToExtract) {
                                return new Thumbnail(first, frames);
                            }
                            if (isCancelled()) {
                                return recycleFrames(frames, first, last);
                            }
                            Bitmap bmp = r.getFrameAtTime(timeUs);
                            bmp = scaleFrame(bmp);
                            if (isCancelled()) {
                                return recycleFrames(frames, first, last, bmp);
                            }
                            // On a missing or duplicate frame drop the sequence and keep the first frame only
                            if (bmp == null || bmp.sameAs(last)) {
                                // last is also held in frames; recycleBitmap skips recycled
                                // bitmaps, so passing it twice is harmless.
                                recycleFrames(frames, last, bmp);
                                break;
                            }
                            frames[i] = bmp;
                            timeUs += frameInterval;
                            i++;
                            last = bmp;
                        }
                    }
                }
            }
        }
		return Thumbnail.ofBitmap(first);
	}

	@Override
	public final Thumbnail load() {
		if (isCancelled()) {
			return null;
		}
		return (Thumbnail)closeStream();
	}
}
