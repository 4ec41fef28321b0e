package it.medieval.castle;

import android.content.Context;
import android.util.SparseIntArray;

import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth2.BluetoothLayer;

import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.file.MediaStoreHelper;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the core singletons as A_Ambient.onCreate does and builds the file system of a local page
 * as gui/ambient/LocalFilePage does. The name mapper (the page's AmbientDelegate) is left out.
 */
public final class CoreFixture {
	public static final UUID ID = UUID.fromString("00000000-0000-0000-0000-00000000c0de");

	public static Context start() {
		final Context ctx = RuntimeEnvironment.getApplication();
		CacheSettings.init(ctx);
		StorageLocations.initialize(ctx);
		MediaStoreHelper.init(ctx);
		if (!FileCache.isInitialized()) FileCache.init(1, 0);
		if (!ResourceCache.isInitialized()) ResourceCache.init(ctx);
		if (!MimeTypeCache.isLoaded()) MimeTypeCache.load(ctx);
		// The storage roots are fixed at class load; a later test's temporary folders may be gone.
		new File(StorageLocations.getLocation("\ufdd0shd-int")).mkdirs();
		return ctx;
	}

	/**
	 * A new process's Bluetooth library, not set up: Robolectric keeps the app's statics between
	 * tests, so a library left by a screen that never closed is dropped, as the end of its process would.
	 */
	public static void dropBluetooth(final Context context) {
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(CoreFixture.class.getClassLoader(), "it.medieval.castle.bluetooth2.CallbackReceiver"), "inst", null);
		BluetoothLayer.release(context);
		ReflectionHelpers.setStaticField(BluetoothManager.class, "initialized", false);
		((SparseIntArray) ReflectionHelpers.getStaticField(BluetoothManager.class, "refCounts")).clear();
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(CoreFixture.class.getClassLoader(), "it.medieval.castle.bluetooth2.LocalDeviceImpl"), "inst", null);
		ReflectionHelpers.setStaticField(DeviceCache.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceCache.class, "loaded", false);
	}

	public static AggregatorFileSystem localPage(final Context ad) {
		final AggregatorFileSystem fs = new AggregatorFileSystem(ID, new SortPreferences(ad, ID, true, true, true), new FileNameResolver(ad, ID), null);
		for (String source : new String[] { "\ufdd0abs-book", "\ufdd0os-apk", "\ufdd0phone-book", "\ufdd0os-image", "\ufdd0os-music", "\ufdd0os-video",
				"\ufdd0shd-ext", "\ufdd0shd-int", "\ufdd0shd-sys", "\ufdd0rem-usb", "\ufdd0rem-msd", "\ufdd0rem-sd" })
			fs.addSource(ad, source);
		return fs;
	}

	/** The root of internal storage, where the tests write their files. */
	public static FileItem internal(final AggregatorFileSystem fs) {
		return FileItem.itemOf(fs.getItem("\ufdd0shd-int"));
	}

	/** A new file of size bytes (zeros) in dir. */
	public static FileItem file(final FileItem dir, final String name, final int size) throws Exception {
		final FileItem item = dir.createChild(name, FileItem.NO, null);
		try (FileOutputStream out = new FileOutputStream(item.getLocalFile())) { out.write(new byte[size]); }
		return item;
	}

	/** The names that a listing shows, extensions included, each followed by ';'. */
	public static String names(final ItemList list) {
		final StringBuilder b = new StringBuilder();
		for (FileItem item : list) b.append(item.getDisplayName(FileItem.YES)).append(';');
		return b.toString();
	}
}
