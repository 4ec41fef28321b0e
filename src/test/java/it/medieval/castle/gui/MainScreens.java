package it.medieval.castle.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache2.BookmarkDatabase;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.gui.worker.WakeLockHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the main screen tests share: a fresh start on a device without the licence app. */
public final class MainScreens {

	static final ComponentName LICENCE_APP = new ComponentName("it.medieval.license", "it.medieval.license.ALicense");

	private MainScreens() {
	}

	/**
	 * A new process on a device without the licence app: the settings store and the model are
	 * empty, and nothing that the process keeps in statics is set up. Robolectric keeps the app's
	 * statics between tests: what an earlier test's screens set up is dropped, as the end of its
	 * process would drop it.
	 */
	static Context freshStart() {
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(LICENCE_APP);
		ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
		ConnectionNotifier.reset();
		ReflectionHelpers.setStaticField(ServerRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(ServerRegistry.class, "loaded", false);
		ClipboardStore.getInstance().clear();
		// the static caches, as quitting drops them (A_Ambient.removeAllFragments), and Bluetooth
		ThumbConfig.reset(); FileCache.reset(); FileFilters.disableFilter(); ResourceCache.reset();
		ViewSettingsDatabase.release(); BookmarkDatabase.closeInstance(); LutDatabase.release();
		CoreFixture.dropBluetooth(RuntimeEnvironment.getApplication());
		// its wake lock not made yet: a task an earlier test left waiting holds that test's lock
		for (String lock : new String[] { "powerManager", "wakeUpLock", "countedWakeLock" })
			ReflectionHelpers.setStaticField(WakeLockHelper.class, lock, null);
		ReflectionHelpers.setStaticField(WakeLockHelper.class, "lockCount", 0);
		return RuntimeEnvironment.getApplication();
	}

	/** Saves a model the main screens load at start: workspace "Tests" (a test page and the log), "Other" (a test page). */
	static void saveTestModel(final Context context) {
		final Ambient model = new Ambient("main");
		final Workspace tests = model.add("Tests");
		tests.createPage("Server X", PageType.PT_SERVER);
		tests.createPage("<LOG>", PageType.PT_LOG);
		model.add("Other").createPage("Server Y", PageType.PT_SERVER);
		model.save(context);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, then what was posted meanwhile. Between
	 * checks it sleeps until a message is posted to the looper (as a task's end is) or 10 ms have
	 * gone (for what other threads change); past a minute, as a slow machine may need, it fails.
	 */
	static void await(final String what, final BooleanSupplier done) {
		final long end = System.currentTimeMillis() + 60000;
		for (idle(); !done.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("still waiting for " + what);
			((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(10);
		}
		idle();
	}

	public static AlertDialog latestDialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static Fragment fragmentIn(final Activity activity, final int containerId) {
		idle();
		return activity.getFragmentManager().findFragmentById(containerId);
	}

	static String nextStarted(final Activity activity) {
		final Intent next = shadowOf(activity).getNextStartedActivity();
		return (next == null) ? null : next.getComponent().getClassName();
	}
}
