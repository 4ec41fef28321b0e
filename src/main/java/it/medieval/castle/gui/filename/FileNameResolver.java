/*
 * Maps internal raw names to localized friendly names through a fixed table of string resources,
 * and serves as the NameChecker by delegating lookups and comparisons to the inherited resolver
 * logic. Each service id has its own preference file named from the id. One static read/write lock
 * guards those files for all instances, and the static clear and move operations take its write
 * lock.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.castle.cache.NameChecker;
import it.medieval.castle.gui.dialog.UiUtils;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FileNameResolver extends StringResolver implements NameChecker {

	/**
	 * A single lock shared by every instance, through the superclass constructor, and by the
	 * static helpers, so a clear or move cannot overlap with reads or writes on any resolver's
	 * file.
	 */
	private static final ReentrantReadWriteLock prefsLock = new ReentrantReadWriteLock();

	/**
	 * A static map shared by every instance; getResourceIds fills it once.
	 */
	private static final HashMap<String, Integer> resourceIds = new HashMap<String, Integer>();

	@Override
	protected final HashMap<String, Integer> getResourceIds() {
		// Filling happens inside the map's monitor, so two first callers cannot both fill it;
		// later callers find it non-empty and skip the block.
		synchronized (resourceIds) {
			if (resourceIds.isEmpty()) {
				resourceIds.put("", 2131296696);
				/* os apk */
				resourceIds.put("\ufdd0os-apk", 2131296697);
				resourceIds.put("\ufdd0os-apk_all", 2131296700);
				resourceIds.put("\ufdd0os-apk_user", 2131296699);
				resourceIds.put("\ufdd0os-apk_system", 2131296698);
				/* phone */
				resourceIds.put("\ufdd0phone-book", 2131296701);
				resourceIds.put("\ufdd0phone-book_aall", 2131296704);
				resourceIds.put("\ufdd0phone-book_aone", 2131296705);
				resourceIds.put("\ufdd0phone-book_axxx", 2131296706);
				resourceIds.put("\ufdd0phone-book_full", 2131296707);
				/* image */
				resourceIds.put("\ufdd0os-image", 2131296708);
				resourceIds.put("\ufdd0os-image_all", 2131296709);
				/* music */
				resourceIds.put("\ufdd0os-music", 2131296710);
				resourceIds.put("\ufdd0os-music_aall", 2131296711);
				/* music playlist */
				resourceIds.put("\ufdd0os-music_plist", 2131296712);
				/* music other */
				resourceIds.put("\ufdd0os-music_genre", 2131296713);
				resourceIds.put("\ufdd0os-music_album", 2131296714);
				resourceIds.put("\ufdd0os-music_artist", 2131296715);
				/* video */
				resourceIds.put("\ufdd0os-video", 2131296716);
				resourceIds.put("\ufdd0os-video_all", 2131296717);
				/* bluetooth */
				resourceIds.put("\ufdd0bt-ftp", 2131296718);
				resourceIds.put("\ufdd0bt-opp", 2131296719);
				resourceIds.put("\ufdd0bt-pbap", 2131296720);
				resourceIds.put("\ufdd0bt-pbap_mem", 2131296721);
				resourceIds.put("\ufdd0bt-pbap_sim1", 2131296722);
				resourceIds.put("\ufdd0bt-pbap_sim2", 2131296723);
				resourceIds.put("\ufdd0bt-pbap_path_pb", 2131296724);
				resourceIds.put("\ufdd0bt-pbap_path_ich", 2131296725);
				resourceIds.put("\ufdd0bt-pbap_path_och", 2131296726);
				resourceIds.put("\ufdd0bt-pbap_path_mch", 2131296727);
				resourceIds.put("\ufdd0bt-pbap_path_cch", 2131296728);
				resourceIds.put("\ufdd0bt-pbap_file_pb", 2131296729);
				resourceIds.put("\ufdd0bt-pbap_file_ich", 2131296730);
				resourceIds.put("\ufdd0bt-pbap_file_och", 2131296731);
				resourceIds.put("\ufdd0bt-pbap_file_mch", 2131296732);
				resourceIds.put("\ufdd0bt-pbap_file_cch", 2131296733);

				/* net smb/ftp/ftps/sftp */
				resourceIds.put("\ufdd0net-smb", 2131296734);
				resourceIds.put("\ufdd0net-ftp", 2131296735);
				resourceIds.put("\ufdd0net-ftps", 2131296736);
				resourceIds.put("\ufdd0net-sftp", 2131296737);
				/* find, archive, bookmarks */
				resourceIds.put("\ufdd0abs-find", 2131296738);
				resourceIds.put("\ufdd0abs-arch", 2131296739);
				resourceIds.put("\ufdd0abs-book", 2131296740);
				resourceIds.put("\ufdd0abs-book_home", 2131296741);
				/* external/internal/system storage */
				resourceIds.put("\ufdd0shd-ext", 2131296742);
				resourceIds.put("\ufdd0shd-int", 2131296743);
				resourceIds.put("\ufdd0shd-sys", 2131296744);
				/* removable usb/msd/sd */
				resourceIds.put("\ufdd0rem-usb", 2131296745);
				resourceIds.put("\ufdd0rem-msd", 2131296746);
				resourceIds.put("\ufdd0rem-sd", 2131296747);
			}
		}
		return resourceIds;
	}

	public FileNameResolver(Context context, UUID serviceId) {
		// The file name is the fixed prefix plus the UUID; clearPreferences and movePreferences
		// build the same name, so the prefix must stay identical in all three places.
		super(context, "FileNameResolver_" + serviceId.toString(), prefsLock);
	}

	public static final void clearPreferences(Context context, UUID serviceId) {
		if ((context != null) && (serviceId != null)) {
			final String thePrefsName = "FileNameResolver_" + serviceId.toString();
			prefsLock.writeLock().lock();
			try {
				final SharedPreferences prefs = context.getSharedPreferences(thePrefsName, Context.MODE_PRIVATE);
				// commit() writes synchronously, so the clear finishes before the files are
				// removed below.
				prefs.edit().clear().commit();
			} finally {
				prefsLock.writeLock().unlock();
				// The file is deleted after the lock is released, inside finally, so it runs even
				// if clearing throws.
				UiUtils.deletePreferenceFiles(context, thePrefsName);
			}
		}
	}

	public static final void movePreferences(Context context, UUID oldServiceId, UUID newServiceId) {
		// Moving an id onto itself is refused, because the copy-then-clear steps below would wipe
		// the only copy.
		if ((context != null) && (oldServiceId != null) && (newServiceId != null) && !oldServiceId.equals(newServiceId)) {
			final String oldPrefsName = "FileNameResolver_" + oldServiceId.toString();
			final String newPrefsName = "FileNameResolver_" + newServiceId.toString();
			prefsLock.writeLock().lock();
			try {
				final SharedPreferences oldPrefs = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
				final SharedPreferences newPrefs = context.getSharedPreferences(newPrefsName, Context.MODE_PRIVATE);
				// The entries are copied first, and only then is the old file cleared; its file is
				// deleted after the lock is released.
				UiUtils.copyPreferences(oldPrefs, newPrefs);
				oldPrefs.edit().clear().commit();
			} finally {
				prefsLock.writeLock().unlock();
				UiUtils.deletePreferenceFiles(context, oldPrefsName);
			}
		}
	}

	/* *** *** *** NameChecker interface methods *** *** *** */

	@Override
	public final String lookup(String rawName) {
		// Delegates to the inherited string lookup for the given raw name.
		return getLocalizedString(rawName);
	}

	@Override
	public final boolean isSame(String rawName, String friendlyName) {
		// Returns whatever the inherited storeValue reports for this name pair.
		return storeValue(rawName, friendlyName);
	}
}
