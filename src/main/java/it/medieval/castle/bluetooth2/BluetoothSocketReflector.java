/*
 * Resolves the platform Bluetooth socket class and its members through reflection, and offers
 * wrappers that call close, connect and the stream getters on a socket passed as a plain Object. A
 * single instance is created by the synchronized initialize, and getInstance returns it, or null
 * if initialize has not yet succeeded. Construction runs in three stages, for the class, its
 * methods and its fields, and each stage wraps its failure in an Exception whose message names the
 * stage. BluetoothLayer.initialize reads socketClass from this instance to create
 * BluetoothConstants, so this class must be initialized first.
 */
package it.medieval.castle.bluetooth2;

import it.medieval.castle.bluetooth.ReflectionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class BluetoothSocketReflector
{
	// The instance.
	private static BluetoothSocketReflector instance = null;
	
    // Class properties.
    final Class socketClass;
    	
    // Java-related fields and methods.
    private final Method connectMethod;
    private final Method closeMethod;
    private final Method getInputStreamMethod;
    private final Method getOutputStreamMethod;
    private final Method bindListenMethod;
    private final Method throwErrnoNativeMethod;
    private final Method getRemoteDeviceMethod;
    private final Field addressField;
    private final Field portField;
    
    /**
     * Stage exceptions are checked and this constructor declares none, so the outer catch rethrows
     * them through sneakyThrow; the throw keyword in front of the call lets the compiler treat the
     * final fields as assigned on every path that completes.
     */
    private BluetoothSocketReflector()
    {
    	// Initialize the BluetoothSocket class and related methods.
        try {
            // Get the class.
        	try {
	        	socketClass = Class.forName("android.bluetooth.BluetoothSocket");
	        	if(socketClass == null)
	        		throw new Exception("NULL value returned.");
        	} catch (Throwable t) {
        		throw new Exception(
        				"bt_api->version2->bt_socketclient->constructor) " +
        				"Can't correctly load the Bluetooth client socket class.\n\nReason:\n" +
        				t.toString()
        		);
        	}
        	
        	// Loads the class members.
        	try {
	        	// Methods.
        		closeMethod = ReflectionUtils.findMethod(socketClass, true, "close");
        		connectMethod = ReflectionUtils.findMethod(socketClass, true, "connect");
        		bindListenMethod = ReflectionUtils.findMethod(socketClass, true, "bindListen");
        		getRemoteDeviceMethod = ReflectionUtils.findMethod(socketClass, true, "getRemoteDevice");
        		getInputStreamMethod = ReflectionUtils.findMethod(socketClass, true, "getInputStream");
        		getOutputStreamMethod = ReflectionUtils.findMethod(socketClass, true, "getOutputStream");
        		// The only method here looked up with the flag set to false, so its absence does
        		// not fail this stage, unlike the other methods.
        		throwErrnoNativeMethod = ReflectionUtils.findMethod(socketClass, false, "throwErrnoNative",
        				new Class[] { int.class }
        		);
        	} catch (Throwable t) {
        		throw new Exception(
        				"bt_api->version2->bt_socketclient->constructor) " +
        				"Can't correctly load the Bluetooth client socket methods.\n\nReason:\n" +
        				t.toString()
        		);
        	}
        	
        	// Fields.
        	try {
        		// mPort is looked up with the flag set to false and mAddress with true, so only a
        		// missing mAddress fails the fields stage.
        		portField = ReflectionUtils.findField(socketClass, false, "mPort");
	        	addressField = ReflectionUtils.findField(socketClass, true, "mAddress");
        	} catch (Throwable t) {
        		throw new Exception(
        				"bt_api->version2->bt_socketclient->constructor) " +
        				"Can't correctly load the Bluetooth client socket fields.\n\nReason:\n" +
        				t.toString()
        		);
        	}
        } catch (Throwable t){
        	throw sneakyThrow(t);
        }
    }
    
	/**
	 * Returns true if the BluetoothSocketReflector reflection-based class wrapper has been initialized.
	 * 
	 * @return boolean True if initialized.
	 */
    public final static synchronized boolean isInitialized() {
    	return (instance != null);
    }
	
	/**
	 * Initializes the BluetoothSocketReflector reflection-based class wrapper.
	 */
	public final static synchronized void initialize() {
		// Does nothing once an instance exists; a constructor failure propagates to the caller and
		// leaves instance null, so BluetoothLayer.getLocalDevice will report that the layer is not
		// initialized.
		if (instance == null) {
			instance = new BluetoothSocketReflector();
		}
	}
	
	/**
	 * Gets the BluetoothSocketReflector reflection-based class wrapper instance.
	 */
	public final static synchronized BluetoothSocketReflector getInstance() {
		// Returns null until initialize succeeds, so callers must check the result or rely on
		// initialize having been called.
		return instance;
	}

	/**
	 * An InvocationTargetException is replaced by whatever ReflectionUtils.unwrapInvocationError
	 * returns. That result, or any other reflection failure such as a socket of the wrong class,
	 * is rethrown without being declared, so a checked exception can reach callers of close.
	 */
	public final void close(final Object socket) {
		try {
			try {
				closeMethod.invoke(socket);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final void connect(final Object socket) {
		try {
			try {
				connectMethod.invoke(socket);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * The invoked result is cast to InputStream, so a value of any other type fails with a
	 * ClassCastException, which the outer catch rethrows.
	 */
	public final InputStream getInputStream(final Object socket) {
		try {
			try {
				return (InputStream)getInputStreamMethod.invoke(socket);
			} catch (InvocationTargetException ex) {
				throw ReflectionUtils.unwrapInvocationError(ex);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final OutputStream getOutputStream(final Object socket) {
		try {
			try {
				return (OutputStream)getOutputStreamMethod.invoke(socket);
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
		// Erasure removes the cast to T, so the throwable passes through unchanged whatever its
		// type.
		throw (T) t;
	}
}
