/*
 * Reads app-wide settings and connected-device data to produce the LED blink flag and to decide
 * whether every connected device passes a firmware check.
 */
package app.ui;

import android.util.Log;

import app.ble.CapsuleBleDevice;
import com.telvotro.capsule360.MyApp;

public class LedUtils {

    public static long getLedBlinkValue() {
        long result;
        // Returns 1 when the stored status is "On" or is missing, since the default is "On". Any
        // other value gives 0.
        if(MyApp.getInstance().settingsStore.getString("SETTINGS_LED_BLINK_STATUS", "On").equals("On")) {
            result = 1;
            Log.d("LEDTAG", "1");
        } else {
            result = 0;
            Log.d("LEDTAG", "0");
        }
        return result;
    }

    public static boolean isFirmwareCompatible() {
        if(MyApp.getInstance().getDevices() == null) {
            return false;
        }
        // A single failing device makes the result false, while an empty device list gives true. A
        // device fails when its version code is below 116 or its name starts with any of the
        // listed prefixes.
        for(CapsuleBleDevice bleDevice: MyApp.getInstance().getDevices()) {
            int devVerCode = ByteUtils.parseVersionCode(bleDevice.getUserData().version);
            if (devVerCode < 116 || bleDevice.getName().startsWith("CAPSULESLIDER") || bleDevice.getName().startsWith("CAPSULESLIDER UPGRADE") || bleDevice.getName().startsWith("CAPSULESLIDERV2") || bleDevice.getName().startsWith("TELVOTRO SLIDERV2 UPGRADE")) {
                return false;
            }
        }
        return true;
    }
}
