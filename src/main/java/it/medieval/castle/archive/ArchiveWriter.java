/*
 * Contract for writing an archive: each createEntry yields an OutputStream for one entry's data,
 * and finish and close end the writing.
 */
package it.medieval.castle.archive;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public interface ArchiveWriter extends Closeable
{
	public OutputStream createEntry(final String path, final String password, final long size, final long date, final int method, final int flags) throws IOException;
	public void finish() throws IOException;
	public void openVolume(int vol) throws FileNotFoundException;
}
