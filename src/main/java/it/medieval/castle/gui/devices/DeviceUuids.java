package it.medieval.castle.gui.devices;

import it.medieval.castle.bluetooth.BluetoothDeviceInfo;
import it.medieval.castle.bluetooth.MacAddressValidator;

import java.util.UUID;

/**
 * Derives {@link UUID} values from device MAC addresses and
 * 32-bit channel numbers.
 */public final class DeviceUuids {
    
    /**
     * Gets a {@link UUID} for this device according to its
     * MAC address and a 32-bit unsigned integer channel.
     * @param device a {@link BluetoothDeviceInfo} object, from which the UUID will be derived.
     * @param channel a 32-bit unsigned integer channel.
     * @return a {@link java.util.UUID} derived from the device's MAC address and the channel,
     * or null if the address isn't valid or any error occurs.
     */
    public final static UUID uuidOf (final BluetoothDeviceInfo device, final int channel) {
        
        // Any failure, including a null device, gives null instead of an exception.
        UUID uuid = null;
        
        // Try to generate a UUID which is tied to the device's MAC address
        try     { uuid = DeviceUuids.parseUuid (device.getAddress (), channel); }
        
        // In any error, return no UUID
        catch (final Throwable th) { /* NULL */ }
        
        // Return the UUID
        return uuid;
    }
    
    /**
     * Builds the UUID for the given MAC address and channel.<br />
     * The hexadecimal digits of a valid MAC address must be exactly 12;
     * their value becomes the least significant 64 bits of the UUID.<br />
     * The most significant 64 bits hold the constant 0x16C6131F in
     * their upper 32 bits and the unsigned channel in their lower 32 bits.
     * @param address the MAC address for which a UUID should be obtained
     * @param channel a 32-bit unsigned integer channel.
     * @return a UUID which derives from the device MAC address and its channel ID,
     * or null if the address isn't valid.
     */
    private final static UUID parseUuid (final String address, final int channel) {
        
        long   mac;
        String digits;
        StringBuilder builder;
        
        // UUID to be returned
        UUID uuid = null;
        
        // Try to create the UUID
        try {
            
            // Default to an invalid MAC address
            mac = -1L;
            // Only addresses accepted by MacAddressValidator are parsed. Any other address leaves
            // mac at -1 and returns null.
            if (MacAddressValidator.isValidMacAddress (address)) {
                
                // Append only hexadecimal digits
                builder = new StringBuilder ();
                for (int i=0; i < address.length ();++i) {
                    // Separators are dropped and only hex digits kept, e.g. "00:11:22:33:44:55"
                    // becomes "001122334455".
                    if (Character.digit (address.charAt (i), 16) != -1) {
                        builder.append (address.charAt (i));
                    }
                }
                digits = builder.toString ();
                
                // If the length is valid
                if (digits.length () == 12) {
            
                    // Analyze the address
                    mac = Long.parseLong (digits, 16);
                }
            }
            
            // If the address has been found valid
            if (mac != -1L) {
                
                // Return the UUID
                uuid = new UUID (0x16C6131F00000000L | (channel & 0xFFFFFFFFL), mac);
            }
        }
        
        // On errors, return a NULL UUID
        catch (final Throwable th) { /* NULL */ }
        
        // Return the UUID
        return uuid;
    }
}
