/*
 * Shows the output of a logcat command in a list and offers Clear and Copy all actions. Reading
 * runs on a LogReaderThread. The static running flag, shared by every instance, blocks a second
 * read while one is in flight and disables both menu items until the thread clears it and asks for
 * a menu refresh. A long press on a line copies that line through LogLineLongClickListener.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.Toasts;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment that shows the logcat lines of the MSLink tag.
 */
public final class LogFragment
extends BasePageFragment {
    public static final LogFragment newInstance(final Page page) {
        final LogFragment newFragment = new LogFragment();

        newFragment.setArguments(buildPageArguments(page));
        return newFragment;
    }

    /**
     * Does nothing while a read is running. The flag is set and the menu refreshed before the
     * thread starts, so the items show as disabled during the read. The adapter is cleared so new
     * results replace old ones.
     */
    private final void startLogcat(final String commandLine) {
        if (!LogFragment.running.get()) {
            final LogReaderThread readerThread = new LogReaderThread(this, commandLine);

            LogFragment.running.set(true);
            this.adapter.clear();
            this.refreshMenu();
            readerThread.start();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new ArrayAdapter<String>(
                this.getActivity(), R.layout.log_line, android.R.id.text1);
    }

    /**
     * Items are added only while this fragment is the current page. Both use id 0, so
     * onOptionsItemSelected tells them apart by title.
     */
    @Override
    public void onCreateOptionsMenu(
            final Menu menu, final MenuInflater inflater) {
        if (this.isCurrentPage()) {
            this.clearItem = menu.add(0, 0, 0, "Clear");
            this.copyItem = menu.add(0, 0, 0, "Copy all");
            this.clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            this.copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.log, container, false);

        this.listView = (ListView) rootView.findViewById(R.id.log_list);
        this.listView.setOnItemLongClickListener(new LogLineLongClickListener(this));
        // A fresh read starts every time the view is created.
        this.startLogcat(LogFragment.LOG_COMMAND_LINE);
        return rootView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        this.clearItem = null;
        this.copyItem = null;
        super.onDestroyOptionsMenu();
    }

    /**
     * Clear runs the clearing command, which starts a new read whose output replaces the list.
     * Copy all joins every adapter line with CRLF and places the result on the clipboard as plain
     * text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        if (this.isCurrentPage() && item.getTitle() == "Clear") {
            this.disableMenuItem(item);
            this.startLogcat(LogFragment.LOG_CLEARCOMMAND_LINE);
        } else if (this.isCurrentPage() && item.getTitle() == "Copy all") {
            this.disableMenuItem(item);

            final ClipboardManager clipboard =
                    (ClipboardManager) this.getActivity().getSystemService(
                            Context.CLIPBOARD_SERVICE);
            final StringBuilder allText = new StringBuilder();

            for (int i = 0; i < this.adapter.getCount(); i += 1) {
                allText.append(this.adapter.getItem(i));
                allText.append("\r\n");
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("log", allText.toString()));
            Toasts.showToast(
                    this.getActivity(),
                    "Clipboard",
                    "All the log lines has been copied to the clipboard.",
                    R.drawable.tick);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Keeps both items disabled while the shared running flag is set.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (this.isCurrentPage()) {
            if (this.clearItem != null) {
                this.clearItem.setEnabled(!LogFragment.running.get());
            }
            if (this.copyItem != null) {
                this.copyItem.setEnabled(!LogFragment.running.get());
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Posts the menu invalidation to the UI thread, so the reader thread can call this directly.
     */
    final void refreshMenu() {
        this.getActivity().runOnUiThread(new MenuRefreshRunnable(this));
    }

    ArrayAdapter<String> adapter;
    ListView listView;

    private MenuItem clearItem;
    private MenuItem copyItem;

    /**
     * Shared by all instances: set by startLogcat and cleared by LogReaderThread when it finishes,
     * whether or not the read succeeded.
     */
    static final AtomicBoolean running = new AtomicBoolean();

    private static final String LOG_COMMAND_LINE = "logcat -d MSLink:V *:S";
    private static final String LOG_CLEARCOMMAND_LINE = "logcat -c MSLink:V *:S";
}
