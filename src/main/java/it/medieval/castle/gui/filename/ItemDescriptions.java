/*
 * Turns a Bluetooth device class into an icon and into readable type and detail strings.
 * iconResourceFor switches on the major class, then on the minor class or a bit field of it, to
 * pick a drawable id, which getIcon then loads. getTypeName and getDetail pick entries from string
 * arrays indexed by those same numbers. An index outside its array, or a major class with no
 * branch, yields the shared unknown-type string.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.DeviceClass;

public final class ItemDescriptions {    
    private final Resources resources;
    
    public ItemDescriptions(Context ctx) {
        resources = ctx.getResources();
    }
    
    /**
     * A null class, or a major class without a case such as 0 or 7, falls through to bt_dc_3; the
     * inner defaults catch unlisted minor values within a known major class.
     */
    public static final int iconResourceFor(DeviceClass deviceClass) {
        if (deviceClass != null) {
            switch (deviceClass.getMajorClass()) {
                case 1 :
                    switch (deviceClass.getMinorClass()) {
                        case 2 :
                            return R.drawable.bt_dc_25;
                        case 3 :
                            return R.drawable.bt_dc_17;
                        case 4 :
                            return R.drawable.bt_dc_8;
                        case 5 :
                            return R.drawable.bt_dc_18;
                        case 6 :
                            return R.drawable.bt_dc_28;
                        default : 
                            return R.drawable.bt_dc_4;
                    }
                case 2 :
                    switch (deviceClass.getMinorClass()) {
                        case 2 :
                            return R.drawable.bt_dc_2;
                        case 3 :
                            return R.drawable.bt_dc_26;
                        case 4 :
                        case 5 :
                            return R.drawable.bt_dc_15;
                        default :
                            return R.drawable.bt_dc_1;
                    }
                // Major class 3 ignores the minor value and always gets bt_dc_16.
                case 3 :
                    return R.drawable.bt_dc_16;
                case 4 :
                    switch (deviceClass.getMinorClass()) {
                        case 1 :
                        case 2 :
                        case 6 :
                            return R.drawable.bt_dc_9;
                        case 4 :
                            return R.drawable.bt_dc_14;
                        case 7 :
                        case 18 :
                            return R.drawable.bt_dc_28;
                        case 8 :
                        case 9 :
                        case 10 :
                            return R.drawable.bt_dc_20;
                        default :
                            return R.drawable.bt_dc_13;
                    }
                case 5 :
                    // Only the low four bits of the minor value pick the icon, so minor 0x21 and
                    // minor 0x01 both map to bt_dc_11.
                    switch (deviceClass.getMinorClass() & 0xf) {
                        case 1 :
                            return R.drawable.bt_dc_11;
                        case 2 :
                            return R.drawable.bt_dc_7;
                        case 3 :
                            return R.drawable.bt_dc_21;
                        case 4 :
                            return R.drawable.bt_dc_24;
                        case 5 :
                            return R.drawable.bt_dc_27;
                        default : 
                            return R.drawable.bt_dc_12;
                    }
                case 6 :
                    // The minor value is shifted right by two before matching. Minor 4 gives 1
                    // (bt_dc_5), 32 gives 8 (bt_dc_19) and 48 gives 12 (bt_dc_23); any other
                    // result, including minor values 0 to 3, gets bt_dc_10.
                    switch (deviceClass.getMinorClass() >>> 2) {
                        case 1 :
                            return R.drawable.bt_dc_5;
                        case 2 :
                            return R.drawable.bt_dc_0;
                        case 3 :
                            return R.drawable.bt_dc_6;
                        case 4 :
                            return R.drawable.bt_dc_22;
                        case 8 :
                            return R.drawable.bt_dc_19;
                        case 12 :
                            return R.drawable.bt_dc_23;
                        default : 
                            return R.drawable.bt_dc_10;
                    }
            }
        }
        return R.drawable.bt_dc_3;
    }
    
    public final Drawable getIcon(DeviceClass deviceClass) {
        return resources.getDrawable(iconResourceFor(deviceClass));
    }
    
    /**
     * Returns the array entry only when the array exists and idx lies in 0..length-1. A negative
     * or too large index, or a null array, gives the unknown-type string instead of throwing.
     */
    private final String pickOrDefault(String[] ss, int idx) {
        return ((ss != null) && (idx >= 0) && (idx < ss.length)) ? ss[idx] : resources.getString(R.string.type_unknown);
    }
    
    private final String[] getStringArray(int res) {
        return resources.getStringArray(res);
    }
    
    public final String getTypeName(DeviceClass deviceClass) {
        return pickOrDefault(getStringArray(R.array.major_DeviceClass_specs), deviceClass.getMajorClass());
    }
    
    public final String getDetail(DeviceClass deviceClass) {
        String ret;
        int mj = deviceClass.getMajorClass();
        int mn = deviceClass.getMinorClass();
        switch (mj) {
            case 1 : ret = pickOrDefault(getStringArray(R.array.computer_DeviceClass_specs), mn); break;
            case 2 : ret = pickOrDefault(getStringArray(R.array.phone_DeviceClass_specs), mn); break;
            // For LAN access the minor value is shifted right by three, so minor 8 selects entry 1
            // and minors 0 to 7 all select entry 0.
            case 3 : ret = pickOrDefault(getStringArray(R.array.lanaccess_DeviceClass_specs), mn >>> 3); break;
            case 4 : ret = pickOrDefault(getStringArray(R.array.audiovideo_DeviceClass_specs), mn); break;
            case 5 : {
                String[] typs = getStringArray(R.array.peripheral_DeviceClass_specs);
                String[] dscs = getStringArray(R.array.peripheral_DeviceClass_specs_detailed);
                // Bits 4 and 5 index the type prefix and the low four bits index the detail, so
                // minor 0x21 yields typs[2] followed by dscs[1].
                ret = String.valueOf(typs[(mn & 0x30) >> 4]) + pickOrDefault(dscs, mn & 0xf);
                break;
            }
            case 6 : {
                String[] mbrs = getStringArray(R.array.imaging_DeviceClass_specs);
                ret = "";
                // v walks the bits 4, 8, 16 and 32, which match mbrs[0] to mbrs[3]. For minor 20
                // (bits 4 and 16) the result is mbrs[0], a slash separator, then mbrs[2].
                for (int i = 0, v = 4; i < 4; i++, v <<= 1) 
                    if ((mn & v) == v)
                        ret += (ret.isEmpty() ? "" : " / ") + mbrs[i];
                // If no imaging bit is set the string stays empty, and it is then replaced by the
                // unknown-type text.
                if (ret.isEmpty())
                    ret = resources.getString(R.string.type_unknown);
                break;
            }
            default : ret = resources.getString(R.string.type_unknown); break;
        }
        return ret;
    }    
}
