/*
 * Callbacks through which a search reports progress: start and end of each options set, container
 * entry and exit, archive checks, listing state, matches and steps.
 */
package it.medieval.castle.search;

import it.medieval.castle.cache.FileItem;

public interface SearchListener
{
	public abstract void onRootProgress(int rootIndex, int rootCount, boolean beginSearch);
	public abstract void onEnter(FileItem fileItem);
	public abstract void onFileCheck(FileItem fileItem, boolean mayHaveArchive);
	public abstract void onExit(FileItem fileItem);
	public abstract void setLoading(boolean loading);
	public abstract boolean onFileFound();
	public abstract void onStep();
}
