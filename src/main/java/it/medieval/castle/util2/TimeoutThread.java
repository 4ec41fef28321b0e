/*
 * Worker loop that holds the tasks lock throughout, letting go only inside wait. While tasks
 * remain, it waits until the head is due or an interrupt arrives, then removes and runs the head,
 * printing any exception to standard error so the loop goes on. Once the list is empty it clears
 * TimeoutQueue.worker before giving up the lock, so the next schedule starts a fresh thread.
 */
package it.medieval.castle.util2;

import java.io.PrintWriter;
import java.io.StringWriter;

final class TimeoutThread extends Thread
{
    // ----- Constructors -----
    TimeoutThread() { }

    // ----- Public Methods -----
    public final void run()
    {
        TimeoutTask task; long cur;

        synchronized(TimeoutQueue.tasks)
        {
            while (TimeoutQueue.tasks.size() != 0)
            {
                if ((cur = System.currentTimeMillis()) < (task = (TimeoutTask)TimeoutQueue.tasks.getFirst()).dueTime)
                {
                    // An interrupt from schedule or cancel is caught here and the loop reads the
                    // new head.
                    try { TimeoutQueue.tasks.wait(task.dueTime - cur); } catch(InterruptedException e) { }
                }
                else
                {
                    TimeoutQueue.tasks.removeFirst();
                    try { task.action.run(); }
                    catch(Exception e)
                    {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String message = "Exeception in Timeout handler:" + e.getMessage() + "(" + sw.toString() + ")";
                        System.err.println(message);
                    }
                }
            }
            TimeoutQueue.worker = null;
        }
    }
}
