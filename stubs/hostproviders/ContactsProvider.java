package hostproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for Android's Contacts provider (authority "com.android.contacts"), which Robolectric,
 * the host here, lacks. An in-memory SQLite database answers what the phone book uses: settings,
 * groups, raw_contacts (and raw_contacts/id), data (rows joined with their contact's columns),
 * profile and profile/raw_contacts, contacts/id (starred), contacts/lookup/key (delete) and
 * contacts/as_vcard/key (the contact as a vCard, written by ez-vcard). Each raw contact is its own
 * contact (no aggregation); its display name is the one of its name row; deleting it removes its
 * data rows.
 */
public final class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers a fresh provider for the authority "com.android.contacts" in the host's content resolver. */
	public static ContactsProvider register() throws ReflectiveOperationException {
		return (ContactsProvider) Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class)
				.invoke(null, ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE settings (account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, title TEXT, group_visible INTEGER DEFAULT 0,"
				+ " auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, display_name TEXT,"
				+ " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0, is_user_profile INTEGER DEFAULT 0)");
		// Data rows hold only data1 and data2 here, while the real provider's data rows also have
		// data3 to data15 and more columns. A query naming one of those throws here, and an insert
		// with one returns null.
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE TRIGGER raw_insert AFTER INSERT ON raw_contacts BEGIN UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END");
		db.execSQL("CREATE TRIGGER raw_delete AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
		db.execSQL("CREATE TRIGGER name_insert AFTER INSERT ON data WHEN NEW.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
				+ "' BEGIN UPDATE raw_contacts SET display_name = NEW.data1 WHERE _id = NEW.raw_contact_id; END");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, last_time_contacted, times_contacted, EXISTS (SELECT 1 FROM data d WHERE"
				+ " d.raw_contact_id = r._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, starred, 'r' || _id AS lookup,"
				+ " is_user_profile, account_type, account_name FROM raw_contacts r");
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, c._id AS contact_id, c.display_name, c.last_time_contacted, c.times_contacted,"
				+ " c.has_phone_number, c.starred, c.lookup, c.is_user_profile AS raw_contact_is_user_profile, c.account_type, c.account_name"
				+ " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
		return true;
	}

	/** Where a URI reads or writes: { table, clause that the URI adds or null, its argument or null }. */
	private static String[] target(final Uri uri, final boolean reading) {
		final List<String> s = uri.getPathSegments();
		final String first = s.isEmpty() ? "" : s.get(0);
		if (s.size() == 1 && (first.equals("settings") || first.equals("groups") || first.equals("raw_contacts")))
			return new String[] { first, null, null };
		if (s.size() == 2 && first.equals("raw_contacts"))
			return new String[] { first, "_id = ?", s.get(1) };
		if (s.size() == 1 && first.equals("data"))
			return new String[] { reading ? "data_view" : "data", null, null };
		if (s.size() == 1 && first.equals("profile"))
			return new String[] { "contacts", "is_user_profile = 1", null };
		if (s.size() == 2 && first.equals("profile") && s.get(1).equals("raw_contacts"))
			return new String[] { "raw_contacts", "is_user_profile = 1", null };
		if (s.size() == 2 && first.equals("contacts"))
			return new String[] { "raw_contacts", "_id = ?", s.get(1) };
		if (s.size() == 3 && first.equals("contacts") && s.get(1).equals("lookup"))
			return new String[] { "raw_contacts", "'r' || _id = ?", s.get(2) };
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String where(final String[] t, final String selection) {
		return t[1] == null ? selection : selection == null ? t[1] : t[1] + " AND (" + selection + ")";
	}

	private static String[] args(final String[] t, final String[] args) {
		if (t[2] == null)
			return args;
		final String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = t[2];
		if (args != null)
			System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
		final String[] t = target(uri, true);
		return db.query(t[0], projection, where(t, selection), args(t, args), null, null, order);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final long id = db.insert(target(uri, false)[0], null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		final String[] t = target(uri, false);
		return db.update(t[0], values, where(t, selection), args(t, args));
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		final String[] t = target(uri, false);
		if (t[0].equals("data")) // the selection may name the contact's columns
			return db.delete("data", "_id IN (SELECT _id FROM data_view" + (selection == null ? ")" : " WHERE " + selection + ")"), args);
		// Raw contacts are removed outright here, and the raw_delete trigger takes their data rows
		// with them. The real provider, when called by an app rather than a sync adapter, only
		// sets their deleted flag to 1.
		return db.delete(t[0], where(t, selection), args(t, args));
	}

	/** contacts/as_vcard/key: the contact's name and phone numbers as a vCard 2.1. */
	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
		final List<String> s = uri.getPathSegments();
		if (s.size() != 3 || !s.get(1).equals("as_vcard"))
			throw new FileNotFoundException(uri.toString());
		final VCard card = new VCard();
		try (Cursor c = db.rawQuery("SELECT c.display_name, d.mimetype, d.data1 FROM contacts c LEFT JOIN data d ON d.raw_contact_id = c._id WHERE c.lookup = ?",
				new String[] { s.get(2) })) {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			card.setFormattedName(c.getString(0));
			do {
				if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(1)))
					card.addTelephoneNumber(c.getString(2));
			} while (c.moveToNext());
		}
		try {
			final File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(Ezvcard.write(card).version(VCardVersion.V2_1).prodId(false).go().getBytes(StandardCharsets.UTF_8));
			}
			final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(final Uri uri) {
		// This stub gives null for every URI, unlike the real provider, which gives the MIME type
		// of the contacts, raw contacts and data URIs it serves.
		return null;
	}
}
