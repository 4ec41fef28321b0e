package it.medieval.castle.gui.thumbnail;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementazione di una LRU Cache sincronizzata di Thumbnail.
 */
final class ThumbnailLruCache extends LinkedHashMap
{
	// Numero massimo di Elementi.
	private final int maxEntries;
	
	/**
	 * Costruttore pubblico a visibilità ridotta.
	 * 
	 * @param maxEntries Numero massimo di Elementi.
	 */
	public ThumbnailLruCache(final int maxEntries)
	{
		// Access order (true) makes every get() move the entry to the most recent end, so eviction
		// drops the least recently used thumbnail.
		super(maxEntries, 0.75F, true);
		
		this.maxEntries = maxEntries;
	}

	/**
	 * Wrapper di put().
	 * 
	 * @param key File correlato alla Thumbnail (chiave).
	 * @param value Thumbnail da abbinare.
	 * 
	 * @return Valore precedente, null altrimenti.
	 */
	public final synchronized Thumbnail putThumbnail(final File key, final Thumbnail value)
	{
		return (Thumbnail)super.put(key, value);
	}
	
	/**
	 * Wrapper di get().
	 * 
	 * @param key Chiave (file).
	 * 
	 * @return Thumbnail, null se assente.
	 */
	public final synchronized Thumbnail getThumbnail(final Object key)
	{
		return (Thumbnail)super.get(key);
	}
	
	/**
	 * Wrapper di clear();
	 */
	public final synchronized void clear()
	{
		super.clear();
	}
	
	/**
	 * Even a get() restructures the map in access order, so reads go through the synchronized
	 * wrapper as well.
	 */
	@Override
	public final Object get(final Object key)
	{
		return this.getThumbnail(key);
	}
	
	@Override
	public final Object put(final Object key, final Object value)
	{
		return this.putThumbnail((File)key, (Thumbnail)value);
	}
	
	@Override
	protected final boolean removeEldestEntry(final Map.Entry eldest)
	{
		// This runs after each put. With maxEntries 50, the 51st insertion evicts the eldest
		// entry.
		return super.size() > this.maxEntries;
	}
}
