/*
 * Pairs a name with an atomic use counter that starts at one for the first registration.
 */
package it.medieval.castle.archive2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entry within a {@link UsageTable}.
 */
final class UsageEntry implements Comparable {
	public final String name;

	public final AtomicInteger uses;
	
	public UsageEntry(final String name) {
		this.name = name;
		this.uses = new AtomicInteger(1);
	}
	
	public final void increment() {
		this.uses.incrementAndGet();
	}
	
	@Override
	public final int compareTo(final Object test) {
		// Subtracting gives descending order: with 5 uses here and 2 in test the result is -3, so
		// this entry sorts first.
		return ((UsageEntry)test).uses.get() - this.uses.get();	// descending by use count
	}

	@Override
	public final boolean equals(final Object test) {
		return (test == this) ? true : ((test == null) ? false : this.name.equals(test.toString()));
	}

	@Override
	public final String toString() {
		return this.name;
	}
}
