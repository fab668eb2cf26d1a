// Stand-in for a device's DFU bootloader (a host, not rebuilt): a Secure DFU peripheral on Robolectric's Bluetooth shadows that takes the init packet and the firmware image in objects (the init packet's text ends in the image size), answers select, create, checksum (CRC32) and execute, and resets (disconnects) after the last object.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBootloader {
    static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int MAX_OBJECT_SIZE = 4096;
    static final long CONNECTION_INTERVAL_MS = 10;

    public final String address;
    /** The init packet and the firmware image as executed. */
    public final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** True once the last object was executed and the bootloader reset. */
    public volatile boolean updated;

    private final HandlerThread thread = new HandlerThread("bootloader");
    private final Handler handler;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic controlPoint;
    /** Object being written: 1 command (init packet), 2 data. */
    private int objectType;
    private final ByteArrayOutputStream object = new ByteArrayOutputStream();
    private int receiptEvery;
    private int packetsSinceReceipt;

    public StandInBootloader(String address) {
        this.address = address;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Puts the bootloader in range at its address: a connection to it is answered. */
    public void advertise(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("DfuTarg");
        shadowOf(device).setGattConnectionInterceptor(newGatt -> handler.post(() -> accept(newGatt)));
    }

    /** As {@link #advertise}, and the next scan finds it under this name (a device that stayed in bootloader mode). */
    public void advertise(BluetoothAdapter adapter, String name) {
        advertise(adapter);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, StandInDevice.scanRecord(name), -50, System.nanoTime()));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(packet);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(controlPoint);
        appCallback = shadow.getGattCallback();
        // The shadows call back at once, inside the app's request; a device answers a connection
        // interval later, on another thread: every callback is passed on from the bootloader's own
        // thread after that time, in order.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> appCallback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                if (PACKET.equals(c.getUuid())) {
                    onPacket(value);
                    later(() -> appCallback.onCharacteristicWrite(g, c, status));
                } else {
                    later(() -> appCallback.onCharacteristicWrite(g, c, status));
                    later(() -> onControl(value));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                later(() -> appCallback.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                later(() -> appCallback.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
                later(() -> appCallback.onPhyUpdate(g, txPhy, rxPhy, status));
            }
        });
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void later(Runnable r) {
        handler.postDelayed(r, CONNECTION_INTERVAL_MS);
    }

    private synchronized void onPacket(byte[] value) {
        object.write(value, 0, value.length);
        if (receiptEvery > 0 && ++packetsSinceReceipt >= receiptEvery) {
            packetsSinceReceipt = 0;
            later(() -> respond(0x03, checksum()));
        }
    }

    private synchronized void onControl(byte[] v) {
        int op = v[0] & 0xff;
        switch (op) {
            case 0x06: { // Select: max size, offset and CRC of the object type so far
                ByteArrayOutputStream done = v[1] == 1 ? initPacket : image;
                objectType = v[1];
                respond(op, concat(le(MAX_OBJECT_SIZE), le(done.size()), le(crc(done.toByteArray()))));
                break;
            }
            case 0x01: // Create
                objectType = v[1];
                object.reset();
                if (objectType == 1) initPacket.reset();
                respond(op, new byte[0]);
                break;
            case 0x02: // Packet receipt notifications every N packets
                receiptEvery = (int) (readLe(v, 1) & 0xffff);
                packetsSinceReceipt = 0;
                respond(op, new byte[0]);
                break;
            case 0x03: // Calculate checksum
                respond(op, checksum());
                break;
            // Execute takes the command object as it is. A Nordic Secure DFU bootloader instead
            // checks the init packet, a signed protobuf, when it is executed, and checks the image
            // against it, while this stub only reads the init packet as text for the size and
            // never rejects it.
            case 0x04: { // Execute
                byte[] data = object.toByteArray();
                (objectType == 1 ? initPacket : image).write(data, 0, data.length);
                object.reset();
                respond(op, new byte[0]);
                if (objectType == 2 && image.size() >= imageSize()) {
                    reset();
                }
                break;
            }
            default:
                respond(op, new byte[0], 0x02); // op code not supported
        }
    }

    /** The image size the init packet announces: its text ends in the size ("image 5000"). */
    private int imageSize() {
        String text = new String(initPacket.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII).trim();
        return Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
    }

    /** Offset and CRC over everything of the current type received so far. */
    private byte[] checksum() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] done = (objectType == 1 ? new byte[0] : image.toByteArray());
        all.write(done, 0, done.length);
        byte[] current = object.toByteArray();
        all.write(current, 0, current.length);
        return concat(le(all.size()), le(crc(all.toByteArray())));
    }

    private void reset() {
        handler.postDelayed(() -> {
            updated = true;
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }, 200);
    }

    private void respond(int op, byte[] data) {
        respond(op, data, 0x01);
    }

    /**
     * Every response reaches the app's callback whether or not it wrote the control point's CCCD;
     * a real peripheral sends notifications only after notifications were enabled there.
     */
    private void respond(int op, byte[] data, int result) {
        byte[] value = concat(new byte[] {0x60, (byte) op, (byte) result}, data);
        controlPoint.setValue(value);
        // As the platform does: the value is set, and the callback's default passes it on to the
        // older onCharacteristicChanged(gatt, characteristic).
        appCallback.onCharacteristicChanged(gatt, controlPoint, value);
    }

    private static long crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }

    private static byte[] le(long v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static long readLe(byte[] b, int at) {
        long v = 0;
        for (int i = Math.min(b.length, at + 4) - 1; i >= at; i--) v = (v << 8) | (b[i] & 0xff);
        return v;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
