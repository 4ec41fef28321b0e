package it.medieval.castle.gui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Content provider sharing items grouped in named sessions.
 */
public class P_Share extends ContentProvider {

	/**
	 * Map used to hold sessions by their name.
	 */
	private static final HashMap sessions = new HashMap();
	
	/**
	 * Builds a content Uri given a session and an item name.
	 * 
	 * @param session
	 *    Session name.
	 * @param itemName
	 *    Item name.
	 * @return
	 *    Content Uri, or <code>null</code>.
	 */
	public final static Uri buildUri(String session, String itemName) {
		// Null or empty session or item names give no Uri.
		if ((session == null) || (itemName == null) || session.isEmpty() || itemName.isEmpty())
			return (null);
		// Names are escaped, so each one stays a single path segment that
		// sessionForUri() gets back decoded.
		return (Uri.parse("content://it.medieval.castle.share/" + Uri.encode(session) + "/" + Uri.encode(itemName)));
	}

	/**
	 * Extracts the session and item found in the Uri, using them to locate
	 * the corresponding item.
	 * 
	 * @param uri
	 *    Content Uri, or <code>null</code>.
	 * @return
	 *    Item, or <code>null</code>.
	 */
	private final static NamedItem sessionForUri(Uri uri) {
		List<String> uriPath;
		NamedList list;
		
		if (uri == null)
			return (null);
		uriPath = uri.getPathSegments();
		// Exactly two segments are accepted: the session name, then the item name.
		if ((uriPath == null) || (uriPath.size() != 2))
			return (null);
		list = getSession(uriPath.get(0));
		return ((list == null) ? null : list.findByName(uriPath.get(1)));
	}

	/**
	 * Creates and register a new session.
	 * 
	 * @return
	 *    Session, which must be closed with <tt>closeSession()</tt>.
	 *    
	 * @see {@link #closeSession(NamedList)}
	 */
	public final static NamedList createSession() {
		NamedList session;
		String name;
		
		synchronized (sessions) {
			do {
				// Runs under the lock, so the uniqueness check and the put cannot interleave with
				// another creation.
				name = UUID.randomUUID().toString();
			} while (sessions.containsKey(name));
			session = new NamedList(name);
			sessions.put(name, session);
		}
		return (session);
	}
	
	/**
	 * Unregisters the given session.
	 * 
	 * @param list
	 *    Session.
	 * @return
	 *    Session.
	 */
	public final static NamedList closeSession(NamedList list) {
		// A null list looks up the null key, which createSession() never stores, so the result is
		// null.
		return (removeSession((list == null) ? null : list.name));
	}

	/**
	 * Retrieves a session by name.
	 * 
	 * @param name
	 *    Session name, or <code>null</code>.
	 * @return
	 *    Session, or <code>null</code>.
	 */
	private static NamedList getSession(String name) {
		synchronized (sessions) {
			return ((NamedList)sessions.get(name));	
		}
	}

	/**
	 * Removes, if found, a session with the given name.
	 * 
	 * @param name
	 *    Session name.
	 * @return
	 *    Former session, or <code>null</code>.
	 */
	private static NamedList removeSession(String name) {
		synchronized (sessions) {
			return((NamedList)sessions.remove(name));	
		}
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		// Sessions change only through createSession() and closeSession(), so delete, insert and
		// update change nothing.
		return (0);
	}

	@Override
	public final String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.medieval.castle.share";
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		return (null);
	}

	@Override
	public final boolean onCreate() {
		return (true);
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		NamedItem item = sessionForUri(uri);
		// An unknown Uri yields null rather than an exception.
		if (item == null)
			return (null);
		try {
			// The caller gets its own duplicate and can close it without affecting the item's
			// descriptor. IOException is mapped to the only checked exception openFile may throw.
			return (item.readFd.dup());
		} catch (IOException ex) {
			throw new FileNotFoundException(ex.toString());
		}
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor;
		NamedItem item;
		Object [] columns;
		Object value;
		String columnId;
		int mx;
		
		// Find the key columns
		if (projection == null)
			projection = MediaColumns.allKeys;
		// A cursor is always returned. An unknown Uri gives one with no rows.
		cursor = new MatrixCursor(projection);
		item = sessionForUri(uri);
		
		// Add a row
		if (item != null) {
			columns = new Object[mx = projection.length];
			for (int ix = 0; ix < mx; ++ix) {
				value = null;
				// Null and unrecognized column names produce null values.
				if ((columnId = projection[ix]) != null) {
					if (MediaColumns.isDisplayName(columnId))
						value = item.name;
					else if (MediaColumns.isPath(columnId))
						value = item.path;
					else if (MediaColumns.isMimeType(columnId))
						value = item.mimeType;
					else if (MediaColumns.isSize(columnId))
						value = item.item.getContentLength();
					else if (MediaColumns.isDateKey(columnId))
						value = item.item.getContentDate();
				}
				columns[ix] = value;
			}
			// At most one row, since a Uri names a single item.
			cursor.addRow(columns);
		}
		return (cursor);
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return (0);
	}
}
