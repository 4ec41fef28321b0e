/*
 * Chooses the image shown for a file-browser row: a loaded thumbnail when one exists, otherwise an
 * icon built from item extras, the item type and two static lookup tables, plus a small corner
 * badge. The tables map well-known absolute directory paths and source-name keys to drawable ids.
 * All instances share them, and the first constructor fills them once. getIconFor builds the base
 * icon and getItemIcon the lower-left badge. bindThumb combines these with a ThumbManager result
 * and pushes them into a ThumbView.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Environment;

import it.medieval.castle.R;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.file_explorer.SelectableItemView;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.thumbnail.Thumbnail;
import it.medieval.castle.gui.widget.ThumbView;

import java.util.HashMap;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class ItemThumbnails {
	// Both maps are static and raw-typed and hold Integer drawable ids; directoryIcons is keyed by
	// full path strings, nameIcons by source names.
	private static final HashMap directoryIcons = new HashMap(), nameIcons = new HashMap();
	private final Resources resources;
	private final DrawableProvider drawables;

	public ItemThumbnails(Context ctx) {
		resources = ctx.getResources();
		drawables = new DrawableProvider(ctx);
		// Each map is filled inside a lock on that map and only while it is empty, so concurrent
		// first constructions do not insert twice and later instances reuse the same entries.
		synchronized (directoryIcons) {
			if (directoryIcons.isEmpty()) {
				directoryIcons.put("/" + StorageLocations.getLocation("\ufdd0shd-ext"), R.drawable.fi_46);
				directoryIcons.put("/" + StorageLocations.getLocation("\ufdd0rem-usb"), R.drawable.fi_47);
				directoryIcons.put("/" + StorageLocations.getLocation("\ufdd0rem-msd"), R.drawable.fi_49);
				directoryIcons.put("/" + StorageLocations.getLocation("\ufdd0rem-sd"), R.drawable.fi_50);
				directoryIcons.put(Environment.getDataDirectory().toString(), R.drawable.fi_41);
				directoryIcons.put(Environment.getDownloadCacheDirectory().toString(), R.drawable.fi_42);
				directoryIcons.put(Environment.getRootDirectory().toString(), R.drawable.fi_43);
				directoryIcons.put(Environment.getExternalStorageDirectory().toString(), R.drawable.fi_44);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), R.drawable.fi_30);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), R.drawable.fi_24);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString(), R.drawable.fi_27);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), R.drawable.fi_26);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).toString(), R.drawable.fi_32);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).toString(), R.drawable.fi_23);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString(), R.drawable.fi_28);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).toString(), R.drawable.fi_31);
				directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).toString(), R.drawable.fi_29);
				// The documents public directory constant exists only from KitKat on, so earlier
				// platforms get no entry for it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					directoryIcons.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString(), R.drawable.fi_25);
			}
		}
		synchronized (nameIcons) {
			if (nameIcons.isEmpty()) {
				// The empty name is a real key, so getIconForPath with an empty string returns
				// fi_2 rather than the default.
				nameIcons.put("", R.drawable.fi_2);
				nameIcons.put("\ufdd0os-apk", R.drawable.fi_3);
				nameIcons.put("\ufdd0os-apk_all", R.drawable.arrow_g);
				nameIcons.put("\ufdd0os-apk_user", R.drawable.arrow_i);
				nameIcons.put("\ufdd0os-apk_system", R.drawable.arrow_h);
				nameIcons.put("\ufdd0phone-book", R.drawable.fi_9);
				nameIcons.put("\ufdd0phone-book_aall", R.drawable.arrow_s);
				nameIcons.put("\ufdd0phone-book_axxx", R.drawable.arrow_t);
				nameIcons.put("\ufdd0os-image", R.drawable.fi_14);
				nameIcons.put("\ufdd0os-image_all", R.drawable.arrow_v2);
				nameIcons.put("\ufdd0os-music", R.drawable.fi_15);
				nameIcons.put("\ufdd0os-music_aall", R.drawable.arrow_h2);
				nameIcons.put("\ufdd0os-music_plist", R.drawable.arrow_k);
				nameIcons.put("\ufdd0os-music_genre", R.drawable.arrow_j);
				nameIcons.put("\ufdd0os-music_album", R.drawable.arrow_g2);
				nameIcons.put("\ufdd0os-music_artist", R.drawable.arrow_i2);
				nameIcons.put("\ufdd0os-video", R.drawable.fi_16);
				nameIcons.put("\ufdd0os-video_all", R.drawable.arrow_t2);
				nameIcons.put("\ufdd0bt-ftp", R.drawable.fi_6);
				nameIcons.put("\ufdd0bt-opp", R.drawable.fi_7);
				nameIcons.put("\ufdd0bt-pbap", R.drawable.fi_8);
				nameIcons.put("\ufdd0bt-pbap_mem", R.drawable.arrow_l);
				nameIcons.put("\ufdd0bt-pbap_sim1", R.drawable.arrow_o);
				nameIcons.put("\ufdd0bt-pbap_sim2", R.drawable.arrow_p2);
				nameIcons.put("\ufdd0bt-pbap_path_pb", R.drawable.arrow_n2);
				nameIcons.put("\ufdd0bt-pbap_path_ich", R.drawable.arrow_j2);
				nameIcons.put("\ufdd0bt-pbap_path_och", R.drawable.arrow_m);
				nameIcons.put("\ufdd0bt-pbap_path_mch", R.drawable.arrow_k2);
				nameIcons.put("\ufdd0bt-pbap_path_cch", R.drawable.arrow_l2);
				nameIcons.put("\ufdd0net-smb", R.drawable.fi_11);
				nameIcons.put("\ufdd0net-ftp", R.drawable.fi_4);
				nameIcons.put("\ufdd0net-ftps", R.drawable.fi_5);
				nameIcons.put("\ufdd0net-sftp", R.drawable.fi_13);
				nameIcons.put("\ufdd0abs-find", R.drawable.fi_12);
				nameIcons.put("\ufdd0abs-arch", R.drawable.fi_1);
				nameIcons.put("\ufdd0abs-book", R.drawable.fi_48);
				nameIcons.put("\ufdd0shd-ext", R.drawable.fi_52);
				nameIcons.put("\ufdd0shd-int", R.drawable.fi_53);
				nameIcons.put("\ufdd0shd-sys", R.drawable.fi_54);
				nameIcons.put("\ufdd0rem-usb", R.drawable.fi_51);
				nameIcons.put("\ufdd0rem-msd", R.drawable.fi_59);
				nameIcons.put("\ufdd0rem-sd", R.drawable.fi_60);
			}
		}
	}

	// Requires a non-null item, because getAccess is called on it before any check.
	public ItemThumbnails(Context ctx, FileItem item) { this(ctx, item.getAccess()); }

	private ItemThumbnails(Context ctx, BaseItemAccess access) { this(ctx); access.getLabel(); }

	private final Drawable overlayResource(Drawable d, int r) { return overlay(d, resources.getDrawable(r)); }

	// Stacks i over d, inset on the left and top by half of d's intrinsic width and height. With a
	// 48 by 48 base the badge is drawn in the 24 by 24 lower-right quarter. mutate keeps later
	// state changes off drawables shared with other users.
	private static Drawable overlay(Drawable d, Drawable i) {
		final int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		return new LayerDrawable(new Drawable[]{d, new InsetDrawable(i, w >> 1, h >> 1, 0, 0)}).mutate();
	}

	// Accepts a Drawable or an Integer resource id as the badge; null or any other type returns d
	// untouched.
	private final Drawable overlayAny(Drawable d, Object arg) {
		if (arg instanceof Drawable)
			return overlay(d, (Drawable)arg);
		if (arg instanceof Integer)
			return overlayResource(d, ((Integer)arg).intValue());
		return d;
	}

	// Returns null when no badge applies. The checks run in priority order: extra 57348 wins over
	// extra 57349, which wins over the linked state.
	public final Drawable getItemIcon(FileItem item) {
		Drawable res = null;
		if (item != null) {
			// Uses ==, so only the Boolean.TRUE instance counts, which is what autoboxing true
			// produces.
			if (item.getExtra(57348) == Boolean.TRUE)
				res = resources.getDrawable(R.drawable.fi_56);
			else {
				Boolean lnk = (Boolean)item.getExtra(57349);
				// Extra 57349 takes effect only for items outside a file system. Its value then
				// picks fi_55 for true and fi_61 for false, except for the home source, which uses
				// fi_58.
				if ((lnk != null) && (item.isFileSystem() == false)) {
					String srcName = item.getSourceName();
					if ("\ufdd0abs-book_home".equals(srcName))
						res = resources.getDrawable(R.drawable.fi_58);
					else
						res = resources.getDrawable(lnk.booleanValue() ? R.drawable.fi_55 : R.drawable.fi_61);
				} else
					if (item.isLinked() || (item.getExtra(57351) == Boolean.TRUE))
						res = resources.getDrawable(item.isContainer() ? R.drawable.fi_63 : R.drawable.fi_62);
			} 
		}
		// Insets the badge by half its height at the top and half its width at the right, which
		// leaves it in the lower-left quarter of its bounds.
		if (res != null) {
			final int w = res.getIntrinsicWidth(), h = res.getIntrinsicHeight();
			res = new InsetDrawable(res, 0, h >> 1, w >> 1, 0);
		}
		return res;
	}

	public final Drawable getEntryIcon(BaseItemAccess access) { return getIconForPath((access == null) ? null : access.getLabel()); }

	// Does an exact-string lookup in nameIcons; a null path or a name with no entry gives pi_1.
	public final Drawable getIconForPath(String path) {
		if (path != null) {
			Integer res = (Integer)nameIcons.get(path);
			if (res != null)
				return resources.getDrawable(res.intValue());
		}
		return resources.getDrawable(R.drawable.pi_1);
	}

	// The immediate flag is passed through to the manager unchanged; a missing manager or item
	// yields null without calling it.
	public static Thumbnail getThumbnail(ThumbManager drawables, FileItem item, Boolean immediate) {
		return ((drawables == null) || (item == null)) ? null : drawables.getThumbnail(item, immediate);
	}

	// Once a thumbnail is ready, showLoading is set not selectable. While falling back to the
	// icon, it is made selectable only if the manager reports the item as current; without a
	// manager its state is left alone.
	@SuppressWarnings("deprecation")
	private void bindThumb(FileItem item, SelectableItemView showLoading, ThumbManager drawables, ThumbView v) {
		if (v != null) {
			Thumbnail thumb = getThumbnail(drawables, item, null);
			if (thumb != null) {
				v.setImage(thumb.toDrawable(resources));
				if (showLoading != null)
					showLoading.setSelectable(false);
			} else {
				v.setImage(getIconFor(item));
				if ((showLoading != null) && (drawables != null))
					showLoading.setSelectable(drawables.isCurrent(item));
			}
			// Hidden items are drawn at half opacity; the overlay is null when getItemIcon finds
			// no badge.
			v.setImageAlpha(item.isHidden() ? 0.5f : 1.0f);
			v.setOverlay(getItemIcon(item));
		}
	}

	// Uses the loading view's options as the thumbnail manager, so a null showLoading means no
	// thumbnail lookup and only the plain icon.
	public final void bindThumb(FileItem item, SelectableItemView showLoading, ThumbView v) { bindThumb(item, showLoading, (showLoading == null) ? null : showLoading.getOptions(), v); }

	public final void bindThumb(FileItem item, ThumbManager drawables, ThumbView v) { bindThumb(item, null, drawables, v); }

	public final void bindThumb(FileItem item, ThumbView v) { bindThumb(item, null, null, v); }

	// Priority runs from a ready Drawable in extra 57353, to a resource id there, to an icon
	// derived from the item type; null items and unknown types get pi_27.
	public final Drawable getIconFor(FileItem item) {
		Drawable d;
		if (item == null)
			d = resources.getDrawable(R.drawable.pi_27);
		else {
			Object objd = item.getExtra(57353);
			if (objd instanceof Drawable)
				d = (Drawable)objd;
			else {
				if (objd instanceof Integer)
					d = resources.getDrawable(((Integer)objd).intValue());
				else {
					ItemType type = item.getType();
					// Files take their source-type drawable from DrawableProvider and may get a
					// badge from extra 57355.
					if (type == ItemType.IT_FILE)
						d = overlayAny(drawables.getItemDrawable(item), item.getExtra(57355));
					else {
						if (type == ItemType.IT_FSYS)
							d = getEntryIcon(item.getAccess());
						else {
							if (type == ItemType.IT_PATH) {
								int bkd = R.drawable.fi_19;
								if (item.getExtra(57349) == Boolean.TRUE)
									bkd = R.drawable.fi_18;
								else {
									// Extra 57345 must be an Integer when present: 0 picks fi_21,
									// a negative count picks fi_22, and a positive count keeps
									// fi_19.
									objd = item.getExtra(57345);
									if (objd != null) {
										int items = ((Integer)objd).intValue();
										if (items <= 0)
											bkd = (items == 0) ? R.drawable.fi_21 : R.drawable.fi_22;
									}
								}
								// Overlay ids are tried in order, with 0 meaning none found yet.
								// First comes fi_20 for non-file-system items flagged by extra
								// 57350, then a local root's name icon, then a known directory
								// path; the first match stops the search.
								int overl = 0;
								if (!item.isFileSystem() && (item.getExtra(57350) == Boolean.TRUE))
									overl = R.drawable.fi_20;
								if (overl == 0) {
									String srcName = item.getSourceName();
									if (FileItem.isLocalRoot(srcName)) {
										Integer icon = (Integer)nameIcons.get(srcName);
										if (icon != null)
											overl = icon.intValue();
									}
								}
								if ((overl == 0) && item.hasLocalFile()) {
									Integer res = (Integer)directoryIcons.get(item.getPathSegment());
									if (res != null)
										overl = res.intValue();
								}
								Drawable bkgn = resources.getDrawable(bkd);
								// Extra 57354 supplies the badge only when no table matched.
								d = (overl == 0) ? overlayAny(bkgn, item.getExtra(57354)) : overlayResource(bkgn, overl);
							} else
								d = resources.getDrawable(R.drawable.pi_27);
						}
					}
				}
			}
		}
		return d;
	}
}
