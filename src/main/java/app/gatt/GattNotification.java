/*
 * Wraps one notification's raw bytes, which BleDeviceManager passes unchanged from the received
 * Data to the listener.
 */
package app.gatt;

/**
 * One notification's payload from a device's notify characteristic.
 */
public class GattNotification {
    private final byte[] value;

    public GattNotification(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
