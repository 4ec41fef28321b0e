package it.medieval.castle.ftp;

import c.a.a.a.a.c_2;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends a keep-alive command on a fixed delay. lock guards only the scheduled future, while
 * clientLock serialises the command with all other traffic.
 */
final class KeepAliveExecutor extends ScheduledThreadPoolExecutor implements Runnable {

    private final c_2 client;
    private final Object clientLock;
    private final Object lock;

    private ScheduledFuture keepAlive;

    public KeepAliveExecutor(final c_2 client, final Object clientLock) {

        super(2);

        this.lock = new Object();
        this.keepAlive = null;

        this.clientLock = clientLock;
        this.client = client;
        }

    public final void startKeepAlive() { synchronized (lock) {

        /* Stop and start the keep alive */

        stopKeepAlive();

        /* Get the keep alive interval in seconds; */
        /* zero or less disables the keep alive. */

        final long delay;

        delay = client.G();

        // Example: a delay of 30 sends the first command after 30 seconds, then 30 seconds after
        // each one ends.
        if (delay > 0L) keepAlive = scheduleWithFixedDelay(this, delay, delay, TimeUnit.SECONDS);}}

    public final void stopKeepAlive() { synchronized (lock) {

        /* Stop current keep alive if scheduled */

        if (keepAlive != null) {

            // cancel(false) does not interrupt a run in progress. That run holds clientLock, so it
            // cannot overlap a caller that already holds it.
            keepAlive.cancel(false);
            keepAlive = null; }}}

    @Override
    public final void run() {

        /* Send the keep alive command while holding the client lock */

        synchronized (clientLock) {

            // A fixed-delay task stops repeating once run throws, so failures are swallowed to
            // keep the schedule alive.
            try { client.s(); }

            catch (Throwable e) { /* Ignore */ }}}
    }
