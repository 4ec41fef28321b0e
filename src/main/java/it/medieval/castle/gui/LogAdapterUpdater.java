/*
 * Runnable posted to the UI thread that appends lines read by a LogReaderThread to the fragment's
 * adapter and reattaches the adapter to the list view.
 */
package it.medieval.castle.gui;

import java.util.ArrayList;

/**
 * The log lines adapter updater.
 */
final class LogAdapterUpdater
implements Runnable {
    LogAdapterUpdater(
            final LogReaderThread readerThread, final ArrayList<String> lines) {
        super();
        this.thread = readerThread;
        this.lines = lines;
    }

    @Override
    public final void run() {
        this.thread.fragment.adapter.addAll(this.lines);
        this.thread.fragment.listView.setAdapter(this.thread.fragment.adapter);
    }

    private final ArrayList<String> lines;
    final LogReaderThread thread;
}
