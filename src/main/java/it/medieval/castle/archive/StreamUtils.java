package it.medieval.castle.archive;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.TaskStatus;
import it.medieval.castle.cache.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class StreamUtils
{		
	/* Read a large block from the stream */
	public static final int readBlock(final CancelToken task, final InputStream is, final byte[] b, int blksize) throws IOException
	{
		int total = 0;
		int rem = b.length;
		int off = 0;
		int numRead;
		
		while (rem > 0)
		{
			numRead = is.read(b, off, (rem > blksize ? blksize : rem));
			
			// On cancel the bytes of this last read are not added to the total.
			if (CancelToken.isCancelledSafely(task))
				break;	
			else
			if (numRead > 0)
			{
				rem -= numRead; 
				total += numRead;
				off += numRead;
			}
			else
			{
				if (total == 0)
					total = -1; // set return to EOF
				break;
			}
		}
		
		return total;
	}
	
	/* Returns the stream size, if known. */
	public static final long getStreamSize(final InputStream is) throws IOException
	{
		// -1 means the size is unknown.
		if (is instanceof SeekableInputStream)
			return ((SeekableInputStream)is).length();
		else
		if (is instanceof TaskStatus)
			return (((TaskStatus)is).isFinished() ? ((TaskStatus)is).getExpectedSize() : -1);
		else
			return -1;
	}
	
	/* Strips leading slashes '/' */
	public static final String stripLeadingSlashes(final String name)
	{
		int idx = 0;
		
		if (name != null)
		{
			// "//a" gives "a", "///" gives ""; null is returned as given.
			while (idx < name.length() && name.charAt(idx) == '/')
				idx++;
		}

		return (idx > 0 ? name.substring(idx) : name);
	}

	/* Skips 'len' bytes at current position */
	public static final boolean skipFully(final CancelToken task, final InputStream is, long len, final byte[] buf) throws IOException
	{
		// buf must be non-empty here, otherwise nothing is read and false is returned.
		if (!(is instanceof SeekableInputStream))
		{
			int numRead = 0;
			
			while (len > 0)
			{
				numRead = is.read(buf, 0, (len >= buf.length ? buf.length : (int)len));
				if (numRead <= 0 || CancelToken.isCancelledSafely(task))
					break;
				len -= numRead;
			}	

			// True only when all len bytes were consumed; EOF or cancel gives false.
			return len <= 0;
		}
		else
		{
			// A single skip call must cover the whole length.
			return (is.skip(len) == len);
		}
	}
	
	/* finds the DataBlockSource instance in the hierarchy */
	public static final DataBlockSource findDataBlockSource(InputStream is)
	{
		// Depth-first search through fields holding InputStreams; the first match wins.
		DataBlockSource dbs = null;
		InputStream in = is;
		
		if (in instanceof DataBlockSource)
			return (DataBlockSource)in;
		else
		{
			try
			{
				// The fields of the runtime class and of its superclasses are inspected, so a
				// stream held by java.io.FilterInputStream (e.g. an inflater's source) is found too.
				for (Class c = in.getClass(); (c != null) && (dbs == null); c = c.getSuperclass())
				{
				Field[] fields = c.getDeclaredFields();
				Field fi = null;
				for (int i = 0; i < fields.length; i++)
				{
					fi = fields[i];
					fi.setAccessible(true);
					Object o = fi.get(in);
					
					if (o instanceof InputStream)
					{
						dbs = findDataBlockSource((InputStream)o);
						
						if (dbs != null)
							break;
					}
				}
				}
				
				return dbs;
			}
			catch (Throwable err) {}
		}
		
		return null;		
	}
	
	/* returns true if the given path use wildcard */
	public static final boolean isWildcard(final String path)
	{
		// Only a trailing '*' counts as a wildcard.
		return (path != null && path.endsWith("*"));
	}
	
	/* strip the wildcard from the path, if any */
	public static final String stripWildcard(final String path)
	{
		// Null becomes "", and only one trailing '*' is removed.
		String prefix = (path == null ? "" : path);
		if (prefix.endsWith("*"))
			prefix = prefix.substring(0, prefix.length() - 1);
	
		return prefix;
	}
}
