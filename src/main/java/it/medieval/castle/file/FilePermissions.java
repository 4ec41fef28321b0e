/*
 * Holds a snapshot of a file's read, write and execute permissions taken at construction. It
 * reports them as a Java-type FAT with compression level 3 and prints them as three letters, for
 * example "RW-" for a readable, writable, non-executable file.
 */
package it.medieval.castle.file;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

public final class FilePermissions
	extends FileAttributes
{
	public boolean readable;
	public boolean writable;
	public boolean executable;
	
	public FilePermissions(final java.io.File f)
	{
		// A null file leaves every flag false. A permission call that throws leaves it and the
		// remaining flags false.
		if(f != null) try {
			this.readable = f.canRead();
			this.writable = f.canWrite();
			this.executable = f.canExecute(); 
		} catch(final java.lang.Throwable th) { /** API failed. **/ }
	}
	
	public FilePermissions(final boolean writable,final boolean executable)
	{
		this.readable = true;
		this.writable = writable;
		this.executable = executable;
	}

	@Override public final FatType getFatType() { return FatType.FAT_JAVA; }
	@Override public final int getCompressionLevel() { return 3; }
	@Override public final boolean isWritable() { return this.writable; }
	@Override public final String toString() { return new StringBuilder(3).append(this.readable ? 'R' : '-').append(this.writable ? 'W' : '-').append(this.executable ? 'X' : '-').toString(); }
}
