/*
 * Runs timed BLE scans and acts as the callbacks object of every device it creates. Scanner and
 * device events arrive on other threads, so each one is posted to the handler before it reaches
 * the listener; the results list and the timeout are handled only on that thread. A scan ends when
 * its posted timeout fires, which stops the scanner and reports everything collected.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telvotro.capsule360.DeviceState;

import java.util.ArrayList;
import java.util.List;

import app.gatt.GattNotification;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scans for devices, creates and connects a CapsuleBleDevice per chosen scan result, and hands
 * every scan and device event to the listener on the handler's thread.
 */
public class BleDeviceManager<T extends DeviceState> implements CapsuleDeviceCallbacks {
    private static final String TAG = "BleDeviceManager";
    private final Handler handler;
    private final BleEventListener listener;
    /**
     * Every result of the current scan in arrival order; a device that advertises repeatedly
     * appears many times.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Added on the handler's thread, where onScanTimeout reads the list.
            handler.post(() -> {
                results.add(result);
                listener.onScanResult(result);
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> batch) {
            handler.post(() -> {
                results.addAll(batch);
                listener.onBatchScanResults(batch);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; scanning stays true, so the timeout still ends the scan and reports the
            // results so far, often none.
            Log.e(TAG, "onScanFailed: " + errorCode);
        }
    };

    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending timeout.
     */
    private final Runnable stopAfterTimeout = this::onScanTimeout;

    public BleDeviceManager(Handler handler, BleEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public CapsuleBleDevice createDevice(Context context, ScanResult scanResult, T userData) {
        // The device reports back to this manager; connect starts at once, and success arrives
        // later through onConnected.
        CapsuleBleDevice device = new CapsuleBleDevice(context, this, userData);
        device.connect(scanResult);
        return device;
    }

    /**
     * Scans for durationMillis, then stops and reports every result seen.
     */
    public void startScan(Context context, long durationMillis) {
        // Restarting drops the running scan without onScanFinished and clears its results.
        if (scanning) {
            stopScanner();
        }
        results.clear();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // With no filters, every advertising device is reported.
        BluetoothLeScannerCompat.getScanner().startScan(null, settings, scanCallback);
        scanning = true;
        // Cancels an earlier scan's timeout so that it cannot stop this scan early.
        handler.removeCallbacks(stopAfterTimeout);
        handler.postDelayed(stopAfterTimeout, durationMillis);
    }

    public void stopScan(Context context) {
        // A manual stop never reports onScanFinished; only the timeout does.
        handler.removeCallbacks(stopAfterTimeout);
        if (scanning) {
            stopScanner();
        }
    }

    private void onScanTimeout() {
        if (scanning) {
            stopScanner();
            // A copy, so a later startScan that clears results leaves the listener's list intact.
            listener.onScanFinished(new ArrayList<>(results));
        }
    }

    private void stopScanner() {
        // Cleared first, so the scan counts as stopped even when stopScan throws.
        scanning = false;
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        } catch (IllegalStateException e) {
            Log.w(TAG, "stopScan: " + e.getMessage());
        }
    }

    @Override
    public void onConnected(final CapsuleBleDevice device) {
        handler.post(() -> listener.onDeviceConnected(device));
    }

    @Override
    public void onDisconnecting(CapsuleBleDevice device) {
        Log.i(TAG, "onDisconnecting: " + device.getAddress());
    }

    @Override
    public void onStateChanged(final CapsuleBleDevice device) {
        // Only a lost connection is forwarded; other state changes are dropped, and a new
        // connection is reported through onConnected.
        if (!device.isConnected()) {
            handler.post(() -> listener.onDeviceDisconnected(device));
        }
    }

    @Override
    public void onDataReceived(final CapsuleBleDevice device, final Data data) {
        // The bytes are wrapped on the callback's thread, before the post.
        final GattNotification notification = new GattNotification(data.getValue());
        handler.post(() -> listener.onCharacteristicNotified(device, notification));
    }
}
