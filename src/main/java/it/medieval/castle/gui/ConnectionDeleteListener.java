/*
 * Handles the buttons of the dialog that deletes one saved connection. The neutral button passes
 * the server's UUID to the OP_DATA_CONN_DELETE worker without touching ServerRegistry, while the
 * positive button uses the UUID returned by removeServer.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.worker.OperationType;

import java.util.UUID;


final class ConnectionDeleteListener implements DialogInterface.OnClickListener {


	ConnectionDeleteListener(NetworkListFragment parent, NetServer server) {

		owner = parent;

		connection = server;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {


		UUID uuid = null;		
		
		if (which == DialogInterface.BUTTON_NEUTRAL) {

			uuid = connection.getUuid();
			
		} else {
			
			
			ServerRegistry servers = ServerRegistry.getInstance();
			
			uuid = servers.removeServer(connection);
		}

		if (which == DialogInterface.BUTTON_NEGATIVE) {

			// Cancelled: nothing is deleted.

		} else if (uuid != null) {


			// Runs only when a UUID was obtained; a null from getUuid or removeServer starts no
			// worker.
			TypedPreferences parms = new TypedPreferences();

			parms.put("uuid_list", uuid);

			owner.executeWorker(OperationType.OP_DATA_CONN_DELETE, parms);
		}

	}

	final NetworkListFragment owner;

	private final NetServer connection;
}
