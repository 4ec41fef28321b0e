/*
 * Counts the active users of one cache file, starting at one, next to the size reserved for it,
 * which is negative when unknown.
 */
package it.medieval.castle.cache;

import java.util.concurrent.atomic.AtomicInteger;

final class UsageCounter extends AtomicInteger
{
    public UsageCounter(long fileSize)
    {
        super(1);
        this.size = fileSize;
    }
    
    public final long size;
}
