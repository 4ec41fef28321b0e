/*
 * Seeds a newly created settings table with starter rows in one transaction. It writes a global
 * default under an empty path, file-scoped sort rows for two keys nested under the music key, and
 * folder and file rows for five category keys built from BrowserSession.sessionId. Fields left
 * null here are filled at read time by merging with shallower rows.
 */
package it.medieval.castle.gui.viewsettings;

import android.database.sqlite.SQLiteDatabase;

import it.medieval.castle.gui.cache.BrowserSession;

final class DefaultSettingsSeeder {

	// === METHODS ===

	static final void seedDefaults(SQLiteDatabase db) {
		if (db != null) {
			String      apk;
			String phoneBook;
			String    image;
			String    video;
			String    music;
			String musicPlist;
			String musicAlbum;
			ViewConfig         defVal;
			ViewConfig        apkBase;
			ViewConfig       plistVal;

			apk         = BrowserSession.sessionId + "/\ufdd0os-apk/";
			phoneBook   = BrowserSession.sessionId + "/\ufdd0phone-book/";
			image       = BrowserSession.sessionId + "/\ufdd0os-image/";
			video       = BrowserSession.sessionId + "/\ufdd0os-video/";
			music       = BrowserSession.sessionId + "/\ufdd0os-music/";
			// Both nested keys start with the music key, so the music rows and the global row fill
			// whatever the playlist and album rows leave null.
			musicPlist  = music + "\ufdd0os-music_plist/";
			musicAlbum  = music + "\ufdd0os-music_album/";

			// Database-defaults
			defVal = ViewConfig.createDefault();

			// Base for file categories
			apkBase = new ViewConfig();
			apkBase.optsFileExt = false;

			// Base for special categories
			plistVal = new ViewConfig(apkBase);
			// The copy shares apkBase's sort reference, which is null here, so a fresh SortConfig
			// is assigned rather than mutated and apkBase.sort stays null.
			plistVal.sort = new SortConfig();
			plistVal.sort.getForKind(SortMode.SM_BOTH).add(new SortCriterion(SortField.SF_SYSTEM, SortCriterion.DESCENDING.booleanValue()));

			try {
				db.beginTransaction();

				// Global defaults
				ViewSettingsDatabase.insertSetting(db, true, null, defVal);

				// Specialized entries
				ViewSettingsDatabase.insertSetting(db, true, musicPlist, plistVal);
				ViewSettingsDatabase.insertSetting(db, true, musicAlbum, plistVal);

				// Type defaults
				ViewSettingsDatabase.insertBoth(db, apk, apkBase);
				ViewSettingsDatabase.insertBoth(db, phoneBook, apkBase);
				ViewSettingsDatabase.insertBoth(db, image, apkBase);
				ViewSettingsDatabase.insertBoth(db, video, apkBase);
				ViewSettingsDatabase.insertBoth(db, music, apkBase);

				db.setTransactionSuccessful();
			} catch (Throwable t) {
			} finally {
				// If any insert throws, the catch swallows it and the transaction ends without
				// being marked successful, so every seeded row is rolled back.
				if (db.inTransaction()) db.endTransaction();
			}
		}
	}

}
