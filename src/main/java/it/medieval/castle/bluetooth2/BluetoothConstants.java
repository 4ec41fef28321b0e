package it.medieval.castle.bluetooth2;

import it.medieval.castle.bluetooth.ReflectionUtils;

/**
 * This class contains all the constants used within the Bluetooth "wrapper". What have been decided to be considered as "constant" is everything that depends 
 * on the class, but does not (directly) depend on the object. 
 * The constants are read, via reflection, from:
 *       - android.bluetooth.BluetoothAdapter;
 *       - android.bluetooth.BluetoothDevice;
 *       - android.bluetooth.BluetoothSocket.
 */
final class BluetoothConstants {
 /* Private static variables, used to make this class singleton. */
  private static BluetoothConstants instance = null;
  
 /* List of the most-relevant constants which are used within this Bluetooth "wrapper" class. */
  // Generic Adapter constants.
  public final int adapterError;
  /**
   * These are platform values, and toStateCode maps them to generic codes. For example,
   * stateTurningOff becomes 3, and a value matching none of the four becomes -1.
   */
  public final int stateOff;
  public final int stateTurningOn;
  public final int stateOn;
  public final int stateTurningOff;
  public final int stateError;
  /**
   * fromScanModeCode and toScanModeCode translate these both ways against generic codes 0, 1 and
   * 3.
   */
  public final int scanModeNone;
  public final int scanModeConnectable;
  public final int scanModeConnectableDiscoverable;
  public final String actionDiscoveryFinished;
  public final String actionDiscoveryStarted;
  public final String actionLocalNameChanged;
  public final String actionRequestDiscoverable;
  public final String actionRequestEnable;
  public final String actionScanModeChanged;
  public final String actionStateChanged;
  public final String extraDiscoverableDuration;
  public final String extraLocalName;
  public final String extraPreviousScanMode;
  public final String extraPreviousState;
  public final String extraScanMode;
  public final String extraState;
  
  // Generic Device constants.
  public final int deviceError;
  /**
   * toBondStateCode checks only bondNone, bondBonded and bondBonding, giving 0, 1 and 2. It does
   * not check bondSuccess or deviceError.
   */
  public final int bondSuccess;
  public final int bondNone;
  public final int bondBonded;
  public final int bondBonding;
  /**
   * toPairingVariantCode does not check pairingVariantPin. It maps passkey, confirmation, consent
   * and display passkey to 1 through 4, and everything else to 0.
   */
  public final int pairingVariantPin;
  public final int pairingVariantConsent;
  public final int pairingVariantDisplayPasskey;
  public final int pairingVariantPasskey;
  public final int pairingVariantPasskeyConfirmation;
  public final String actionAclConnected;
  public final String actionAclDisconnected;
  public final String actionAclDisconnectRequested;
  public final String actionBondStateChanged;
  public final String actionClassChanged;
  public final String actionDisappeared;
  public final String actionFound;
  public final String actionNameChanged;
  public final String actionNameFailed;
  public final String actionPairingCancel;
  public final String actionPairingRequest;
  public final String actionUuid;
  public final String extraBondState;
  public final String extraClass;
  public final String extraDevice;
  public final String extraName;
  public final String extraPairingVariant;
  public final String extraPreviousBondState;
  public final String extraReason;
  public final String extraRssi;
  public final String extraUuid;
  /**
   * This holds the value of EXTRA_PASSKEY or, when that field is absent, EXTRA_PAIRING_KEY.
   */
  public final String extraPasskey;
  
  // Generic Socket constants (mostly, "socket types").
  public final int socketTypeRfcomm;
  public final int socketTypeL2cap;
  public final int socketTypeSco;
  public final int addressInUseError;
  
 /* "reservedRfcommChannels" vector. */
  public final int reservedRfcommChannels[];
  
 /** Hidden constructor. The classes has to be previously loaded by the invoking class. */
  private BluetoothConstants(Class adapterClass, Class deviceClass, Class socketClass) throws Throwable {
   /* Loads the adapter attributes. */
    try { adapterError                        = ReflectionUtils.getStaticInt   (adapterClass,"ERROR");
          // Each group shares one try block, so any missing adapter field aborts the constructor
          // with the adapter message. The device and socket groups below behave the same way.
          stateOff                            = ReflectionUtils.getStaticInt   (adapterClass,"STATE_OFF");
          stateTurningOn                      = ReflectionUtils.getStaticInt   (adapterClass,"STATE_TURNING_ON");
          stateOn                             = ReflectionUtils.getStaticInt   (adapterClass,"STATE_ON");
          stateTurningOff                     = ReflectionUtils.getStaticInt   (adapterClass,"STATE_TURNING_OFF");
          // stateError and adapterError both read the adapter's ERROR field, so they always hold
          // the same value.
          stateError                          = ReflectionUtils.getStaticInt   (adapterClass,"ERROR");
          
          scanModeNone                        = ReflectionUtils.getStaticInt   (adapterClass,"SCAN_MODE_NONE");
          scanModeConnectable                 = ReflectionUtils.getStaticInt   (adapterClass,"SCAN_MODE_CONNECTABLE");
          scanModeConnectableDiscoverable     = ReflectionUtils.getStaticInt   (adapterClass,"SCAN_MODE_CONNECTABLE_DISCOVERABLE");
          
          actionDiscoveryFinished             = ReflectionUtils.getStaticString(adapterClass,"ACTION_DISCOVERY_FINISHED");
          actionDiscoveryStarted              = ReflectionUtils.getStaticString(adapterClass,"ACTION_DISCOVERY_STARTED");
          actionLocalNameChanged              = ReflectionUtils.getStaticString(adapterClass,"ACTION_LOCAL_NAME_CHANGED");
          actionRequestDiscoverable           = ReflectionUtils.getStaticString(adapterClass,"ACTION_REQUEST_DISCOVERABLE");
          actionRequestEnable                 = ReflectionUtils.getStaticString(adapterClass,"ACTION_REQUEST_ENABLE");
          actionScanModeChanged               = ReflectionUtils.getStaticString(adapterClass,"ACTION_SCAN_MODE_CHANGED");
          actionStateChanged                  = ReflectionUtils.getStaticString(adapterClass,"ACTION_STATE_CHANGED");
          
          extraDiscoverableDuration           = ReflectionUtils.getStaticString(adapterClass,"EXTRA_DISCOVERABLE_DURATION");
          extraLocalName                      = ReflectionUtils.getStaticString(adapterClass,"EXTRA_LOCAL_NAME");
          extraPreviousScanMode               = ReflectionUtils.getStaticString(adapterClass,"EXTRA_PREVIOUS_SCAN_MODE");
          extraPreviousState                  = ReflectionUtils.getStaticString(adapterClass,"EXTRA_PREVIOUS_STATE");
          extraScanMode                       = ReflectionUtils.getStaticString(adapterClass,"EXTRA_SCAN_MODE");
          extraState                          = ReflectionUtils.getStaticString(adapterClass,"EXTRA_STATE");
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_constants->constructor) Can't correctly load the Bluetooth constants (adapter).\n\nReason:\n" + thr.toString()));
                                }
    
   /* Loads the device attributes. */
    try { deviceError                         = ReflectionUtils.getStaticInt   (deviceClass,"ERROR");
          bondSuccess                         = ReflectionUtils.getStaticInt   (deviceClass,"BOND_SUCCESS");
          bondNone                            = ReflectionUtils.getStaticInt   (deviceClass,"BOND_NONE");
          bondBonded                          = ReflectionUtils.getStaticInt   (deviceClass,"BOND_BONDED");
          bondBonding                         = ReflectionUtils.getStaticInt   (deviceClass,"BOND_BONDING");
          pairingVariantPin                   = ReflectionUtils.getStaticInt   (deviceClass,"PAIRING_VARIANT_PIN");
          pairingVariantConsent               = ReflectionUtils.getStaticInt   (deviceClass,"PAIRING_VARIANT_CONSENT");
          pairingVariantDisplayPasskey        = ReflectionUtils.getStaticInt   (deviceClass,"PAIRING_VARIANT_DISPLAY_PASSKEY");
          pairingVariantPasskey               = ReflectionUtils.getStaticInt   (deviceClass,"PAIRING_VARIANT_PASSKEY");
          pairingVariantPasskeyConfirmation   = ReflectionUtils.getStaticInt   (deviceClass,"PAIRING_VARIANT_PASSKEY_CONFIRMATION");
          
          actionAclConnected                  = ReflectionUtils.getStaticString(deviceClass,"ACTION_ACL_CONNECTED");
          actionAclDisconnected               = ReflectionUtils.getStaticString(deviceClass,"ACTION_ACL_DISCONNECTED");
          actionAclDisconnectRequested        = ReflectionUtils.getStaticString(deviceClass,"ACTION_ACL_DISCONNECT_REQUESTED");
          actionBondStateChanged              = ReflectionUtils.getStaticString(deviceClass,"ACTION_BOND_STATE_CHANGED");
          actionClassChanged                  = ReflectionUtils.getStaticString(deviceClass,"ACTION_CLASS_CHANGED");
          // Optional: newer Android lacks it, and it stays null then.
          final java.lang.reflect.Field disappeared = ReflectionUtils.findField(deviceClass,false,"ACTION_DISAPPEARED");
          actionDisappeared                   = (disappeared == null) ? null : (String) disappeared.get(null);
          actionFound                         = ReflectionUtils.getStaticString(deviceClass,"ACTION_FOUND");
          actionNameChanged                   = ReflectionUtils.getStaticString(deviceClass,"ACTION_NAME_CHANGED");
          actionNameFailed                    = ReflectionUtils.getStaticString(deviceClass,"ACTION_NAME_FAILED");
          actionPairingCancel                 = ReflectionUtils.getStaticString(deviceClass,"ACTION_PAIRING_CANCEL");
          actionPairingRequest                = ReflectionUtils.getStaticString(deviceClass,"ACTION_PAIRING_REQUEST");
          actionUuid                          = ReflectionUtils.getStaticString(deviceClass,"ACTION_UUID");
          
          extraBondState                      = ReflectionUtils.getStaticString(deviceClass,"EXTRA_BOND_STATE");
          extraClass                          = ReflectionUtils.getStaticString(deviceClass,"EXTRA_CLASS");
          extraDevice                         = ReflectionUtils.getStaticString(deviceClass,"EXTRA_DEVICE");
          extraName                           = ReflectionUtils.getStaticString(deviceClass,"EXTRA_NAME");
          extraPairingVariant                 = ReflectionUtils.getStaticString(deviceClass,"EXTRA_PAIRING_VARIANT");
          extraPreviousBondState              = ReflectionUtils.getStaticString(deviceClass,"EXTRA_PREVIOUS_BOND_STATE");
          extraReason                         = ReflectionUtils.getStaticString(deviceClass,"EXTRA_REASON");
          extraRssi                           = ReflectionUtils.getStaticString(deviceClass,"EXTRA_RSSI");
          extraUuid                           = ReflectionUtils.getStaticString(deviceClass,"EXTRA_UUID");
          
         /* Falls back to "EXTRA_PAIRING_KEY" when "EXTRA_PASSKEY" is not available. */
          String extraPaskey   = null;
          // If EXTRA_PASSKEY cannot be read, EXTRA_PAIRING_KEY is tried. Only when both fail does
          // the outer catch abort the device constants.
          try                   { extraPaskey = ReflectionUtils.getStaticString(deviceClass,"EXTRA_PASSKEY");
                                } catch (Throwable thr) { extraPaskey = ReflectionUtils.getStaticString(deviceClass,"EXTRA_PAIRING_KEY"); }
          // The local variable lets the final field be assigned exactly once, whichever name
          // succeeded.
          extraPasskey = extraPaskey;
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_constants->constructor) Can't correctly load the Bluetooth constants (device).\n\nReason:\n" + thr.toString()));
                                }
    
   /* Loads the socket attributes. */
    try { socketTypeRfcomm                    = ReflectionUtils.getStaticInt   (socketClass,"TYPE_RFCOMM");
          socketTypeL2cap                     = ReflectionUtils.getStaticInt   (socketClass,"TYPE_L2CAP");
          socketTypeSco                       = ReflectionUtils.getStaticInt   (socketClass,"TYPE_SCO");
          // This is read from the socket class like the socket types, so a missing EADDRINUSE
          // field also aborts construction.
          addressInUseError                   = ReflectionUtils.getStaticInt   (socketClass,"EADDRINUSE");
        } catch (Throwable thr) { throw(new Exception("bt_api->version2->bt_constants->constructor) Can't correctly load the Bluetooth constants (socket).\n\nReason:\n" + thr.toString()));
                                }
    
   /* The "reservedRfcommChannels" vector can be not existing. */
    int reservedRfcommChannels[] = null;
    try { Class classPicker = null;
          // getDeclaredClasses also returns non-public nested classes. The loop stops at the first
          // one whose simple name matches.
          Class innerClasses[] = adapterClass.getDeclaredClasses();
          for (Class cPick : innerClasses) {
           /* Checks if the inner class is the "RfcommChannelPicker" class. */
            if ("RfcommChannelPicker".equals(cPick.getSimpleName()) == true) { classPicker = cPick; break; }
          }
          // The field is static and read with a null receiver. Any failure here, including a value
          // that is not an int array, is swallowed by the catch below.
          if (classPicker != null) reservedRfcommChannels = (int[])ReflectionUtils.findField(classPicker,true,"RESERVED_RFCOMM_CHANNELS").get(null);
        } catch (Throwable ignored) {
         /* A missing vector is not an error. */
        }
    // This is never null: a missing picker class or field yields a zero-length array, so callers
    // can iterate without a null check.
    this.reservedRfcommChannels = (reservedRfcommChannels == null) ? (new int[0]) : reservedRfcommChannels;       
  }
  
 /* Singleton constructor. */
  public final static synchronized void create(Class adapterClass, Class deviceClass, Class socketClass) {
   /* Does the job. */
    if (instance == null) {
      // The caller must already have loaded the three classes. On failure instance stays null and
      // the constructor's exception propagates unchanged. Once an instance exists, later calls
      // ignore their arguments.
      try { instance = new BluetoothConstants(adapterClass,deviceClass,socketClass);
          } catch (Throwable thr) { throw(rethrow(thr)); }
    }
  }

 /* "Is-Created" accessor. */
  public final static synchronized boolean isCreated() {
   /* Does the job. */
    return(instance != null);
  }
  
 /* Singleton destructor. */
  public final static synchronized void destroy() {
   /* The destruction of the inner manager is performed in a block, while the creation in... the opposite one. */
    if (instance != null) instance = null;
  }
  
 /* Singleton accessor. */
  public final static synchronized BluetoothConstants get() {
   /* Does the job. */
    return(instance);
  }
  
 /** Translates the state code of the Bluetooth device (0 = off, 1 = turning on, 2 = on, 3 = turning off, -1 = error). */
  public final int toStateCode(int log) {
   /* Does the job. */
    return((log == stateOn) ? (2):
           ((log == stateOff) ? (0):
           ((log == stateTurningOn) ? (1) :
           ((log == stateTurningOff) ? (3): (-1)))));
  }
  
 /** Translates a specified "generic" scan mode code (0 = none, 1 = connectable, 3 = discoverable) of the Bluetooth device to a specific implementation code. */
  public final int fromScanModeCode(int log) {
   /* Does the job and returns. */
    switch (log) {
      // Generic scan codes are 0, 1 and 3. A 2 is not a valid input and falls to the default
      // branch.
      case 1                                       : return(scanModeConnectable);
      case 3                                       : return(scanModeConnectableDiscoverable);
      case 0                                       : return(scanModeNone);
      // Any unknown generic code, for example 2 or -1, returns the adapter's ERROR value. The
      // adapter wrapper then passes that value on as the mode.
      default                                      : return(stateError);
    }
  }
  
 /** Translates the scan mode code from a specific implementation code to a specified "generic" scan mode code (0 = none, 1 = connectable, 3 = discoverable, -1 = error). */
  public final int toScanModeCode(int log) {
   /* Uses plain and simple "if"s. */
    return((log == scanModeNone) ? (0):
           ((log == scanModeConnectable) ? (1):
           ((log == scanModeConnectableDiscoverable) ? (3): (-1))));
  }
  
 /** Translates the bond state code of the Bluetooth device (0 = not bonded, 1 = bonded, 2 = bonding, -1 = error). */
  public final int toBondStateCode(int log) {
   /* Does the job. */
    return((log == bondNone) ? (0):
           ((log == bondBonded) ? (1):
           ((log == bondBonding) ? (2): (-1))));
  }
  
 /** Translates the pairing-variant code of the Bluetooth device (1 = passkey, 2 = passkey confirmation, 3 = consent, 4 = display passkey, 0 = other). */
  public final int toPairingVariantCode(int log) {
   /* Does the job. */
    return((log == pairingVariantPasskey) ? (1):
           ((log == pairingVariantPasskeyConfirmation) ? (2):
           ((log == pairingVariantConsent) ? (3):
           ((log == pairingVariantDisplayPasskey) ? (4): 0))));
  }
  
 /** Rethrows the specified throwable as it is, without having to declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable leaves unchanged and the method
    // never returns normally.
    throw((T)thrown);
  }
}
