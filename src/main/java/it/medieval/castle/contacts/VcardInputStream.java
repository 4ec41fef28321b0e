/*
 * Concatenates the vCards of several contacts into one stream. Each id is appended to the contacts
 * vCard URI and opened through the ContentResolver only after the previous part is used up.
 * openNext closes the current part, moves index forward and opens the next one. Both read methods
 * and skip fall through to openNext at the end of data until no ids remain. Every method that
 * touches index or current is synchronized, since they all share that state.
 */
package it.medieval.castle.contacts;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * VcardInputStream class
 * 
 * Reads the vCards of the given contacts one after another as a single stream.
 */
final class VcardInputStream extends InputStream {
	/* The external resources. */
	private final ContentResolver resolver;
	private final String[] vcardIds;
	
	/* The temporary state. */
	private int index; 
	private InputStream current;
	
	/**
	 * Default constructor.
	 */
	public VcardInputStream(final ContentResolver resolver, final String[] vcardIds) {
		this.resolver = resolver;
		this.vcardIds = vcardIds;
		// Starting at -1 lets the first openNext move to element 0; nothing is opened until the
		// first read or skip.
		this.index = -1;
	}	
	
	/**
	 * Load the next stream, null if there are no more.
	 */
	private final synchronized InputStream openNext() throws IOException {
		final InputStream next;
		
		// A null id array gives a stream that is empty from the start.
		if ((this.vcardIds != null) && (++index < this.vcardIds.length)) {
			// Closes the finished part before the next one replaces it.
			this.close();
			
			final Uri currentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, this.vcardIds[index]);
			final AssetFileDescriptor fileDesc = this.resolver.openAssetFileDescriptor(currentUri, "r");
			
			next = new AssetFileDescriptor.AutoCloseInputStream(fileDesc);
			this.current = next;
		} else {
			next = null;
		}
		
		return next;
	}

	/**
	 * InputStream -> available
	 */
	@Override public final synchronized int available() throws IOException {
		return this.current == null ? 0 : this.current.available();
	}
	
	/**
	 * InputStream -> close
	 */
	@Override public final synchronized void close() throws IOException {
		if (this.current != null) {
			this.current.close();
			this.current = null;
		}
	}
	
	/**
	 * InputStream -> read
	 */
	@Override public final synchronized int read() throws IOException {
		for (int b = -1; ;) {
			// Moves past each used-up part and returns -1 only when openNext finds no further id.
			b = this.current == null ? -1 : this.current.read();
			
			if (b == -1) {
				if (this.openNext() != null) {
					continue;
				}
			}
			
			return b;
		}
	}
	
	/**
	 * InputStream -> read
	 */
	@Override public final synchronized int read(final byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > (b.length - off))) {
            throw new IndexOutOfBoundsException();
        }
        
        int read = 0;
        while (len > 0) {
        	final int n = this.current == null ? 0 : this.current.read(b, off, len);
            
            if (n > 0) {
                read += n;
                len -= n;
                off += n;
            } else {
            	if (this.openNext() == null) {
            		break;
            	}
            }
        }
        
        // Returns -1 only when nothing was read although bytes were asked for; a request with len
        // 0 returns 0.
        return ((read == 0) && (len > 0)) ? -1 : read;
	}
	
	/**
	 * InputStream -> skip
	 */
	@Override public final synchronized long skip(long n) throws IOException {
		long skipped = 0;
		while (n > 0) {
			// A skip of 0 is taken as the end of the current part, so the loop moves on to the
			// next id.
			final long k = this.current == null ? 0 : this.current.skip(n);
			
	        if (k > 0) {
	        	skipped += k;
	            n -= k;
	        } else {
	        	if (this.openNext() == null) {
	        		break;
	        	}
	        }
		}
		
		return skipped;
	}
}
