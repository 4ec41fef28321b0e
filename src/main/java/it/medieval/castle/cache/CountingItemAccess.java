/*
 * Adds a per-instance table of Integer counters, keyed by UUID text, to the base item access. A
 * null key is ignored by each method. close runs the base close first and then empties the table.
 */
package it.medieval.castle.cache;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.IOException;
import java.util.Hashtable;

public abstract class CountingItemAccess extends BaseItemAccess {
	////////////////////
	// Member field/s //
	////////////////////
	
	private final Hashtable counters;
	
	///////////////////
	// Constructor/s //
	///////////////////
	
	protected CountingItemAccess(AggregatorFileSystem context) {
		super(context);
		this.counters = new Hashtable();
	}
	
	//////////////////////////////
	// Public instance method/s //
	//////////////////////////////
	
	public final Integer getCounter(String uuidText) {
		return ((uuidText == null) ? null : (Integer)counters.get(uuidText));
	}
	
	/**
	 * A null counter removes the entry rather than storing null, which Hashtable would reject.
	 */
	public final void setCounter(String uuidText, Integer counter) {
		if (uuidText != null)
			if (counter != null)
				counters.put(uuidText, counter);
			else
				counters.remove(uuidText);
	}
	
	public final void increment(String uuidText) {
		if (uuidText != null) {
			Integer counter = getCounter(uuidText);
			// A missing counter is treated as zero.
			if (counter == null)
				counter = Integer.valueOf(0);
			// Only non-negative counters advance: 2 becomes 3, while -1 stays -1.
			if (counter.intValue() >= 0)
				setCounter(uuidText, Integer.valueOf(counter.intValue() + 1));
		}
	}
	
	/////////////////////////
	// Overriden interface //
	/////////////////////////
	
	@Override
	public void close() throws IOException {
		super.close();
		counters.clear();
	}
}
