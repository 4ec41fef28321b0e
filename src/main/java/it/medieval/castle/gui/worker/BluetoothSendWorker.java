/*
 * Sends the items gathered by SendIntentTask, one after another, over the Bluetooth connection
 * passed in the bt_client parameter. Each item's stream is copied in 16 KB chunks into an output
 * stream opened on that connection. Per-file totals feed a ProgressTracker, and state, item count,
 * current name and data statistics are published as it goes. Whatever the outcome, the connection
 * is disconnected and its device socket closed. onFinished and onError both show a notice and then
 * finish the first page.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothSocket;
import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.sendoptions.SendOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

final class BluetoothSendWorker extends SendIntentTask {
	
	// Custom parameters
	private final SendOptions bluetoothOptions;
	/**
	 * Connection every item is written to; null when the bt_client parameter was missing or of
	 * another type.
	 */
	private final GenericConnection client;
	
	// Constructor
	BluetoothSendWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);

		// Options and parameters
		this.bluetoothOptions = SendOptions.load(this.getFirstAmbient(), "bluetooth");
		// A null client is not rejected here; runInBackground reports it as a failure before any
		// send work starts.
		this.client = (params != null && params.get("bt_client") instanceof GenericConnection) ? (GenericConnection)params.get("bt_client") : null;
	}
	
	// Get lengths
	private final static long[] getSizes(ArrayList<TransferItem> items) {
		TransferItem item;
		long[] sizes;
		
		// Initialize
		if (items == null)
			return null;
		// One entry per item in list order, -1 for a null item, so the tracker's totals line up
		// with the loop's items; a null list yields null.
		sizes = new long[items.size()];
		
		// Get sizes
		for (int i = 0; i < sizes.length; i++) {
			item = items.get(i);
			sizes[i] = (item == null) ? -1L : item.size;
		}
		
		return sizes;
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		final byte[] buffer = new byte[16384];
		final TypedPreferences update = new TypedPreferences();
		final ArrayList<TransferItem> inputItems;
		final ProgressTracker progressor;
		BluetoothSocket device = null;
		InputStream input = null;
		OutputStream output = null;
		String fileName;
		String mimeType;
		
		// Test
		try {
			// Checked before super.runInBackground, so a missing connection fails without starting
			// the base task's work.
			if (client == null)
				throw new Exception("OPP client is null or wrong (parameter).");
			
			// Start
			super.runInBackground(params);
			
			// Report state
			inputItems = super.collectItems();
			// An empty or null collection is treated as a failure, not as a successful send of
			// nothing.
			if (inputItems == null || inputItems.isEmpty()) throw new Exception("No input items to send.");
			update.put("state", 0);
			update.put("counter_tot", inputItems.size());
			publishPartial(update, true);
			
			// Initialize
			progressor = new ProgressTracker(getSizes(inputItems));
			
			// Run
			for (TransferItem item : inputItems) {
				
				// Check
				if (this.isReusable()) break;
				update.put("file_source", item.sourceName);
				publishPartial(update, true);
				
				// Copy
				if ((input = this.openItemStream(item)) == null) {
					// An item whose stream cannot be opened is skipped, but the tracker still
					// advances so later items keep their own sizes.
					progressor.advance();
					continue;
				}
				try {
					
					// Names
					fileName = FileItem.encodeSlashes(item.sourceName);
					// The MIME type is sent only when the bluetooth send options enable it;
					// otherwise the connection gets null.
					mimeType = (bluetoothOptions.mimeEnabled) ? item.mimeType : null;
					// With aextEnabled set, a ".png" suffix is appended to every name; the
					// destination is then opened with the size narrowed to int (-1 when unknown)
					// and the normalized folder path wrapped in a marker, or null when the path is
					// blank.
					if (bluetoothOptions.aextEnabled)
						fileName += ".png";
					
					// Create destination item
					output = this.client.openOutputStream(fileName, mimeType, (int)item.size, item.lastModified,
						VfsPath.isBlank(item.folderPath) ? null : String.format("{path>%s<htap}", VfsPath.normalize(item.folderPath)));
					// Copies until end of stream (a read of zero or less) or until isReusable()
					// turns true, which also ends the outer loop.
					while (!this.isReusable()) {
						
						// Read data and write data into target file
						progressor.start();
						final int read = input.read(buffer);
						if (read <= 0) break;
						output.write(buffer, 0, read);
						
						// Report result
						progressor.addProgress(read);
						update.put("data_stat", progressor.snapshot());
						// The tracker is reset only when publishPartial returns true for this
						// unforced update.
						if (publishPartial(update, false))
							progressor.reset();
					}
				} finally {
					// Both streams are closed per item even when a write throws, before the error
					// leaves the loop.
					UiUtils.closeStream(output);
					UiUtils.closeStream(input);
				}
				
				// Increment
				progressor.advance();
			}
			// Notify change
			update.put("state", 1);
			// State 1 is published only after every item was handled without an exception.
			publishPartial(update, true);
			
			// Done (auto-close)
			return null;
		} catch (Throwable exc) {
			// Failures are returned, not thrown; null means success and is what onFinished tests.
			return exc;
		} finally {
			// Runs on every path; the device is fetched before disconnecting, and each step sits
			// in its own try so one failure cannot skip the others.
			try { device = client.getDevice(); } catch (Throwable exc) {}
			try { client.disconnect(); } catch (Throwable exc) {}
			UiUtils.closeStream(device);
		}
	}
	
	@Override
	protected final void onFinished(final Throwable result) {
		
		// Result
		if (result != null)
			showErrorNotice(R.string.wr_bt_send_failed, result);
		else showNotice(R.string.wr_bt_send_ok, R.drawable.ic_static_ok);
		
		// Finish activity
		getFirstAmbient().finish();
		// The first page is finished before the base class handles the result.
		super.onFinished(result);
	}

	@Override
	protected final void onError(final Throwable result) {
		
		// Error
		showNotice(R.string.wr_bt_send_err, R.drawable.ic_static_err);
		
		// Finish activity
		getFirstAmbient().finish();
		super.onError(result);
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		if (!this.containsTarget(ambient)) return null;
		// Pages the task does not target get no dialog.
		return OptionPairIconDialog.newInstance(taskId, ambient, this.getPendingProgress(ambient));
	}
}
