package it.medieval.castle.gui.thumbnail;

import it.medieval.castle.cache.FileItem;

/**
 * Listener interface for thumbnail events fired by the
 * {@link ThumbManager}.
 */
public interface ThumbListener {

	/**
	 * Called when a thumbnail event occurs for a given file.  The
	 * provided thumbnail may be {@code null} for some event types.
	 */
	void onThumbEvent(FileItem file, ThumbEvent event, Thumbnail thumbnail);

	/**
	 * Returns the index in the queued list from which the manager
	 * should continue looking for the next file to load.  Only the
	 * most recently registered listener is consulted.
	 */
	int getPriority();
}
