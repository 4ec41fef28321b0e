/*
 * Stores view configs as JSON in a SQLite table keyed by uuid, scope type and normalized path. A
 * folder's effective config is resolved by merging the matching rows, deepest path first. Type 0
 * rows apply only to their exact path, while type 1 rows apply to every deeper path. init creates
 * the single instance, and on first creation the table is seeded with defaults; release closes it.
 * The shared compiled statements are each guarded by their own lock.
 */
package it.medieval.castle.gui.viewsettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.cache.LutRecord;

import java.util.ArrayList;
import java.util.UUID;

public final class ViewSettingsDatabase extends SQLiteOpenHelper {

	// === MEMBERS ===

	private static ViewSettingsDatabase instance = null;

	// === STATEMENTS ===

	// CREATE TABLE
	private static final String CREATE_TABLE_SQL = String.format(
		"CREATE TABLE %1$s (%2$s TEXT NOT NULL, %3$s INTEGER NOT NULL, %4$s TEXT NOT NULL, %5$s TEXT NOT NULL, PRIMARY KEY (%2$s, %3$s, %4$s));"
	, "vcfg"
	, "uuid"
	, "type"
	, "unc"
	, "json"
	);

	// SELECT <json> ON <uuid>, <type> AND <path> LIST
	private static final String TYPE_MATCH_SQL = String.format(
		"((%1$s = %3$d) AND (%2$s = ?2)) OR ((%1$s = %4$d) AND (%2$s < ?2) AND (%2$s = SUBSTR (?2, 1, LENGTH (%2$s))))"
	, "type"
	, "unc"
	, 0L
	, 1L
	);

	/**
	 * Both union halves use the same path filter. Type 0 rows match only when their path equals
	 * ?2, and type 1 rows only when their path is a proper prefix of ?2. E.g. for ?2 = /a/b/, type
	 * 1 rows with the empty path and /a/ match, but a type 1 row /a/b/ does not. This half places
	 * JSON for the caller's uuid in row_a.
	 */
	private static final String UUID_QUERY_SQL = String.format(
		"SELECT %2$s, %3$s as row_a, null as row_b FROM %4$s WHERE (%1$s = ?1) AND (%5$s)"
	, "uuid"
	, "unc"
	, "json"
	, "vcfg"
	, TYPE_MATCH_SQL
	);

	/**
	 * The same filter is applied to rows with an empty uuid, whose JSON goes into row_b so it
	 * stays distinguishable from uuid-specific JSON after the union.
	 */
	private static final String UUID_EMPTY_QUERY_SQL = String.format(
		"SELECT %2$s, null as row_a, %3$s as row_b FROM %4$s WHERE (%1$s = '') AND (%5$s)"
	, "uuid"
	, "unc"
	, "json"
	, "vcfg"
	, TYPE_MATCH_SQL
	);

	private static final String UNION_QUERY_SQL = String.format(
		"%1$s UNION ALL %2$s"
	, UUID_QUERY_SQL
	, UUID_EMPTY_QUERY_SQL
	);

	/**
	 * Grouping by path lets IFNULL prefer a uuid-specific row over an empty-uuid row for the same
	 * path. All matches are prefixes of one path, so descending order lists the deepest first:
	 * /a/b/, then /a/, then the empty global path.
	 */
	private static final String LIST_QUERY_SQL = String.format(
		"SELECT %1$s, IFNULL (MAX (row_a), MAX (row_b)) as %2$s FROM (%3$s) GROUP BY %1$s ORDER BY %1$s DESC;"
	, "unc"
	, "json"
	, UNION_QUERY_SQL
	);

	// SELECT COUNT(*) ON <path>
	private static final String COUNT_SQL = String.format(
		"SELECT COUNT(*) FROM %1$s WHERE (%2$s = ?) LIMIT 1;"
	, "vcfg"
	, "unc"
	);

	// SELECT <json> ON <uuid> AND <type> AND <path>
	private static final String SELECT_JSON_SQL = String.format(
		"SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?) AND (%5$s = ?);"
	, "json"
	, "vcfg"
	, "uuid"
	, "type"
	, "unc"
	);

	// INSERT <uuid>, <type>, <path>, <json>
	private static final String INSERT_SQL = String.format(
		"INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s) VALUES (?, ?, ?, ?);"
	, "vcfg"
	, "uuid"
	, "type"
	, "unc"
	, "json"
	);

	// UPDATE <json> WRITE ON <uuid>, <type> AND <path>
	private static final String UPDATE_JSON_SQL = String.format(
		"UPDATE %1$s SET %2$s = ?1 WHERE (%3$s = ?) AND (%4$s = ?) AND (%5$s = ?) AND (%2$s != ?1);"
	, "vcfg"
	, "json"
	, "uuid"
	, "type"
	, "unc"
	);

	// DELETE ROW WHERE <uuid> AND <type> AND <path>
	private static final String DELETE_SQL = String.format(
		"DELETE FROM %1$s WHERE (%2$s = ?) AND (%3$s = ?) AND (%4$s = ?);"
	, "vcfg"
	, "uuid"
	, "type"
	, "unc"
	);

	// DELETE ROW WHERE <path> STARTS WITH ARG
	private static final String GLOB_DELETE_WHERE = String.format(
		"(%1$s GLOB ?)"
	, "unc"
	);

	// UPDATE <path> PREFIX
	private static final String RENAME_PREFIX_SQL = String.format(
		"UPDATE %1$s SET %2$s = ? || SUBSTR (%2$s, ?) WHERE (%2$s GLOB ?);"
	, "vcfg"
	, "unc"
	);

	// === STATEMENTS ===

	final SQLiteDatabase db;
	/**
	 * Each statement is compiled once and reused. Every method binds and runs it inside a block
	 * synchronized on that statement, so concurrent callers cannot interleave their bindings.
	 */
	private final SQLiteStatement countStatement;
	private final SQLiteStatement queryStatement;
	private final SQLiteStatement insertStatement;
	private final SQLiteStatement updateStatement;
	private final SQLiteStatement deleteStatement;

	// === CTORS ===

	private ViewSettingsDatabase(Context ctx) {
		super(ctx, "ViewSettings", null, 1);

		// On first use this creates the file and runs onCreate, so the table and seeded rows exist
		// before the statements below are compiled.
		db = getWritableDatabase();
		countStatement = db.compileStatement(COUNT_SQL);
		queryStatement = db.compileStatement(SELECT_JSON_SQL);
		insertStatement = db.compileStatement(INSERT_SQL);
		updateStatement = db.compileStatement(UPDATE_JSON_SQL);
		deleteStatement = db.compileStatement(DELETE_SQL);
	}

	// === STATIC STUFF ===

	// Insert JSON to database
	protected static final long insertSetting(final SQLiteDatabase db, boolean fileSetting, String unc, ViewConfig cfg) {
		long r;
		ContentValues cv;

		if (db == null || cfg == null) {
			r = -1;
		} else {
			cv = new ContentValues();
			// The uuid column is always written empty, so these rows are picked up through row_b
			// for any caller's uuid.
			cv.put("uuid", nullToEmpty(null));
			cv.put("type", fileSetting ? 1L : 0L);
			cv.put("unc", encodeUnc(unc));
			cv.put("json", cfg.toString());

			// SQLiteDatabase.insert returns -1 on failure instead of throwing, e.g. when the
			// primary key already exists.
			r = db.insert("vcfg", null, cv);
		}

		return r;
	}

	// Insert boolean pair
	protected static final long[] insertBoth(final SQLiteDatabase db, String unc, ViewConfig cfg) {
		// The array holds the row ids of the type 0 and type 1 inserts, in that order.
		return new long[] { insertSetting(db, false, unc, cfg), insertSetting(db, true, unc, cfg) };
	}

	// Read JSON rows and merge
	private static ViewConfig readSettings(Cursor c, String omitPrefix) {
		ViewConfig v = null;
		ViewConfig cfg;

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// Skipping the row whose path equals omitPrefix lets getSettings return
						// only what a path inherits from above.
						if (omitPrefix == null || omitPrefix.equals(c.getString(0)) == false) {
							cfg = ViewConfig.fromJsonString(c.getString(1));

							// Rows arrive deepest first, so earlier values win in mergeFrom, and
							// the loop stops once all four fields are set. An unparsable row gives
							// null, which mergeFrom ignores or the next row replaces.
							if (v != null) v.mergeFrom(cfg);
							else           v = cfg;
						}
					} while (ViewConfig.isIncomplete(v) && c.moveToNext());
				}
			} catch (Throwable t) {
				MediaUtils.closeCursor(c);
				throw t;
			}
		}

		MediaUtils.closeCursor(c);

		return v;
	}

	// === PRIVATE STATIC HELPERS ===

	// Null => Empty string
	private static final String nullToEmpty(String v) {
		return v == null ? "" : v;
	}

	// UUID => String
	private static final String uuidToString(UUID uuid) {
		return uuid == null ? null : uuid.toString();
	}

	// Normalizes UNC path
	private static final String encodeUnc(String unc) {
		// Null and empty both map to the empty key used by the global row. Other paths go through
		// VfsPath.withTrailingSlash, so stored keys and lookups share one form.
		return unc == null || unc.isEmpty() ? "" : VfsPath.withTrailingSlash(unc);
	}

	// === STATEMENTS ===

	// Execute query
	private String queryJson(String uuid, boolean fileSetting, String unc) {
		String r;

		synchronized (queryStatement) {
			queryStatement.bindString(1, nullToEmpty(uuid));
			queryStatement.bindLong(2, fileSetting ? 1L : 0L);
			queryStatement.bindString(3, encodeUnc(unc));

			try {
				// simpleQueryForString throws when no row matches, and that case becomes null
				// here.
				r = queryStatement.simpleQueryForString();

			} catch (Throwable t) {
				r = null;
			}
		}

		return r;
	}

	// Query contents
	private Cursor queryRows(String uuid, String unc) {
		return db.rawQuery(LIST_QUERY_SQL, new String[] { nullToEmpty(uuid), encodeUnc(unc) });
	}

	// Insert single
	protected final Boolean insertRow(String uuid, boolean fileSetting, String unc, String json) {
		Boolean r;
		long c;

		if (json == null) {
			r = null;
		} else {
			synchronized (insertStatement) {
				insertStatement.bindString(1, nullToEmpty(uuid));
				insertStatement.bindLong(2, fileSetting ? 1L : 0L);
				insertStatement.bindString(3, encodeUnc(unc));
				insertStatement.bindString(4, json);

				try {
					// A primary-key conflict makes executeInsert throw, so an existing row yields
					// null instead of being replaced.
					c = insertStatement.executeInsert();
					r = c == -1 ? Boolean.FALSE : Boolean.TRUE;
				} catch (Throwable t) {
					r = null;
				}
			}
		}

		return r;
	}

	// Update single
	protected final Boolean updateRow(String uuid, boolean fileSetting, String unc, String json) {
		Boolean r;
		int c;

		if (json == null) {
			r = null;
		} else {
			synchronized (updateStatement) {
				// ?1 is both the new value and the inequality test, and the later unnumbered ?
				// parameters take the numbers 2 to 4. A row already holding this JSON is not
				// counted, so FALSE means the row is missing or unchanged.
				updateStatement.bindString(1, json);

				updateStatement.bindString(2, nullToEmpty(uuid));
				updateStatement.bindLong(3, fileSetting ? 1L : 0L);
				updateStatement.bindString(4, encodeUnc(unc));

				try {
					c = updateStatement.executeUpdateDelete();
					r = c <= 0 ? Boolean.FALSE : Boolean.TRUE;
				} catch (Throwable t) {
					r = null;
				}
			}
		}

		return r;
	}

	// Delete single
	private Boolean deleteSetting(String uuid, boolean fileSetting, String unc) {
		Boolean r;
		int c;

		synchronized (deleteStatement) {
			deleteStatement.bindString(1, nullToEmpty(uuid));
			deleteStatement.bindLong(2, fileSetting ? 1L : 0L);
			deleteStatement.bindString(3, encodeUnc(unc));

			try {
				c = deleteStatement.executeUpdateDelete();
				r = c <= 0 ? Boolean.FALSE : Boolean.TRUE;
			} catch (Throwable t) {
				r = null;
			}
		}

		return r;
	}

	// Check if a single exists
	private Boolean hasSetting(String unc) {
		Boolean r;
		long c;

		synchronized (countStatement) {
			// Matches on path alone, across every uuid and type.
			countStatement.bindString(1, encodeUnc(unc));

			try {
				c = countStatement.simpleQueryForLong();
				r = c <= 0 ? Boolean.FALSE : Boolean.TRUE;
			} catch (Throwable t) {
				r = null;
			}
		}

		return r;
	}

	// Delete prefix
	private void deletePrefix(String prefix) {
		String       u;
		String[] args;

		if (prefix != null && prefix.isEmpty() == false) {
			u = encodeUnc(prefix);
			// The encoded prefix goes through MediaUtils.escapeWildcards and gets a trailing *, so
			// GLOB removes the path itself and every path that starts with it.
			args = new String[] { MediaUtils.escapeWildcards(u) + '*' };

			try {
				db.beginTransaction();

				db.delete("vcfg", GLOB_DELETE_WHERE, args);

				db.setTransactionSuccessful();
			} finally {
				if (db.inTransaction()) db.endTransaction();
			}
		}
	}

	// === SQLITE OPEN HELPER ===

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper already runs onCreate inside its own transaction, so the seeder's
		// transaction nests within that one.
		db.execSQL(CREATE_TABLE_SQL);
		DefaultSettingsSeeder.seedDefaults(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	// === GLOBAL INSTANCE ===

	public static final synchronized void init(Context ctx) {
		// Later calls keep the first instance even when given a different Context. getInstance
		// returns null before init and after release.
		if (instance == null) {
			instance = new ViewSettingsDatabase(ctx);
		}
	}

	public static final synchronized void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	public static final synchronized ViewSettingsDatabase getInstance() {
		return instance;
	}

	// === SYSTEM ===

	@Override
	public final synchronized void close() {
		countStatement.close();
		queryStatement.close();
		insertStatement.close();
		updateStatement.close();
		deleteStatement.close();

		super.close();
	}

	// === PUBLIC METHODS ===

	public final ViewConfig getSettings(UUID uuid, String unc) {
		// Passing the encoded path as omitPrefix drops the path's own row, so the result holds
		// only settings inherited from shallower rows.
		return readSettings(queryRows(uuidToString(uuid), unc), encodeUnc(unc));
	}

	public final FolderViewConfig getFolderSettings(UUID uuid, FileItem fi) {
		FolderViewConfig r;
		ViewConfig vc;
		String        p;
		LutRecord     ll = null;
		ArrayList     sl;

		if (fi == null) {
			r = null;
		} else {
			p  = fi.getLocation(false);
			vc = readSettings(queryRows(uuidToString(uuid), p), null);
			sl = null;

			try {
				// Any LUT failure is swallowed and leaves ll and sl as they were. Hashes load only
				// for an enabled record, and the result is built even when vc is null.
				ll = LutDatabase.getInstance().findLut(p, false);

				if (ll != null && ll.enabled) {
					sl = LutDatabase.getInstance().loadHashes(ll);
				}
			} catch (Throwable t) {}

			r = new FolderViewConfig(vc, ll, sl);
		}

		return r;
	}

	public final void deleteFor(FileItem fi) {
		// Linked items are skipped. Otherwise rows for the item's path and every path starting
		// with it are deleted.
		if (fi != null && fi.isLinked() == false) {
			deletePrefix(fi.getLocation(false));
		}
	}

	protected final Boolean insertRowForUuid(UUID uuid, boolean fileSetting, String unc, String json) {
		return insertRow(uuidToString(uuid), fileSetting, unc, json);
	}

	public final void deleteForUuid(UUID uuid) {
		if (uuid != null) {
			// This matches on the path column, so it removes rows whose path starts with this
			// uuid, not rows selected by the uuid column.
			deletePrefix(uuid.toString());
		}
	}

	protected final Boolean deleteRowForUuid(UUID uuid, boolean fileSetting, String unc) {
		return deleteSetting(uuidToString(uuid), fileSetting, unc);
	}

	protected final Boolean updateRowForUuidWith(UUID uuid, boolean fileSetting, String unc, String json) {
		return updateRow(uuidToString(uuid), fileSetting, unc, json);
	}

	public final ViewConfig[] getBothSettings(UUID uuid, String unc) {
		String suuid;
		String folder;
		String file;

		suuid  = uuidToString(uuid);
		// Reads exact-path rows only, type 0 first and type 1 second. Either entry is null when
		// its row is absent or unparsable.
		folder = queryJson(suuid, false, unc);
		file   = queryJson(suuid, true, unc);

		return new ViewConfig[] { ViewConfig.fromJsonString(folder), ViewConfig.fromJsonString(file) };
	}

	protected final String queryRawForUuid(UUID uuid, boolean fileSetting, String unc) {
		return queryJson(uuidToString(uuid), fileSetting, unc);
	}

	public final boolean exists(String unc) {
		Boolean r;

		r = hasSetting(unc);

		// hasSetting returns the Boolean constants, so the identity test works, and an error
		// result of null counts as false.
		return r == Boolean.TRUE;
	}

	// === PUBLIC HELPERS ===

	public final ViewConfig getDefault() {
		// Reads the type 1 row with an empty uuid and an empty path, which the seeder writes as
		// the global default.
		return ViewConfig.fromJsonString(queryJson("", true, ""));
	}

	public final void moveFor(FileItem oldItem, FileItem newItem) {
		if (oldItem != null && newItem != null && oldItem.isLinked() == false && newItem.isLinked() == false) {
			renamePrefix(oldItem.getLocation(false), newItem.getLocation(false));
		}
	}

	// === RENAME ===

	public final void renamePrefix(String oldPrefix, String newPrefix) {
		String      ou;
		String      nu;
		Object[] args;

		ou = encodeUnc(oldPrefix);
		nu = encodeUnc(newPrefix);

		if (nu.equals(ou) == false) {
			// SUBSTR is 1-based, so length + 1 starts right after the old prefix. E.g. old /a/ and
			// new /b/: /a/x/ becomes /b/ || SUBSTR('/a/x/', 4) = /b/x/.
			args = new Object[] { nu, ou.length() + 1, MediaUtils.escapeWildcards(ou) + '*' };

			try {
				db.beginTransaction();
				db.execSQL(RENAME_PREFIX_SQL, args);
				db.setTransactionSuccessful();
			} finally {
				if (db.inTransaction()) db.endTransaction();
			}
		}
	}

	public final void moveForUuid(UUID oldUuid, UUID newUuid) {
		if (oldUuid != null && newUuid != null) {
			renamePrefix(oldUuid.toString(), newUuid.toString());
		}
	}

}
