/*
 * Declares the scan and device events a listener receives; BleEventListener implements all of them
 * as no-ops.
 */
package app.ble;

import java.util.List;

import app.gatt.GattNotification;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * BLE events the app hands to the screen on top.
 */
public interface BleListener {
    void onScanResult(ScanResult result);

    void onBatchScanResults(List<ScanResult> results);

    /**
     * The list may hold several results for one device, one for each advertisement seen.
     */
    void onScanFinished(List<ScanResult> results);

    void onDeviceConnected(CapsuleBleDevice device);

    void onDeviceDisconnected(CapsuleBleDevice device);

    void onDeviceFailed(CapsuleBleDevice device);

    void onCharacteristicNotified(CapsuleBleDevice device, GattNotification notification);
}
