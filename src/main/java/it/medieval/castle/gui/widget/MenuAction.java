package it.medieval.castle.gui.widget;

import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.cache.FileItem;

/**
 * This class contains the details needed to show a thumbnail in the title of a menu.<br />
 * <br />
 * Package private.
 */
final class MenuAction {

    /**
     * The optional thumbnail handler.
     */
    public final ItemThumbnails handler;

    /**
     * The optional <b>data model</b> related to the source file.
     */
    public final ThumbManager model;

    /**
     * The optional {@link FileItem} to display the thumbnail of.
     */
    public final FileItem item;

    /**
     * Constructor.
     * 
     * @param handler
     *            the thumbnail handler.
     * @param model
     *            the optional <b>data model</b> related to the source file.
     * @param item
     *            the {@link FileItem}.
     */
    public MenuAction(final ItemThumbnails handler, final ThumbManager model, final FileItem item) {
        this.handler = handler;
        this.model = model;
        this.item = item;
    }
}
