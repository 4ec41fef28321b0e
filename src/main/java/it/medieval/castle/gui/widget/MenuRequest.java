package it.medieval.castle.gui.widget;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;

import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.cache.FileItem;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class collects the title, icon and all the menu entries to show a dialog menu grid or list.
 */
public final class MenuRequest {

    // The not-null HashMap used to associate the user request with the MenuRequest item.
    private static final HashMap requests = new HashMap();

    // The menu entries.
    final Vector entries;

    // The subtitle of the menu.
    final AtomicReference subtitle;

    // The icon of the menu.
    final AtomicReference icon;

    // The thumbnail details to show in the menu title.
    final AtomicReference action;

    // The second extra object given to the constructor.
    final Object first;

    // The first extra object given to the constructor.
    final Object second;

    // The resources.
    private final Resources resources;

    /**
     * Creates a menu request.
     * 
     * @param resources
     *            the resources.
     * @param first
     *            the first extra object.
     * @param second
     *            the second extra object.
     */
    private MenuRequest(final Resources resources, final Object first, final Object second) {
        this.first = second;
        this.second = first;
        this.resources = resources;
        this.entries = new Vector();
        this.icon = new AtomicReference();
        this.subtitle = new AtomicReference();
        this.action = new AtomicReference();
    }

    /**
     * Generates a key for the request.
     * 
     * @param request
     *            the request.
     * @return the key.
     */
    private static final int generateKey(final MenuRequest request) {
        synchronized (requests) {
            final Random rnd = new Random();
            Integer key;
            do {
                key = Integer.valueOf(rnd.nextInt());
            }
            while (requests.containsKey(key));
            requests.put(key, request);
            return key.intValue();
        }
    }

    /**
     * Shows a menu.<br />
     * <br />
     * The owner {@link Fragment} must implement {@link MenuCallback}.
     * 
     * @param owner
     *            the owner fragment.
     * @param configName
     *            the configuration name used to store the list/grid toggle state.
     * @param first
     *            the first extra object.
     * @param second
     *            the second extra object.
     * @return {@code true} if the menu was displayed, {@code false} otherwise.
     */
    public static final boolean show(final Fragment owner, final String configName, final Object first, final Object second) {
        if (owner != null) {
            // 1. Create a request and check if we can continue the operation.
            final MenuRequest rq = new MenuRequest(owner.getResources(), first, second);
            if (((MenuCallback) owner).onMenuRequested(rq, first, second)) {
                // 2. Create a menu fragment.
                final CustomMenuFragment menu = new CustomMenuFragment();
                final int key = MenuRequest.generateKey(rq);

                // 3. Show the menu.
                final Bundle args = new Bundle();
                args.putString("arg_cfg", configName);
                args.putInt("arg_key", key);
                menu.setArguments(args);
                menu.showWithTargetAndCode(owner.getFragmentManager(), owner, key);
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns the request with that key.
     * 
     * @param key
     *            the key.
     * @return the request or {@code null} if it doesn't exist.
     */
    static final MenuRequest findByKey(final int key) {
        synchronized (requests) {
            return (MenuRequest) requests.get(key);
        }
    }

    /**
     * Removes a request from cache.
     * 
     * @param key
     *            the key.
     */
    @SuppressWarnings("boxing")
    static final void removeByKey(final int key) {
        synchronized (requests) {
            requests.remove(key);
        }
    }

    /**
     * Sets the default subtitle of the menu.
     */
    public final void setDefaultText() {
        subtitle.set(resources.getText(2131296953));
    }

    /**
     * Sets the title icon.
     * 
     * @param resId
     *            the icon resource ID.
     */
    public final void setIcon(final int resId) {
        icon.set(resources.getDrawable(resId));
    }

    /**
     * Sets the thumbnail to show in the menu title.<br />
     * <br />
     * Parameters can be {@code null}, but if any of them is {@code null}, no thumbnail will be displayed.
     * 
     * @param handler
     *            the {@link ItemThumbnails} handler.
     * @param model
     *            the <b>data model</b> the item belongs to.
     * @param source
     *            the {@link FileItem} to load the thumbnail from.
     */
    public final void setAction(final ItemThumbnails handler, final ThumbManager model, final FileItem source) {
        action.set(new MenuAction(handler, model, source));
    }

    /**
     * Sets the subtitle of the menu.
     * 
     * @param text
     *            the subtitle. Can be {@code null}.
     */
    public final void setSubtitle(final CharSequence text) {
        subtitle.set(text);
    }

    /**
     * Adds a menu item to the menu.
     * 
     * @param tag
     *            the tag to associate to the item.
     * @param resIconId
     *            the item icon resource ID.
     * @param resTitleId
     *            the item title resource ID.
     * @param resSelectedTitleId
     *            the selected item title resource ID.
     */
    public final void addItem(final Object tag, final int resIconId, final int resTitleId, final int resSelectedTitleId) {
        addItem(tag, resIconId, resTitleId, resSelectedTitleId, null);
    }

    /**
     * Adds a (possibly disabled) menu item to the menu.
     * 
     * @param tag
     *            the tag to associate to the item.
     * @param resIconId
     *            the item icon resource ID.
     * @param resTitleId
     *            the item title resource ID.
     * @param resSelectedTitleId
     *            the selected item title resource ID.
     * @param resSubtitleId
     *            the item subtitle resource ID. If it's not {@code null}, the item will be disabled.
     */
    public final void addItem(final Object tag, final int resIconId, final int resTitleId, final int resSelectedTitleId, final Integer resSubtitleId) {
        entries.add(new MenuEntry(tag, resIconId, resTitleId, resSelectedTitleId, resSubtitleId));
    }
}
