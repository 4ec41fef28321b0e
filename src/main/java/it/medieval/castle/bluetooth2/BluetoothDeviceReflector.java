/*
 * Wraps the platform Bluetooth device class through reflection, so that the rest of the layer can
 * work with device objects passed around as plain Object values. The private constructor resolves
 * the class, its members, its static CREATOR and that creator's createFromParcel, and then opens a
 * preferences store. Only one instance is kept, in a static field that the synchronized initialize
 * creates and release clears. Each wrapper method invokes a cached Method on the given device and
 * rethrows any failure without declaring it. BluetoothLayer.initialize reads deviceClass from this
 * instance to build BluetoothConstants, which getBondState in turn relies on.
 */
package it.medieval.castle.bluetooth2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.ParcelUuid;

import it.medieval.castle.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This class is a wrapper for the BluetoothDevice Android API, version 2.
 */
final class BluetoothDeviceReflector {
	// The reflector static instance.
	private static BluetoothDeviceReflector instance = null;

	// Class properties.
	final Class deviceClass;
	/**
	 * Opened under the platform device class name in private mode, and assigned only after every
	 * reflective stage has succeeded.
	 */
	final SharedPreferences preferences;

	// Class methods.
	private final Constructor constructor;
	private final Method addressMethod;
	private final Method nameMethod;
	private final Method bluetoothClassMethod;
	private final Method bondStateMethod;
	private final Method serviceChannelMethod;
	private final Method uuidsMethod;
	private final Method fetchUuidsWithSdpMethod;
	private final Method cancelPairingUserInputMethod;
	private final Method createBondMethod;
	private final Method cancelBondProcessMethod;
	private final Method removeBondMethod;
	private final Method getTrustStateMethod;
	private final Method setPairingConfirmationMethod;
	private final Method setPasskeyMethod;
	private final Method setPinMethod;
	private final Method createRfcommSocketMethod;
	private final Method createInsecureRfcommSocketMethod;
	private final Method createRfcommSocketToServiceRecordMethod;
	private final Method createInsecureRfcommSocketToServiceRecordMethod;
	private final Method createFromParcelMethod;
	private final Method setTrustMethod;
	/**
	 * True when no boolean setTrust overload was found, in which case setTrustMethod, if not null,
	 * is the overload that takes a byte.
	 */
	private final boolean trustFlag;
	private final Class creatorClass;
	/**
	 * The value of the static CREATOR field on the device class; it is the target for
	 * createFromParcelMethod.
	 */
	private final Object creator;

	/**
	 * All lookups are required except those that no wrapper invokes and newer Android lacks
	 * (getServiceChannel, cancelPairingUserInput, getTrustState, setPasskey, setTrust), so a
	 * missing member fails construction.
	 * Each stage wraps its failure in an Exception whose message names the stage. Preferences are
	 * opened only after every lookup succeeded.
	 */
	private BluetoothDeviceReflector(final Context context)
	{
		// Initialize the Bluetooth device class and similar methods.
		try {
			// Load the Bluetooth device class.
			try {
				deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
				if (deviceClass == null)
					throw new Exception("NULL value returned.");
			} catch (Throwable t) {
				// The original throwable survives only as text inside the message, not as a cause,
				// so the stage prefix and reason string are all a caller gets.
				throw new Exception(
					"bt_api->version2->bt_device->constructor) " +
					"Can't correctly load the Bluetooth device class.\n\nReason:\n" +
					t.toString()
				);
			}
			try {
				// The constructor that takes a single String; any other constructor signature is
				// not considered.
				constructor = ReflectionUtils.findConstructor(deviceClass, new Class[]{String.class});
				
				addressMethod = ReflectionUtils.findMethod(deviceClass, true, "getAddress");
				nameMethod = ReflectionUtils.findMethod(deviceClass, true, "getName");
				bluetoothClassMethod = ReflectionUtils.findMethod(deviceClass, true, "getBluetoothClass");
				bondStateMethod = ReflectionUtils.findMethod(deviceClass, true, "getBondState");
				// Found by its ParcelUuid parameter type, which is why ParcelUuid is imported even
				// though no wrapper here builds one.
				serviceChannelMethod = ReflectionUtils.findMethod(deviceClass, false, "getServiceChannel", new Class[]{ParcelUuid.class});
				uuidsMethod = ReflectionUtils.findMethod(deviceClass, true, "getUuids");
				fetchUuidsWithSdpMethod = ReflectionUtils.findMethod(deviceClass, true, "fetchUuidsWithSdp");
				cancelPairingUserInputMethod = ReflectionUtils.findMethod(deviceClass, false, "cancelPairingUserInput");
				createBondMethod = ReflectionUtils.findMethod(deviceClass, true, "createBond");
				cancelBondProcessMethod = ReflectionUtils.findMethod(deviceClass, true, "cancelBondProcess");
				removeBondMethod = ReflectionUtils.findMethod(deviceClass, true, "removeBond");
				getTrustStateMethod = ReflectionUtils.findMethod(deviceClass, false, "getTrustState");
				setPairingConfirmationMethod = ReflectionUtils.findMethod(deviceClass, true, "setPairingConfirmation", new Class[]{boolean.class});
				setPasskeyMethod = ReflectionUtils.findMethod(deviceClass, false, "setPasskey", new Class[]{int.class});
				setPinMethod = ReflectionUtils.findMethod(deviceClass, true, "setPin", new Class[]{byte[].class});
				createRfcommSocketMethod = ReflectionUtils.findMethod(deviceClass, true, "createRfcommSocket", new Class[]{int.class});
				createInsecureRfcommSocketMethod = ReflectionUtils.findMethod(deviceClass, true, "createInsecureRfcommSocket", new Class[]{int.class});
				createRfcommSocketToServiceRecordMethod = ReflectionUtils.findMethod(deviceClass, true, "createRfcommSocketToServiceRecord", new Class[]{UUID.class});
				createInsecureRfcommSocketToServiceRecordMethod = ReflectionUtils.findMethod(deviceClass, true, "createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});
				
				// Fall back to the byte-based setTrust when the boolean one is missing.
				Method method = ReflectionUtils.findMethod(deviceClass, false, "setTrust", new Class[]{boolean.class});
				// Tries the boolean overload first and falls back to the byte one only when the
				// first lookup gives null; if neither is found, setTrustMethod ends up null while
				// trustFlag is true.
				boolean flag = (method == null);
				if (flag)
					method = ReflectionUtils.findMethod(deviceClass, false, "setTrust", new Class[]{byte.class});
				setTrustMethod = method;
				trustFlag = flag;
			} catch (Throwable t) {
				throw new Exception(
					"bt_api->version2->bt_device->constructor) " +
					"Can't correctly load the Bluetooth device methods.\n\nReason:\n" +
					t.toString()
				);
			}
			try {
				// CREATOR is static, so get is called with a null receiver; its runtime class, not
				// a declared interface, is what the next stage searches.
				creator = ReflectionUtils.findField(deviceClass, true, "CREATOR").get(null);
				creatorClass = creator.getClass();
			} catch (Throwable t) {
				throw new Exception(
					"bt_api->version2->bt_device->constructor) " +
					"Can't correctly load the Bluetooth device CREATOR instance and class.\n\nReason:\n" +
					t.toString()
				);
			}
			try {
				// This stage must run after creatorClass is set, because the lookup is made on the
				// creator's own class.
				createFromParcelMethod = ReflectionUtils.findMethod(creatorClass, true, "createFromParcel", new Class[]{Parcel.class});
			} catch (Throwable t) {
				throw new Exception(
					"bt_api->version2->bt_device->constructor) " +
					"Can't correctly load the Bluetooth device CREATOR methods.\n\nReason:\n" +
					t.toString()
				);
			}
		} catch (Throwable t) {
			// The stage exceptions are checked, and the constructor declares none, so sneakyThrow
			// lets them escape unchanged; writing throw before the call tells the compiler this
			// path never completes, which keeps the final fields definitely assigned.
			throw sneakyThrow(t);
		}
		
		// Load the shared configuration preferences.
		preferences = context.getSharedPreferences(
			"android.bluetooth.BluetoothDevice",
			Context.MODE_PRIVATE
		);
	}
	
	/**
	 * Initializes the BluetoothDeviceReflector reflection-based class wrapper.
	 * 
	 * @param context Context instance.
	 */
	public final static synchronized void initialize(final Context context) {
		// Repeated calls do nothing once an instance exists, so the context only matters on the
		// first successful call; if the constructor throws, instance stays null and a later call
		// tries again.
		if (instance == null) {
			instance = new BluetoothDeviceReflector(context);
		}
	}
	

	/**
	 * Returns true if the BluetoothDeviceReflector reflection-based class wrapper has been initialized.
	 * 
	 * @return boolean True if initialized.
	 */
	public final static synchronized boolean isInitialized() {
		return (instance != null);
	}
	
	/**
	 * Releases the BluetoothDeviceReflector reflection-based class wrapper instance.
	 */
	public final static synchronized void release() {
		// After this, a new initialize call repeats every lookup and reopens the preferences.
		if(instance != null)
			instance = null;
	}
	
	/**
	 * Gets the BluetoothDeviceReflector reflection-based class wrapper instance.
	 */
	public final static synchronized BluetoothDeviceReflector getInstance() {
		// Gives null before initialize or after release; BluetoothLayer.initialize dereferences
		// the result directly, so it must come after initialize here.
		return instance;
	}

	public final Object createInsecureSocketToServiceRecord(final Object device, final UUID uuid) {
		// The inner try singles out InvocationTargetException and throws whatever
		// ReflectionUtils.unwrapInvocationError returns in its place. The outer try rethrows that
		// result, or any other reflection error such as a device of the wrong class, without
		// declaring it.
		try {
			try {
				return createInsecureRfcommSocketToServiceRecordMethod.invoke(device, uuid);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final String getAddress(final Object device) {
		try {
			try {
				return (String)addressMethod.invoke(device);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final String getName(final Object device) {
		try {
			try {
				return (String)nameMethod.invoke(device);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final int getDeviceClass(final Object device) {
		try {
			try {
				// The raw value from getBluetoothClass is handed to BluetoothClassApi for
				// conversion to an int, so BluetoothClassApi must already have been created.
				return BluetoothClassApi.get().getDeviceClass(bluetoothClassMethod.invoke(device));
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final int getBondState(final Object device) {
		try {
			try {
				// The boxed platform bond state is unboxed and mapped by BluetoothConstants, which
				// BluetoothLayer.initialize creates only after all three reflectors exist.
				return BluetoothConstants.get().toBondStateCode((Integer)bondStateMethod.invoke(device));
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		// The cast to T is erased at run time, so any throwable, checked or not, is thrown as is;
		// the RuntimeException return type is never produced and only allows call sites to write
		// throw sneakyThrow(t).
		throw (T) t;
	}
}
