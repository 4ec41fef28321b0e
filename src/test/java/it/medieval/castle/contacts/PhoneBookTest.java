/*
 * Drives the phone-book source against a ContactsProvider registered for the test. Contacts
 * inserted through the ContentResolver appear as .vcf files inside account folders, groups appear
 * as subfolders, and Full phone book.vcf exports every card. Renames, starring through checkParent
 * (which shows as hidden), and deletes are checked against later listings and exported cards. A
 * contact with no name still gets a file name, and renaming it gives its card a name.
 */
package it.medieval.castle.contacts;

import static it.medieval.castle.CoreFixture.names;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import hostproviders.ContactsProvider;
import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	/** A contact of the account example|me as the phone's own apps store it. */
	static void person(final ContentResolver cr, final String name, final String number) {
		final ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, "example");
		v.put(RawContacts.ACCOUNT_NAME, "me");
		// insert returns the new row's URI; its last path segment is the raw contact id that the
		// data rows refer to.
		final long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
		v.clear();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// v still holds RAW_CONTACT_ID, so this phone row belongs to the same raw contact as the
		// name row.
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		cr.insert(Data.CONTENT_URI, v);
	}

	/**
	 * Reads the item's whole stream as UTF-8 text, which is the vCard export.
	 */
	static String read(final FileItem item) throws Exception {
		try (InputStream in = item.openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	@Test
	public void accountsGroupsContactsExportCreateRenameStarDelete() throws Exception {
		// Registers the test ContactsProvider that the resolver's contact queries reach.
		ContactsProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		person(ctx.getContentResolver(), "Alice", "555 0100");
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem root = FileItem.itemOf(fs.getItem("\ufdd0phone-book"));
		final ItemList accounts = root.listChildren(true, false, null);
		// The first folder covers all contacts; the second is the example account, labelled as
		// type, colon, name.
		assertEquals("All contacts;example: me;", names(accounts));
		final FileItem account = accounts.get(1);

		final FileItem group = account.openChild("Friends", FileItem.NO, null);
		assertEquals("Friends", group.getDisplayName(null));
		final FileItem bob = group.createChild("Bob", FileItem.NO, null);
		assertEquals("Bob.vcf", bob.getDisplayName(FileItem.YES));
		final ItemList listing = account.listChildren(true, false, null);
		// The group folder lists before the cards, and Bob, created inside the group, also shows
		// in the account.
		assertEquals("Friends;Alice.vcf;Bob.vcf;Full phone book.vcf;", names(listing));
		assertEquals("Bob.vcf;", names(group.listChildren(true, false, null)));

		final FileItem alice = listing.get(1);
		final String card = read(alice);
		assertTrue(card, card.contains("FN:Alice") && card.contains("555 0100"));
		// Index 3 is the full export, which holds both cards.
		final String both = read(listing.get(3));
		assertTrue(both, both.contains("FN:Alice") && both.contains("FN:Bob"));

		final FileItem robert = bob.rename("Robert", null);
		assertEquals("Robert.vcf", robert.getDisplayName(FileItem.YES));
		// Starring through checkParent with YES yields a hidden item that reports TRUE for that
		// extra.
		final FileItem starred = alice.checkParent(FileItem.YES, null);
		assertTrue(starred.isHidden());
		assertEquals(Boolean.TRUE, starred.getExtra(57348));
		// Starring a contact that is already starred returns null; a null argument unstars it.
		assertNull(starred.checkParent(FileItem.YES, null));
		assertFalse(starred.checkParent(null, null).isHidden());

		assertTrue(robert.delete(false, null));
		assertEquals("", names(group.listChildren(true, false, null)));
		assertTrue(alice.delete(false, null));
		// Deleting robert from the group only took him out of the group, so his card still lists
		// here; Alice's card and the export are no longer listed.
		assertEquals("Friends;Robert.vcf;", names(account.listChildren(true, false, null)));
	}

	@Test
	public void contactWithoutANameIsListedRenamedAndExported() throws Exception {
		ContactsProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		// A null name leaves the contact with only a phone number.
		person(ctx.getContentResolver(), null, "555 0199");
		final FileItem all = FileItem.itemOf(CoreFixture.localPage(ctx).getItem("\ufdd0phone-book")).listChildren(true, false, null).get(0);
		final ItemList listing = all.listChildren(true, false, null);
		assertEquals(1, listing.size());
		final FileItem nameless = listing.get(0);
		// A file name is still produced for the nameless contact, and its card carries the number.
		assertNotNull(nameless.getDisplayName(FileItem.YES));
		assertTrue(read(nameless).contains("555 0199"));
		// The rename sets the name, which the next export then shows as FN:Carol.
		assertEquals("Carol.vcf", nameless.rename("Carol", null).getDisplayName(FileItem.YES));
		assertTrue(read(all.listChildren(true, false, null).get(0)).contains("FN:Carol"));
	}
}
