/*
 * Browses a file listing delivered by a running task and remembers, per page, where the user was.
 * inflateContent builds the list and restores the saved zoom, book mode and path. onResult hands a
 * "file_listing" result to FileListingUpdater on the UI thread, which loads the path-keyed table
 * and calls refresh. refresh resolves currentPath to an ItemList through findListing, swaps it
 * into currentListing, which FileGridAdapter reads, and rewrites the breadcrumb. Folder clicks and
 * the back step move currentPath and refresh; pinch gestures zoom the adapter; saveState writes
 * the bookmark preferences under the page's prefix.
 */
package it.medieval.castle.gui.worker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.filename.ItemThumbnails;

import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FileBrowserFragment extends BaseFragment implements ScaleGestureDetector.OnScaleGestureListener, 
                                                                       View.OnTouchListener, 
                                                                       AdapterView.OnItemClickListener, 
                                                                       CompoundButton.OnCheckedChangeListener {

    /**
     * The lock is static, so every instance shares one lock around the "TaskBookmarks"
     * preferences; restoreState takes the read side and saveState takes the write side.
     */
    private static final ReentrantReadWriteLock bookLock = new ReentrantReadWriteLock();

    private FileNameResolver nameFormatter;
    private SharedPreferences prefs;
    /**
     * The page's UUID string, or "null" when there is no page, prefixes every bookmark key, so
     * each page keeps its own zoom, path and toggle values.
     */
    private String prefix;
    private ScaleGestureDetector scaleDetector;

    ToggleButton bookToggle;
    ViewAnimator animator;
    /**
     * Holds the path key of the folder shown, where "" is the root entry of the table;
     * restoreState, findListing, isRunning and onItemClick all replace it.
     */
    private AtomicReference currentPath;
    /**
     * The ItemList the adapter draws from; it is null until a listing resolves, and while it is
     * null the adapter reports zero rows.
     */
    AtomicReference currentListing;
    FileGridAdapter adapter;
    ItemThumbnails thumbLoader; 
    ServiceChannel fileSystemId;
    private TextView pathView;
    private ListView listView;

    /**
     * Table from path key to ItemList, taken from the task result; it stays null until loadListing
     * receives non-null data.
     */
    private Hashtable listing;

    public static final FileBrowserFragment newInstance(final UUID taskUuid, final Page page, final TypedPreferences data, final ServiceChannel fsysId) {
        final FileBrowserFragment fragment = new FileBrowserFragment();
        final Bundle args = createArguments(taskUuid, page, data);

        args.putSerializable("fsys_cuid", fsysId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the breadcrumb by passing each segment through nameFormatter and appending "/" after
     * each one, so segments a and b give lookup(a) + "/" + lookup(b) + "/". It needs
     * nameFormatter, which onActivityCreated creates.
     */
    final String formatPath(final String path) {

        final VfsPath vfsPath = new VfsPath(path);
        final StringBuilder builder = new StringBuilder();

        for (final String segment : vfsPath.getSegments()) {
            builder.append(nameFormatter.lookup(segment));
            builder.append("/");
        }

        return builder.toString();
    }

    /**
     * Synchronized with findListing, so the table is not swapped while a lookup reads it; null
     * data leaves the previous table in place.
     */
    final synchronized void loadListing(final TypedPreferences data) {

        if (data != null) {
            listing = (Hashtable) data.get("file_listing");
        }
    }

    /**
     * The adapter is told to redraw only when the resolved listing is a different non-null object;
     * resolving to the same listing again skips the redraw.
     */
    final void refresh() {

        final ItemList root = findListing();

        // Refresh the file listing GUI
        if (currentListing.getAndSet(root) != root) {
            if (root != null) {
                adapter.notifyDataSetChanged();
            }
        }

        final String path = (String) currentPath.get();

        // A blank path shows the generic browse title instead of an empty breadcrumb.
        if (VfsPath.isBlank(path)) {
            pathView.setText(R.string.category_browse);
        } else {
            pathView.setText(formatPath(path));
        }
    }

    /**
     * Falls back to the root key "" when the current path is null or absent from the table, and
     * writes that fallback back to currentPath so the breadcrumb matches. For example, a saved
     * path that the new table lacks resets to "". Returns null when there is no table or no entry
     * for the resolved key.
     */
    private final synchronized ItemList findListing() {
        if (listing != null) {

            String path = (String) currentPath.get();

            if (path == null || !listing.containsKey(path)) {
                path = "";
                currentPath.set(path);
            }

            final ItemList root = (ItemList) listing.get(path);

            if (root != null) {
                return root;
            }
        }

        return null;
    }

    /**
     * Runs from inflateContent on first creation and again from FileListingUpdater before each
     * listing is shown. Missing keys give book mode off, no zoom change (the default is NaN) and
     * the root path "".
     */
    final void restoreState() {

        bookLock.readLock().lock();
        try {
            adapter.setBookMode(prefs.getBoolean(prefix + "-book-toggle", false));

            final float scale = prefs.getFloat(prefix + "-book-scale", Float.NaN);
            final String path = prefs.getString(prefix + "-book-path", "");

            currentPath.set(path);

            if (!Float.isNaN(scale)) {
                adapter.setZoom(scale);
            }
        } finally {
            bookLock.readLock().unlock();
        }
    }

    /**
     * Saves only while the animator shows child 1, the listing page; while the first page is still
     * displayed nothing is written, so the earlier bookmark is kept.
     */
    private final void saveState() {

        if (animator.getDisplayedChild() == 1) {

            bookLock.writeLock().lock();

            try {
                final SharedPreferences.Editor editor = prefs.edit();

                editor.putFloat(prefix + "-book-scale", adapter.getZoom());
                editor.putString(prefix + "-book-path", (String) currentPath.get());
                editor.putBoolean(prefix + "-book-toggle", adapter.isBookMode());
                // apply queues the write and returns without waiting for it to reach storage.
                editor.apply();

            } finally {
                bookLock.writeLock().unlock();
            }
        }
    }

    @Override
    public final Float inflateContent(final LayoutInflater inflater,
                                      final ViewGroup tree,
                                      final ViewGroup view,
                                      final Bundle state) {

        // New holders are created on each view creation, before the adapter is built, because the
        // adapter reads currentListing through its owner.
        currentPath = new AtomicReference("");
        currentListing = new AtomicReference();

        adapter = new FileGridAdapter(this, getActivity());

        // A non-null state means the view is being re-created, so the saved preferences are not
        // reloaded here; FileListingUpdater still calls restoreState when a listing is delivered.
        if (state == null) {
            restoreState();
        }

        bookToggle = (ToggleButton) tree.findViewById(R.id.menuBookToggle);
        // the shell of every task dialog holds the toggle, hidden but here
        bookToggle.setVisibility(View.VISIBLE);
        // The restored book mode is applied before the listener is attached, so this initial
        // setChecked does not reach onCheckedChanged.
        bookToggle.setChecked(adapter.isBookMode());
        bookToggle.setOnCheckedChangeListener(this);

        // The detector is fed by onTouch from the list's touch events.
        scaleDetector = new ScaleGestureDetector(view.getContext(), this);

        final View container = inflater.inflate(R.layout.content_vfsys_browser, view, true);
        final View emptyView = container.findViewById(R.id.emptyView);

        animator = (ViewAnimator)     container.findViewById(R.id.animator);
        listView = (ListView)         container.findViewById(R.id.listView);
        pathView = (TextView)         container.findViewById(R.id.breadcrumb);

        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        // Show the first page until the listing arrives
        animator.setDisplayedChild(0);
        return null;
    }

    @Override
    public final void onResult(final TypedPreferences results) {
        // Only results carrying "file_listing" lead to an update, and that update is posted to the
        // UI thread because it changes views.
        if (results.containsKey("file_listing")) {
            getActivity().runOnUiThread(new FileListingUpdater(this, results));
        }
    }

    @Override
    protected final void onButtonClick(final DialogButton button) {
        // Negative is the cancel button. Neutral resets zoom to 1.0 and redraws only if the zoom
        // was something else.
        if (button == DialogButton.BTN_NEGATIVE) {
            validate();
        } else if (button == DialogButton.BTN_NEUTRAL) {
            if (adapter.setZoom(1.0F)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts as the back step. If removeLastSegment succeeds, the parent path becomes current, the
     * view redraws with layout animation and the method returns true. Otherwise it returns
     * whatever validate returns.
     */
    @Override
    public final boolean isRunning() {

        final VfsPath vfsPath = new VfsPath((String) currentPath.get());
        boolean running = false;

        if (vfsPath.removeLastSegment()) {
            currentPath.set(vfsPath.getPath());

            setAnimateLayout(true);
            refresh();
            running = true;
        } else {
            running = validate();
        }

        return running;
    }

    @Override
    public final void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);

        fileSystemId.getUuid();
        // Both helpers need fileSystemId, which onAttach sets; the adapter's getView and
        // formatPath use them once rows are drawn.
        thumbLoader = new ItemThumbnails(getActivity());
        nameFormatter = new FileNameResolver(getActivity(), fileSystemId.getUuid());

        showProgress(R.drawable.browse_up);
        setMessageRes(R.string.message_indexing);
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.button_cancel);
        setButtonText(DialogButton.BTN_NEUTRAL, R.string.button_reset_zoom);
        setButtonText(DialogButton.BTN_POSITIVE, R.string.button_ok);

        // Initial button states
        setButtonEnabled(DialogButton.BTN_NEGATIVE, true);
        setButtonEnabled(DialogButton.BTN_NEUTRAL, true);
        setButtonEnabled(DialogButton.BTN_POSITIVE, false);

        restoreTaskResult();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        final Bundle data = getArguments();

        // Read in onAttach, before inflateContent, because the FileGridAdapter constructor looks
        // up its session by fileSystemId.
        fileSystemId = (ServiceChannel) data.getSerializable("fsys_cuid");
        prefix = (getPage() != null) ? getPage().getUuidString() : "null";
        prefs = activity.getSharedPreferences("TaskBookmarks", Context.MODE_PRIVATE);
    }

    @Override
    public final void onCheckedChanged(final CompoundButton view, final boolean state) {
        // setBookMode is true only when the mode actually flipped, and the redraw is skipped while
        // no listing is shown.
        if (adapter.setBookMode(state) && currentListing.get() != null) {
            setAnimateLayout(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDestroyView() {
        // Save the bookmark state when the fragment is removed
        // or the activity is finishing.
        if (prefs != null && (isRemoving() || getActivity().isFinishing())) {
            saveState();
        }

        super.onDestroyView();
    }

    @Override
    public final void onItemClick(final AdapterView parent,
                                  final View view,
                                  final int position,
                                  final long id) {

        // Rows store their FileItem as the view tag in FileGridAdapter.getView, so the tag
        // identifies the item; a null tag, which an out-of-range row gets, is ignored.
        final FileItem item = (FileItem) view.getTag();

        if (item != null) {
            // Items whose extra 57349 is TRUE are handed to the page. Containers run OP_FILE_GOTO
            // with the item under "file_item", and other items go to the page's
            // FileBrowserFragment view through onSelected. Any other item's normalized path key
            // becomes currentPath, and the grid shows that entry of the table.
            if (item.getExtra(57349) == Boolean.TRUE) {

                final Page page = getPage();

                if (page != null) {
                    final BasePage state = page.getState();

                    if (state != null) {
                        if (item.getType().isContainer()) {

                            final A_Ambient theme = state.getAmbient();

                            if (theme != null) {

                                final TypedPreferences prefs = new TypedPreferences();

                                prefs.put("file_item", item);
                                state.runTask(theme.getDelegate(), OperationType.OP_FILE_GOTO, prefs);
                            }
                        } else {

                            final BasePageFragment activeView = state.getView();

                            if (activeView instanceof it.medieval.castle.gui.FileBrowserFragment) {
                                state.isAnyTaskActive();
                                ((it.medieval.castle.gui.FileBrowserFragment) activeView).onSelected(item, null, null, item.getSourceType());
                            }
                        }
                    }
                }
            } else {
                currentPath.set(VfsPath.normalize(item.getPathKey()));

                setAnimateLayout(true);
                refresh();
            }
        }
    }

    /**
     * Saves on every instance-state save as well; saveState itself skips while the first page is
     * shown.
     */
    @Override
    public final void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        saveState();
    }

    @Override
    public final boolean onScale(final ScaleGestureDetector detector) {
        // Each callback multiplies zoom by the incremental factor, so 1.1 followed by 1.1 gives
        // 1.21; a factor of exactly 1 skips the redraw.
        if (adapter.zoomBy(detector.getScaleFactor())) {
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public final boolean onScaleBegin(final ScaleGestureDetector detector) {
        // Layout animation is off for the pinch; isRunning, onCheckedChanged and onItemClick turn
        // it back on.
        setAnimateLayout(false);
        return true;
    }

    @Override
    public final void onScaleEnd(final ScaleGestureDetector detector) {
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);

            // Returning false lets the ListView handle the event, so during a pinch the event is
            // rewritten to ACTION_CANCEL first, which keeps the list from scrolling or clicking
            // while zooming.
            if (scaleDetector.isInProgress()) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }

        return false;
    }
}
