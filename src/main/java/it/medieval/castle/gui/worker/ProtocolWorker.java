/*
 * Base for the FTP and SAMBA workers here. connect runs the connection steps, reports progress
 * through the state counter, and returns an error or null. createHandler then wraps the connected
 * object for the aggregator file system.
 */
package it.medieval.castle.gui.worker;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

/******************************************************************************
**
**	Connection to a network server
**
******************************************************************************/
abstract class ProtocolWorker extends WorkerTask
{	public abstract BaseItemAccess createHandler(AggregatorFileSystem root);
	public abstract Throwable connect(WorkerTask2 worker,
		  String password, TypedPreferences result, AtomicInteger state);
	/**
	 * Defaults to null; neither worker shown overrides it.
	 */
	public String getBasePath() throws IOException { return null; }
}
