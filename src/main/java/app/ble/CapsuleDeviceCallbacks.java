/*
 * Declares events a device reports to its creator; BleDeviceManager implements them and relays
 * most of them to its listener.
 */
package app.ble;

import no.nordicsemi.android.ble.data.Data;

/**
 * Events a CapsuleBleDevice hands to its manager.
 */
public interface CapsuleDeviceCallbacks {
    void onConnected(CapsuleBleDevice device);

    void onDisconnecting(CapsuleBleDevice device);

    void onStateChanged(CapsuleBleDevice device);

    void onDataReceived(CapsuleBleDevice device, Data data);
}
