/*
 * Expandable list page of saved network servers grouped by ServerType, backed by a
 * ServerListAdapter that is registered with ServerRegistry while the view exists. Clicking a
 * server row runs OP_FILE_CONNECT_NET, and clicking a group row triggers one of three toolbar
 * items that open new-connection dialogs. A long press passes the row's packed position to
 * MenuRequest: onMenuRequested builds the entries for a group or a server, and onItemSelected2
 * acts on the chosen id by opening delete, edit or rename dialogs. Toolbar items are shown per
 * checked group and disabled while the page state is running.
 */
package it.medieval.castle.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import it.medieval.castle.gui.filename.IconMapper;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerListAdapter;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.widget.MenuCallback;
import it.medieval.castle.gui.widget.MenuRequest;
import it.medieval.castle.gui.worker.OperationType;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;


public final class NetworkListFragment extends CheckableGroupFragment
	implements AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener, 
		MenuCallback {

	
	/**
	 * Stores the page in the argument bundle through buildPageArguments.
	 */
	public static final NetworkListFragment newInstance(Page page) {

        NetworkListFragment frag = new NetworkListFragment();

        frag.setArguments(buildPageArguments(page));

        return frag;
	}
	
	@Override
	public final void onItemSelected2(Object action, Object view, Object menuInfo) {
		
		
		// menuInfo is the packed position that onItemLongClick handed to MenuRequest.show. It is
		// decoded here as a packed position.
		final long longPos = (Long) menuInfo;
		
		// Ids 17 and 18 apply only to group rows and ids 33 to 36 only to child rows, matching the
		// menus built in onMenuRequested.
		final int type = ExpandableListView.getPackedPositionType(longPos);
		
		final int groupPos = ExpandableListView.getPackedPositionGroup(longPos);
		final int childPos = ExpandableListView.getPackedPositionChild(longPos);
		
		int index = -1;
		
		if ((type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) &&
			(groupPos != -1)) {
		
			switch ((Integer) action) {
				case 17:				
					
					
					String name = adapter.getLabel(groupPos);
					// groupPos is the visible position; toSourceIndex maps it to the source index
					// that ServerType.ofIndex turns into the group type, and a -1 skips the
					// dialog.
					index = adapter.toSourceIndex(groupPos);
					
					ServerType type1 = ((index != -1) ? ServerType.ofIndex(index) : null);
					
					
					if ((name != null) && (type1 != null)) {
						
						
						DialogButtons list = new DialogButtons();
						
						
						// One listener serves all three buttons and acts on the value of which.
						GroupDeleteListener callback = new GroupDeleteListener(this, type1);					
					
					
						list.setNegativeButton(2131297051, callback);						
						list.setNeutralButton(2131297052, callback);					
						
						list.setPositiveButton(2131297053, callback);
					
					
						MessageDialog.showDialog(getActivity(), name, 2131297050, list);					
						
					}
					
					break;
				
				case 18:
					
					// Passes the source index, not the visible position, to toggleGroup with
					// false.
					toggleGroup(adapter.toSourceIndex(groupPos), Boolean.valueOf(false));
					
					break;
			} 
		}
		
		if ((type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) &&
			(groupPos != -1) &&
			(childPos != -1)) {
		
			
			NetServer server = null;
		
			switch ((Integer) action) {
				// Ids 33 and 34 open the same editor and differ only in the flag passed to
				// showEditor.
				case 33:				
					
					server = adapter.getServer(groupPos, childPos);
					
					NetServerDialogBase.showEditor(this, server, true);
					
					break;
				
				case 34:
					
					server = adapter.getServer(groupPos, childPos);
					
					NetServerDialogBase.showEditor(this, server, false);
					
					break;
				
				case 35:
				
					server = adapter.getServer(groupPos, childPos);				
					
					
					if (server != null) {
					
						
						DialogButtons list = new DialogButtons();
						
						
						ConnectionDeleteListener callback = 
							new ConnectionDeleteListener(this, server);					
					
					
						list.setNegativeButton(2131297051, callback);													
						
						
						// The neutral and positive buttons are offered only when SortPreferences
						// knows the server's UUID; otherwise the dialog has just the negative
						// button.
						if (SortPreferences.isConnectionKnown(getActivity(), server.getUuid())) {
							
							list.setNeutralButton(2131297052, callback);					
							
							list.setPositiveButton(2131297053, callback);
						}
					
					
						MessageDialog.showDialog(getActivity(), server.getName(), 2131297049, list);					
							
					}
					
					break;
					
				case 36:
				
					server = adapter.getServer(groupPos, childPos);				
					
					// A row with no server ends the case without a dialog.
					if (server == null) break;
					
					
					
					ConnectionRenameCallback callback = new ConnectionRenameCallback(this, server);
					
	
					InputDialogBuilder builder = new InputDialogBuilder(getActivity());

					builder.setIcon(IconMapper.iconFor(server));


					builder.setTitle(2131297054);
					builder.setMessage(2131297055);


					builder.setDefaultText(server.getName());
					// The cursor is placed after the current name, so typing extends it.
					builder.setSelection(server.getName().length());


					builder.setListener(callback);


					builder.show(null, 0);
					
					break;
			} 
				
		}				
	}

	/**
	 * Returns true only when entries were added; a child row without a server, or any other
	 * position, returns false.
	 */
	@Override
	public final boolean onMenuRequested(MenuRequest menu, Object view, Object menuInfo) {
		
		
		final long longPos = (Long) menuInfo;
		
		final int type = ExpandableListView.getPackedPositionType(longPos);
		
		final int groupPos = ExpandableListView.getPackedPositionGroup(longPos);
		final int childPos = ExpandableListView.getPackedPositionChild(longPos);
		
		if ((type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) &&
			(groupPos != -1)) {
		
			
			Integer disabled = null;
			
			// Groups with at most one child pass an extra final argument for entry 17; other
			// groups pass null.
			if (adapter.getChildrenCount(groupPos) <= 1) {
				
				disabled = 2131296511;
			}
			
			menu.addItem(
				17, 2130837539, 2131296983, 2131296989,
				disabled);			
				
			menu.addItem(
				18, 2130837540, 2131296984, 2131296990);
			
			menu.setIcon(adapter.getChildIndex(groupPos));
			menu.setSubtitle(adapter.getLabel(groupPos));
			
			return true;	
		}
		
		if ((type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) &&
			(groupPos != -1) &&
			(childPos != -1)) {
		
			
			NetServer server = adapter.getServer(groupPos, childPos);
			
			if (server != null) {

				menu.setSubtitle(server.getName());
				menu.setIcon(IconMapper.iconFor(server));

				// Entries are added in the order 34, 33, 35, 36; onItemSelected2 matches them by
				// id, not by order.
				menu.addItem(34, 2130837542, 2131296986, 2131296992);		

				menu.addItem(33, 2130837538, 2131296985, 2131296991);
				
				menu.addItem(35, 2130837539, 2131296987, 2131296993);
				
				menu.addItem(36, 2130837548, 2131296988, 2131296994);
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		
		
		// The row's packed position is passed on as menuInfo and decoded as a packed position in
		// both menu callbacks.
		return MenuRequest.show(this, "pagenetwork", null,
				listView.getExpandableListPosition(position));
	}

	@Override
	protected int getItemCount() {
		
		// Three, the same count as the checked-state indices 0 to 2 that onPrepareOptionsMenu
		// reads.
		return 3;
	}	
	
	@Override
	protected ExpandableListView getExpandableList() {

		return listView;
	}	

	@Override
	protected FilterableExpandableAdapter getGroupAdapter() {

		return adapter;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

		if (view != null) {
			
			Object obj = view.getTag();
			

			// A server row connects at once, and the click counts as handled only if the worker
			// started.
			if ((obj instanceof NetServer)) {
				

				NetServer server = (NetServer) obj;				
				TypedPreferences parms = new TypedPreferences();
				
				parms.put("net_server", server);				
				
				if (executeWorker(OperationType.OP_FILE_CONNECT_NET, parms)) {
					
					return true;
				}
			}
			
			
			if (obj instanceof ServerType) {
				
				
				// Each group row stands in for one toolbar item and acts only while that item
				// exists and is enabled, so group clicks follow the same running-state rule as the
				// toolbar.
				switch ((ServerType) obj) {
					case NST_FTP:
						
						if ((scanItem == null) || (!scanItem.isEnabled())) {
							
							return false;   
						}	
						
						return onOptionsItemSelected(scanItem);
						
					case NST_SAMBA:
						
						if ((addItem == null) || (!addItem.isEnabled())) {
							
							return false;   
						}
						
						return onOptionsItemSelected(addItem);
					
						
					case NST_SFTP:
					
						if ((deleteItem == null) || (!deleteItem.isEnabled())) {
							
							return false;   
						}	
						
						return onOptionsItemSelected(deleteItem);						
								
				}
				
			}
			
		}
		
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Items exist only on the current page; on other pages the fields stay null, and every
		// later use checks for null.
		if (isCurrentPage()) {
			
			addItem = menu.add(0, 0, 0, 2131296927);
			addItem.setIcon(2130837829);
			addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			scanItem = menu.add(0, 1, 1, 2131296929);
			scanItem.setIcon(2130837825);
			scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			deleteItem = menu.add(0, 2, 2, 2131296931);
			deleteItem.setIcon(2130837833);
			deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The parent's returned view is not used; this fragment's own expandable list becomes the
		// root.
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		Bundle args = savedInstanceState;
		
		if (args == null) {
			
			args = getArguments();
		}
		
		listView = (ExpandableListView) inflater.inflate(2130903099,
				container, false);
		
		// The adapter is registered with ServerRegistry here and removed again in onDestroyView,
		// so each view creation adds exactly one listener that is later removed.
		adapter = new ServerListAdapter(container.getContext(), loadCheckedState());
				
		ServerRegistry servers = ServerRegistry.getInstance();
		
		servers.addListener(adapter);
		
		listView.setAdapter(adapter);
		
		
		listView.setOnItemLongClickListener(this);
		
		
		// Runs after setAdapter, with the same bundle chosen above.
		restoreGroupState(args);
		
		
		listView.setOnChildClickListener(this);
		
		return listView;
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		
		
		// With null fields, the click and prepare paths treat the menu as absent.
		addItem = null;
		scanItem = null;
		deleteItem = null;						
		
		super.onDestroyOptionsMenu();		
	}
	
	@Override
	public void onDestroyView() {

		ServerRegistry servers = ServerRegistry.getInstance();

		servers.removeListener(adapter);

		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (isCurrentPage()) {	
			
			// Each item goes through disableMenuItem before its dialog opens; the next
			// onPrepareOptionsMenu enables it again unless the page state is running.
			if ((addItem != null) && (addItem == item)) {
			
				disableMenuItem(item);
				
				ConnectionDialog.getCharsetNames().showDialog(getFragmentManager());
				
				return true;
			}
			
			if ((scanItem != null) && (scanItem == item)) {
				
				disableMenuItem(item);			
				
				FtpServerEditDialog.newEmptyInstance().showDialog(getFragmentManager());
				
				return true;
			}	
			
			if ((deleteItem != null) && (deleteItem == item)) {
				
				disableMenuItem(item);			
				
				KeyConnectionDialog.getCharsetNames().showDialog(getFragmentManager());
				
				return true;
			}	
		}
		
		return super.onOptionsItemSelected(item);		
	}
			
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
			
		if (isCurrentPage()) {
			
			Page pager = getPage();
			boolean[] checked = loadCheckedState();
				
			// While the page state is running, all three items are disabled. Each item is visible
			// only when its entry in the checked array is true, and a null array hides all three.
			boolean upDating = ((pager != null) && (pager.getState().isRunningNow()));
			
			if (addItem != null) {
				
				addItem.setEnabled(!upDating);
				
				addItem.setVisible((checked != null) && (checked[0]));
			}	
			
			if (scanItem != null) {
				
				scanItem.setEnabled(!upDating);
				
				scanItem.setVisible((checked != null) && (checked[1]));
			}
			
			if (deleteItem != null) {
				
				deleteItem.setEnabled(!upDating);
				
				deleteItem.setVisible((checked != null) && (checked[2]));
			}			
		}
		
		super.onPrepareOptionsMenu(menu);		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Group state is written before the parent saves its own state.
		saveGroupState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns without a dialog for a null argument, equal UUIDs, or an old UUID that
	 * SortPreferences does not know. Otherwise it shows a non-cancelable dialog whose two buttons
	 * both go to the update listener.
	 */
	public void showUpdateDialog(NetServer server, UUID uuidOld, UUID uuidNew) {
		
		if ((server == null) || (uuidOld == null) || (uuidNew == null) ||
			(uuidOld.equals(uuidNew))) {
		
			return;
		}

		
		if (!SortPreferences.isConnectionKnown(getActivity(), uuidOld)) {
			
			return;
		}
		
		
		
		ConnectionUpdateListener callback = 
			new ConnectionUpdateListener(this, uuidOld, uuidNew);
		
		DialogButtons list = new DialogButtons();
		
		
		list.setNotCancelable();
		
		list.setNegativeButton(2131296505, callback);						
		list.setPositiveButton(2131296506, callback);
		
		
		String title = server.getName();
		
		MessageDialog.showDialog(getActivity(), title, 2131297047, list);		
	}
	
	private ExpandableListView listView = null;  


	private MenuItem scanItem = null;
	private MenuItem addItem = null;
	
	private MenuItem deleteItem = null;	
	
	/**
	 * Created in onCreateView; the menu and click callbacks read it and assume the view has been
	 * built.
	 */
	private ServerListAdapter adapter = null;
}
