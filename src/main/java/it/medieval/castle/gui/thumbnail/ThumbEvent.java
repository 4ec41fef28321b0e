package it.medieval.castle.gui.thumbnail;

/**
 * Enumeration of events fired by the {@link ThumbManager} as thumbnails
 * are produced.  The {@code TE_START} event is sent after a file has
 * been selected but before loading has begun.  The
 * {@code TE_DONE} event fires when a thumbnail has been fully
 * processed (successfully or not).
 */
public enum ThumbEvent {
	/**
	 * For each selected file the worker fires TE_START, then TE_DONE after the load attempt.
	 */
	TE_START, TE_DONE;
}
