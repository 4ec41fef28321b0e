package it.medieval.castle.bluetooth2;

import android.content.Context;

public final class BluetoothLayer
{
	/**
	 * Gets the local Bluetooth device instance (accessor singleton).
	 * 
	 * @return The local device instance.
	 */
	public final static it.medieval.castle.bluetooth.BluetoothAdapterApi getLocalDevice()
	{
		// Check if the Bluetooth layer is already initialized;
		// it is a precondition to use this method.
		try {
			// All seven singletons must exist. Because release clears the device reflector, this
			// throws after release until initialize runs again.
			if (
				CallbackReceiver.isRegistered() == false ||
				BluetoothAdapterApi.isCreated() == false ||
				BluetoothDeviceReflector.isInitialized() == false ||
				BluetoothClassApi.isCreated() == false ||
				BluetoothSocketReflector.isInitialized() == false ||
				BluetoothServerSocketReflector.isInitialized() == false ||
				BluetoothConstants.isCreated() == false
			)
				throw new Exception(
					"bt_api->version2->version2Allocator->getLocalDevice) " +
					"Bluetooth layer is not initialized!"
				);
			
			// Else return the local device singleton.
			return LocalDeviceImpl.getInstance();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Order matters: BluetoothConstants needs the adapter, device and socket classes, so it is
	 * created after their wrappers. The receiver is registered last. If a step throws, earlier
	 * singletons stay created; the reflectors skip themselves on a retry.
	 */
	public final static void initialize(final Context context) {
		// Create the BluetoothAdapter reflection-based class wrapper singleton.
		BluetoothAdapterApi.create();
		
		// Create the BluetoothDevice reflection-based class wrapper singleton.
		BluetoothDeviceReflector.initialize(context);
		
		// Create the BluetoothClassApi adapter.
		BluetoothClassApi.create();
		
		// Initialize the BluetoothSocket reflection-based class wrapper.
		BluetoothSocketReflector.initialize();
		
		// Initialize the BluetoothServerSocket reflection-based class wrapper.
		BluetoothServerSocketReflector.initialize();
		
		// Create the BluetoothConstants adapter.
		BluetoothConstants.create(
			BluetoothAdapterApi.get().adapterClass,
			BluetoothDeviceReflector.getInstance().deviceClass,
			BluetoothSocketReflector.getInstance().socketClass
		);
		
		// Register the system callback receiver.
		CallbackReceiver.register(context);
	}
	
	/**
	 * The socket and server-socket reflectors are not released and keep their instances.
	 */
	public final static void release(final Context context) {
		// Unregister the system callback receiver.
		CallbackReceiver.unregister(context);
		
		// Destroy the BluetoothAdapter reflection-based class wrapper singleton.
		BluetoothAdapterApi.destroy();
		
		// Release the BluetoothDevice reflection-based class wrapper.
		BluetoothDeviceReflector.release();
		
		// Release the BluetoothClassApi adapter.
		BluetoothClassApi.destroy();
		
		// Release the BluetoothConstants adapter.
		BluetoothConstants.destroy();
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
