/*
 * Checks the viewer chooser A_Resolver against apps registered in Robolectric's package manager.
 * It lists each app that resolves the view intent, launches the tapped one with the intent's type,
 * finishes, and sets a result for its caller. With no matching app it finishes at once, cancelled,
 * without launching anything.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewerChooserTest {

	/**
	 * Builds a resolve result whose activity is pkg plus ".Viewer", so a launched component can be
	 * checked by package; launchMode lets a test vary how the viewer is started.
	 */
	private static ResolveInfo app(final String pkg, final String label, final int launchMode) {
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Viewer";
		info.activityInfo.launchMode = launchMode;
		info.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void listsTheAppsForTheTypeAndLaunchesTheOneTapped() {
		// as OpenFileTask does: the view intent of the file, sent to the chooser
		final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.txt"), "text/plain");
		// Both apps are registered for this exact intent, One with standard launch and Two as
		// single-task.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, app("org.one", "One", ActivityInfo.LAUNCH_MULTIPLE));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, app("org.two", "Two", ActivityInfo.LAUNCH_SINGLE_TASK));
		// The chooser intent is a copy of the view intent retargeted at A_Resolver, so it keeps
		// the data and type to resolve.
		final Intent intent = new Intent(view).setClass(RuntimeEnvironment.getApplication(), A_Resolver.class);

		final A_Resolver chooser = Robolectric.buildActivity(A_Resolver.class, intent).setup().get();
		final ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Each row is a map whose col_name holds the app's label; Two is at row 1, after One.
		assertEquals("Two", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("col_name"));

		shadowOf(list).performItemClick(1);
		final ShadowActivity shadow = shadowOf(chooser);
		final Intent launched = shadow.getNextStartedActivity();
		assertEquals(new ComponentName("org.two", "org.two.Viewer"), launched.getComponent());
		assertEquals("text/plain", launched.getType());
		// The chooser finishes as soon as it has launched the viewer.
		assertTrue(chooser.isFinishing());
		// a single-task viewer can't answer the caller, which is told so
		assertEquals(Integer.MAX_VALUE, shadow.getResultCode());
	}

	@Test
	public void withoutAnyAppTheChooserJustCloses() {
		final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.qqq"), "application/x-none")
			.setClass(RuntimeEnvironment.getApplication(), A_Resolver.class);
		final A_Resolver chooser = Robolectric.buildActivity(A_Resolver.class, intent).setup().get();
		assertTrue(chooser.isFinishing());
		assertEquals(null, shadowOf(chooser).getNextStartedActivity());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}
}
