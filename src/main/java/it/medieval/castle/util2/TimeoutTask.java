/*
 * Holds a due time and an action; compareTo orders tasks by ascending due time, so after sorting
 * the earliest task is first in the queue.
 */
package it.medieval.castle.util2;

public final class TimeoutTask implements Comparable
{
    // ----- Constructors -----
    TimeoutTask(long timeout,Runnable action) { this.dueTime = timeout; this.action = action; }

    // ----- Inherited Abstract Methods -----
    public final int compareTo(Object o) { long diff = ((TimeoutTask)o).dueTime; return dueTime > diff ? 1 : dueTime == diff ? 0 : -1; }

    // ----- Instance Data -----
    long dueTime; Runnable action; 
}
