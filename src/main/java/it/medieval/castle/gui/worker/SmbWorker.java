/*
 * Builds a SAMBA URL from the server and password, publishes one state step, then opens an SmbFile
 * on that URL; createHandler wraps that SmbFile in a SambaFileSystem. Errors are returned as
 * Exceptions prefixed with the failing stage rather than thrown.
 */
package it.medieval.castle.gui.worker;

import java.util.concurrent.atomic.AtomicInteger;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.SambaServer;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.samba.SambaFileSystem;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/******************************************************************************
**
**	SAMBA connection, reporting each step in "state"
**
******************************************************************************/
final class SmbWorker extends ProtocolWorker
{	//--------------------------
	private SmbFile smbFile;
	private final SambaServer server;

	//--------------------------
	public SmbWorker(final NetServer s)
	{	server = (SambaServer) s;
	}

	//--------------------------
	@Override
	public final BaseItemAccess
	createHandler(final AggregatorFileSystem root)
	{	return new SambaFileSystem(root, smbFile);
	}

	//--------------------------
	@Override
	public final Throwable
	connect(final WorkerTask2 worker, final String password,
		final TypedPreferences result, final AtomicInteger state)
	{	Exception error = null;
		String url = null;
		// A failure here returns before the state counter moves, so nothing is published.
		try
		{	url = server.mapString(password) + "/";
		}	catch (Throwable ex)
		{	return (new Exception(
					  "Master password:\n"+ex.getMessage()));
		}	result.put("state", state.incrementAndGet());
		worker.publishPartial(result, true);
		// Skipped when isReusable() is already true after publishing, which leaves smbFile as it
		// was and returns null.
		if (!worker.isReusable())
		{	try
			{	Config.setProperty("jcifs.smb.client.tcpNoDelay", "true");
				// Anonymous servers use jcifs's anonymous credentials; otherwise the SmbFile is
				// built from the URL alone. The tcpNoDelay property set just above is global jcifs
				// configuration.
				if (server.isAnonymous())
				{	smbFile = new SmbFile(url, NtlmPasswordAuthentication.ANONYMOUS);
				}
				else smbFile = new SmbFile(url);
				smbFile.connect();
			}	catch (Throwable ex)
			{	error = (new Exception(
							 "SAMBA connect:\n"+ex.getMessage()));
			}
		}
		// If connect throws, smbFile still holds the constructed object, and release does not
		// clear it.
		return (error);
	}

	//--------------------------
	@Override
	public final void release()
	{	/*	Nothing to release for SAMBA protocol	*/
	}
}
