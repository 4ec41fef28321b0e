package it.medieval.castle.bluetooth2;

import android.os.Parcel;

import it.medieval.castle.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class acts as a "wrapper" for the internal "android.bluetooth.BluetoothClass" Android class, but using reflection.
 */
final class BluetoothClassApi {
 /* Private static variables, used to make this class singleton. */
  private static BluetoothClassApi instance = null;
  
 /* Actual BluetoothClassApi instance fields. */
  private final Class classType;
  /**
   * This is resolved for a BluetoothClass constructor taking a single int.
   */
  private final Constructor constructor;
  /**
   * getDeviceClass reads this with getInt. Its argument must be a BluetoothClass instance: null
   * throws NullPointerException, and an object of another type throws IllegalArgumentException.
   */
  private final Field classField;
  
 /* Additional vars for the "CREATOR" field of the BluetoothClass. */
  private final Object creator;
  private final Class creatorClass;
  private final Method createFromParcelMethod;
  
 /** Hidden constructor. */
  private BluetoothClassApi() throws Throwable {
   /* Calls the super constructor and loads the required APIs. */
    super();

   /* Loads the Bluetooth class class. */
    try { classType = Class.forName("android.bluetooth.BluetoothClass");
          if (classType == null) throw(new Exception("NULL value returned."));
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device class.\n\nReason:\n" + thr.toString()));
                                }
     
   /* Obtains the constructor and the fields of the class. */
    try { constructor = ReflectionUtils.findConstructor(classType,Integer.TYPE);
          classField   = ReflectionUtils.findField(classType,true,"mClass");
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device fields.\n\nReason:\n" + thr.toString()));
                                } 
    
   /* Obtains the "CREATOR" instance. */
    try { creator      = ReflectionUtils.findField(classType,true,"CREATOR").get(null);
          // CREATOR is static, so it is read with a null receiver. createFromParcel is looked up
          // on the runtime class of that object, not on the declared type of the field.
          creatorClass = creator.getClass();
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device CREATOR instance and class.\n\nReason:\n" + thr.toString()));
                                } 
    
   /* Obtains the CREATOR methods. */
    try { createFromParcelMethod = ReflectionUtils.findMethod(creatorClass,true,"createFromParcel",Parcel.class);
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_class->constructor) Can't correctly load the Bluetooth class-of-device CREATOR methods.\n\nReason:\n" + thr.toString()));
                                } 
  }
  
 /* "Is-Created" accessor. */
  public final static synchronized boolean isCreated() {
   /* Does the job. */
    return(instance != null);
  }
  
 /* Singleton constructor. */
  public final static synchronized void create() {
   /* The creation of the inner manager is performed in a block, while the destruction in... the opposite one. */
    if (instance == null) {
      // A failed constructor leaves instance null and propagates its exception unchanged, so
      // create() can be retried.
      try { instance = new BluetoothClassApi();
          } catch (Throwable thr) { throw(rethrow(thr)); }
    }
  }
  
 /* Singleton destructor. */
  public final static synchronized void destroy() {
   /* The destruction of the inner manager is performed in a block, while the creation in... the opposite one. */
    if (instance != null) instance = null;
  }
  
 /* Singleton accessor. */
  public final static synchronized BluetoothClassApi get() {
   /* Does the job. */
    return(instance);
  }
    
 /** Retrieves the class-of-device value (the "mClass" field) of the specified BluetoothClass object. */
  public final int getDeviceClass(Object deviceObject) throws IllegalAccessException {
   /* Does the job. */
    return(classField.getInt(deviceObject));
  }
  
 /** Rethrows the specified throwable as it is, without having to declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the throwable leaves as is. The return type only lets
    // callers write throw(rethrow(thr)).
    throw((T)thrown);
  }
}
