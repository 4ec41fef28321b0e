/*
 * Base for responses that stream a file through their owning server. Each finds its InputStream by
 * looking itself up in the owner's activeStreams, so the body ends as soon as the server removes
 * the entry. canSend also turns false once the owner is stopped. length is the range length when a
 * range exists, and the file length otherwise.
 */
package it.medieval.castle.gui.httpd;

import java.io.InputStream;
import java.net.Socket;

public abstract class FileStreamResponse extends RangedResponse {
	final AbstractFileServer owner;
	
	public FileStreamResponse(final AbstractFileServer owner, final Socket socket, final ByteRange range) {
		super(socket, owner.mimeType, range);
		
		this.owner = owner;
	}
	
	@Override
	protected final boolean canSend() {
		return (this.owner.stopped.get() == false) && (getStream() != null);
	}
	
	@Override
	protected final int bufferSize() {
		return ((Integer)this.owner.file.getExtra(57344)).intValue();
	}
	
	@Override
	protected final long length() {
		return (this.range != null) ? this.range.getLength() : this.owner.fileLength;
	}
	
	protected final InputStream getStream() {
		synchronized (this.owner.activeStreams) {
			return (InputStream)this.owner.activeStreams.get(this);
		}
	}
}
