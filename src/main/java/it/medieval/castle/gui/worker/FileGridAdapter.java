/*
 * Supplies rows to the browser's list by reading the owner's currentListing on every call instead
 * of keeping a copy, so FileBrowserFragment only needs notifyDataSetChanged after swapping
 * listings. Zoom and book mode live here. getView scales the text sizes and thumbnail size from
 * base values captured from a freshly inflated row.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.widget.ThumbView;

import java.util.concurrent.atomic.AtomicBoolean;

final class FileGridAdapter extends BaseAdapter {

    final FileBrowserFragment owner;

    private final LayoutInflater inflater;
    private final AtomicBoolean bookMode;
    private final ThumbManager thumbCache;

    private float zoom;
    private float titleTextSize, subtitleTextSize;
    private int thumbWidth, thumbHeight;

    public FileGridAdapter(final FileBrowserFragment view, final Context context) {
        super();

        owner = view;
        // Needs owner.fileSystemId already set, which FileBrowserFragment.onAttach does before
        // inflateContent creates the adapter.
        thumbCache = BrowserSession.findSession(owner.fileSystemId).resources;
        inflater = LayoutInflater.from(context);
        bookMode = new AtomicBoolean();
        zoom = 1.0F;
    }

    private final FileItem itemAt(final int position) {

        final ItemList listing = (ItemList) owner.currentListing.get();

        // No listing or an out-of-range position gives null, which getView turns into a row with
        // its texts unchanged and a null tag.
        if (listing != null && position >= 0 && position < listing.size()) {
            return (FileItem) listing.get(position);
        }

        return null;
    }

    public final float getZoom() {
        return zoom;
    }

    /**
     * Rejects zero and negative scales, and returns true only when the stored zoom actually
     * changes, so callers redraw only then.
     */
    public final boolean setZoom(final float scale) {
        boolean changed = false;

        if (!(scale <= 0.0F) && zoom != scale) {
            zoom = scale;
            changed = true;
        }

        return changed;
    }

    public final boolean setBookMode(final boolean state) {
        // compareAndSet from the opposite value returns true only when the mode flips; setting the
        // current value again returns false.
        return bookMode.compareAndSet(!state, state);
    }

    public final boolean isBookMode() {
        return bookMode.get();
    }

    /**
     * Multiplies the current zoom, so 0.5 applied to 2.0 gives 1.0; factors of zero, below zero or
     * exactly 1 leave zoom unchanged and return false.
     */
    public final boolean zoomBy(final float factor) {

        boolean changed = false;

        if (!(factor <= 0.0F) && factor != 1.0F) {
            zoom *= factor;
            changed = true;
        }

        return changed;
    }

    @Override
    public final int getCount() {

        final ItemList listing = (ItemList) owner.currentListing.get();

        if (listing != null) {
            return listing.size();
        }

        return 0;
    }

    @Override
    public final Object getItem(final int position) {
        return itemAt(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        // Inflate or reuse the old view
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view = inflater.inflate(R.layout.item_5_icon_title_subtitle, null);
        }

        // Get the widgets from the view
        final ThumbView thumb = (ThumbView) view.findViewById(R.id.thumb);
        final TextView title = (TextView) view.findViewById(R.id.file_title);
        final TextView book = (TextView) view.findViewById(R.id.book_title);

        // Store the default text and thumbnail sizes
        // from a freshly inflated view.
        if (convertView == null) {

            if (titleTextSize == 0) {
                titleTextSize = title.getTextSize();
            }

            if (subtitleTextSize == 0) {
                subtitleTextSize = book.getTextSize();
            }

            if (thumbWidth == 0 || thumbHeight == 0) {

                final ViewGroup.LayoutParams desc = thumb.getLayoutParams();

                thumbHeight = desc.height;
                thumbWidth = desc.width;
            }
        }

        // Gets the item at this position
        final FileItem item = itemAt(position);

        // Updates the texts and the thumbnail of the row
        if (item != null) {

            // In book mode the second line shows "→ " plus the relative path for items with extra
            // 57349 set, and the owner's breadcrumb form of the path key for the rest.
            if (bookMode.get()) {
                if (item.getExtra(57349) == Boolean.TRUE) {
                    book.setText((new StringBuilder("\u2192 ")).append(item.getRelativePath()).toString());
                } else {
                    book.setText(owner.formatPath(item.getPathKey()));
                }

                book.setVisibility(View.VISIBLE);
            } else {
                book.setVisibility(View.GONE);
            }

            title.setText(item.getFullName());
            owner.thumbLoader.bindThumb(item, thumbCache, thumb);
        } // if (item != null)

        // Updates the text size & thumbnail size according
        // to the value stored in the member field "zoom"
        if (bookMode.get()) {
            book.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize * zoom);
        }

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * zoom);

        final ViewGroup.LayoutParams desc = thumb.getLayoutParams();

        desc.height = Math.round(thumbHeight * zoom);
        desc.width = Math.round(thumbWidth * zoom);

        thumb.setLayoutParams(desc);
        // The tag carries the item, or null, for FileBrowserFragment.onItemClick.
        view.setTag(item);

        return view;
    }
}
