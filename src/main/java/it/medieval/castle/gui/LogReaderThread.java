/*
 * Runs a shell command on a background thread, collects its standard output as lines and hands
 * them to the UI thread. Errors while starting or reading the process are turned into lines too,
 * so they appear in the list. The shared running flag is cleared and a menu refresh requested
 * before the result is posted.
 */
package it.medieval.castle.gui;

import it.medieval.castle.util.MediaUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * The Logcat reading thread of {@link LogFragment}.
 */
final class LogReaderThread
extends Thread {
    public LogReaderThread(
            final LogFragment logFragment,
            final String commandLine) {
        super();
        this.fragment = logFragment;
        this.command = commandLine;
    }

    /**
     * Skips lines that start with the eight-dash header and stops at end of stream. Any exception
     * ends reading without a report, keeping the lines collected so far.
     */
    private static final void readLines(
            final Reader inputReader, final ArrayList<String> destination) {
        try {
            final BufferedReader bufferedReader = new BufferedReader(inputReader);

            for (;;) {
                final String logLine = bufferedReader.readLine();

                if (logLine == null)
                    break;
                if (!logLine.startsWith(LOG_HEADER)) {
                    destination.add(logLine);
                }
            }
            inputReader.close();
        } catch (final Throwable error) {}
    }

    @Override
    public final void run() {
        final ArrayList<String> finalLog = new ArrayList<String>();

        try {
            final Process proc = Runtime.getRuntime().exec(this.command);

            try {
                LogReaderThread.readLines(new InputStreamReader(proc.getInputStream()), finalLog);
            } finally {
                MediaUtils.closeStream(proc.getInputStream());
                MediaUtils.closeStream(proc.getErrorStream());
                MediaUtils.closeStream(proc.getOutputStream());
                proc.destroy();
            }
        } catch (final Throwable error) {
            // The exception's text becomes the log content.
            LogReaderThread.readLines(new StringReader(error.toString()), finalLog);
        } finally {
            // Cleared in finally so a failed run does not leave the menu items disabled.
            LogFragment.running.set(false);
            this.fragment.refreshMenu();
        }
        this.fragment.getActivity().runOnUiThread(new LogAdapterUpdater(this, finalLog));
    }

    final LogFragment fragment;
    private final String command;

    private static final String LOG_HEADER = "--------";
}
