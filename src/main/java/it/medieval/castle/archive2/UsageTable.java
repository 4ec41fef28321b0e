package it.medieval.castle.archive2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Table counting how often names are registered, together with a
 * string-to-string mapping.
 */
final class UsageTable {
	private final ArrayList entries;
	
	private final HashMap values;
	
	public UsageTable() {
		this.entries = new ArrayList();
		this.values = new HashMap();
	}
	
	/**
	 * Returns the registered names sorted by descending use count.
	 */
	public final ArrayList sortedNames() {
		ArrayList ret = new ArrayList();
		synchronized (this.entries) {
			if (!this.entries.isEmpty()) {
				// The shared list itself is sorted in place, under the same lock register uses.
				if (this.entries.size() > 1) Collections.sort(this.entries);
				for (Iterator ux = this.entries.iterator(); ux.hasNext();) ret.add(((UsageEntry)ux.next()).name);
			}
		}
		return ret;
	}
	
	public final void putMapping(final String key, final String value) {
		synchronized (this.values) {
			this.values.put(key, value);
		}
	}
	
	/**
	 * Registers a use of the given name.
	 *
	 * @param name the name being used
	 * @return true if the name was not registered before
	 */
	public final boolean register(final String name) {
		// A null name is never counted.
		if (name == null) return false;
		boolean add = false;
		// A new entry serves as the search probe because equality is by name.
		UsageEntry e = new UsageEntry(name);
		synchronized (this.entries) {
			int ix = this.entries.indexOf(e);
			if (ix == -1) {
				this.entries.add(e);
				add = true;
			} else {
				e = (UsageEntry)this.entries.get(ix);
				// An existing name only has its count raised; its first registration already
				// counted as 1.
				e.increment();
			}
		}
		return add;
	}
	
	public final boolean hasValue(final String name) {
		synchronized (this.values) {
			return this.values.containsKey(name);
		}
	}
	
	public final String getValue(final String key) {
		String ret;
		synchronized (this.values) {
			ret = (String)this.values.get(key);
		}
 		return ret;
	}
	
}
