/*
 * Answers the dialog that showUpdateDialog opens when a known connection's UUID changes. The
 * positive button runs OP_DATA_CONN_UPDATE with the old and new UUIDs; any other button value runs
 * OP_DATA_CONN_DELETE for the old UUID.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.UUID;


final class ConnectionUpdateListener implements DialogInterface.OnClickListener {


	ConnectionUpdateListener(NetworkListFragment parent, UUID oldUuid, UUID newUuid) {

		owner = parent;

		this.oldUuid = oldUuid;
		this.newUuid = newUuid;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {


		TypedPreferences parms = new TypedPreferences();

		if (which == DialogInterface.BUTTON_POSITIVE) {

			parms.put("uuid_old", oldUuid);
			parms.put("uuid_new", newUuid);

			owner.executeWorker(OperationType.OP_DATA_CONN_UPDATE, parms);

		} else {

			// Any button other than positive deletes by the old UUID alone.
			parms.put("uuid_list", oldUuid);

			owner.executeWorker(OperationType.OP_DATA_CONN_DELETE, parms);
		}
	}

	final NetworkListFragment owner;

	private final UUID oldUuid;
	private final UUID newUuid;

}
