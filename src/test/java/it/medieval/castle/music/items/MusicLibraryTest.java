/*
 * Builds a small music library in a registered MediaStore provider: three tracks by two artists
 * over two albums, plus one genre and one playlist. It then checks the five music roots of a local
 * page, taken by position as artists, albums, genres, playlists and all tracks. Folders are
 * created with openChild and renamed with rename. Deleting the playlist keeps the track files,
 * while deleting a track with true removes its file.
 */
package it.medieval.castle.music.items;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import hostproviders.MediaStoreProvider;
import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

	/**
	 * Inserts an audio row for a new empty file. The album name is derived from its id, so album 5
	 * is listed as Album 5.
	 */
	private static long track(final ContentResolver cr, final File file, final String title, final long artist, final String artistName, final long album) throws Exception {
		file.getParentFile().mkdirs();
		file.createNewFile();
		final ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("title", title);
		v.put("artist_id", artist);
		v.put("artist", artistName);
		v.put("album_id", album);
		v.put("album", "Album " + album);
		return Long.parseLong(cr.insert(Audio.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
	}

	/**
	 * Inserts a named genre or playlist row, then adds each track by posting its audio id to the
	 * members path under the new row's id.
	 */
	private static long folder(final ContentResolver cr, final Uri uri, final String name, final long... tracks) {
		final ContentValues v = new ContentValues();
		v.put("name", name);
		final long id = Long.parseLong(cr.insert(uri, v).getLastPathSegment());
		for (long t : tracks) {
			// One ContentValues is reused, so clearing drops the name before each member row.
			v.clear();
			v.put("audio_id", t);
			cr.insert(uri.buildUpon().appendPath(Long.toString(id)).appendPath("members").build(), v);
		}
		return id;
	}

	private static String names(final ItemList list) {
		final StringBuilder b = new StringBuilder();
		for (FileItem item : list) b.append(item.getDisplayName(FileItem.NO)).append(';');
		return b.toString();
	}

	/**
	 * Finds an item by display name; on failure the error lists the names that were present.
	 */
	private static FileItem named(final ItemList list, final String name) {
		for (FileItem item : list) if (name.equals(item.getDisplayName(FileItem.NO))) return item;
		throw new AssertionError(name + " not in " + names(list));
	}

	@Test
	public void artistsAlbumsGenresPlaylistsAllTracks() throws Exception {
		MediaStoreProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		final ContentResolver cr = ctx.getContentResolver();
		final File dir = new File(ctx.getFilesDir(), "Music");
		final long one = track(cr, new File(dir, "1.mp3"), "One", 3, "Band", 4);
		final long two = track(cr, new File(dir, "2.mp3"), "Two", 3, "Band", 5);
		track(cr, new File(dir, "3.mp3"), "Three", 6, "Solo", 5);
		folder(cr, Audio.Genres.EXTERNAL_CONTENT_URI, "Rock", one, two);
		folder(cr, Audio.Playlists.EXTERNAL_CONTENT_URI, "Trip", two);
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem root = FileItem.itemOf(fs.getItem("\ufdd0os-music"));
		final ItemList roots = root.listChildren(true, false, null);
		// Five roots; the assertions below rely on their order, indexing them 0 to 4.
		assertEquals(5, roots.size());

		final ItemList artists = roots.get(0).listChildren(true, false, null);
		assertEquals("One;Two;", names(named(artists, "Band").listChildren(true, false, null)));
		// Album 5 holds Two and Three even though their artists differ.
		assertEquals("Two;Three;", names(named(roots.get(1).listChildren(true, false, null), "Album 5").listChildren(true, false, null)));
		assertEquals("One;Two;", names(named(roots.get(2).listChildren(true, false, null), "Rock").listChildren(true, false, null)));
		final FileItem trip = named(roots.get(3).listChildren(true, false, null), "Trip");
		assertEquals("Two;", names(trip.listChildren(true, false, null)));
		final ItemList all = roots.get(4).listChildren(true, false, null);
		assertEquals("One;Two;Three;", names(all));

		// openChild on the genre root creates Jazz, which then lists after Rock.
		assertEquals("Jazz", roots.get(2).openChild("Jazz", FileItem.NO, null).getDisplayName(null));
		assertEquals("Road", roots.get(3).openChild("Road", FileItem.NO, null).getDisplayName(null));
		assertEquals("Rock;Jazz;", names(roots.get(2).listChildren(true, false, null)));
		// A track rename changes the title shown, here One to Uno, and a fresh all-tracks listing
		// reflects it.
		assertEquals("Uno", all.get(0).rename("Uno", null).getDisplayName(FileItem.NO));
		assertEquals("Journey", trip.rename("Journey", null).getDisplayName(FileItem.NO));
		assertEquals("Uno;Two;Three;", names(roots.get(4).listChildren(true, false, null)));

		// Deleting the playlist with false leaves its member's file 2.mp3 on disk; only Road
		// remains.
		assertTrue(trip.delete(false, null));
		assertEquals("Road;", names(roots.get(3).listChildren(true, false, null)));
		assertTrue(new File(dir, "2.mp3").exists());
		// all was listed before the rename, so index 2 is still Three; deleting it with true
		// removes 3.mp3.
		assertTrue(all.get(2).delete(true, null));
		assertFalse(new File(dir, "3.mp3").exists());
		assertEquals("Uno;Two;", names(roots.get(4).listChildren(true, false, null)));
	}
}
