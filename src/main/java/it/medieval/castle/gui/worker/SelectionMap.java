/*
 * Maps String keys to ActionListAdapter instances and adds a thread-safe dirty flag.
 * ChecksumPathDialog reads it from the shared state cache to gather the selected rows.
 */
package it.medieval.castle.gui.worker;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SelectionMap extends HashMap<String,ActionListAdapter>
{
	// Dirty flag for the map.
	public final AtomicBoolean dirty;

	// -------------------------------------------------------------------------
	// HashMap
	// -------------------------------------------------------------------------

	protected SelectionMap( )
	{
		super( );
		// The flag starts as false.
		this.dirty = new AtomicBoolean( );
	}
}
