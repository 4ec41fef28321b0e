package it.medieval.castle.gui;

import android.os.Bundle;

import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base for dialogs that need an Ambient. The Ambient stays in a static map while the dialog is
 * open, and only its UUID, the workspace UUID and the page UUIDs go into the argument Bundle.
 */
public abstract class ArgsDialogFragment extends SafeDialogFragment {
	// ==================================================================================================================
	protected static final Bundle createArgs (Ambient collection, Workspace work, Page[] pages) {
		
		Bundle		b;
		UUID[]		pagesIds;
		
		
		// Mk
		pagesIds = null;
		// Null pages give a null array. A null entry leaves a null UUID at the same index, so the
		// indexes stay aligned with pages.
		if (pages != null) {
			pagesIds = new UUID[pages.length];
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] != null) {
					pagesIds[i] = pages[i].getUuid ();
				}
			}
		}
		
		b = new Bundle ();
		b.putSerializable ("a_page", pagesIds);
		b.putSerializable ("a_uuid", registerCollection (collection));
		b.putSerializable ("a_work", (work == null) ? (null) : (work.getUuid ()));

		return (b);
	}
	// ==================================================================================================================
	private static final UUID registerCollection (Ambient collection) {
		
		UUID		key;
		
		
		synchronized (collectionsByKey) {
			do {
				key = UUID.randomUUID ();
			}
			while (collectionsByKey.containsKey (key));
			collectionsByKey.put (key, collection);
		}
		
		return (key);
	}
	// ==================================================================================================================
	@Override
	public final void onCreate (Bundle state) {
		
		Bundle				args;
		
		
		// Fwd
		super.onCreate (state);
		
		// Mk
		args = getArguments ();
		// Any failure, such as null arguments or a wrong type, is swallowed and leaves the fields
		// null.
		try {
			this.collectionKey = (UUID) args.getSerializable ("a_uuid");
			// Reads under the same lock as registerCollection, since HashMap is not synchronized.
			synchronized (collectionsByKey) {
				this.collection = collectionsByKey.get (this.collectionKey);
			}
			this.workId = (UUID) args.getSerializable ("a_work");
			this.pageIds = (UUID[]) args.getSerializable ("a_page");
		}
		catch (Throwable th) {
		}
		// Recreated after the process ended, the collection is gone: the dialog closes unbuilt.
		if (this.collection == null) {
			dismissUnbuilt ();
		}
	}
	// ==================================================================================================================
	@Override
	public void onDestroy () {
		
		// Fwd
		super.onDestroy ();
		
		// A closed dialog lets go of its collection; one being recreated keeps it.
		if (isRemoving () || getActivity ().isFinishing ()) {
			synchronized (collectionsByKey) {
				collectionsByKey.remove (this.collectionKey);
			}
		}
	}
	// ==================================================================================================================
	private static final HashMap<UUID, Ambient>		collectionsByKey = new HashMap<UUID, Ambient> ();
	protected Ambient								collection;
	private UUID									collectionKey;
	protected UUID									pageIds[];
	protected UUID									workId;
}
