package it.medieval.castle.bluetooth2;

import it.medieval.castle.bluetooth.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class acts as a "wrapper" for the internal "android.bluetooth.BluetoothAdapter" Android class, but using reflection.
 */
final class BluetoothAdapterApi {
 /* Private static variables, used to make this class singleton. */
  private static BluetoothAdapterApi instance = null;
  
 /* Actual BluetoothAdapterApi instance fields. */
  final Class adapterClass;
  /**
   * This is fixed at construction and every wrapper method invokes on it. Only destroy() followed
   * by create() fetches it again.
   */
  private final Object adapter;
  private final Field serviceField;
  /**
   * Each Method is resolved once in the constructor and reused. The wrappers cast results to
   * Boolean, Integer, String or Set, so a different return type fails with ClassCastException.
   */
  private final Method getStateMethod;
  private final Method isEnabledMethod;
  private final Method enableMethod;
  private final Method disableMethod;
  private final Method getAddressMethod;
  private final Method getNameMethod;
  private final Method setNameMethod;
  private final Method getScanModeMethod;
  private final Method setScanModeMethod;
  /**
   * This is the two-argument overload, used by setDiscoverable(int).
   */
  private final Method setScanModeWithDurationMethod;
  private final Method getDiscoverableTimeoutMethod;
  private final Method setDiscoverableTimeoutMethod;
  /**
   * The present form of the discoverable time (API 33 on), used when the two-int setScanMode is absent.
   */
  private final Method setDiscoverableDurationMethod;
  private final Method startDiscoveryMethod;
  private final Method cancelDiscoveryMethod;
  private final Method isDiscoveringMethod;
  private final Method getBondedDevicesMethod;
  private final Method getRemoteDeviceMethod;
  private final Method listenUsingRfcommOnMethod;
  private final Method listenUsingInsecureRfcommOnMethod;
  private final Method listenUsingRfcommWithServiceRecordMethod;
  private final Method listenUsingInsecureRfcommWithServiceRecordMethod;
  
 /* Bluetooth enabling-request flag. */
  final AtomicBoolean enableRequested;
  
 /** Hidden constructor. */
  private BluetoothAdapterApi() throws Throwable {
   /* Calls the super constructor and loads the required APIs. */
    super();

   /* Loads the Bluetooth adapter class. */
    try { adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
          if (adapterClass == null) throw(new Exception("NULL value returned."));
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly load the Bluetooth adapter class.\n\nReason:\n" + thr.toString()));
                                }

   /* Obtains the Bluetooth adapter. */
    try { adapter = ReflectionUtils.findMethod(adapterClass,true,"getDefaultAdapter").invoke(null);
          // getDefaultAdapter is static, so it is invoked with a null receiver. A null result
          // becomes an exception, so an instance never exists with a null adapter.
          if (adapter == null) throw(new Exception("NULL value returned."));
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly obtain the Bluetooth adapter instance: maybe Bluetooth is not supported?\n\nReason:\n" + thr.toString()));
                                } 

   /* Loads the field to the Bluetooth service. */
    try { serviceField          = ReflectionUtils.findField(adapterClass,true,"mService");
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly obtain the Bluetooth service instance.\n\nReason:\n" + thr.toString()));
                                } 

   /* Loads all the adapter APIs. */
    try { getStateMethod                                  = ReflectionUtils.findMethod(adapterClass,true,"getState");
          // All lookups share one try block, so a single missing method aborts the constructor and
          // create() never publishes an instance with only part of the methods resolved. The
          // message names the cause only through thr.toString().
          isEnabledMethod                                 = ReflectionUtils.findMethod(adapterClass,true,"isEnabled");
          enableMethod                                    = ReflectionUtils.findMethod(adapterClass,true,"enable");
          disableMethod                                   = ReflectionUtils.findMethod(adapterClass,true,"disable");
          getAddressMethod                                = ReflectionUtils.findMethod(adapterClass,true,"getAddress");
          getNameMethod                                   = ReflectionUtils.findMethod(adapterClass,true,"getName");
          setNameMethod                                   = ReflectionUtils.findMethod(adapterClass,true,"setName", String.class);
          getScanModeMethod                               = ReflectionUtils.findMethod(adapterClass,true,"getScanMode");
          setScanModeMethod                               = ReflectionUtils.findMethod(adapterClass,true,"setScanMode", int.class);
          // This uses the same name as the lookup above. The two overloads are told apart only by
          // the parameter list: one int for setScanMode(int), two ints for setDiscoverable(int).
          // Newer Android lacks the two-int setScanMode and setDiscoverableTimeout(int): they are optional,
          // and setDiscoverable(int) then uses setDiscoverableTimeout(Duration).
          setScanModeWithDurationMethod                   = ReflectionUtils.findMethod(adapterClass,false,"setScanMode", int.class, int.class);
          getDiscoverableTimeoutMethod                    = ReflectionUtils.findMethod(adapterClass,true,"getDiscoverableTimeout");
          setDiscoverableTimeoutMethod                    = ReflectionUtils.findMethod(adapterClass,false,"setDiscoverableTimeout", int.class);
          setDiscoverableDurationMethod                   = (setScanModeWithDurationMethod != null) ? null : ReflectionUtils.findMethod(adapterClass,true,"setDiscoverableTimeout", java.time.Duration.class);
          startDiscoveryMethod                            = ReflectionUtils.findMethod(adapterClass,true,"startDiscovery");
          cancelDiscoveryMethod                           = ReflectionUtils.findMethod(adapterClass,true,"cancelDiscovery");
          isDiscoveringMethod                             = ReflectionUtils.findMethod(adapterClass,true,"isDiscovering");
          getBondedDevicesMethod                          = ReflectionUtils.findMethod(adapterClass,true,"getBondedDevices");
          getRemoteDeviceMethod                           = ReflectionUtils.findMethod(adapterClass,true,"getRemoteDevice",String.class);
          listenUsingRfcommOnMethod                       = ReflectionUtils.findMethod(adapterClass,true,"listenUsingRfcommOn",int.class);
          listenUsingInsecureRfcommOnMethod               = ReflectionUtils.findMethod(adapterClass,true,"listenUsingInsecureRfcommOn",int.class);
          listenUsingRfcommWithServiceRecordMethod        = ReflectionUtils.findMethod(adapterClass,true,"listenUsingRfcommWithServiceRecord",String.class,UUID.class);          
          listenUsingInsecureRfcommWithServiceRecordMethod= ReflectionUtils.findMethod(adapterClass,true,"listenUsingInsecureRfcommWithServiceRecord",String.class,UUID.class);          
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_adapter->constructor) Can't correctly load the Bluetooth adapter methods.\n\nReason:\n" + thr.toString()));
                                } 
    
   /* An enabling-request flag is required to be managed. */
    enableRequested = new AtomicBoolean();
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
      // If the constructor throws, instance stays null and its exception propagates unchanged, so
      // a later create() tries again. Once created, further calls do nothing until destroy()
      // clears the instance.
      try { instance = new BluetoothAdapterApi();
          } catch (Throwable thr) { throw(rethrow(thr)); }
    }
  }
  
 /* Singleton destructor. */
  public final static synchronized void destroy() {
   /* The destruction of the inner manager is performed in a block, while the creation in... the opposite one. */
    if (instance != null) instance = null;
  }
  
 /* Singleton accessor. */
  public final static synchronized BluetoothAdapterApi get() {
   /* Does the job. */
    return(instance);
  }
  
 /** Implementation of the "setScanMode(int mode)" function. */
  public final boolean setScanMode(int mode) {
   /* Uses reflection to set the scan-mode. */
    try { try { final BluetoothConstants constants = BluetoothConstants.get();
                // The mode is a generic code (0 none, 1 connectable, 3 discoverable), translated
                // to the platform value first. BluetoothConstants must already be created, because
                // get() returns null otherwise and this line throws NullPointerException. An
                // InvocationTargetException is passed through unwrapInvocationError before being
                // thrown, and any other failure is rethrown unchanged.
                return(succeeded(setScanModeMethod.invoke(adapter,constants.fromScanModeCode(mode))));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "setName(String name)" function. */
  public final boolean setName(String name) {
   /* Uses reflection to set the name. */
    try { try { return(((Boolean)(setNameMethod.invoke(adapter,name))).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getRemoteDevice(String address)" function. */
  public final Object getRemoteDevice(String address) {
   /* Uses reflection to obtain the remote device object. */
    try { try { return(getRemoteDeviceMethod.invoke(adapter,address));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "setDiscoverable(int duration)" function. */
  public final boolean setDiscoverable(int duration) {
   /* Uses reflection to make the service discoverable (generic scan mode 3) for the specified amount of time. */
    try { try { final BluetoothConstants constants = BluetoothConstants.get();
                // Generic code 3 becomes scanModeConnectableDiscoverable. Duration goes to the
                // second int parameter unchanged, with no range check.
                if (setScanModeWithDurationMethod == null)
                  return(succeeded(setDiscoverableDurationMethod.invoke(adapter,java.time.Duration.ofSeconds(duration))) && setScanMode(3));
                return(((Boolean)(setScanModeWithDurationMethod.invoke(adapter,constants.fromScanModeCode(3),duration))).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getState()" function. */
  public final int getState() {
   /* Uses reflection to get the results carried by the "getState()" function. */
    try { try { return(BluetoothConstants.get().toStateCode(((Integer)getStateMethod.invoke(adapter)).intValue()));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "isEnabled()" function. */
  public final boolean isEnabled() {
   /* Uses reflection to get the results carried by the "isEnabled()" function. */
    try { try { return(((Boolean)isEnabledMethod.invoke(adapter)).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Retrieves the "enableRequested" flag. */
  public final boolean isEnableRequested() {
   /* Does the job. */
    return(enableRequested.get());
  }
  
 /** Implementation of the "enable()" function. */
  public final boolean enable() {
   /* Uses reflection to get the results carried by the "enable()" function. */
    try { try { final boolean result = ((Boolean)enableMethod.invoke(adapter)).booleanValue();
                // The flag is set only when the adapter accepts the request, and a false result
                // leaves it unchanged. It records the request, not the adapter state, which
                // isEnabled() and getState() query directly.
                if (result == true) enableRequested.set(true);
                return(result);
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "disable()" function. */
  public final boolean disable() {
   /* Uses reflection to get the results carried by the "disable()" function. */
    try { try { final boolean result = ((Boolean)disableMethod.invoke(adapter)).booleanValue();
                // This mirrors enable(): the flag is cleared only when disable is accepted, so a
                // refused disable keeps an earlier request recorded.
                if (result == true) enableRequested.set(false);
                return(result);
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getAddress()" function. */
  public final String getAddress() {
   /* Uses reflection to get the results carried by the "getAddress()" function. */
    try { try { return((String)getAddressMethod.invoke(adapter));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getName()" function. */
  public final String getName() {
   /* Uses reflection to get the results carried by the "getName()" function. */
    try { try { return((String)getNameMethod.invoke(adapter));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getScanMode()" function. */
  public final int getScanMode() {
   /* Uses reflection to get the results carried by the "getScanMode()" function. */
    try { try { return(BluetoothConstants.get().toScanModeCode(((Integer)getScanModeMethod.invoke(adapter)).intValue()));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "startDiscovery()" function. */
  public final boolean startDiscovery() {
   /* Uses reflection to get the results carried by the "startDiscovery()" function. */
    try { try { return(((Boolean)startDiscoveryMethod.invoke(adapter)).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "cancelDiscovery()" function. */
  public final boolean cancelDiscovery() {
   /* Uses reflection to get the results carried by the "cancelDiscovery()" function. */
    try { try { return(((Boolean)cancelDiscoveryMethod.invoke(adapter)).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "isDiscovering()" function. */
  public final boolean isDiscovering() {
   /* Uses reflection to get the results carried by the "isDiscovering()" function. */
    try { try { return(((Boolean)isDiscoveringMethod.invoke(adapter)).booleanValue());
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** Implementation of the "getBondedDevices()" function. */
  public final Set getBondedDevices() {
   /* Uses reflection to get the results carried by the "getBondedDevices()" function. */
    try { try { return((Set)getBondedDevicesMethod.invoke(adapter));
              } catch (InvocationTargetException ite) { throw(ReflectionUtils.unwrapInvocationError(ite));
                                                      }
        } catch (Throwable thr) { throw(rethrow(thr)); }
  }
  
 /** A setter's result: a boolean up to API 32, a status code (0 = success) from API 33 on. */
  private static boolean succeeded(Object result) {
    return((result instanceof Boolean) ? ((Boolean)result).booleanValue() : ((Integer)result).intValue() == 0);
  }

 /** Rethrows the specified throwable as it is, without having to declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable, checked or not, leaves
    // unchanged without a throws clause. The method never returns; the RuntimeException return
    // type only lets callers write throw(rethrow(thr)) so the compiler sees that path end.
    throw((T)thrown);
  }
}
