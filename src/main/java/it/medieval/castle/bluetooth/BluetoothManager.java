package it.medieval.castle.bluetooth;

import android.content.Context;
import android.util.SparseIntArray;

import it.medieval.castle.bluetooth2.BluetoothLayer;

/**
 * Manages the reference-counted initialization of the Bluetooth library
 */
@SuppressWarnings("all")
public final class BluetoothManager {
	/**
	 * 0 means not yet probed; detectVersion caches 1 or 2 here.
	 */
	private static int detectedVersion = 0;
	private static boolean initialized = false;
	/**
	 * Reference count per caller id; SparseIntArray.get returns 0 for ids never seen.
	 */
	private static final SparseIntArray refCounts = new SparseIntArray();
	private static Exception lastError = null;
	
	private static final String describeId(Integer id) {
		return (id != null) ? Integer.toHexString(id.intValue()) : "(null)";
	}
	
	/**
	 * @return {@code true} if an error occurred during the last initialization attempt 
	 * of the Bluetooth library
	 * @see #getLastError()
	 */
	public static final boolean hasError() {
		return (getLastError() != null);
	}
	
	/**
	 * @param id the identifier of a querier of the library
	 * @return {@code true} if the given caller is actually IN USE to the library, 
	 * that is if it has previously called {@code init()} and has not called a correcting 
	 * number of {@code release()} (see also: {@link #init(Context, int)} and 
	 * {@link #release(Context, int)})
	 */
	public static final synchronized boolean isInUse(int id) {
		return (initialized && refCounts.get(id) > 0);
	}
	
	/**
	 * Initializes the Bluetooth hardware. Must be called before trying to use ANY Bluetooth resources. 
	 * Nested calls must be balanced with release() calls.
	 * 
	 * @param id the identifier of the caller, used to count its references
	 * @return {@code true} if the hardware was successfully initialized!
	 */
	public static final synchronized boolean init(Context context, 
								    			  int id) {
		// ex ends as null on success and is stored in lastError on every call, so a successful
		// init clears an earlier error.
		Exception ex;
		
		if (!initialized) {
			// Only version 2 can initialize; any other value becomes an error rethrown to the
			// caller.
			switch (detectVersion()) {
			case 2:
				try {
					// API 2.0
					BluetoothLayer.initialize(context);
					initialized = true;
					// The first successful caller starts at 1; ids arriving later start from 0 in
					// the branch below.
					refCounts.put(id, 1);
					new StringBuilder(describeId(Integer.valueOf(id)))
							.append(" - Bluetooth library initialized!")
							.toString();
				} catch (Exception exx) {
					ex = exx;
					break;
				}
				
				// no error occurred
				ex = null;
				break;
			
			default:
				// not detected, probably the API is not existing
				ex = new Exception("Method not detected.");
				break;
			}
		} else {
			// A new id reads 0 here, so its first init records 1.
			final int count = refCounts.get(id) + 1;
			refCounts.put(id, count);
			
			// log message, built but not emitted
			new StringBuilder(describeId(Integer.valueOf(id)))
					.append(" - Bluetooth library initialized: ")
					.append(Integer.toString(count))
					.toString();
			
			// no error occurred
			ex = null;
		}
		
		// stash result so caller can read it at any time
		if ((lastError = ex) != null) {
			// only when an error occurred
			throw rethrow(ex);
		}
		
		// all done
		return initialized;
	}
	
	/**
	 * If an error occurred, return the last known error 
	 * (use {@link BluetoothManager#hasError()} to know if something went wrong or not)
	 * @return the last known error (can be {@code null})
	 */
	public static final synchronized Exception getLastError() {
		return lastError;
	}
	
	/**
	 * Releases the caller's reference to the Bluetooth library, destroying it
	 * when no more references are left. Has to be called once for every init() call previously placed.
	 */
	public static final synchronized void release(Context context, 
			 				  				      int id) {
		if (initialized) {
			// calculate active references
			final int count = refCounts.get(id) - 1;
			if (count > 0) {
				refCounts.put(id, count);
			} else {
				refCounts.delete(id);
			}
			
			// if there are no more references, free the library
			if (refCounts.size() <= 0) {
				switch (detectVersion()) {
				case 2:
					// API 2.0
					BluetoothLayer.release(context);
					initialized = false;
					new StringBuilder(describeId(Integer.valueOf(id)))
							.append(" - Bluetooth library destroyed.")
							.toString();
					break;
						
				// If the version is not 2 the error escapes unchecked and initialized stays true.
				default:
					// not detected, probably the API is not existing
					throw rethrow(new Exception("Method not detected."));
				}
			} else {
				// log message, built but not emitted
				new StringBuilder(describeId(Integer.valueOf(id)))
						.append(" - Bluetooth library destroyed: ")
						.append(Integer.toString(count))
						.toString();
			}
		} else {
			new StringBuilder(describeId(Integer.valueOf(id)))
					.append(" - Bluetooth library destroyed.")
					.toString();
		}
	}
	
	/**
	 * @return {@code true} if the Bluetooth hardware has been already initialized (and ready for use)
	 */
	public static final synchronized boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * @return the {@link BluetoothAdapterApi} object which describes the Bluetooth hardware in use (if any)
	 */
	public static final BluetoothAdapterApi getDriver() {
		BluetoothAdapterApi adapter;
		
		// load the API instance
		if (isInitialized()) {
			switch (detectVersion()) {
			case 2:
				// API 2.0
				adapter = BluetoothLayer.getLocalDevice();
				break;
			default:
				// unknown API version
				adapter = null;
				break;
			}
		} else {
			// Calling before init throws an unchecked exception; null is returned only for an
			// unknown version while initialized.
			throw rethrow(new Exception("bt_api->BluetoothHardware) Bluetooth layer is not initialized!"));
		}
		
		return adapter;
	}
	
	private static final synchronized int detectVersion() {		
		// Set to 1 before probing so the probe runs at most once, even when it fails.
		if (detectedVersion == 0) {
			// default to the minimum supported version
			detectedVersion = 1;
			
			// required components for the 2.0 API to be correctly detected
			boolean rc;
			try {
				// Class.forName throws instead of returning null, so a missing class reaches the
				// catch and leaves the version at 1.
				rc = (Class.forName("android.os.ParcelUuid") != null) &&
					 (Class.forName("android.bluetooth.IBluetooth") != null) &&
				     (Class.forName("android.bluetooth.BluetoothAdapter") != null) && 
			    	 (Class.forName("android.bluetooth.BluetoothDevice") != null) && 
			    	 (Class.forName("android.bluetooth.BluetoothClass") != null) && 
			    	 (Class.forName("android.bluetooth.BluetoothSocket") != null) && 
			    	 (Class.forName("android.bluetooth.BluetoothServerSocket") != null);
			} catch (Throwable ex) {
				// class loading sometimes throws its own kind of strange errors
				rc = false;
			}
			if (rc) {
				detectedVersion = 2;
			}
		}
		
		return detectedVersion;
	}
	
	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so a checked exception passes through undeclared. The return type
		// lets callers write throw rethrow(...) to end the branch.
		throw (T) thrown;
	}
}
