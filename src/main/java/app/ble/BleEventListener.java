/*
 * Gives every BleListener event an empty body, so a screen subclasses it and overrides only the
 * events it handles; BleDeviceManager delivers them on its handler's thread.
 */
package app.ble;

import java.util.List;

import app.gatt.GattNotification;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * BLE events the manager hands to the app; every method does nothing unless overridden.
 */
public abstract class BleEventListener implements BleListener {
    @Override
    public void onScanResult(ScanResult result) {
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }

    /**
     * Arrives once for each scan that runs out its time, with a copy of everything that scan
     * collected.
     */
    @Override
    public void onScanFinished(List<ScanResult> results) {
    }

    @Override
    public void onDeviceConnected(CapsuleBleDevice device) {
    }

    @Override
    public void onDeviceDisconnected(CapsuleBleDevice device) {
    }

    @Override
    public void onDeviceFailed(CapsuleBleDevice device) {
    }

    @Override
    public void onCharacteristicNotified(CapsuleBleDevice device, GattNotification notification) {
    }
}
