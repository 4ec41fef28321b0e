/*
 * Public handle on a single-file server: its URL, whether it supports seeking, and a way to stop
 * it.
 */
package it.medieval.castle.gui.httpd;

public interface FileServer {
	String getUrl();
	
	void stop(boolean finalize);
	
	boolean isSeekable();
}
