/*
 * Base for a loopback HTTP server that exposes a single FileItem under one path. serve checks each
 * request in turn: the method must be GET, the path must match the served name ignoring case, and
 * any Range must fit the known length. Only then does it ask the subclass's createResponse for a
 * body, and while the stopped flag is set it answers with an empty reply instead. Subclasses
 * register each streaming response's input stream in activeStreams. sendResponse removes and
 * closes that stream once the response has been sent, and stop closes whatever is still
 * registered.
 */
package it.medieval.castle.gui.httpd;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

// =======================================================================
//   AbstractFileServer - base webserver
//
//   Serves ONE file
// =======================================================================

abstract class AbstractFileServer extends BaseHttpServer implements FileServer {
	protected final FileItem file;
	protected final String fileName;
	protected final String mimeType;
	protected final long fileLength;
	protected final AtomicBoolean stopped;
	/**
	 * Maps a Response to the InputStream it reads from, and all access synchronizes on the map
	 * itself. FileStreamResponse finds its stream here, so removing an entry ends that response's
	 * reads.
	 */
	protected final HashMap activeStreams;
	
	private final String servedName;
	
	// Constructor
	
	public AbstractFileServer(final FileItem file, final boolean addExtension) throws IOException {
		this.file = file;
		this.fileName = file.getUriHash();
		this.mimeType = file.getMimeType();
		this.fileLength = file.getContentLength();
		
		// For example, hash "ab12" with extension "mp3" and addExtension true gives "ab12.mp3".
		// This is the only path serve accepts and the one getUrl publishes.
		this.servedName = this.fileName + (addExtension ? '.' + file.getExtension() : "");
		
		this.stopped = new AtomicBoolean();
		this.activeStreams = new HashMap();
	}
	
	// Abstract methods
	
	protected abstract Response createResponse(final Socket socket, final ByteRange range) throws Exception;
	
	// Server methods
	
	@Override
	protected final Response serve(final Socket socket, final String uri, final String method, final Properties header) {
		Response r;
		final ByteRange range;

		"URI> ".concat((uri != null) ? uri : "(null)");
		"METHOD> ".concat((method != null) ? method : "(null)");
		"HEADER> ".concat((header != null) ? header.toString() : "(null)");
		
		if ("GET".equalsIgnoreCase(method)) {
			// The URI must be at least "/x", so an empty string, "/" alone or a path without a
			// leading slash gets a 400.
			if ((uri == null) || (uri.length() < 2) || (uri.charAt(0) != '/')) {
				r = new TextResponse(socket, "400 Bad Request", "Wrong URL format!");
			} else {
				if (this.servedName.equalsIgnoreCase(uri.substring(1)) == false) {
					r = new TextResponse(socket, "404 Not Found", "File not served!");
				} else {
					range = ((header != null) && header.containsKey("range") ? ByteRange.parse(header.getProperty("range")) : null);
					
					// resolve runs before the length check and, when it succeeds, rewrites the
					// range in place to absolute inclusive offsets, which createResponse then
					// uses. With a negative (unknown) length the unresolved range is passed on
					// unchanged.
					if ((range != null) && (range.resolve(this.fileLength) == false) && (this.fileLength >= 0)) {
						r = new TextResponse(socket, "416 Requested Range Not Satisfiable", "Request discarded (wrong range).");
						r.addHeader("Content-Range", "bytes */" + ((this.fileLength >= 0) ? Long.toString(this.fileLength) : "*"));
					} else {
						if (this.stopped.get()) {
							// Server stopped: reply with an empty body
							
							r = new EmptyResponse(socket, this.mimeType, this.fileName, range);
						} else {
							try {
								// Any Throwable from createResponse becomes a 500 text reply. This
								// includes the "Server stopped." exception that subclasses throw
								// when stop runs first.
								r = createResponse(socket, range);
							} catch (Throwable t) {
								r = new TextResponse(socket, "500 Internal Server Error", "Serve data response: ".concat(t.toString()));
							}
						}
					}
				}
			}
		} else {
			// Method not implemented
			
			r = new TextResponse(socket, "501 Not Implemented", "No GET command!");
		}
		
		return r;
	}
	
	@Override
	public final String getUrl() {
		return getRootUrl() + this.servedName;
	}
	
	@Override
	protected final void sendResponse(final Response r) {
		// send writes the whole response and closes the socket before the stream is detached, so
		// the stream stays registered for the entire transfer.
		r.send();
		
		if (r instanceof FileStreamResponse) {
			// Close & detach the stream
			
			synchronized (this.activeStreams) {
				MediaUtils.closeStream((Closeable)this.activeStreams.remove(r));
				
				r.toString().concat(" ==> closed; ").concat(Integer.toString(this.activeStreams.size()));
			}
		}
	}
	
	@Override
	public void stop(final boolean finalize) {
		// Setting the flag first makes canSend false for running file responses and makes serve
		// answer new requests with EmptyResponse. Closing the registered streams under the lock
		// then ends reads in progress.
		this.stopped.set(true);
		
		if (finalize) {
			shutdown();
		}
		
		synchronized (this.activeStreams) {
			for (final Iterator it = this.activeStreams.values().iterator(); it.hasNext() ;) {
				MediaUtils.closeStream((InputStream)it.next());
			}
			
			this.activeStreams.clear();
		}
	}
}
