/*
 * Opens an FTP or FTPS session in stages: client setup, connect, optional security negotiation,
 * then login. Between stages it raises the shared state counter and publishes it through the
 * worker. A failing stage releases the client and returns an Exception prefixed with the stage
 * name; otherwise connect returns null. createHandler passes whatever client is current, so it
 * belongs between a successful connect and release.
 */
package it.medieval.castle.gui.worker;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.security.StoredCertificateTrustManager;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.ftp.FtpFileSystem;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.SSLContextUtils;

/******************************************************************************
**
**	FTP / FTPS connection, reporting each step in "state"
**
******************************************************************************/
final class FtpWorker extends ProtocolWorker
{	//--------------------------
	private c.a.a.a.a.o secureClient;
	private c.a.a.a.a.c_2 client;
	/**
	 * Set from the login result. release clears it with getAndSet, so w() runs at most once per
	 * login.
	 */
	private final AtomicBoolean loggedIn;
	private final FtpServer server;

	//--------------------------
	public FtpWorker(final NetServer s)
	{	server = (FtpServer) s;
		loggedIn = new AtomicBoolean();
	}

	//--------------------------
	@Override
	public final BaseItemAccess
	createHandler(final AggregatorFileSystem root)
	{	return new FtpFileSystem(root, client);
	}

	//--------------------------
	@Override
	public final Throwable
	connect(final WorkerTask2 worker, final String password,
		final TypedPreferences result, final AtomicInteger state)
	{	Exception error = null;
		try
		{	if (server.isSecure())
			{	boolean implicit = false;
				String protocol = null, mode = null;
				// Only FTPS_SSLv3 selects "SSLv3"; every other value, the default included, gives
				// "TLSv1".
				switch (server.getProtocol())
				{
					case FTPS_SSLv3: protocol = "SSLv3"; break;
					case FTPS_TLSv1:
					default: protocol = "TLSv1"; break;
				}
				final SSLContext ctx = SSLContextUtils.createSSLContext(protocol, null,
					new StoredCertificateTrustManager(worker.getFirstAmbient(),
						server));

				// Explicit SSL or TLS sets the mode string that is passed to k. FTPS_IMPLICIT or
				// any other value leaves mode null and builds an implicit client.
				switch (server.getMode())
				{
					case FTPS_EXPLICIT_SSL: mode = "SSL"; break;
					case FTPS_EXPLICIT_TLS: mode = "TLS"; break;
					case FTPS_IMPLICIT:
					default: implicit = true; break;
				}
				// The fields are assigned under the server lock, which release also takes before
				// nulling them.
				synchronized (server)
				{	client = secureClient = new c.a.a.a.a.o(implicit, ctx);
					if (mode != null)
					{	secureClient.k(mode);
					}
				}
			}	else
			{	synchronized (server)
				{	client = new c.a.a.a.a.c_2();
				}
			}
			client.H();
			final String enc = server.getCharset();
			if (enc != null) client.a(enc);
			client.F();
			client.v();
			client.h();
			client.E();
			client.D();
		}	catch (Throwable ex)
		{	release();
			return (new Exception(
					  "FTP initialization:\n"+ex.getMessage()));
		}	result.put("state", state.incrementAndGet());
		worker.publishPartial(result, true);
		// Each later stage runs only while isReusable() stays false. Once it is true, the
		// remaining stages are skipped and null is returned with the client left assigned.
		if (!worker.isReusable())
		{	try
			{	client.a(server.getHost(), server.getPort());
				// Any reply that FTPReply does not class as a positive completion fails the stage
				// with the text from p().
				if (!FTPReply.isPositiveCompletion(client.m()))
				{	throw new Exception(client.p());
				}
				client.e();
				if (server.isPassive()) client.z();
				else client.y();
			}	catch (Throwable ex)
			{	release();
				return (new Exception(
						  "FTP connect:\n"+ex.getMessage()));
			}	state.incrementAndGet();
			if (!worker.isReusable())
			{	if (server.isSecure())
				{	result.put("state", state.get());
					worker.publishPartial(result, true);
					try
					{	secureClient.I();
						if (!FTPReply.isPositiveCompletion(client.m()))
						{	throw new Exception(client.p());
						}
						secureClient.l("P");
						if (!FTPReply.isPositiveCompletion(client.m()))
						{	throw new Exception(client.p());
						}
					}	catch (Throwable ex)
					{	release();
						return (new Exception(
								  "FTPS security:\n"+ex.getMessage()));
					}
				}
				result.put("state", state.incrementAndGet());
				worker.publishPartial(result, true);
				if (!worker.isReusable())
				{	try
					{	if (server.isAnonymous())
						{	loggedIn.set(client.d("anonymous", "guest@mail.example"));
						}
						else loggedIn.set(client.d(server.getUser(),
							                         server.decryptPassword(password)));
						if (!loggedIn.get())
						{	throw new Exception(client.p());
						}
					}	catch (Throwable ex)
					{	release();
						return (new Exception(
								  "FTP login:\n"+ex.getMessage()));
					}
					// t() is tried only when no charset is configured, and its failure is ignored.
					if (!server.hasCharset())
					{	try { client.t(); }
						catch (Throwable ex) { }
					}
				}
			}
		}
		return (error);
	}

	//--------------------------
	@Override
	public final void release()
	{	synchronized (server)
		{	if (client != null)
			{	try
				{	if (loggedIn.getAndSet(false))
					{	client.w();
					}
				}	catch (Throwable ignored) { }
				// Separate try blocks let each later call, and the clearing of the fields, run
				// even when an earlier call throws.
				try
				{	client.b();
				}	catch (Throwable ignored) { }
				try
				{	secureClient = null;
					client = null;
				}	catch (Throwable ignored) { }
			}
		}
	}
}
