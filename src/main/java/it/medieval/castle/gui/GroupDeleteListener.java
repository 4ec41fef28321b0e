/*
 * Handles the dialog that deletes every connection in one ServerType group. The neutral button
 * reads the group's UUIDs from ServerRegistry without clearing them, while the positive button
 * uses the list returned by clearUuids. A non-empty list goes to the OP_DATA_CONN_DELETE worker as
 * one uuid_list.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.worker.OperationType;

import java.util.List;
import java.util.UUID;


final class GroupDeleteListener implements DialogInterface.OnClickListener {


	GroupDeleteListener(NetworkListFragment parent, ServerType type) {

		owner = parent;

		group = type;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {


		List<UUID> list = null;

		if (which == DialogInterface.BUTTON_NEUTRAL) {


			ServerRegistry servers = ServerRegistry.getInstance();

			list = servers.getUuids(group);

		} else {


			ServerRegistry servers = ServerRegistry.getInstance();

			list = servers.clearUuids(group);
		}

		if (which == DialogInterface.BUTTON_NEGATIVE) {

			// Cancelled: nothing is deleted.

		} else if ((list != null) && (!list.isEmpty())) {


			// A null or empty list starts no worker, so an empty group produces no delete job.
			TypedPreferences parms = new TypedPreferences();

			parms.put("uuid_list", list);

			owner.executeWorker(OperationType.OP_DATA_CONN_DELETE, parms);
		}
	}

	final NetworkListFragment owner;

	private final ServerType group;

}
