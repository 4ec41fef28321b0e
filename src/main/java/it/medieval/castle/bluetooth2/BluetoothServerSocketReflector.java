/*
 * Resolves the platform Bluetooth server socket class and selected members of it through
 * reflection, and keeps them in a single instance created by the synchronized initialize.
 * Construction runs in two stages, the class first and then its members, and each stage turns a
 * failure into an Exception whose message names the stage. Nothing in this class ever sets
 * instance back to null.
 */
package it.medieval.castle.bluetooth2;

import it.medieval.castle.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class BluetoothServerSocketReflector
{
	// The instance.
	private static BluetoothServerSocketReflector instance = null;
	
    // Class properties.
    private final Class serverSocketClass;
    
    // Java-related fields and methods.
    private final Constructor constructor;
    private final Method acceptMethod;
    private final Method acceptWithTimeoutMethod;
    private final Method closeMethod;
    private final Field socketField;
    
    /**
     * The outer catch rethrows the stage exceptions through sneakyThrow, because this constructor
     * declares no checked exceptions; a failure therefore leaves instance null and makes
     * isInitialized return false.
     */
    private BluetoothServerSocketReflector()
    {
    	// Initialize the BluetoothServerSocket class and related methods.
        try {
            // Get the class.
        	try {
	        	serverSocketClass = Class.forName("android.bluetooth.BluetoothServerSocket");
	        	if(serverSocketClass == null)
	        		throw new Exception("NULL value returned.");
        	} catch (Throwable t) {
        		throw new Exception(
        				"bt_api->version2->bt_socketserver->constructor) " +
        				"Can't correctly load the Bluetooth server socket class.\n\nReason:\n" +
        				t.toString()
        		);
        	}
        	
        	// Loads the class members.
        	try {
	        	// Methods.
        		constructor = ReflectionUtils.findConstructor(serverSocketClass, new Class[] {
        	  		int.class,
        			boolean.class,
        			boolean.class,
        			int.class
        		});
        		// Both lookups use the same name, accept, and differ only in their parameter
        		// lists: one takes none and the other takes a single int.
        		acceptMethod = ReflectionUtils.findMethod(serverSocketClass, true, "accept");
        		acceptWithTimeoutMethod = ReflectionUtils.findMethod(serverSocketClass, true, "accept",
        				new Class[] { int.class }
        		);
        		closeMethod = ReflectionUtils.findMethod(serverSocketClass, true, "close");
        		
        		// Fields.
        		socketField = ReflectionUtils.findField(serverSocketClass, true, "mSocket");
        	} catch (Throwable t) {
        		// Any single missing member fails the whole stage, because every lookup here
        		// passes true.
        		throw new Exception(
        				"bt_api->version2->bt_socketserver->constructor) " +
        				"Can't correctly load the Bluetooth server socket methods.\n\nReason:\n" +
        				t.toString()
        		);
        	}
        } catch (Throwable t){
        	throw sneakyThrow(t);
        }
    }
    
	/**
	 * Returns true if the BluetoothServerSocketReflector reflection-based class wrapper has been initialized.
	 * 
	 * @return boolean True if initialized.
	 */
    public final static synchronized boolean isInitialized() {
    	return (instance != null);
    }
	
	/**
	 * Initializes the BluetoothServerSocketReflector reflection-based class wrapper.
	 */
	public final static synchronized void initialize() {
		// If construction throws, the exception reaches the caller of initialize and a later call
		// can try again.
		if (instance == null) {
			instance = new BluetoothServerSocketReflector();
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
