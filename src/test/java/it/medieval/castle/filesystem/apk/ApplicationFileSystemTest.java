/*
 * Installs fake packages into Robolectric's package manager and browses them through the apk
 * source. Its root has user, system and all folders, and each lists apps as .apk entries named by
 * label. Every fake apk file holds only its package name, so its size and first byte are
 * predictable, and the app's key string reopens it on a new page.
 */
package it.medieval.castle.filesystem.apk;

import static it.medieval.castle.CoreFixture.names;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFileSystemTest {

	/**
	 * Writes an apk whose bytes are the package name, then registers a PackageInfo pointing at it,
	 * with FLAG_SYSTEM set only when system is true.
	 */
	private static void install(final Context ctx, final String name, final String label, final boolean system) throws Exception {
		final File apk = new File(ctx.getCacheDir(), name + ".apk");
		try (FileOutputStream out = new FileOutputStream(apk)) { out.write(name.getBytes()); }
		final PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(ctx.getPackageManager()).installPackage(info);
	}

	@Test
	public void appsAsFoldersBackedByTheirApk() throws Exception {
		final Context ctx = CoreFixture.start();
		install(ctx, "com.example.user", "User App", false);
		install(ctx, "com.example.sys", "System App", true);
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem root = FileItem.itemOf(fs.getItem("\ufdd0os-apk"));
		final ItemList folders = root.listChildren(false, false, null);
		assertEquals(3, folders.size());
		final FileItem user = root.getChild("\ufdd0os-apk_user", FileItem.YES, null);
		final FileItem system = root.getChild("\ufdd0os-apk_system", FileItem.YES, null);
		final FileItem all = root.getChild("\ufdd0os-apk_all", FileItem.YES, null);
		final String users = names(user.listChildren(false, false, null));
		assertTrue(users.contains("User App.apk;") && !users.contains("System App"));
		assertEquals("System App.apk;", names(system.listChildren(false, false, null)));
		final String every = names(all.listChildren(false, false, null));
		assertTrue(every.contains("User App.apk;") && every.contains("System App.apk;"));

		// Children are looked up by package name, even though they are listed by label.
		final FileItem app = user.getChild("com.example.user", FileItem.NO, null);
		assertEquals("apk", app.getExtension());
		// 16 is the length of "com.example.user", the bytes install wrote, and the first byte read
		// is its 'c'.
		assertEquals(16, app.getContentLength());
		try (InputStream in = app.openStream()) { assertEquals('c', in.read()); }
		// The app's URI reopens it on a new page.
		final FileItem reopened = LinkResolver.openUri(app.getKeyString(), CoreFixture.localPage(ctx), null).lastElement();
		assertEquals(app.getFullName(), reopened.getFullName());
		// The user app is not in the system folder, so the lookup there returns null.
		assertNull(system.getChild("com.example.user", FileItem.NO, null));
	}
}
