/*
 * Runs actions at absolute millisecond times on one shared daemon thread. schedule keeps the list
 * sorted by due time and either interrupts the running worker so it rechecks the head, or starts a
 * new worker. cancel removes a task and wakes the worker in the same way.
 */
package it.medieval.castle.util2;

import java.util.Collections;
import java.util.LinkedList;

public class TimeoutQueue
{
    // ----- Static Fields -----
    static final LinkedList tasks;
    /**
     * Null when no worker runs; the worker clears it itself, under the tasks lock, once the list
     * is empty.
     */
    static Thread worker;

    // ----- Public Static Methods -----
    // timeout is the absolute time (ms) at which the action runs
    public static final TimeoutTask schedule(long timeout,Runnable action)
    {
        TimeoutTask task = new TimeoutTask(timeout,action);

        synchronized(tasks)
        {
            tasks.add(task); Collections.sort(tasks);
            if (worker != null) { worker.interrupt(); }
            else
            {
                (worker = new TimeoutThread()).setDaemon(true);
                worker.start();
            }
        }
        return task;
    }

    public static final void cancel(TimeoutTask task)
    {
        synchronized(tasks) { tasks.remove(task); if (worker != null) worker.interrupt(); }
    }

    // ----- Class Initialization -----
    static { tasks = new LinkedList(); worker = null; }
}
