/*
 * Picks the status from the range: 206 Partial Content when a range is given, otherwise 200 OK.
 * The MIME type defaults to application/octet-stream.
 */
package it.medieval.castle.gui.httpd;

import java.net.Socket;

abstract class RangedResponse extends Response {
	public final ByteRange range;
	
	// Constructor
	
	public RangedResponse(final Socket socket, final String mimeType, final ByteRange range) {
		super(socket, (range != null) ? "206 Partial Content" : "200 OK", ((mimeType != null) ? mimeType : "application/octet-stream"));
		
		this.range = range;
	}
}
