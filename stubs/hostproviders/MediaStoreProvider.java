package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric, the host
 * here, lacks. An in-memory SQLite database answers what the galleries, the music library and
 * file/MediaStoreHelper use: {internal,external}/{images,video,audio}/media (rows with _data,
 * title, bucket_id and bucket_display_name, isprivate, artist_id and artist, album_id and album,
 * track), audio/genres and audio/playlists with their id/members, the "distinct" query
 * parameter, and queries, inserts, updates and deletes with the callers' projections and
 * selections. Files on disk are never touched: callers delete them themselves.
 */
public final class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers a fresh provider for the authority "media" in the host's content resolver. */
	public static MediaStoreProvider register() throws ReflectiveOperationException {
		return (MediaStoreProvider) Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class)
				.invoke(null, MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String volume : new String[] { "internal", "external" }) {
			for (String kind : new String[] { "images", "video" })
				db.execSQL("CREATE TABLE " + volume + "_" + kind
						+ " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, bucket_id INTEGER, bucket_display_name TEXT, isprivate INTEGER)");
			db.execSQL("CREATE TABLE " + volume + "_audio"
					+ " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist_id INTEGER, artist TEXT, album_id INTEGER, album TEXT, track INTEGER)");
		}
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER)");
		db.execSQL("CREATE TABLE genres_members (genre_id INTEGER, audio_id INTEGER)");
		db.execSQL("CREATE TABLE playlists_members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		return true;
	}

	/** The table of {volume}/{kind}/media, audio/genres or audio/playlists; "_members" for id/members. */
	private static String table(final Uri uri) {
		final List<String> s = uri.getPathSegments();
		if (s.size() == 3 && s.get(2).equals("media") && (s.get(1).equals("images") || s.get(1).equals("video") || s.get(1).equals("audio")))
			return s.get(0) + "_" + s.get(1);
		if (s.size() >= 3 && s.get(1).equals("audio") && (s.get(2).equals("genres") || s.get(2).equals("playlists"))) {
			if (s.size() == 3)
				return s.get(2);
			if (s.size() == 5 && s.get(4).equals("members"))
				return s.get(2) + "_members";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** The column that ties member rows to their genre or playlist. */
	private static String owner(final String table) {
		return table.startsWith("genres") ? "genre_id" : "playlist_id";
	}

	private static String[] withOwner(final Uri uri, final String[] args) {
		final String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = uri.getPathSegments().get(3);
		if (args != null)
			System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	private static String and(final String first, final String selection) {
		return selection == null ? first : first + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
		final String table = table(uri);
		String from = table;
		String[] all = args;
		if (table.endsWith("_members")) {
			// Members carry the track's columns, as the real view does.
			from = "(SELECT m.*, a._id, a.title, a._data FROM " + table + " m JOIN external_audio a ON a._id = m.audio_id WHERE m." + owner(table) + " = ?)";
			all = withOwner(uri, args);
		}
		return db.query("1".equals(uri.getQueryParameter("distinct")), from, projection, selection, all, null, null, order, null);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final String table = table(uri);
		final ContentValues row = new ContentValues(values);
		if (table.endsWith("_members"))
			row.put(owner(table), Long.parseLong(uri.getPathSegments().get(3)));
		final long id = db.insert(table, null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		final String table = table(uri);
		if (table.endsWith("_members"))
			return db.update(table, values, and(owner(table) + " = ?", selection), withOwner(uri, args));
		return db.update(table, values, selection, args);
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		final String table = table(uri);
		if (table.endsWith("_members"))
			return db.delete(table, and(owner(table) + " = ?", selection), withOwner(uri, args));
		return db.delete(table, selection, args);
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}
}
