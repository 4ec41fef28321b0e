/*
 * Checks that deleting an installed app from the Applications listing asks the system installer to
 * uninstall it instead of deleting a file. It also checks that the task ends once the installer
 * answers. The test registers one package with the shadow package manager and browses home,
 * Applications, then User applications. It then waits twice: first for the started activity, then
 * for a thread that is waiting inside uninstallPackage. Only then does it deliver RESULT_OK.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallTaskTest {

	@Test
	public void deletingAnInstalledAppAsksTheInstaller() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("apps");
		final File apk = new File(p.tabs.getCacheDir(), "gone.apk");
		// The package's sourceDir must name an existing file for the listing to show the app, so a
		// one-byte file is written there first.
		try (FileOutputStream out = new FileOutputStream(apk)) { out.write(1); }
		final PackageInfo info = new PackageInfo();
		info.packageName = "com.example.gone";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Gone App";
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(p.tabs.getPackageManager()).installPackage(info);

		p.page.onClick(ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.tap(p.item("Applications"));
		p.tap(p.item("User applications"));
		p.page.onItemSelected2(FileOperation.FO_DELETE, null, p.select("Gone App.apk"));

		// Only apps: no question, the installer is asked for each.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The one-element array carries the intent out of the lambda, since a lambda cannot assign
		// to a captured local variable.
		MainScreens.await("the installer asked", () -> (started[0] = shadowOf(p.tabs).getNextStartedActivityForResult()) != null);
		final ShadowActivity.IntentForResult asked = started[0];
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, asked.intent.getAction());
		assertEquals("package:com.example.gone", asked.intent.getDataString());
		// the task waits for the installer's answer, which comes once it does
		MainScreens.await("the task waiting for the answer", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> (t.getKey().getState() == Thread.State.WAITING)
			&& java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("uninstallPackage"))));
		// Delivering RESULT_OK releases the waiting task; settle then lets it finish, after which
		// the page state reports that nothing is running.
		shadowOf(p.tabs).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
		p.settle();
		assertFalse(p.state().isRunningNow());
	}
}
