/*
 * Takes the rename dialog's result for one saved connection: a changed name is set on the
 * NetServer, and ServerRegistry.refresh is called with that server.
 */
package it.medieval.castle.gui;

import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerRegistry;


final class ConnectionRenameCallback implements InputResultListener {


	ConnectionRenameCallback(NetworkListFragment parent, NetServer server) {

		owner = parent;
		connection = server;
	}

	@Override
	public void onInputResult(String result, boolean unchanged, int flags) {


		// When the text is unchanged, the name is left as it was.
		if (unchanged) {

			return;
		}


		// The result is stored as given; nothing here trims it or checks for an empty name.
		connection.setName(result);


		ServerRegistry.getInstance().refresh(connection);
	}

	final NetworkListFragment owner;
	private final NetServer connection;
}
