/*
 * Walks the network list page of the main tabs screen through a server's whole life. freshStart
 * clears the statics, and a saved model with one network page makes A_AmbientAbTabsMain open on
 * it. The options menu adds Samba, FTP and SFTP servers through their editor dialogs. Long-press
 * menus, reached through DeviceListsTest.menu, then rename, copy, delete, hide, edit, forget and
 * test them. Quitting saves the registry, which is reloaded once its statics are cleared. Every
 * step reads the shared ServerRegistry, and each packed position refers to the groups and rows as
 * earlier steps left them, so the steps' order matters.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.SambaServer;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.servers.SftpConnection;
import it.medieval.castle.gui.viewsettings.SortPreferences;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {

	private static AlertDialog save(final AlertDialog editor) {
		// Idling after the click runs what the save posted, so the registry is updated before the
		// caller checks it. The editor is returned for chaining.
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		return editor;
	}

	private static void text(final AlertDialog dialog, final int id, final String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	@Test
	public void serversAddedEditedRenamedDeletedAndSaved() throws Exception {
		// freshStart empties the ServerRegistry singleton, so every count and index below starts
		// from no servers.
		final Context context = MainScreens.freshStart();
		final Ambient model = new Ambient("main");
		model.add("Net").createPage("Network", PageType.PT_FILE_NETWORK);
		model.save(context);
		final ActivityController<A_AmbientAbTabsMain> main = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		final A_AmbientAbTabsMain tabs = main.get();
		// This page's view is the expandable list itself, which the long-press menus act on.
		final NetworkListFragment page = (NetworkListFragment) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container);
		final ExpandableListView list = (ExpandableListView) page.getView();
		final Menu menu = shadowOf(tabs).getOptionsMenu();
		final ServerRegistry registry = ServerRegistry.getInstance();

		// Samba: host and user.
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(0));
		AlertDialog editor = MainScreens.latestDialog();
		text(editor, R.id.servers_server_nametext, "fileserver");
		text(editor, R.id.servers_server_passphrase, "bob");
		save(editor);
		final SambaServer samba = (SambaServer) registry.getServerAt(ServerType.NST_SAMBA, 0);
		assertEquals("bob", samba.getUser());
		// The Samba host "fileserver" becomes the default name "Server fileserver".
		assertEquals("Server fileserver", samba.getName());

		// FTP without a user is anonymous, on port 21.
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
		editor = MainScreens.latestDialog();
		text(editor, R.id.floating_network_host_dialog_text, "ftp.example");
		save(editor);
		final FtpServer ftp = (FtpServer) registry.getServerAt(ServerType.NST_FTP, 0);
		assertTrue(ftp.isAnonymous());
		// With no user typed the server is anonymous, and with no port typed it gets 21.
		assertEquals(21, ftp.getPort());

		// SFTP with a key file from the picker and a password protected by the master password.
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
		editor = MainScreens.latestDialog();
		// The SFTP editor is a DialogFragment found by its class name tag. Results must go to it
		// directly, since no picker or master password screen runs here.
		final DialogFragment sftpEditor = (DialogFragment) tabs.getFragmentManager().findFragmentByTag(KeyConnectionDialog.class.getName());
		text(editor, R.id.servers_key_nametext, "ssh.example");
		text(editor, R.id.servers_key_password, "alice");
		editor.findViewById(R.id.servers_key_extrabrowse).performClick();
		// The key picker's answer, a file_path extra, is handed straight to the editor fragment
		// under the request code used here.
		sftpEditor.onActivityResult(49971, Activity.RESULT_OK, new Intent().putExtra("file_path", "/keys/id.pem"));
		((CheckBox) editor.findViewById(R.id.servers_key_protect)).setChecked(true);
		text(editor, R.id.servers_key_keypass, "secret");
		save(editor);
		// With the protect box checked, saving doesn't add the server yet. It waits for the master
		// password, which comes in the next result.
		assertEquals(0, registry.countOf(ServerType.NST_SFTP));
		sftpEditor.onActivityResult(45602, Activity.RESULT_OK, new Intent().putExtra("ret_string", "master"));
		MainScreens.idle();
		final SftpConnection sftp = (SftpConnection) registry.getServerAt(ServerType.NST_SFTP, 0);
		assertEquals("/keys/id.pem", sftp.getFilePath());
		assertTrue(sftp.hasEncryptedPassword());
		assertEquals("secret", sftp.decryptPassword("master"));

		// Rename the Samba server from its long-press menu.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(0, 0), 3);
		editor = MainScreens.latestDialog();
		text(editor, R.id.input_text, "Office");
		save(editor);
		assertEquals("Office", samba.getName());

		// Edit as new: a second FTP server next to the first.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 0), 1);
		editor = MainScreens.latestDialog();
		text(editor, R.id.floating_network_host_dialog_text, "ftp2.example");
		save(editor);
		assertEquals(2, registry.countOf(ServerType.NST_FTP));
		assertEquals("ftp.example", ftp.getHost());

		// Delete one: with no saved data only the delete button is offered.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 1), 2);
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MainScreens.idle();
		assertEquals(1, registry.countOf(ServerType.NST_FTP));

		// Hide the FTP group, then delete the SFTP group: it acts on the group pressed.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForGroup(1), 1);
		// After hiding FTP, two groups remain, and position 1 now holds the group labelled
		// pref_ftp_accounts[2]. The next group-level delete at position 1 therefore acts on that
		// group, not on FTP.
		assertEquals(2, page.getGroupAdapter().getGroupCount());
		assertEquals(context.getResources().getStringArray(R.array.pref_ftp_accounts)[2], page.getGroupAdapter().getLabel(1));
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForGroup(1), 0);
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MainScreens.idle();
		assertEquals(0, registry.countOf(ServerType.NST_SFTP));
		assertEquals(1, registry.countOf(ServerType.NST_SAMBA));
		assertEquals(1, registry.countOf(ServerType.NST_FTP));

		// Edit: a new port changes the server's identity, and its saved data is offered to move.
		page.toggleGroup(1, Boolean.TRUE);
		final java.util.UUID before = registry.getServerAt(ServerType.NST_FTP, 0).getUuid();
		// Recording a connection time stores data under the server's UUID, so the edit below finds
		// saved data to offer moving.
		new SortPreferences(context, before, false, false, false).setConnectionTime(1L);
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 0), 0);
		editor = MainScreens.latestDialog();
		text(editor, R.id.floating_network_port_dialog_text, "2121");
		save(editor);
		assertEquals(2121, registry.getServerAt(ServerType.NST_FTP, 0).getPort());
		// Changing the port changes the server's UUID, and the net_update_msg dialog asks whether
		// to move the data.
		assertEquals(context.getString(R.string.net_update_msg), shadowOf(MainScreens.latestDialog()).getMessage().toString());
		// moved: the data goes along with the new key
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		final java.util.UUID after = registry.getServerAt(ServerType.NST_FTP, 0).getUuid();
		// The data now sits only under the new UUID.
		assertFalse(SortPreferences.isConnectionKnown(context, before));
		assertTrue(SortPreferences.isConnectionKnown(context, after));

		// Forget the data, keeping the server.
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(1, 0), 2);
		// On the delete dialog, the neutral button drops the saved data but leaves the server.
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		FilePages.settle(tabs);
		assertFalse(SortPreferences.isConnectionKnown(context, after));
		assertEquals(1, registry.countOf(ServerType.NST_FTP));

		// Test: the editor's test button connects to the host and port typed (its toast the only one).
		ShadowToast.reset();
		// Port 0 gives a free port on loopback, and a backlog of 1 lets a connection complete
		// without the test accepting it.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		DeviceListsTest.menu(tabs, list, ExpandableListView.getPackedPositionForChild(0, 0), 0);
		editor = MainScreens.latestDialog();
		text(editor, R.id.servers_server_nametext, InetAddress.getLoopbackAddress().getHostAddress());
		text(editor, R.id.servers_server_porttext, Integer.toString(server.getLocalPort()));
		editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		MainScreens.await("the test's answer", () -> ShadowToast.getLatestToast() != null);
		server.close();
		final TextView answer = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.description);
		assertEquals(context.getString(R.string.string_dialog_connection_status), answer.getText().toString());
		// The negative button closes the editor without saving the test host and port.
		editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Saved as the main screen quits, and loaded by the next start.
		tabs.onBackPressed();
		// Back asks whether to quit, and the positive button confirms it, which saves the
		// registry.
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		main.pause().stop().destroy();
		// Clearing the instance and the loaded flag makes load() read from storage instead of
		// returning the server list already in memory.
		ReflectionHelpers.setStaticField(ServerRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(ServerRegistry.class, "loaded", false);
		assertTrue(ServerRegistry.load(context));
		final NetServer loaded = ServerRegistry.getInstance().getServerAt(ServerType.NST_SAMBA, 0);
		assertNotNull(loaded);
		assertEquals("Office", loaded.getName());
		assertFalse(ServerRegistry.getInstance().getServerAt(ServerType.NST_FTP, 0) == null);
	}
}
