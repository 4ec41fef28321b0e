/*
 * Lists a folder's entries as a cancellable BlockingTask. getFiles returns the result of execute
 * cast to a File array, and compute supplies listFiles, which is null when the folder cannot be
 * listed.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.file.BlockingTask;
import it.medieval.castle.util.CancelToken;

import java.io.File;

final class FileArrayTask extends BlockingTask {
	private final File folder;
	
	public FileArrayTask(final File source, final CancelToken cancelToken) {
		super(cancelToken);
		this.folder = source;
	}

	@Override
	protected final Object compute() {
		return folder.listFiles();
	}
	
	public final File[] getFiles() {
		return (File[]) execute();
	}
}
