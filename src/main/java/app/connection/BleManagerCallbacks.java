/*
 * Declares connection, service-discovery and bonding callbacks. Each names the device by its
 * platform BluetoothDevice and passes connection and bond states as plain ints.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;

/**
 * Connection events of one BLE device, as CapsuleBleDevice receives them.
 */
public interface BleManagerCallbacks {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onConnectionStateChanged(BluetoothDevice device, int state);

    void onServicesDiscovered(BluetoothDevice device);

    void onBondStateChanged(BluetoothDevice device, int state);

    void onBondingRequired(BluetoothDevice device);
}
