/*
 * Test page that colours its text view from its page id and offers a Test menu action. The action
 * starts a wait operation on two different pages picked at random from the activity's workspaces.
 * pickRandomPage draws random workspaces until it finds a non-empty one, then draws a random page
 * from it. The action draws a second page until it differs from the first, then runs the task on
 * both through the first page's ambient delegate, showing a toast when it does not start.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.ArrayList;
import java.util.Random;

/**
 * A test page that colours itself after its page id and starts a wait
 * operation on two random pages.
 */
public final class RandomPageFragment
extends BasePageFragment {
    public static final RandomPageFragment newInstance(final Page page) {
        final RandomPageFragment newFragment = new RandomPageFragment();

        newFragment.setArguments(buildPageArguments(page));
        return newFragment;
    }

    /**
     * Works on a copy of the workspace list and keeps drawing until it hits a workspace with
     * pages.
     */
    private final Page pickRandomPage() {
        final A_Ambient mainAmbient = (A_Ambient) this.getActivity();
        final ArrayList<Workspace> workspaces = mainAmbient.getAmbient().copyWorkspaces();

        do {
            final Workspace workspace = workspaces.get(
                Math.abs(this.random.nextInt()) % workspaces.size());

            if (workspace.isEmpty()) {
                continue;
            } else {
                final ArrayList<Page> pages = workspace.getPages();

                return pages.get(
                    Math.abs(this.random.nextInt()) % pages.size());
            }
        } while (true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.random = new Random();
    }

    @Override
    public void onCreateOptionsMenu(
            final Menu menu, final MenuInflater inflater) {
        if (this.isCurrentPage()) {
            this.testItem = menu.add(0, 0, 0, "Test");
            this.testItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.random, container, false);
        final TextView textView = (TextView) rootView.findViewById(R.id.textTestView);

        if (this.getPage() == null) {
            textView.setBackgroundColor(Color.WHITE);
        } else {
            // Takes bits 24 to 47 of the id's low 64 bits as an RGB value and forces full alpha.
            // For example, low bits 0x0000123456000000 give the colour 0xFF123456.
            textView.setBackgroundColor(0xFF000000
                | (int) ((this.getPageId().getLeastSignificantBits() >>> 24) & 0x00FFFFFF));
        }

        return rootView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        this.testItem = null;
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        // Matched by title because the item was added with id 0.
        if (this.isCurrentPage() && item.getTitle() == "Test") {
            this.disableMenuItem(item);

            final Page pageOne = this.pickRandomPage();
            Page pageTwo;
            boolean started = false;

            // Pick a second page that differs from the first one.
            do {
                // Keeps drawing until the two pages differ by equals().
                pageTwo = this.pickRandomPage();
            } while (pageOne.equals(pageTwo));

            final Page[] pages = new Page[] { pageOne, pageTwo };
            final OperationType operation = OperationType.OP_WAIT;
            final TypedPreferences parameters = new TypedPreferences();

            if (pages.length > 0 && pages[0] != null) {
                final A_Ambient ambient = pages[0].getAmbientView();

                if (ambient != null) {
                    // runTasks reports whether the operation started; when it did not, the toast
                    // below says one of the pages is already running.
                    started = BasePage.runTasks(pages, ambient.getDelegate(), operation, parameters);
                }
            }
            if (!started) {
                Toast.makeText(
                    this.getActivity(), "Not started>\nOne or both pages are running!", Toast.LENGTH_LONG).
                    show();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private MenuItem testItem;
    private Random random;
}
