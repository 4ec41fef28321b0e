package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;

/**
 * Joins a connected server's file system to a page's root the way NetServerTask does, for the
 * network tests. The tests connect as FtpWorker, SmbWorker and SftpConnector do, until those
 * compile (they extend the task engine's WorkerTask2).
 */
final class NetTesting {
	private NetTesting() { }

	/** The root item of the file system that handler makes. */
	static FileItem attach(final Function<AggregatorFileSystem, BaseItemAccess> handler, final NetServer server) {
		// Loaded by the ambient at start; items read the file categories from it.
		ResourceCache.init(RuntimeEnvironment.getApplication());
		final AggregatorFileSystem fsroot = new AggregatorFileSystem(server.getUuid(), null, null, null);
		final BaseItemAccess base = handler.apply(fsroot);
		fsroot.children.add(0, base);
		return FileItem.itemOf(base);
	}

	static List<String> names(final ItemList items) {
		final List<String> names = new ArrayList<String>();
		for (final FileItem item : items) names.add(item.getSourceName());
		return names;
	}
}
