/*
 * Describes one archive member by its path, sizes, compression method and flags, and opens its
 * content as one stream or by part number.
 */
package it.medieval.castle.archive;

import java.io.IOException;
import java.io.InputStream;

public interface ArchiveEntry 
{
	public int		 getCompressionMethod();
	public long		 getUncompressedSize();
	public long		 getCompressedSize();
	public String	 getPath();
	public int		 getFlags();
	public InputStream openStream() throws IOException;
	public InputStream openPart(int partNum) throws IOException;
}
