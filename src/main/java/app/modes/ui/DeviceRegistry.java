/*
 * Tracks connected devices in a list that is changed only by tasks posted to the handler, so calls
 * from any thread apply one at a time in posting order.
 */
package app.modes.ui;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.ble.CapsuleBleDevice;

/**
 * Keeps the devices that are connected; changes are made on the handler's thread.
 */
public class DeviceRegistry {
    private final Handler handler;
    private final List<CapsuleBleDevice> devices = new ArrayList<>();

    public DeviceRegistry(Handler handler) {
        this.handler = handler;
    }

    public void register(final CapsuleBleDevice device) {
        handler.post(() -> {
            // A device registered twice is kept once.
            if (!devices.contains(device)) devices.add(device);
        });
    }

    public void unregister(final CapsuleBleDevice device) {
        handler.post(() -> devices.remove(device));
    }
}
