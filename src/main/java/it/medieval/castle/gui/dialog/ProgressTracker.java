/*
 * Tracks bytes moved across a sequence of chunks and derives the current and average speed in
 * bytes per second and the remaining time in seconds. Callers call start before each measured
 * interval, then addProgress with the bytes moved, which adds the time elapsed since start.
 * advance moves to the next chunk, and reset clears the figures behind the current speed while the
 * averages keep running.
 */
package it.medieval.castle.gui.dialog;

public final class ProgressTracker {

	final long total;
	long transferred;
	private long elapsedNanos;

	final long[] sizes;

	int index;
	long chunkBytes;
	long chunkProgress;

	private long elapsedChunkNanos;
	private long bytesDone;
	private long startNanos;

	double speed;
	double averageSpeed;
	double eta;
	double averageEta;

	public ProgressTracker(long size) {
		this(new long[] { size });
	}

	public ProgressTracker(long[] sizes) {
		long t = 0;

		if (sizes != null) {
			for (long size : sizes) {
				if (size > 0) {
					t += size;
				}
			}
		}

		this.sizes = (sizes == null) ? (new long[0]) : sizes;
		// Nonpositive sizes are left out of the total; a zero total becomes -1, which keeps both
		// eta values at -1.
		this.total = (t == 0) ? -1 : t;
		this.transferred = 0;
		this.elapsedNanos = 0;

		selectChunk(0);
		reset();

		this.speed = -1.0D;
		this.averageSpeed = -1.0D;
		this.eta = -1.0D;
		this.averageEta = -1.0D;
	}

	public final void addProgress(long value) {
		final long delta = System.nanoTime() - startNanos;

		if (value > 0) {
			transferred += value;
			chunkBytes += value;
			bytesDone += value;
		}

		if (delta > 0) {
			elapsedNanos += delta;
			elapsedChunkNanos += delta;
		}

		if (elapsedChunkNanos > 0) {
			// Example: 2,000,000 bytes over 500,000,000 ns give 4,000,000 bytes per second.
			speed = bytesDone / (elapsedChunkNanos * 1e-9);
		}

		if (elapsedNanos > 0) {
			averageSpeed = transferred / (elapsedNanos * 1e-9);
		}

		// Example: a total of 10,000,000 with 2,000,000 moved at 4,000,000 bytes per second gives
		// an eta of 2 seconds; once transferred reaches the total, the value is -1.
		eta = (total > transferred) ? ((total - transferred) / speed) : -1D;
		averageEta = (total > transferred) ? ((total - transferred) / averageSpeed) : -1D;
	}

	public final boolean advance() {
		return selectChunk(index + 1);
	}

	private boolean selectChunk(int pos) {
		boolean result;

		if ((pos >= 0) && (pos < sizes.length)) {
			final long[] fixedSizes = sizes;

			index = pos;
			// chunkProgress holds the selected chunk's size, and chunkBytes counts from zero
			// again.
			chunkProgress = fixedSizes[index];
			chunkBytes = 0;
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final int getCount() {
		return sizes.length;
	}

	public final void reset() {
		bytesDone = 0;
		elapsedChunkNanos = 0;
	}

	public final PageSnapshot snapshot() {
		return new PageSnapshot(this, (byte) 0);
	}

	public final void start() {
		startNanos = System.nanoTime();
	}
}
