/*
 * Runs a single TCP connect to the given host and port off the main thread and caches the outcome.
 * loadInBackground calls testConnection, which stores null on success or the thrown error.
 * onStartLoading redelivers that cached value on later starts instead of connecting again.
 */
package it.medieval.castle.gui;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Used to test connection to a server/port.
 */

final class ConnectionTestLoader extends AsyncTaskLoader 
{
/*- Private constants. -----------------------------------------------------*/
	
	// Default timeout of 15 seconds.
	
	private static final int DEFAULT_TIMEOUT = 15 * 1000; 
	
/*- Private members. -------------------------------------------------------*/
	
	private final AtomicBoolean loaded;
	/**
	 * Holds the last outcome: null after a successful connect, otherwise the Throwable.
	 */
	private final AtomicReference result;
	
	private final String host;
	private final int port;
	
/*- Public constructors. ---------------------------------------------------*/
	
	public ConnectionTestLoader(Context context, String host, int port) 
	{
		super(context);
		
		this.host = host;
		this.port = port;
		
		this.loaded = new AtomicBoolean();
		this.result = new AtomicReference();
	}
	
/*- Private methods. -------------------------------------------------------*/
	
	/**
	 * Test connection to host and port.
	 * 
	 * @return A Throwable instance, null on success.
	 */
	
	private final Throwable testConnection()
	{
		try {
			final InetAddress       address = InetAddress.getByName(this.host);
			final InetSocketAddress remote  = new InetSocketAddress(address, this.port);
			final Socket            s       = new Socket();
			
			// Blocks for up to DEFAULT_TIMEOUT, 15000 ms; the name resolution above is not bounded
			// by this timeout.
			s.connect(remote, ConnectionTestLoader.DEFAULT_TIMEOUT);
			
			// The socket only proves that the host is reachable, so failures while closing it are
			// ignored.
			try {
				s.close();
			}
			catch(Throwable q) {
				// Do nothing.
			}
			
			this.result.set(null);
		}
		catch(final Throwable th) {
			this.result.set(th);
		}
		
		// Set after the result, so a start that sees loaded as true reads the stored outcome.
		this.loaded.set(true);
		return((Throwable)this.result.get());
	}

/*- Public methods. --------------------------------------------------------*/
	
	// Overrides for android.content.AsyncTaskLoader.
	
	@Override
	public final Object loadInBackground() 
	{
		return(this.testConnection());
	}

	@Override
	protected final void onStartLoading() 
	{
		if(this.loaded.get() == true)
			this.deliverResult((Throwable)this.result.get());
		else
			this.forceLoad();
	}
}
