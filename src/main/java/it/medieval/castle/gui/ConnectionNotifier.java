package it.medieval.castle.gui;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothAdapterApi;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.DeviceListener;
import it.medieval.castle.bluetooth.ProgressListener;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.BluetoothPage;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Listens to Bluetooth events and disconnects the pages bound to devices
 * that go away.
 */
final class ConnectionNotifier implements ProgressListener, DeviceListener {

	/**
	 * Cross-instance flag that becomes true only after calling <tt>initialize()</tt>.
	 * This flag is reset by <tt>reset()</tt>. 
	 */
	private static boolean initialized = false;

	/**
	 * Object informed to perform UI changes.
	 */
	private final A_Ambient activity;
	
	/**
	 * Request code given at construction.
	 */
	private final int requestCode;
	
	/**
	 * Global group of workspaces.
	 */
	static final Ambient mainGroup = new Ambient("main");
	
	/**
	 * Global delegate for the en-bloc management of all workspaces.
	 */
	static final AmbientDelegate mainDispatcher = new AmbientDelegate(mainGroup);
	
	/** 
	 * Set of pages waiting for being disconnected after completing an operation.
	 */
	private final static HashSet pendingDisconnects = new HashSet();
	
	/**
	 * @param activity
	 *    Object with the information on the available pages.
	 * @param requestCode 
	 *    Request code. 
	 */
	public ConnectionNotifier(A_Ambient activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	/**
	 * Cleanups global data.
	 */
	public final static synchronized void reset() {
		// Clearing the flag makes the next initialize() load the workspaces again.
		mainGroup.clearWorkspaces();
		ConnectionNotifier.initialized = false;
	}
	
	/**
	 * If the initial data was not already loaded, loads or inflates it.
	 * 
	 * @param activity
	 *    Object currently holding the stack and saving the ambient model.
	 */
	public final static synchronized void initialize(A_Ambient activity) {
		Ambient model;
		TypedPreferences parms;
		Workspace ps;
		PrefsStore store;
		String fileUri;
		boolean loaded, remember;
		
		// Only the first call after startup or reset() does any work. The static lock serializes
		// concurrent callers.
		if (!ConnectionNotifier.initialized) {
			try {
				model = activity.getAmbient();
				// A model that already has content is kept as is and still marks the state as
				// initialized.
				if (model.isEmpty()) {
					// Load the initial data from disk or add some default data
					loaded = false;
					try {
						// A load failure is reported and then treated like "nothing loaded", so
						// the defaults are created.
						loaded = model.load(activity);
					} catch (Throwable ex) {
						MessageDialog.showDialog(activity, R.string.dl_wsLoadFailed_title, R.string.dl_wsLoadFailed_text, ThrowableMessages.describeMessage(ex));
					}
					if (!loaded) {
						try {
							// If a step throws, the workspaces already added stay in the model and
							// save() may be skipped.
							ps = model.add("Default");
							ps.createPage("Local", PageType.PT_FILE_LOCAL);
							ps.createPage("Bluetooth", PageType.PT_FILE_BLUETOOTH);
							ps.createPage("Network", PageType.PT_FILE_NETWORK);
							ps = model.add("Server only");
							ps.createPage("Server X", PageType.PT_SERVER);
							ps.createPage("Server Y", PageType.PT_SERVER);
							ps = model.add("File only");
							ps.createPage("File 1", PageType.PT_FILE_LOCAL);
							ps.createPage("File (long name)", PageType.PT_FILE_LOCAL);
							ps.createPage("File 2", PageType.PT_FILE_LOCAL);
							ps = model.add("BT only");
							ps.createPage("Bluetooth 1", PageType.PT_FILE_BLUETOOTH);
							ps.createPage("Bluetooth (long name)", PageType.PT_FILE_BLUETOOTH);
							ps.createPage("Bluetooth 2", PageType.PT_FILE_BLUETOOTH);
							ps = model.add("Network only");
							ps.createPage("Network 1", PageType.PT_FILE_NETWORK);
							ps.createPage("Network 2", PageType.PT_FILE_NETWORK);
							ps.createPage("Network 3", PageType.PT_FILE_NETWORK);
							ps = model.add("Logcat");
							ps.createPage("<LOG>", PageType.PT_LOG);
							model.add("Empty");
							model.save(activity);
						} catch (Throwable ex) {
							MessageDialog.showDialog(activity, R.string.dl_wsCreateFailed_title, R.string.dl_wsCreateFailed_text, ThrowableMessages.describeMessage(ex));
						}
					}
					
					// Notify the initial local file pages so that they can load their initial data,
					// restoring the last folder from the preference storage when requested
					remember = Preferences.getBoolean(activity, "cfg_remember", false);
					// Runs even when loading and default creation both failed. Only LocalFilePage
					// states are refreshed.
					for (Object ws : model.copyWorkspaces())
						for (Page pg : (ArrayList<Page>) ((Workspace) ws).getPages())
							if (pg.getState() instanceof LocalFilePage) {
								if (remember)
									store = BasePageFragment.createPreferences(activity, pg);
								else 
									store = null;
								// Without "cfg_remember" (false by default) or a stored value, the
								// refresh starts with no "file_uri".
								fileUri = (store == null) ? null : store.getString("pref_last_uri", (String)null);
								parms = new TypedPreferences();
								parms.put("initial", true);
								if (fileUri != null)
									parms.put("file_uri", fileUri);
								((BasePage)pg.getState()).runTask(activity.getDelegate(), OperationType.OP_FILE_REFRESH, parms);
							}
				}
			} finally {
				// Set in finally so a failure does not cause a retry on every call. Only reset()
				// clears it.
				ConnectionNotifier.initialized = true;
			}
		}
	}

	/**
	 * Called during the disconnection process to update the <tt>Page</tt>s.
	 * 
	 * @param device
	 *    The one-and-only device to disconnect with, or <code>null</code> to 
	 *    disconnect from all devices.
	 */
	private final void disconnectPeers(RemoteDevice device) {
		TypedPreferences parms;
		Boolean result;
		boolean busy;
		int disconnected;
		String deviceName, label;
		
		parms = new TypedPreferences();
		parms.put("graceful", true);
		disconnected = 0;

		for (Page ps : (ArrayList<Page>) activity.getAmbient().getAllPages()) {
			if (ps.getState() instanceof BluetoothPage) {
				BluetoothPage bp = (BluetoothPage)ps.getState();
				if (bp.isReady()) {
					// A null device selects every ready Bluetooth page. Otherwise only pages whose
					// getConnection() equals the device are selected. equals() is called on the
					// device, so a null getConnection() result does not throw.
					if ((device == null) || device.equals(bp.getConnection())) {
						result = bp.runTask(activity.getDelegate(), OperationType.OP_FILE_DISCONNECT, parms);
						if (!result) {
							// A refused disconnect is queued only when the page is busy with
							// "[NO_MFLY]", and it then still counts toward the toast. Refused
							// pages that are not busy are skipped and not counted.
							busy = bp.isTaskActive("[NO_MFLY]");
							if (busy)
								pendingDisconnects.add(ps);
							else 
								continue;
						}
						++disconnected;
					}
				}
			}
		}
		// No toast unless at least one page was disconnected or queued.
		if (disconnected > 0) {
			// Indicate the device name in the Toast
			if (device != null) {
				deviceName = null;
				try {
					// A failed name read leaves the label as the bare address, or "(bluetooth)"
					// when both fail.
					deviceName = device.readName(true);
				} catch (Throwable ex) {
					// Quietly ignore
				}
				try {
					label = device.getAddress();
					if (deviceName != null)
						label = deviceName + " (" + label + ")";
				} catch (Throwable ex) {
					// If the address cannot be read, the label is the name alone, which may be
					// null.
					label = deviceName;
				}
				Toasts.showToast(activity, (label != null) ? label : "(bluetooth)", R.string.dl_disconnectedBluetooth, R.drawable.ic_bluetooth_radar);
			} else
				Toasts.showToast(activity, R.string.dl_disconnectedBluetoothAll, R.string.dl_disconnectedBluetoothAll_text, R.drawable.ic_bluetooth_radar);
		}
	}
	
	/**
	 * @see ProgressListener#onProgress(int, int)
	 */
	@Override
	public final void onProgress(int oldProgress, int newProgress) {
		// Disconnect all devices when the progress state enters 2
		if ((oldProgress != 2) && (newProgress == 2))
			disconnectPeers(null);
	}

	/**
	 * @see DeviceListener#onDeviceFound(RemoteDevice)
	 */
	@Override
	public final void onDeviceFound(RemoteDevice device) {
		try {
			// Failures are ignored so one bad device update does not reach the caller.
			DeviceCache.getInstance().updateDevice(BluetoothManager.getDriver(), device, null, null);
		} catch (Throwable ex) {
			// Quietly ignore
		}
	}

	/**
	 * @see DeviceListener#onNameChanged(RemoteDevice, String)
	 */
	@Override
	public final void onNameChanged(RemoteDevice device, String name) {
		try {
			DeviceCache.getInstance().updateDevice(BluetoothManager.getDriver(), device, name, null);
		} catch (Throwable ex) {
			// Quietly ignore
		}
	}

	/**
	 * @see DeviceListener#onDeviceClassChanged(RemoteDevice, DeviceClass)
	 */
	@Override
	public final void onDeviceClassChanged(RemoteDevice device, DeviceClass newClass) {
		try {
			DeviceCache.getInstance().updateDevice(BluetoothManager.getDriver(), device, null, newClass);
		} catch (Throwable ex) {
			// Quietly ignore
		}
	}

	/**
	 * @param active
	 *    Set to <code>true</code> to start listening, <code>false</code> to stop.
	 */
	public final void setListening(boolean active) {
		BluetoothAdapterApi parm;
		
		try {
			parm = BluetoothManager.getDriver();
			// Without a driver, nothing is registered or removed. Starting to listen also loads
			// the device cache.
			if (parm != null)
				if (active) {
					parm.addDeviceListener(this);
					parm.addProgressListener(this);
					DeviceCache.load(activity, parm);
				} else {
					parm.removeDeviceListener(this);
					parm.removeProgressListener(this);
				}
		} catch (Throwable ex) {
			// Quietly ignored
		}
	}
	
	/**
	 * Disconnects the pages left pending by <tt>disconnectPeers()</tt> once an
	 * operation on them has finished.
	 * 
	 * @param pages
	 *    Pages affected by the operation.
	 * @param lastOperation
	 *    Last operation that was being performed, if any.
	 */
	public final void onOperationFinished(Page[] pages, OperationType lastOperation) {
		LoadablePage page;
		TypedPreferences parms;
		
		// Nothing to do when finishing, with no pending pages, with no affected pages, or when the
		// finished operation was itself a disconnect.
		if (!activity.isFinishing() && !pendingDisconnects.isEmpty() && (pages != null) && (pages.length > 0) && (lastOperation != OperationType.OP_FILE_DISCONNECT)) {
			parms = new TypedPreferences();
			parms.put("graceful", true);
			for (Page ps : pages) {
				// remove() succeeds only for queued pages, so each queued page is handled once.
				// Pending pages not in this batch stay queued.
				if (pendingDisconnects.remove(ps)) 
					if (ps.getState() instanceof LoadablePage) {
						page = (LoadablePage)ps.getState();
						// Pages that are not both loading and ready leave the queue without being
						// disconnected.
						if (page.isRemote() && page.isReady())
							page.runTask(activity.getDelegate(), OperationType.OP_FILE_DISCONNECT, parms);
					}
			}
		}
	}
	
	/**
	 * Notifies the application that we need a tracking service.
	 */
	public final void register() {
		try {
			// The main group's hash code is the owner key for both init and release, so register()
			// and unregister() pair up.
			if (!BluetoothManager.isInUse(mainGroup.hashCode()))
				BluetoothManager.init(activity, mainGroup.hashCode());
		} catch (Throwable ex) {
			// Quietly ignore
		}
	}
	
	/**
	 * @see DeviceListener#onDeviceBonded(RemoteDevice)
	 */
	@Override
	public final void onDeviceBonded(RemoteDevice device) {
		// Bonding and removal both disconnect the pages bound to that device.
		disconnectPeers(device);
	}
	
	/**
	 * Notifies the application that we no longer need a tracking service.
	 */
	public final void unregister() {
		try {
			if (BluetoothManager.isInUse(mainGroup.hashCode()))
				BluetoothManager.release(activity, mainGroup.hashCode());
		} catch (Throwable ex) {
			// Quietly ignore
		}
	}
	
	/**
	 * @see DeviceListener#onDeviceRemoved(RemoteDevice)
	 */
	@Override
	public final void onDeviceRemoved(RemoteDevice device) {
		disconnectPeers(device);
	}

	@Override
	public final void onDone() {
		// NOP
	}
}
