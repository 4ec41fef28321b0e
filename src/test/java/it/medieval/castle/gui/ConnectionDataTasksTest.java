package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.viewsettings.SortPreferences;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDataTasksTest {

	private static void settle(final A_AmbientAbTabsMain tabs) throws InterruptedException {
		for (int quiet = 0, n = 0; (quiet < 3) && (n < 2000); n++) {
			MainScreens.idle();
			quiet = tabs.getCurrentItem().getState().isRunningNow() ? 0 : quiet + 1;
			Thread.sleep(5);
		}
	}

	@Test
	public void aServersDataMovesToItsNewKeyAndIsForgotten() throws Exception {
		final Context context = MainScreens.freshStart();
		ReflectionHelpers.setStaticField(ServerRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(ServerRegistry.class, "loaded", false);
		final Ambient model = new Ambient("main");
		model.add("Net").createPage("Network", PageType.PT_FILE_NETWORK);
		model.save(context);
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		final NetworkListFragment page = (NetworkListFragment) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container);
		final ExpandableListView list = (ExpandableListView) page.getView();
		final ServerRegistry registry = ServerRegistry.getInstance();

		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(1));
		AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.floating_network_host_dialog_text)).setText("ftp.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		final UUID before = registry.getServerAt(ServerType.NST_FTP, 0).getUuid();
		new SortPreferences(context, before, false, false, false).setConnectionTime(1L);

		// A new port is a new key: the data goes along with it (the FTP server's row, first entry).
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 0), 0);
		dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.floating_network_port_dialog_text)).setText("2121");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(tabs);
		final UUID after = registry.getServerAt(ServerType.NST_FTP, 0).getUuid();
		assertFalse(SortPreferences.isConnectionKnown(context, before));
		assertTrue(SortPreferences.isConnectionKnown(context, after));

		// Forget the data, keeping the server.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 0), 2);
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(tabs);
		assertFalse(SortPreferences.isConnectionKnown(context, after));
		assertEquals(1, registry.countOf(ServerType.NST_FTP));
	}
}
