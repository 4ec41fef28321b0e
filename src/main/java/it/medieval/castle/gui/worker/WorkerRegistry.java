/*
 * Process-wide map from UUID to an entry holding a TypedPreferences of result values and a Vector
 * of ResultListeners. register creates an entry once, and listeners can be added only to a
 * registered UUID. notifyListeners hands the shared values to each listener, and unregister drops
 * the entry after clearing both.
 */
package it.medieval.castle.gui.worker;

import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Results static registry
**
******************************************************************************/
final class WorkerRegistry
{	//--------------------------
	/**
	 * Every map operation synchronizes on this map, and null UUIDs are rejected before locking.
	 */
	private static final HashMap registry = new HashMap();

	public final TypedPreferences values = new TypedPreferences();
	/**
	 * notifyListeners iterates while holding this Vector's lock, so additions and removals from
	 * other threads wait until it finishes. A listener that changes the list from inside onResult
	 * on the same thread would disturb that iteration.
	 */
	private final Vector listeners = new Vector();
	private WorkerRegistry() { }

	//--------------------------
	public static final boolean
	register(final UUID uuid)
	{	if (uuid != null)
		{	synchronized (registry)
			{	if (registry.get(uuid) == null)
				{	registry.put(uuid, new WorkerRegistry());
					// A second register for the same UUID returns false and keeps the existing
					// entry with its values and listeners.
					return true;
				}
			}
		}
		return false;
	}

	//--------------------------
	public static final boolean
	addListener(final UUID uuid, final ResultListener listener)
	{	if (uuid != null && listener != null)
		{	synchronized (registry)
			{	WorkerRegistry r = (WorkerRegistry) registry.get(uuid);
				if (r != null && !r.listeners.contains(listener))
				{	return r.listeners.add(listener);
				}
			}
		}
		return false;
	}

	//--------------------------
	public static final WorkerRegistry
	find(final UUID uuid)
	{	if (uuid == null) return null;
		synchronized (registry)
		{	return (WorkerRegistry) registry.get(uuid);
		}
	}

	//--------------------------
	public static final boolean
	removeListener(final UUID uuid, final ResultListener listener)
	{	if (uuid != null && listener != null)
		{	synchronized (registry)
			{	WorkerRegistry r = (WorkerRegistry) registry.get(uuid);
				if (r != null)
				{	return r.listeners.remove(listener);
				}
			}
		}
		return false;
	}

	//--------------------------
	public static final boolean
	unregister(final UUID uuid)
	{	if (uuid != null)
		{	synchronized (registry)
			{	WorkerRegistry r = (WorkerRegistry) registry.remove(uuid);
				if (r != null)
				{	r.listeners.clear();
					r.values.clear();
					return true;
				}
			}
		}
		return false;
	}

	//--------------------------
	public final void notifyListeners()
	{	synchronized (listeners)
		{	for (ResultListener listener: (Vector<ResultListener>) listeners)
			{	listener.onResult(values);
			}
		}
	}
}
