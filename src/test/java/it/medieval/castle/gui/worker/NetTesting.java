package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/** Connects and joins a server's file system to a page's root the way NetServerTask does. */
final class NetTesting {
	private NetTesting() { }

	/** Connects through the transport, on a connect task for the server; the error, or null. */
	static Throwable connect(final ProtocolWorker transport, final NetServer server) {
		final TypedPreferences extras = new TypedPreferences();
		extras.put("net_server", server);
		final NetServerTask task = new NetServerTask(new Page[0], null, OperationType.OP_FILE_CONNECT_NET, extras, false);
		return transport.connect(task, null, new TypedPreferences(), new AtomicInteger());
	}

	/** Connects and gives the root item of the server's file system. */
	static FileItem attach(final ProtocolWorker transport, final NetServer server) {
		final Throwable error = connect(transport, server);
		if (error != null) throw new AssertionError(error.getMessage(), error);
		// Loaded by the ambient at start; items read the file categories from it.
		ResourceCache.init(RuntimeEnvironment.getApplication());
		final AggregatorFileSystem fsroot = new AggregatorFileSystem(server.getUuid(), null, null, null);
		final BaseItemAccess base = transport.createHandler(fsroot);
		fsroot.children.add(0, base);
		return FileItem.itemOf(base);
	}

	static List<String> names(final ItemList items) {
		final List<String> names = new ArrayList<String>();
		for (final FileItem item : items) names.add(item.getSourceName());
		return names;
	}
}
