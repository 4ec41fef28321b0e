/*
 * Keeps user-defined orderings of file listings in SQLite: tbl_lut has one record per location
 * string (unc), and tbl_data has one row per listed item hash, keyed by position. A single shared
 * instance is created by init, fetched with getInstance and closed by release. Callers get a
 * LutRecord with findLut, persist a listing with saveLut, read the stored order back with
 * loadHashes and apply it to an ItemList with sortByOrder. Deleting or renaming a location or UUID
 * rewrites the rows for that location and those nested below it, each inside its own transaction.
 */
package it.medieval.castle.gui.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import it.medieval.castle.jni.Hex;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends SQLiteOpenHelper so that the schema is built in onCreate the first time the database
 * file is opened; the constructor is private, so instances come only from init.
 */
public final class LutDatabase extends SQLiteOpenHelper {
    
    
    
    
    
    
    // Instance
    private static LutDatabase instance = null;
    
    // SQL Statements
    private final static String SQL_CREATE_LUT =
            String.format(
                    "CREATE TABLE %1$s (" +
                        "%2$s INTEGER PRIMARY KEY, " +
                        "%3$s TEXT NOT NULL, " +
                        "%4$s TEXT, " +
                        "%5$s INTEGER" +
                    ");",
                    // --------------------------
                    "tbl_lut",
                    "lutid",
                    "unc",
                    "hash",
                    "enabled"
            );
    /**
     * Each row holds one item hash at one position of one LUT. The composite key (lutid, pos)
     * allows a single hash per position, so saveLut clears a LUT's rows before writing positions
     * from 0 upward again.
     */
    private final static String SQL_CREATE_DATA =
            String.format(
                    "CREATE TABLE %1$s (" +
                         "%2$s INTEGER NOT NULL, " +
                         "%3$s INTEGER NOT NULL, " +
                         "%4$s TEXT NOT NULL, " +
                         "PRIMARY KEY (%2$s, %3$s)" +
                     ");",
                     // --------------------------
                     "tbl_data",
                     "lutid",
                     "pos",
                     "hash"
            );
    /**
     * Indexes tbl_lut by unc, the column that findLut, deleteByUnc and renameUnc filter on.
     */
    private final static String SQL_CREATE_INDEX =
            String.format(
                    "CREATE INDEX idx_%1$s_%2$s ON %1$s (%2$s);",
                    "tbl_lut",
                    "unc"
            );
    
    // Queries
    private final static String[] LUT_COLUMNS = new String[] {
        "lutid",
        "hash",
        "enabled"
    };
    /**
     * The column order here and in LUT_COLUMNS fixes the cursor indexes read by loadHashes (0) and
     * by findLut (0 to 2).
     */
    private final static String[] DATA_COLUMNS = new String[] {
        "hash"
    };
    /**
     * Both location filters take the same two arguments: the exact location, then a GLOB pattern
     * for entries below it. WHERE_LUTID applies that filter through tbl_lut to reach data rows,
     * which hold no location themselves. SQL_UPDATE_UNC takes the new prefix and a 1-based SUBSTR
     * start, then the same two arguments. SQL_INSERT_LUT leaves hash NULL and enabled 0 and lets
     * SQLite assign lutid.
     */
    private final static String
            WHERE_UNC =
                    String.format(
                            "(%1$s = ?) OR (%1$s GLOB ?)",
                            "unc"
                    ),
            WHERE_LUTID =
                    String.format(
                            "%1$s IN (SELECT %2$s FROM %3$s WHERE (%4$s = ?) OR (%4$s GLOB ?))",
                            "lutid",
                            "lutid",
                            "tbl_lut",
                            "unc"
                    ),
            SQL_INSERT_DATA =
                    String.format(
                            "INSERT INTO %1$s (%2$s, %3$s, %4$s) VALUES (?, ?, ?);",
                            "tbl_data",
                            "lutid",
                            "pos",
                            "hash"
                    ),
            SQL_UPDATE_UNC =
		            String.format(
		                    "UPDATE %1$s SET %2$s = ? || SUBSTR (%2$s, ?) WHERE (%2$s = ?) OR (%2$s GLOB ?);",
		                    "tbl_lut",
		                    "unc"
		            ),
		    SQL_INSERT_LUT =
		    		String.format(
			    		    "INSERT INTO %1$s (%2$s, %3$s) VALUES (?, 0);",
			    		    "tbl_lut",
			    		    "unc",
			    		    "enabled"
		    		);
    
    // Vars
    private final SQLiteDatabase database;
    /**
     * Compiled once and reused by insertLut under its own lock, because binding and executing a
     * shared statement must not interleave across threads; it is closed in close before the
     * database.
     */
    private final SQLiteStatement insertLutStatement;
    
    //
    private LutDatabase(final Context context) {
        // Opens the file named Sort_User at schema version 1 with the default cursor factory.
        super(context,
                "Sort_User",
                null,
                1);
        // Opening the writable database here makes onCreate run during the first init, and the
        // statement compiled below needs an open database.
        database = getWritableDatabase();
        //
        insertLutStatement = database.compileStatement(SQL_INSERT_LUT);
    }
    
    
    /*======================================================================================*/
    
    public final static boolean sortByOrder(final ItemList files, final List<String> hashOrder, final CancelToken cancelToken) {
        // Returns false without touching the list when there is no order to apply. Otherwise it
        // reorders files in place: items whose uri hash appears in hashOrder come first, in that
        // order, and the rest follow in HashMap iteration order, which is unspecified. Example:
        // items A, B, C with hashes a, b, c and order [c, x, a] give [C, A, B]; x matches nothing
        // and is skipped.
        if ((files == null) || (hashOrder == null) || hashOrder.isEmpty())
            return false;
        //
        final Map<String, FileItem> uriHashes = new HashMap<String, FileItem>();
        // A cancel during indexing returns false before the list is cleared, so the list stays
        // unchanged.
        for (final FileItem file : files) {
            if (CancelToken.isCancelledSafely(cancelToken))
                return false;
            // Index the items by their hash
            if (file != null)
                uriHashes.put(file.getUriHash(), file);
        }
        // From here on the list is rebuilt in full before a cancel is checked, so no item is lost.
        files.clear();
        //
        for (final String hash : hashOrder) {
            // Get the item with the specified hash
            final FileItem file = uriHashes.remove(hash);
            // Removing rather than getting means a hash repeated in hashOrder places its item only
            // once, and a placed item is kept out of the leftovers added below.
            if (file != null)
                files.add(file);
        }
        files.addAll(uriHashes.values());
        //
        return !CancelToken.isCancelledSafely(cancelToken);
    }
    
    
    /*======================================================================================*/
    
    // ====================================== STATIC =======================================
    
    public final static synchronized LutDatabase getInstance() {
        // Returns null before init and after release.
        return instance;
    }
    
    /**
     * Only the first call creates the instance; later calls ignore their context until release.
     */
    public final static synchronized void init(final Context context) {
        if (instance == null)
            instance = new LutDatabase(context);
    }
    
    /**
     * Closing the helper also closes the shared insert statement; clearing the field lets a later
     * init open a new instance.
     */
    public final static synchronized void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
    
    
    /*======================================================================================*/
    
    // ====================================== PRIVATE ======================================
    
    private final void deleteByUnc(final String unc) {
        // Null or empty locations are ignored.
        if ((unc == null) || unc.isEmpty())
            return;
        // Match the location itself and everything below it
        final String uncGlob = VfsPath.withTrailingSlash(unc);
        // The first argument matches the location's own row. The second is the prefix from
        // VfsPath.withTrailingSlash, passed through MediaUtils.escapeWildcards, followed by '*',
        // and matches rows nested below.
        final String[] args = new String[] { unc, MediaUtils.escapeWildcards(uncGlob) + '*' };
        try {
            database.beginTransaction();
            // Data rows go first because WHERE_LUTID finds them through the tbl_lut rows; deleting
            // those first would leave the subquery empty and the data rows behind.
            database.delete("tbl_data", WHERE_LUTID, args);
            database.delete("tbl_lut", WHERE_UNC, args);
            database.setTransactionSuccessful();
        }
        finally {
            // If setTransactionSuccessful was not reached, as when a delete throws, endTransaction
            // rolls back both deletes.
            if (database.inTransaction())
                database.endTransaction();
        }
    }
    
    /**
     * Inserts a tbl_lut row with a NULL hash and enabled 0, and returns the rowid SQLite assigned
     * as lutid, or -1 when the insert fails.
     */
    private final long insertLut(final String unc) {
        final SQLiteStatement statement = insertLutStatement;
        // Binding and executing happen under the statement's lock, so two callers cannot overwrite
        // each other's bound location.
        synchronized (statement) {
            statement.bindString(1, unc);
            return statement.executeInsert();
        }
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged; at call
        // sites T is inferred as RuntimeException, which lets a checked exception escape
        // undeclared. The method never returns, and callers write throw sneakyThrow(...) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
    
    
    /*======================================================================================*/
    
    // ======================================== LUT ========================================
    
    public final synchronized LutRecord findLut(final String unc, final boolean insert) {
        // Looks up the record for an exact location and can create it. The method is synchronized
        // on the instance, so one findLut call's lookup and insert cannot interleave with
        // another's and create two rows for the same location.
        if (unc == null)
            throw new NullPointerException("Sort_User::lutID> 'unc' parameter is null.");
        // Try to find an already existing lut entry
        LutRecord lutInfo;
        // Query the sort user table
        Cursor cursor = database.query(
                "tbl_lut",
                LUT_COLUMNS,
                "unc=?",
                new String[] { unc },
                null, null, null // No grouping, no having and no order
        );
        try {
            // Only the first matching row is read; its columns follow LUT_COLUMNS, and a nonzero
            // enabled value counts as true.
            if ((cursor != null) && cursor.moveToFirst()) {
                final long lutID = cursor.getLong(0);
                final String hash = cursor.getString(1);
                final int enabled = cursor.getInt(2);
                lutInfo = new LutRecord(lutID, unc, hash, (enabled != 0));
            }
            else
                lutInfo = null;
        }
        finally {
            MediaUtils.closeCursor(cursor);
        }
        // No LUT entry found, insert a new one
        if ((lutInfo == null) && insert) {
            // Reached only when no row exists and insert is true; with insert false the method
            // returns null. The new record mirrors the inserted row, with no hash and disabled.
            final long lutID = insertLut(unc);
            if (lutID == (-1L))
                throw sneakyThrow(new Exception("Sort_User::lutID> Insert returned -1L."));
            lutInfo = new LutRecord(lutID, unc, null, false);
        }
        return lutInfo;
    }
    
    
    /*======================================================================================*/
    
    // ======================================== DATA =======================================
    
    public final ArrayList<String> loadHashes(final LutRecord lutData) {
        // Variables
        if (lutData == null)
            throw new NullPointerException("Sort_User::load> 'lut' parameter is null.");
        // Rows are sorted by pos, so the list follows the order saveLut wrote; a LUT with no rows
        // yields an empty list.
        final ArrayList<String> hashes = new ArrayList<String>();
        final String strLutID = Long.toString(lutData.id);
        // Query the database
        Cursor cursor = database.query(
                "tbl_data",
                DATA_COLUMNS,
                "lutid=?",
                new String[] { strLutID },
                null, null,
                "pos"
        );
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    hashes.add(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            MediaUtils.closeCursor(cursor);
        }
        // Return
        return hashes;
    }
    
    
    /*======================================================================================*/
    
    // ======================================== I / O ======================================
    
    public final void saveLut(final LutRecord lut, final boolean enabled, final ItemList files) throws NoSuchAlgorithmException {
        // Variables
        if (lut == null)
            throw new NullPointerException("Sort_User::save> 'lut' parameter is null.");
        // Replaces the LUT's stored order with the non-null items of files and updates its hash
        // and enabled flag in one transaction, so a failure rolls back the delete and the inserts
        // together. A null or empty files clears the data and sets hash to NULL.
        final String[] where = new String[] { Long.toString(lut.id) };
        // Transaction
        try {
            database.beginTransaction();
            // Delete the old data
            database.delete("tbl_data", "lutid=?", where);
            // Insert new data
            String calculatedHash = null;
            if ((files != null) && !files.isEmpty()) {
                // If SHA-256 is unavailable, the NoSuchAlgorithmException this method declares is
                // thrown before any insert, and the finally block below rolls back the delete
                // above.
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                final SQLiteStatement statement = database.compileStatement(SQL_INSERT_DATA);
                try {
                    // pos advances only for non-null items, so positions stay contiguous: items
                    // [F0, null, F2] are stored at pos 0 and 1.
                    long listIndex = 0;
                    final long lutID = lut.id;
                    for (final FileItem file : files) {
                        if (file != null) {
                            final String uriHash = file.getUriHash();
                            // The digest covers each uri hash's bytes in the platform default
                            // charset, in list order, so the same items in another order give a
                            // different hash.
                            md.update(uriHash.getBytes());
                            // Execute the insert query
                            statement.bindLong(1, lutID);
                            statement.bindLong(2, listIndex);
                            statement.bindString(3, uriHash);
                            statement.execute();
                            // Go ahead for the next cycle
                            ++listIndex;
                        }
                    }
                    calculatedHash = Hex.toHex(md.digest());
                }
                finally {
                    // The per-call statement is closed and the digest reset even when an insert
                    // throws.
                    statement.close();
                    md.reset();
                };
            }
            // Update the user record
            final ContentValues updateValues = new ContentValues();
            // A NULL hash marks a LUT whose saved listing was empty or null.
            updateValues.put("hash", calculatedHash);
            updateValues.put("enabled", enabled);
            database.update(
                    "tbl_lut",
                    updateValues,
                    "lutid=?",
                    where
            );
            // All ok
            database.setTransactionSuccessful();
        }
        finally {
            if (database.inTransaction())
                database.endTransaction();
        }
    }
    
    /**
     * Removes the LUT's data rows and then its own row; both deletes commit or roll back together.
     */
    public final void deleteLut(final LutRecord lut) {
        if (lut == null)
            throw new NullPointerException("Sort_User::delete> 'lut' parameter is null.");
        // Delete the sorting data
        final String[] where = new String[] { Long.toString(lut.id) };
        try {
            database.beginTransaction();
            database.delete("tbl_data", "lutid=?", where);
            database.delete("tbl_lut", "lutid=?", where);
            database.setTransactionSuccessful();
        }
        finally {
            if (database.inTransaction())
                database.endTransaction();
        }
    }
    
    /*======================================================================================*/

    // ===================================== ITEM EVENTS ===================================
    
    public final void deleteEntry(final FileItem entry) {
    	// Linked entries are skipped; for any other entry, its location and everything stored
    	// below it are deleted through deleteByUnc.
    	if ((entry != null) && !entry.isLinked())
    		deleteByUnc(entry.getLocation(false));
    }
    
    public final void deleteEntries(final FileItem entry_A, final FileItem entry_B) {
    	// A null or linked entry on either side leaves the database untouched.
    	if ((entry_A == null) || (entry_B == null) || entry_A.isLinked() || entry_B.isLinked())
    		return;
    	// Move the sorting data from the location of the first entry to the second one
    	renameUnc(entry_A.getLocation(false), entry_B.getLocation(false));
    }
    
    
    /*======================================================================================*/
    
    // ===================================== UUID EVENTS ===================================
    
	public final void deleteByUuid(final UUID uuid) {
		// Removes rows whose location is the UUID's string form or lies below it.
		if (uuid != null)
			deleteByUnc(uuid.toString());
	}
	
	
    /*======================================================================================*/
	
	// ===================================== UNC EVENTS ====================================
	
	// Moves the sorting data stored under the old uuid to the new one
	public final void renameUuid(final UUID oldUuid, final UUID newUuid) {
		// Does nothing if either UUID is null.
		if ((oldUuid != null) && (newUuid != null))
			renameUnc(oldUuid.toString(), newUuid.toString());
	}
	
	//
	public final void renameUnc(final String oldUnc, final String newUnc) {
		// Null arguments or identical names leave the rows unchanged.
		if ((oldUnc == null) || (newUnc == null) || newUnc.equals(oldUnc))
			return;
		// Match the location itself and everything below it
		final String oldGlob = VfsPath.withTrailingSlash(oldUnc);
		// Arguments follow SQL_UPDATE_UNC: the new prefix, a 1-based SUBSTR start just past the
		// old prefix, then the exact and GLOB filters. Example: with old /a and new /b, row /a/x
		// becomes /b || SUBSTR('/a/x', 3) = /b/x, and row /a becomes /b. Data rows need no change
		// because they reference lutid, not the location.
		final Object[] values = new Object[] {
				newUnc, oldUnc.length() + 1,
				oldUnc, MediaUtils.escapeWildcards(oldGlob) + '*'
		};
		try {
			database.beginTransaction();
			// Replace the old prefix with the new one in all matching paths
			database.execSQL(SQL_UPDATE_UNC, values);
		    database.setTransactionSuccessful();
		}
		finally {
		    if (database.inTransaction())
		        database.endTransaction();
		}
	}
	
	
    /*======================================================================================*/
    
    // ========================================== SQL ======================================
    
    @Override
    public final synchronized void close() {
        // The compiled statement belongs to this helper's database, so it is closed before
        // super.close closes the database.
        insertLutStatement.close();
        super.close();
    }
    
    @Override
    public final void onCreate(final SQLiteDatabase database) {
        // Runs once, when the file is first created, and builds both tables and the unc index.
        database.execSQL(SQL_CREATE_LUT);
        database.execSQL(SQL_CREATE_DATA);
        database.execSQL(SQL_CREATE_INDEX);
    }
    
    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Unused
    }

    
    /*======================================================================================*/
}
