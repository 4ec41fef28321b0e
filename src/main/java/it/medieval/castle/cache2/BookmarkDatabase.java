/*
 * Keeps bookmark entries in one SQLite table, rows keyed by a book uuid plus an entry key, each
 * holding a directory flag, a normalized path and optional uri, unc and info text. A single shared
 * helper is created by open, fetched with getInstance and released by closeInstance; getInstance
 * returns null until open has run. The constructor opens the writable database, which runs
 * onCreate on first use, then compiles each statement once; the methods rebind and reuse those
 * statements under a lock on the statement itself. Lookups report bad arguments or database errors
 * by returning null, while whole-book delete and rename run inside a transaction and let
 * exceptions propagate.
 */
package it.medieval.castle.cache2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import it.medieval.castle.cache.VfsPath;

import java.util.UUID;

/**
 * Extends SQLiteOpenHelper so the framework builds the schema through onCreate when the database
 * file is first opened.
 */
public final class BookmarkDatabase extends SQLiteOpenHelper {
	/**
	 * Holds the shared helper between open and closeInstance; it is null before the first open and
	 * after closeInstance, and every access goes through static synchronized methods.
	 */
	private static BookmarkDatabase instance = null;
	/**
	 * Rows are unique per (uuid, key) pair, so inserting a key already present for the same uuid
	 * violates the primary key; type holds 1 for a directory and 0 otherwise, as insertEntry binds
	 * it.
	 */
	private static final String createTableSql = String.format("CREATE TABLE %1$s (%2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s INTEGER NOT NULL, %5$s TEXT NOT NULL, %6$s TEXT, %7$s TEXT, %8$s TEXT, PRIMARY KEY (%2$s, %3$s));", "book", "uuid", "key", "type", "path", "uri", "unc", "info");
	/**
	 * The three indexes serve lookups by uuid+path+uri (hasPathUri), by uuid+path (countBookmarks,
	 * queryEntry) and by uuid alone (the whole-book statements).
	 */
	private static final String createIndexUuidPathUri = String.format("CREATE INDEX book_index_1 ON %1$s (%2$s, %3$s, %4$s);", "book", "uuid", "path", "uri");
	private static final String createIndexUuidPath = String.format("CREATE INDEX book_index_2 ON %1$s (%2$s, %3$s);", "book", "uuid", "path");
	private static final String createIndexUuid = String.format("CREATE INDEX book_index_3 ON %1$s (%2$s);", "book", "uuid");
	private static final String[] keyTypePathColumns = new String[] { "key", "type", "path" };
	private static final String uuidPathSelection = String.format("(%1$s = ?) AND (%2$s = ?)", "uuid", "path");
	private static final String[] keyUriColumns = new String[] { "key", "uri" };
	/**
	 * Type 0 limits the result to non-directory rows, matching the 0 that insertEntry binds when
	 * isDirectory is false.
	 */
	private static final String uuidFileSelection = String.format("(%1$s = ?) AND (%2$s = 0)", "uuid", "type");
	private static final String countByUuidPathSql = String.format("SELECT COUNT(*) FROM %1$s WHERE (%2$s = ?) AND (%3$s = ?);", "book", "uuid", "path");
	private static final String selectTypeSql = String.format("SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?);", "type", "book", "uuid", "key");
	private static final String countByUuidSql = String.format("SELECT COUNT(*) FROM %1$s WHERE (%2$s = ?) LIMIT 1;", "book", "uuid");
	private static final String countByUuidKeySql = String.format("SELECT COUNT(*) FROM %1$s WHERE (%2$s = ?) AND (%3$s = ?);", "book", "uuid", "key");
	private static final String countByUuidPathUriSql = String.format("SELECT COUNT(*) FROM %1$s WHERE (%2$s = ?) AND (%3$s = ?) AND (%4$s = ?);", "book", "uuid", "path", "uri");
	private static final String deleteByUuidKeySql = String.format("DELETE FROM %1$s WHERE (%2$s = ?) AND (%3$s = ?);", "book", "uuid", "key");
	private static final String insertSql = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s) VALUES (?, ?, ?, ?, ?, ?, ?);", "book", "uuid", "key", "type", "path", "uri", "unc", "info");
	/**
	 * IFNULL keeps the current column value for each argument bound as null, so updateEntry
	 * changes only the fields it is given; for example path=null and uri="x" rewrites uri alone.
	 */
	private static final String updateSql = String.format("UPDATE %1$s SET %2$s = IFNULL (?, %2$s), %3$s = IFNULL (?, %3$s), %4$s = IFNULL (?, %4$s), %5$s = IFNULL (?, %5$s) WHERE (%6$s = ?) AND (%7$s = ?);", "book", "path", "uri", "unc", "info", "uuid", "key");
	private static final String selectPathSql = String.format("SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?);", "path", "book", "uuid", "key");
	private static final String selectUriSql = String.format("SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?);", "uri", "book", "uuid", "key");
	private static final String selectUncSql = String.format("SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?);", "unc", "book", "uuid", "key");
	private static final String selectInfoSql = String.format("SELECT %1$s FROM %2$s WHERE (%3$s = ?) AND (%4$s = ?);", "info", "book", "uuid", "key");
	private static final String deleteByUuidSql = String.format("DELETE FROM %1$s WHERE (%2$s = ?);", "book", "uuid");
	/**
	 * The first argument is the new uuid and the second the old one, the order renameBook builds
	 * its argument array in.
	 */
	private static final String updateUuidSql = String.format("UPDATE %1$s SET %2$s = ? WHERE (%2$s = ?);", "book", "uuid");
	private final SQLiteDatabase database;
	/**
	 * Compiled once in the constructor and reused by every call; each method locks the statement
	 * it uses for the whole bind-and-execute step, because bindings stay on the statement between
	 * calls and two threads would otherwise overwrite each other's arguments.
	 */
	private final SQLiteStatement countByUuidPathStatement, selectTypeStatement, countByUuidStatement, countByUuidKeyStatement, countByUuidPathUriStatement, deleteByUuidKeyStatement, insertStatement, updateStatement;
	/**
	 * Position matters: queryField's index 0 reads path, 1 uri, 2 unc and 3 info.
	 */
	private final SQLiteStatement[] queryStatements;

	private BookmarkDatabase(Context context) {
		super(context, "bookmarks", null, 4096);
		// Opening here means onCreate has already built the table on a fresh file before the
		// statements below are compiled against it.
		database = getWritableDatabase();
		countByUuidPathStatement = database.compileStatement(countByUuidPathSql);
		selectTypeStatement = database.compileStatement(selectTypeSql);
		countByUuidStatement = database.compileStatement(countByUuidSql);
		countByUuidKeyStatement = database.compileStatement(countByUuidKeySql);
		countByUuidPathUriStatement = database.compileStatement(countByUuidPathUriSql);
		deleteByUuidKeyStatement = database.compileStatement(deleteByUuidKeySql);
		insertStatement = database.compileStatement(insertSql);
		updateStatement = database.compileStatement(updateSql);
		queryStatements = new SQLiteStatement[] { database.compileStatement(selectPathSql), database.compileStatement(selectUriSql), database.compileStatement(selectUncSql), database.compileStatement(selectInfoSql) };
	}

	/**
	 * Closes every compiled statement and the database through close, then clears the reference so
	 * a later open builds a fresh helper; does nothing when no instance is open.
	 */
	public static final synchronized void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Only the first call creates the helper; later calls ignore their context until closeInstance
	 * clears the reference.
	 */
	public static final synchronized void open(Context context) {
		if (instance == null) instance = new BookmarkDatabase(context);
	}

	/**
	 * SQLiteProgram.bindString rejects null, so null arguments are bound as SQL NULL instead;
	 * updateEntry relies on this to leave columns unchanged.
	 */
	private static final void bindNullableString(SQLiteProgram program, int index, String arg) {
		if (arg != null)
			program.bindString(index, arg);
		else program.bindNull(index);
	}

	public static final synchronized BookmarkDatabase getInstance() {
		return instance;
	}

	/**
	 * Returns a cursor over key and uri of the book's non-directory rows, or null for a null uuid;
	 * the caller owns the cursor and must close it.
	 */
	public final Cursor queryFilesByUuid(String uuid) {
		if (uuid != null)
			return database.query("book", keyUriColumns, uuidFileSelection, new String[] { uuid }, null, null, null);
		return null;
	}

	/**
	 * Matches rows against the normalized form of path, the same normalization insertEntry applies
	 * when storing it, and returns key, type and path.
	 */
	public final Cursor queryEntry(String uuid, String path) {
		if (uuid != null)
			return database.query("book", keyTypePathColumns, uuidPathSelection, new String[] { uuid, VfsPath.normalize(path) }, null, null, null);
		return null;
	}

	/**
	 * Answers whether a row exists for the uuid, normalized path and uri; null for a null uuid or
	 * uri, or when the query throws.
	 */
	public final Boolean hasPathUri(String uuid, String path, String uri) {
		if ((uuid == null) || (uri == null)) return null;
		synchronized (countByUuidPathUriStatement) {
			countByUuidPathUriStatement.bindString(1, uuid);
			countByUuidPathUriStatement.bindString(2, VfsPath.normalize(path));
			countByUuidPathUriStatement.bindString(3, uri);
			try {
				return Boolean.valueOf(countByUuidPathUriStatement.simpleQueryForLong() > 0);
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * TRUE when a row changed, FALSE when no (uuid, key) row matched, null for a missing uuid or
	 * key or on a database error. Unlike insertEntry, path is bound without normalizing.
	 */
	public final Boolean updateEntry(String uuid, String key, String path, String uri, String unc, String info) {
		if ((uuid == null) || (key == null)) return null;
		synchronized (updateStatement) {
			bindNullableString(updateStatement, 1, path);
			bindNullableString(updateStatement, 2, uri);
			bindNullableString(updateStatement, 3, unc);
			bindNullableString(updateStatement, 4, info);
			updateStatement.bindString(5, uuid);
			updateStatement.bindString(6, key);
			try {
				return Boolean.valueOf(updateStatement.executeUpdateDelete() > 0);
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * TRUE on success; null for a missing uuid or key or when the insert throws, which includes
	 * reusing a key already stored for the uuid.
	 */
	public final Boolean insertEntry(String uuid, String key, boolean isDirectory, String path, String uri, String unc, String info) {
		if ((uuid == null) || (key == null)) return null;
		synchronized (insertStatement) {
			insertStatement.bindString(1, uuid);
			insertStatement.bindString(2, key);
			insertStatement.bindLong(3, isDirectory ? (long)1 : (long)0);
			insertStatement.bindString(4, VfsPath.normalize(path));
			bindNullableString(insertStatement, 5, uri);
			bindNullableString(insertStatement, 6, unc);
			bindNullableString(insertStatement, 7, info);
			try {
				return Boolean.valueOf(insertStatement.executeInsert() != -1);
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * Reads one text column of a (uuid, key) row through queryStatements; an out-of-range index, a
	 * null argument or a missing row (the simple query throws when no row comes back) all give
	 * null.
	 */
	public final String queryField(String uuid, String key, int index) {
		if ((uuid == null) || (key == null) || (index < 0) || (index >= queryStatements.length)) return null;
		SQLiteStatement statement = queryStatements[index];
		if (statement != null) synchronized (statement) {
			statement.bindString(1, uuid);
			statement.bindString(2, key);
			try {
				return statement.simpleQueryForString();
			} catch (Throwable e) {}
		}
		return null;
	}

	public final void deleteBook(UUID uuid) {
		// The null check governs the whole try, so a null uuid neither begins nor ends a
		// transaction; if execSQL throws, setTransactionSuccessful is skipped, endTransaction
		// rolls back and the exception reaches the caller.
		if (uuid != null) try {
			final String[] args = new String[] { uuid.toString() };
			database.beginTransaction();
			database.execSQL(deleteByUuidSql, args);
			database.setTransactionSuccessful();
		} finally {
			if (database.inTransaction()) database.endTransaction();
		}
	}

	public final void renameBook(UUID uuid, UUID newUuid) {
		if ((uuid == null) || (newUuid == null) || uuid.equals(newUuid)) return;
		try {
			final String[] args = new String[] { newUuid.toString(), uuid.toString() };
			database.beginTransaction();
			// Moves every row of the old book to the new uuid in one statement; if the new book
			// already holds one of the same keys the primary key is violated, the transaction
			// rolls back and the exception propagates.
			database.execSQL(updateUuidSql, args);
			database.setTransactionSuccessful();
		} finally {
			if (database.inTransaction()) database.endTransaction();
		}
	}

	// Yields TRUE when no row exists for the uuid.
	public final Boolean hasBook(String uuid) {
		if (uuid == null) return null;
		synchronized (countByUuidStatement) {
			countByUuidStatement.bindString(1, uuid);
			try {
				return Boolean.valueOf(countByUuidStatement.simpleQueryForLong() <= 0);
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * Counts the book's rows stored under the normalized path; null for a null uuid or on error.
	 */
	public final Long countBookmarks(String uuid, String path) {
		if (uuid == null) return null;
		synchronized (countByUuidPathStatement) {
			countByUuidPathStatement.bindString(1, uuid);
			countByUuidPathStatement.bindString(2, VfsPath.normalize(path));
			try {
				return Long.valueOf(countByUuidPathStatement.simpleQueryForLong());
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * TRUE only when the stored type is 1, the value insertEntry writes for directories; a missing
	 * row makes the simple query throw and yields null.
	 */
	public final Boolean isDirectory(String uuid, String key) {
		if ((uuid == null) || (key == null)) return null;
		synchronized (selectTypeStatement) {
			selectTypeStatement.bindString(1, uuid);
			selectTypeStatement.bindString(2, key);
			try {
				return Boolean.valueOf(selectTypeStatement.simpleQueryForLong() == 1);
			} catch (Throwable e) {}
			return null;
		}
	}

	@Override
	public final synchronized void close() {
		countByUuidPathStatement.close();
		selectTypeStatement.close();
		countByUuidStatement.close();
		countByUuidKeyStatement.close();
		countByUuidPathUriStatement.close();
		deleteByUuidKeyStatement.close();
		insertStatement.close();
		updateStatement.close();
		for (SQLiteStatement statement : queryStatements)
			statement.close();
		super.close();
	}

	/**
	 * At most one row can match, since (uuid, key) is the primary key.
	 */
	public final Boolean hasEntry(String uuid, String key) {
		if ((uuid == null) || (key == null)) return null;
		synchronized (countByUuidKeyStatement) {
			countByUuidKeyStatement.bindString(1, uuid);
			countByUuidKeyStatement.bindString(2, key);
			try {
				return Boolean.valueOf(countByUuidKeyStatement.simpleQueryForLong() > 0);
			} catch (Throwable e) {}
			return null;
		}
	}

	/**
	 * TRUE when the row was removed, FALSE when no row matched the pair, null for missing
	 * arguments or on error.
	 */
	public final Boolean deleteEntry(String uuid, String key) {
		if ((uuid == null) || (key == null)) return null;
		synchronized (deleteByUuidKeyStatement) {
			deleteByUuidKeyStatement.bindString(1, uuid);
			deleteByUuidKeyStatement.bindString(2, key);
			try {
				return Boolean.valueOf(deleteByUuidKeyStatement.executeUpdateDelete() > 0);
			} catch (Throwable e) {}
			return null;
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
		db.execSQL(createIndexUuidPathUri);
		db.execSQL(createIndexUuidPath);
		db.execSQL(createIndexUuid);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
