/*
 * Exercises the file page's item actions end to end under Robolectric: opening with a viewer,
 * properties and checksums, compressing and extracting, browsing archives, sharing, and pasting
 * from the clipboard. Each test starts the main activity through FilePages, builds its own folder
 * with fill, opens it and then acts through the page's toolbar, list and task dialogs. The page's
 * tasks run off the main thread, so helpers settle the page or poll for started activities. Folder
 * choosers, password prompts and collision prompts are answered by handing back a result or by
 * building them from the started intent. Selection goes through the page's private fileAdapter
 * field, read by reflection.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.worker.ActionItem;
import it.medieval.castle.gui.worker.ActionListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Item actions from the local file page: copy and move by the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

	/** A folder under internal storage holding the given files, each holding "data of" its name. */
	static File fill(final FileBrowserFragment page, final String name, final String... files) throws Exception {
		final File dir = FilePages.folder(page, name).getLocalFile();
		for (String f : files) {
			// A name may contain a slash, as in sub/b.txt, so its parent folders are made before
			// writing; the file then holds "data of sub/b.txt", which tests compare against.
			new File(dir, f).getParentFile().mkdirs();
			Files.write(new File(dir, f).toPath(), ("data of " + f).getBytes());
		}
		// With no names nothing is written and only the folder is returned; tests use this for
		// empty targets such as t1dst.
		return dir;
	}

	static void open(final A_AmbientAbTabsMain tabs, final File dir) throws Exception {
		// Only the folder's name is used, and it is looked up on the page shown now.
		FilePages.open(tabs, FilePages.folder(FilePages.page(tabs), dir.getName()));
	}

	static String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** Selects all the items of the page and taps the toolbar button of the action. */
	static void actOnAll(final A_AmbientAbTabsMain tabs, final FileOperation action) {
		final FileBrowserFragment page = FilePages.page(tabs);
		((FileSelectionAdapter) ReflectionHelpers.getField(page, "fileAdapter")).selectAll();
		// The toolbar button is found by its tag, which is the FileOperation value itself; if no
		// view has that tag, performClick throws a NullPointerException.
		page.getView().findViewWithTag(action).performClick();
	}

	/** The activity that the page's task starts from its thread. */
	static Intent started(final A_AmbientAbTabsMain tabs) throws InterruptedException {
		// A one-element array holds the result because the lambda can only capture effectively
		// final locals.
		final Intent[] next = new Intent[1];
		// The task starts the activity from its own thread, so the queue is polled until an intent
		// appears; getNextStartedActivity also removes it, so each started intent is returned
		// once.
		MainScreens.await("an activity started", () -> (next[0] = shadowOf(tabs).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Pastes the clipboard into the page's folder with the clipboard menu item and its dialog's button. */
	static void paste(final A_AmbientAbTabsMain tabs, final int button) {
		// The menu is rebuilt and the page settled first, so the options menu reflects the state
		// left by the earlier steps.
		tabs.invalidateOptionsMenu();
		FilePages.settle(tabs);
		final Menu menu = shadowOf(tabs).getOptionsMenu();
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(19));
		FilePages.settle(tabs);
		// Every CopyMoveDialog fragment found gets the click; if none is showing, nothing is
		// clicked and no error is raised here.
		for (Fragment f : tabs.getFragmentManager().getFragments())
			if (f instanceof CopyMoveDialog) ((DialogFragment) f).getDialog().findViewById(button).performClick();
	}

	/** The button of the page's task dialog. */
	static void taskButton(final A_AmbientAbTabsMain tabs, final int button) {
		// The current tab's state is the running LoadablePage, whose fragment view holds the task
		// dialog's buttons.
		final LoadablePage state = (LoadablePage) tabs.getCurrentItem().getState();
		state.getFragment().getView().findViewById(button).performClick();
		// Settling afterwards lets the step that the button started finish before the caller
		// checks its results.
		FilePages.settle(tabs);
	}

	/** Taps the item of the page's list that has the name. */
	static void tap(final A_AmbientAbTabsMain tabs, final String name) {
		FilePages.layout(tabs);
		final AbsListView list = FilePages.list(FilePages.page(tabs));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((FileItem) list.getAdapter().getItem(i)).getSourceName())) {
				// The first item whose source name matches is clicked, with its position, its id
				// and a row view built fresh from the adapter.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		// Reached only when no listed item matches, so a missing file fails the test with its
		// name.
		fail(name + " not listed");
	}

	/** A viewer app that takes the type from the scheme. */
	static void viewer(final String name, final String scheme, final String type) throws Exception {
		// Package and activity names both derive from name: text gives org.text and
		// org.text.Viewer, so each call registers a separate app.
		final ComponentName app = new ComponentName("org." + name, "org." + name + ".Viewer");
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		filter.addDataType(type);
		// Implicit activity intents only match filters that include CATEGORY_DEFAULT, so without
		// it the app would not be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// addActivityIfNotPresent keeps a repeated call from adding the same activity twice.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void openWithAViewer() throws Exception {
		// Three viewers are registered: plain text over file and over http, and PNG over file
		// only. Which of them match decides the path that each item below takes.
		viewer("text", "file", "text/plain");
		viewer("stream", "http", "text/plain");
		viewer("image", "file", "image/png");
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t3open", "a.txt");
		// Seeded random bytes give a large entry whose contents are the same on every run, so the
		// streamed copy can be compared byte for byte.
		final byte[] big = new byte[200000];
		new java.util.Random(3).nextBytes(big);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")))) {
			zip.putNextEntry(new ZipEntry("in.txt"));
			zip.write(big);
			zip.putNextEntry(new ZipEntry("pic.png"));
			zip.write("png data".getBytes());
		}
		open(tabs, dir);

		// a local file goes to the viewer as it is
		tap(tabs, "a.txt");
		Intent view = started(tabs);
		assertEquals(Uri.fromFile(new File(dir, "a.txt")), view.getData());

		// an archive's entry is streamed by the local HTTP server (from its cache copy), through the viewer chooser
		tap(tabs, "z.zip");
		// Settling lets the archive open as a folder before its entry is tapped.
		FilePages.settle(tabs);
		tap(tabs, "in.txt");
		view = started(tabs);
		assertEquals(A_Resolver.class.getName(), view.getComponent().getClassName());
		// The intent's data is the URL of the local server, and the test connects to it directly
		// as the viewer would.
		final HttpURLConnection http = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		assertEquals(200, http.getResponseCode());
		assertArrayEquals(big, http.getInputStream().readAllBytes());
		// the viewer's return ends the task, which stops the server
		shadowOf(tabs).receiveResult(view, Activity.RESULT_OK, null);
		FilePages.settle(tabs);
		assertFalse(((LoadablePage) tabs.getCurrentItem().getState()).isRunningNow());
		// Once the task has ended, connecting to the same URL must fail with an IOException; any
		// answer fails the test.
		try {
			((HttpURLConnection) new URL(view.getData().toString()).openConnection()).getResponseCode();
			fail("the server still answers");
		} catch (java.io.IOException expected) {
		}

		// a viewer that takes local files only gets a copy buffered into the cache
		tap(tabs, "pic.png");
		view = started(tabs);
		assertEquals("file", view.getData().getScheme());
		// The path of the file URI points at the cache copy, which must hold the entry's bytes.
		assertEquals("png data", read(new File(view.getData().getPath())));
		shadowOf(tabs).receiveResult(view, Activity.RESULT_OK, null);
		FilePages.settle(tabs);
		assertFalse(((LoadablePage) tabs.getCurrentItem().getState()).isRunningNow());
	}

	/** The rows of the page's task dialog, all tabs: label, then text. */
	static Map<String, String> rows(final A_AmbientAbTabsMain tabs) {
		// Labels are the map's keys, so a label repeated on a later tab replaces the earlier row's
		// text.
		final Map<String, String> rows = new HashMap<String, String>();
		final TabHost host = (TabHost) ((LoadablePage) tabs.getCurrentItem().getState()).getFragment().getView().findViewById(android.R.id.tabhost);
		host.setCurrentTab(0);
		try {
			// The loop has no end condition: it moves to the next tab after each one and stops
			// only when an IndexOutOfBoundsException is thrown. The catch takes that as the end of
			// the tabs and returns what was gathered.
			for (int t = 0; ; host.setCurrentTab(++t))
				for (Object item : ((ActionListAdapter) ((ListView) host.getCurrentView()).getAdapter()).items.values())
					rows.put(((ActionItem) item).resolveLabel(tabs.getResources()).toString(), String.valueOf(((ActionItem) item).getDescription()));
		} catch (IndexOutOfBoundsException lastTabDone) {
			return rows;
		}
	}

	/** Selects the one item of the page's folder that has the name and taps the action's button. */
	static void actOn(final A_AmbientAbTabsMain tabs, final String name, final FileOperation action) {
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileSelectionAdapter adapter = ReflectionHelpers.getField(page, "fileAdapter");
		// Earlier selections are cleared first, so only items with this name are acted on; if none
		// matches, the action is tapped with nothing selected.
		adapter.deselectAll();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(((FileItem) adapter.getItem(i)).getSourceName())) adapter.toggleItem((FileItem) adapter.getItem(i), true);
		page.getView().findViewWithTag(action).performClick();
	}

	/** The properties of the one item of the page's folder that has the name. */
	static Map<String, String> properties(final A_AmbientAbTabsMain tabs, final String name) {
		actOn(tabs, name, FileOperation.FO_INFO);
		FilePages.settle(tabs);
		// The rows are read before the dialog's third button ends the task, after which the view
		// is no longer there to read.
		final Map<String, String> rows = rows(tabs);
		taskButton(tabs, R.id.id_thumb_third);
		return rows;
	}

	@Test
	public void properties() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		// The folder sub holds x.txt and a folder y with z.txt, so its properties count one folder
		// and two files across the whole tree.
		final File dir = fill(FilePages.page(tabs), "t4props", "sub/x.txt", "sub/y/z.txt", "song.mp3");
		// The 64 by 48 image is written as JPEG with the desktop ImageIO, since the tests run on
		// the JVM; its width gives the "64 pixel" row.
		final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", new File(dir, "photo.jpg"));
		final ExifInterface exif = new ExifInterface(new File(dir, "photo.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
		// GPS values are degrees, minutes and seconds as rationals. So 45/1, 30/1, 0/1 is 45 +
		// 30/60 = 45.5, and 9/1, 15/1, 0/1 is 9 + 15/60 = 9.25. The refs N and E keep both
		// positive, giving "45.5, 9.25".
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "45/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "9/1,15/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		// Robolectric's metadata retriever returns only what was registered for a data source, so
		// the artist and album are added for the song's path.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new File(dir, "song.mp3").getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new File(dir, "song.mp3").getPath()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		open(tabs, dir);

		Map<String, String> rows = properties(tabs, "photo.jpg");
		assertEquals("photo.jpg", rows.get("Name"));
		assertEquals("64 pixel", rows.get("Width"));
		assertEquals("image/jpeg", rows.get("MIME type"));
		assertEquals("Maker, Cam 1", rows.get("Camera"));
		assertEquals("45.5, 9.25", rows.get("Location"));
		rows = properties(tabs, "song.mp3");
		assertEquals("The Band", rows.get("Artist"));
		assertEquals("First", rows.get("Album"));
		rows = properties(tabs, "sub");
		assertEquals("1 folder", rows.get("Folders"));
		assertEquals("2 files", rows.get("Files"));
	}

	@Test
	public void checksumsWrittenAndVerified() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t5sums", "a.txt", "b.txt");
		open(tabs, dir);
		// properties of both, then their checksums, then the list files written into the folder
		actOnAll(tabs, FileOperation.FO_INFO);
		FilePages.settle(tabs);
		// The same button is tapped twice: first to move the dialog on to the checksums, then to
		// write the lists, which starts the folder chooser checked below.
		taskButton(tabs, R.id.id_thumb_first);
		taskButton(tabs, R.id.id_thumb_first);
		final Intent pick = started(tabs);
		assertEquals(A_AmbientSelectPath.class.getName(), pick.getComponent().getClassName());
		// The chooser's result carries both the folder's path and the URI string of the page's
		// item for it.
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent()
			.putExtra("file_path", dir.getPath()).putExtra("file_uri", FilePages.folder(FilePages.page(tabs), "t5sums").getUriString()));
		FilePages.settle(tabs);
		final String md5 = read(new File(dir, "checksum.md5"));
		// An MD5 line holds the lowercase hex digest, two spaces, the name and a line feed.
		assertTrue(md5, md5.contains(hex(MessageDigest.getInstance("MD5").digest("data of a.txt".getBytes())) + "  a.txt\n"));
		final String sfv = read(new File(dir, "checksum.sfv"));
		final CRC32 crc = new CRC32();
		crc.update("data of b.txt".getBytes());
		// An SFV line holds the name, a space, the CRC-32 as eight lowercase hex digits and CRLF;
		// a CRC of 0x1a2b, for example, would be padded to 00001a2b.
		assertTrue(sfv, sfv.contains(String.format("b.txt %08x\r\n", crc.getValue())));
		// For SHA-1, only the list file's presence is checked.
		assertTrue(new File(dir, "checksum.sha1").exists());

		// a tap on the list file verifies it: b.txt was changed since
		Files.write(new File(dir, "b.txt").toPath(), "changed".getBytes());
		tap(tabs, "checksum.md5");
		FilePages.settle(tabs);
		final Map<String, String> rows = rows(tabs);
		assertTrue(rows.get("a.txt"), rows.get("a.txt").startsWith("OK"));
		// The row of a.txt, unchanged, starts with OK; the row of b.txt starts with the escaped
		// mark instead.
		assertTrue(rows.get("b.txt"), rows.get("b.txt").startsWith("\u26a0"));
	}

	static String hex(final byte[] bytes) {
		final StringBuilder text = new StringBuilder();
		// Masking with 0xff maps each byte to 0 through 255, so it prints as exactly two hex
		// digits: -1 becomes 255, then ff.
		for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
		return text.toString();
	}

	/** The names the page lists. */
	static java.util.List<String> names(final A_AmbientAbTabsMain tabs) {
		final FileSelectionAdapter adapter = ReflectionHelpers.getField(FilePages.page(tabs), "fileAdapter");
		final java.util.List<String> names = new ArrayList<String>();
		// Names come in adapter order, which the tests compare as ordered lists.
		for (int i = 0; i < adapter.getCount(); i++) names.add(((FileItem) adapter.getItem(i)).getSourceName());
		return names;
	}

	/** Answers the folder chooser that the page started with a folder under internal storage. */
	static void chooseFolder(final A_AmbientAbTabsMain tabs, final File dir) throws Exception {
		final Intent pick = started(tabs);
		assertEquals(A_AmbientSelectPath.class.getName(), pick.getComponent().getClassName());
		// The file_uri extra comes from the page's own folder item of the same name, so that
		// folder must be listed on the current page.
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent()
			.putExtra("file_path", dir.getPath()).putExtra("file_uri", FilePages.folder(FilePages.page(tabs), dir.getName()).getUriString()));
	}

	/** Answers the archive password prompt that the page's task started. */
	static void password(final A_AmbientAbTabsMain tabs, final String password) throws Exception {
		final Intent ask = started(tabs);
		assertEquals(A_ArchivePassword.class.getName(), ask.getComponent().getClassName());
		// The prompt is built from the started intent and answered in place; its right button
		// submits the typed text.
		final A_ArchivePassword prompt = Robolectric.buildActivity(A_ArchivePassword.class, ask).setup().get();
		((android.widget.TextView) prompt.findViewById(R.id.aPswEntry)).setText(password);
		prompt.findViewById(R.id.defButtonRight).performClick();
	}

	@Test
	public void compressAndExtractWithAPassword() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t6pack", "a.txt", "sub/b.txt");
		// With no file names, fill only gives the folder, used here as an empty extraction target.
		final File out = fill(FilePages.page(tabs), "t6out");
		open(tabs, dir);

		// compress into a ZIP with AES encryption and the best level
		actOnAll(tabs, FileOperation.FO_COMPRESS);
		chooseFolder(tabs, dir);
		FilePages.settle(tabs);
		final View options = ((LoadablePage) tabs.getCurrentItem().getState()).getFragment().getView();
		((android.widget.EditText) options.findViewById(R.id.arch_name)).setText("pack.zip");
		((android.widget.ToggleButton) options.findViewById(R.id.dialog_toggle)).setChecked(true);
		((android.widget.EditText) options.findViewById(R.id.arch_password_1)).setText("secret1");
		((android.widget.EditText) options.findViewById(R.id.arch_password_2)).setText("secret1");
		((android.widget.Spinner) options.findViewById(R.id.arch_solid)).setSelection(3);
		((android.widget.SeekBar) options.findViewById(R.id.arch_level_seek)).setProgress(9);
		// The first task button starts compression with the options set above; the new archive
		// must then be listed in the folder.
		taskButton(tabs, R.id.id_thumb_first);
		assertTrue(names(tabs).contains("pack.zip"));

		// extract it into another folder: a wrong password is asked again
		actOn(tabs, "pack.zip", FileOperation.FO_EXTRACT);
		chooseFolder(tabs, out);
		// The wrong password makes the task start the prompt again, so the second call finds a
		// fresh intent to answer.
		password(tabs, "wrong");
		password(tabs, "secret1");
		FilePages.settle(tabs);
		assertEquals("data of a.txt", read(new File(out, "a.txt")));
		assertEquals("data of sub/b.txt", read(new File(out, "sub/b.txt")));

		// a password typed, then encryption turned off: the ZIP is not encrypted
		actOn(tabs, "a.txt", FileOperation.FO_COMPRESS);
		chooseFolder(tabs, out);
		FilePages.settle(tabs);
		final View plain = ((LoadablePage) tabs.getCurrentItem().getState()).getFragment().getView();
		((android.widget.EditText) plain.findViewById(R.id.arch_name)).setText("plain.zip");
		((android.widget.ToggleButton) plain.findViewById(R.id.dialog_toggle)).setChecked(true);
		((android.widget.EditText) plain.findViewById(R.id.arch_password_1)).setText("secret1");
		((android.widget.EditText) plain.findViewById(R.id.arch_password_2)).setText("secret1");
		((android.widget.ToggleButton) plain.findViewById(R.id.dialog_toggle)).setChecked(false);
		taskButton(tabs, R.id.id_thumb_first);
		// java.util.zip cannot read encrypted entries, so reading a.txt back with it shows the
		// archive was written without encryption.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(out, "plain.zip"))) {
			assertEquals("data of a.txt", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes()));
		}

		// one file alone as BZIP2: picking the format gives the name its bare extension
		actOn(tabs, "a.txt", FileOperation.FO_COMPRESS);
		chooseFolder(tabs, out);
		FilePages.settle(tabs);
		final View bzip = ((LoadablePage) tabs.getCurrentItem().getState()).getFragment().getView();
		final android.widget.Spinner format = (android.widget.Spinner) bzip.findViewById(R.id.arch_format);
		// The format listener is called directly, so the name updates before the check;
		// setSelection then makes the spinner hold the same choice for the task.
		format.getOnItemSelectedListener().onItemSelected(format, null, 3, 3);
		assertEquals("a.txt.bz2", ((android.widget.EditText) bzip.findViewById(R.id.arch_name)).getText().toString());
		format.setSelection(3);
		taskButton(tabs, R.id.id_thumb_first);
		// Apache Commons Compress decompresses the result to check that it holds the file's bytes.
		try (InputStream in = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new java.io.FileInputStream(new File(out, "a.txt.bz2")))) {
			assertEquals("data of a.txt", new String(in.readAllBytes()));
		}
	}

	@Test
	public void browseASplitZipAndTestAnArchive() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t6split", "b.txt");
		final byte[] big = new byte[150000];
		// 150000 random bytes barely compress, so the archive cannot fit in one 64 KiB part and is
		// split.
		new java.util.Random(6).nextBytes(big);
		Files.write(new File(dir, "big.bin").toPath(), big);
		// The system zip tool writes the split archive; the test needs it on the path and fails
		// unless it exits with 0.
		final Process zip = new ProcessBuilder("zip", "-q", "-s", "64k", "split.zip", "big.bin", "b.txt").directory(dir).start();
		assertEquals(0, zip.waitFor());
		try (ZipOutputStream plain = new ZipOutputStream(new FileOutputStream(new File(dir, "plain.zip")))) {
			plain.putNextEntry(new ZipEntry("p.txt"));
			plain.write("plain text".getBytes());
		}
		open(tabs, dir);

		// the test of a plain archive, from its properties
		actOn(tabs, "plain.zip", FileOperation.FO_INFO);
		FilePages.settle(tabs);
		// The second button of the properties dialog tests the archive, which fills the rows with
		// each entry's result.
		taskButton(tabs, R.id.id_thumb_second);
		FilePages.settle(tabs);
		final CRC32 crc = new CRC32();
		crc.update("plain text".getBytes());
		// The entry's row must contain its CRC-32 as eight uppercase hex digits; the rows also
		// serve as the failure message.
		assertTrue(rows(tabs).toString(), rows(tabs).get("p.txt").contains(String.format("%08X", crc.getValue())));

		// the parts of the split archive are cached, then it is browsed
		tap(tabs, "split.zip");
		FilePages.settle(tabs);
		// Both entries of the split archive are listed, b.txt before big.bin.
		assertEquals(Arrays.asList("b.txt", "big.bin"), names(tabs));
	}

	/** The texts of the notices shown so far. */
	static String notices() {
		final StringBuilder text = new StringBuilder();
		// Toasts are read from the application's shadow, and each one's texts end with a newline.
		for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			text.append(texts(toast.getView())).append('\n');
		return text.toString();
	}

	static String texts(final View view) {
		// A TextView gives its text plus a space, a group gives its children's texts in order, and
		// any other view gives an empty string.
		if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + " ";
		final StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	@Test
	public void aFolderThatCantBeWrittenTakesNoCopy() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t1err", "a.txt");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")))) {
			// The entry is added with no data, so in.txt is empty; only its presence matters.
			zip.putNextEntry(new ZipEntry("in.txt"));
		}
		open(tabs, dir);
		actOn(tabs, "a.txt", FileOperation.FO_CLIPBOARD);
		FilePages.settle(tabs);
		// Tapping the archive opens it as a folder, which becomes the paste target.
		tap(tabs, "z.zip");
		FilePages.settle(tabs);
		// the archive's folder can't be written: the paste dialog offers neither copy nor move
		paste(tabs, R.id.PnTs_ButtonCopy);
		FilePages.settle(tabs);
		int dialogs = 0;
		for (Fragment f : tabs.getFragmentManager().getFragments())
			if (f instanceof CopyMoveDialog) {
				assertFalse(((DialogFragment) f).getDialog().findViewById(R.id.PnTs_ButtonCopy).isEnabled());
				assertFalse(((DialogFragment) f).getDialog().findViewById(R.id.PnTs_ButtonMove).isEnabled());
				dialogs++;
			}
		assertEquals(1, dialogs);
		assertEquals(Arrays.asList("in.txt"), names(tabs));
	}

	@Test
	public void shareWithAnotherApp() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File dir = fill(FilePages.page(tabs), "t2share", "a.txt", "b.txt");
		open(tabs, dir);
		actOnAll(tabs, FileOperation.FO_SHARE);
		final Intent send = started(tabs);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("text/plain", send.getType());
		// the other app reads each item through the share provider
		final ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content://it.medieval.castle.share", uris.get(0).toString().substring(0, 34));
		for (Uri uri : uris) {
			// Each URI is queried like an openable provider: _display_name names the item, and its
			// content must be "data of" that name.
			try (Cursor c = tabs.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				final String name = c.getString(c.getColumnIndex("_display_name"));
				assertEquals("text/plain", c.getString(c.getColumnIndex("mime_type")));
				try (InputStream in = tabs.getContentResolver().openInputStream(uri)) {
					assertEquals("data of " + name, new String(in.readAllBytes()));
				}
			}
		}
		// the dialog's button ends the share
		taskButton(tabs, R.id.id_thumb_third);
		assertFalse(((LoadablePage) tabs.getCurrentItem().getState()).isRunningNow());
	}

	@Test
	public void copyAndMoveByTheClipboard() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		// the workspace "File only", chosen from the home button's chooser: "File 1" to "File 2"
		tabs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MainScreens.idle();
		final ListView rows = (ListView) ((DialogFragment) tabs.getFragmentManager().findFragmentByTag(WorkChooserDialog.class.getName())).getDialog().findViewById(R.id.dialog_list_gen);
		// The row is clicked with position and id both 2, using a row view built from the adapter.
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		FilePages.settle(tabs);
		final File src = fill(FilePages.page(tabs), "t1src", "a.txt", "sub/b.txt");
		final File dst = fill(FilePages.page(tabs), "t1dst");
		Files.write(new File(dst, "a.txt").toPath(), "old".getBytes());

		// copy: a.txt exists in the target, the collision prompt is answered "skip"
		open(tabs, src);
		actOnAll(tabs, FileOperation.FO_CLIPBOARD);
		FilePages.settle(tabs);
		// selectAll on t1src picks its two listed items, a.txt and the folder sub, so the
		// clipboard holds 2 entries.
		assertEquals(2, ClipboardStore.getInstance().getAll().size());
		open(tabs, dst);
		paste(tabs, R.id.PnTs_ButtonCopy);
		final Intent ask = started(tabs);
		assertEquals(A_FileCollision.class.getName(), ask.getComponent().getClassName());
		// The middle button answers the collision prompt with skip, so the old a.txt is kept while
		// sub/b.txt is still copied.
		Robolectric.buildActivity(A_FileCollision.class, ask).setup().get().findViewById(R.id.defButtonMiddle).performClick();
		FilePages.settle(tabs);
		assertEquals("old", read(new File(dst, "a.txt")));
		assertEquals("data of sub/b.txt", read(new File(dst, "sub/b.txt")));
		assertTrue(new File(src, "sub/b.txt").exists());
		// a paste dialog restored after a restart finds no transfer for its code: it closes at once
		final CopyMoveDialog again = new CopyMoveDialog();
		again.setArguments(new Bundle());
		again.getArguments().putLong("arg_code", 1L);
		again.showDialog(tabs.getFragmentManager());
		FilePages.settle(tabs);
		// The dialog is looked up by its class name as tag, so null shows it has closed.
		assertNull(tabs.getFragmentManager().findFragmentByTag(CopyMoveDialog.class.getName()));

		// move the clipboard into a folder of the other page: copied, the sources gone, and off the clipboard
		final File moved = fill(FilePages.page(tabs), "t1moved");
		// The clipboard lives in the ClipboardStore singleton, so it carries over to the page on
		// tab 2.
		tabs.getActionBar().getTabAt(2).select();
		open(tabs, moved);
		paste(tabs, R.id.PnTs_ButtonMove);
		FilePages.settle(tabs);
		assertEquals("data of a.txt", read(new File(moved, "a.txt")));
		assertEquals("data of sub/b.txt", read(new File(moved, "sub/b.txt")));
		// The move removes both sources, leaving t1src empty, and clears the clipboard.
		assertEquals(0, src.list().length);
		assertTrue(ClipboardStore.getInstance().isClipboardEmpty());
		// the target page lists its new contents; the source page's refresh ends too, before a later test
		assertEquals(Arrays.asList("sub", "a.txt"), names(tabs));
		tabs.getActionBar().getTabAt(0).select();
		FilePages.settle(tabs);
	}

	@Test
	public void copyKeepsBothFolders() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File src = fill(FilePages.page(tabs), "t9src", "sub/b.txt");
		final File dst = fill(FilePages.page(tabs), "t9dst", "sub/old.txt");
		open(tabs, src);
		actOnAll(tabs, FileOperation.FO_CLIPBOARD);
		FilePages.settle(tabs);
		open(tabs, dst);
		paste(tabs, R.id.PnTs_ButtonCopy);
		// "sub" exists in the target: answered "keep both"
		Robolectric.buildActivity(A_FileCollision.class, started(tabs)).setup().get().findViewById(R.id.defButtonLeft).performClick();
		FilePages.settle(tabs);
		// the copy stands beside it under a new name, its contents following it
		assertEquals("data of sub/b.txt", read(new File(dst, "(1) sub/b.txt")));
		assertArrayEquals(new String[] { "old.txt" }, new File(dst, "sub").list());
	}
}
