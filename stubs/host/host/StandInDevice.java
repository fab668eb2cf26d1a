// Stand-in for one motor device (a host, not rebuilt): a BLE peripheral on Robolectric's Bluetooth
// shadows that advertises its name, offers the app's write and notify characteristics, decodes the
// app's chunked TLV packets and answers from its own state.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInDevice {
    static final UUID WRITE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHAR = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHAR = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    /** 'P', 'T' or 'S': what the device reports as its ORIENTATION. */
    public char orientation;
    public int battery = 80;
    /** 0 not charging, 1 charging, 2 full. */
    public int charging = 0;
    public String version = "1.16";
    public boolean stmUpToDate = true;
    public long step = 0;
    public long sliderLength = 0;
    public long color;
    public Integer groupId;
    public Integer groupMember;
    /** Every complete packet received, as command then tag → value (arrays as their raw bytes). */
    public final List<Packet> received = new ArrayList<>();
    public boolean connected;
    private boolean poweredOff;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The device clock runs this far behind the phone's until a SyncTime sets it. */
    private long clockOffset = 12345;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private Job job;
    /** Manual turning (ManuelMode): steps a second, negative for DIRECTION 0; 0 when still. */
    private long manualSpeed;
    private final Runnable manualMove = new Runnable() {
        @Override
        public void run() {
            if (manualSpeed == 0 || !connected) return;
            step += manualSpeed / 10;
            notifyApp(reply(0x5B).tag(24, step));
            handler.postDelayed(this, 100);
        }
    };

    public static class Packet {
        public final int command;
        public final Map<Integer, byte[]> tags = new LinkedHashMap<>();

        Packet(int command) {
            this.command = command;
        }

        public Long value(int tag) {
            byte[] b = tags.get(tag);
            if (b == null) return null;
            long v = 0;
            for (byte x : b) v = (v << 8) | (x & 0xff);
            return v;
        }

        @Override
        public String toString() {
            return String.format("0x%02X%s", command, tags.keySet());
        }
    }

    /**
     * A job run from the values of the command that started it. It waits for COMMAND_TRIGGER_TIME on
     * the device clock, then goes through its frames. TimeLapse, HDRMode and MultirowPanorama shoot
     * FRAME_COUNT frames (a panorama row its columns, see panoramaGrid), each its exposure (INITIAL
     * to FINAL_EXPOSURE; HDR its bracket of EXPOSURES and INTERVALS) and then its interval (INITIAL to
     * FINAL_INTERVAL) long, moving
     * between shots. VideoMode, TurnTableMode, StarTracking and StepShooting make one move that lasts
     * REMAINING_TIME, else TOTAL_TIME, else NUMBER_OF_STEPS at FINAL_SPEED (video two-way twice,
     * continuous until stopped), reported in parts of at most half a second. NUMBER_OF_STEPS is
     * moved in DIRECTION over the job. Progress (0x5B) goes out after each frame and done (0x59)
     * after the last, unless StopAllJobs comes first.
     */
    private class Job implements Runnable {
        final Packet command;
        final int commandId;
        final long direction;
        final long fps;
        final boolean shots;
        final boolean repeat;
        final long frames;
        final long totalSteps;
        /** IS_DONE when it ends: 0 while a panorama has rows to go. */
        final long done;
        /** TOTAL_FRAME, and CURRENT_FRAME before the first: a panorama counts over all its rows. */
        long frameTotal, frameBase;
        final long startStep = step;
        /** Milliseconds from the start to the end of each frame; the last one ends the job. */
        final long[] frameEnd;
        /** Device clock time of the start. */
        final long startAt;
        int frame;

        Job(Packet p) {
            command = p;
            commandId = orZero(p.value(9)).intValue();
            direction = orZero(p.value(1));
            fps = orZero(p.value(10));
            totalSteps = orZero(p.value(6));
            shots = p.command == 0x02 || p.command == 0x03 || p.command == 0x18;
            repeat = p.command == 0x01 && orZero(p.value(5)) == 3;
            if (shots) {
                // A panorama row (IS_PANORAMA_LINE 1) shoots its columns; the tilt step between rows, one.
                long[] grid = p.command == 0x18 ? panoramaGrid(p) : null;
                boolean line = orZero(p.value(44)) == 1;
                done = grid == null || line && orZero(p.value(63)) + 1 >= grid[1] ? 1 : 0;
                frames = Math.max(1, p.value(14) != null ? p.value(14) : grid != null && line ? grid[0] : 1);
                frameTotal = grid != null ? grid[0] * grid[1] : frames;
                if (grid != null && line) frameBase = orZero(p.value(63)) * grid[0];
                long e0 = orZero(p.value(16)), e1 = p.value(17) != null ? p.value(17) : e0;
                long i0 = orZero(p.value(18)), i1 = p.value(19) != null ? p.value(19) : i0;
                long bracket = sum(p.tags.get(21)) + sum(p.tags.get(20));
                frameEnd = new long[(int) frames];
                long t = 0;
                for (int k = 0; k < frames; k++) {
                    long exposure = p.command == 0x03 ? bracket : e0 + (e1 - e0) * k / Math.max(1, frames - 1);
                    frameEnd[k] = t + exposure;
                    t = frameEnd[k] + i0 + (i1 - i0) * k / Math.max(1, frames - 1);
                }
            } else {
                done = 1;
                long speed = p.value(3) != null ? p.value(3) : 20000;
                long d = orZero(p.value(61)) > 0 ? p.value(61) : orZero(p.value(62)) > 0 ? p.value(62) : totalSteps * 1000 / speed;
                if (p.command == 0x01 && orZero(p.value(5)) == 2) d *= 2;
                frames = Math.max(1, (d + 499) / 500);
                frameEnd = new long[(int) frames];
                for (int k = 0; k < frames; k++) frameEnd[k] = d * (k + 1) / frames;
                frameTotal = frames;
            }
            long trigger = orZero(p.value(8));
            startAt = Math.max(deviceNow(), trigger);
        }

        long total() {
            return frameEnd[frameEnd.length - 1];
        }

        long untilStart() {
            return Math.max(0, startAt - deviceNow());
        }

        void schedule() {
            long since = frame == 0 ? untilStart() : -frameEnd[frame - 1];
            handler.postDelayed(this, Math.max(0, since + frameEnd[frame]));
        }

        @Override
        public void run() {
            if (job != this) return;
            frame++;
            long moved = shots ? (frames > 1 ? totalSteps * (frame - 1) / (frames - 1) : totalSteps) : totalSteps * frame / frames;
            step = Math.max(0, startStep + (direction == 0 ? -moved : moved));
            notifyApp(reply(0x5B).tag(24, step).tag(61, total() - frameEnd[frame - 1]).tag(1, direction)
                    .tag(35, frameTotal).tag(36, frameBase + frame).tag(55, totalSteps).tag(56, moved));
            if (frame < frames) {
                schedule();
            } else if (repeat) {
                frame = 0;
                handler.postDelayed(this, frameEnd[0]);
            } else {
                job = null;
                notifyApp(reply(0x59).tag(57, done));
            }
        }
    }

    /**
     * Columns and rows of a panorama, as the device counts them: HORIZONTAL/VERTICAL_ANGLE over the
     * field of view of FOCAL_LENGTH mm on the sensor's HORIZONTAL/VERTICAL_CROP_SENSOR (1/100 mm;
     * turned for ORIENTATION other than 'H'), less OVERLAP_PERCENT. JOB_INDEX is the row.
     */
    private static long[] panoramaGrid(Packet p) {
        double focal = 2.0 * orZero(p.value(39));
        double h = Math.toDegrees(2 * Math.atan(orZero(p.value(38)) / 100.0 / focal));
        double v = Math.toDegrees(2 * Math.atan(orZero(p.value(37)) / 100.0 / focal));
        if (orZero(p.value(40)) != 'H') {
            double t = h;
            h = v;
            v = t;
        }
        double free = (100 - orZero(p.value(41))) / 100.0;
        long va = orZero(p.value(43));
        return new long[] {(long) (orZero(p.value(42)) / (h * free)) + 1, va == 0 ? 1 : (long) (va / (v * free)) + 1};
    }

    private long deviceNow() {
        return System.currentTimeMillis() - clockOffset;
    }

    /** Sum of an array tag's elements, each [len][big-endian bytes]. */
    private static long sum(byte[] array) {
        long total = 0;
        for (int i = 0; array != null && i < array.length; ) {
            int len = array[i++] & 0xff;
            long v = 0;
            for (int k = 0; k < len && i < array.length; k++) v = (v << 8) | (array[i++] & 0xff);
            total += v;
        }
        return total;
    }

    public StandInDevice(String name, String address, char orientation) {
        this.name = name;
        this.address = address;
        this.orientation = orientation;
    }

    /** Puts the device in range: the adapter knows it and the next scan finds it. */
    public void advertise(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(newGatt -> handler.post(() -> accept(newGatt)));
        // One scan result goes to the scanner, with a fixed RSSI of -50 and a single timestamp; a
        // real advertiser is heard again and again, with varying RSSI.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, scanRecord(name), -50, System.nanoTime()));
    }

    /** The advertisement of a device that sends only its complete local name. */
    static ScanRecord scanRecord(String name) {
        byte[] nameBytes = name.getBytes();
        byte[] raw = new byte[nameBytes.length + 2];
        raw[0] = (byte) (nameBytes.length + 1);
        raw[1] = 0x09;
        System.arraycopy(nameBytes, 0, raw, 2, nameBytes.length);
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) raw);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        if (poweredOff) return;
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        writeService.addCharacteristic(writeChar);
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notifyChar);
        shadow.addDiscoverableService(writeService);
        shadow.addDiscoverableService(notifyService);
        shadow.allowCharacteristicNotification(notifyChar);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(g, c, status);
                if (WRITE_CHAR.equals(c.getUuid())) {
                    final byte[] frame = c.getValue().clone();
                    handler.post(() -> onFrame(frame));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }
        });
        connected = true;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The link drops, as when the device is switched off. */
    public void powerOff() {
        connected = false;
        poweredOff = true;
        job = null;
        if (gatt != null) {
            appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public boolean isRunningJob() {
        return job != null;
    }

    private void onFrame(byte[] frame) {
        if (!connected || frame.length < 2) return;
        int index = frame[0] & 0xff;
        if (index == 0) incoming.reset();
        incoming.write(frame, 1, frame.length - 1);
        byte[] data = incoming.toByteArray();
        int size = data[0] & 0xff;
        if (data.length - 1 < size) {
            // Not the last frame of the packet: acknowledge it so the app sends the next one.
            notifyApp(reply(0x50).tag(0, index));
            return;
        }
        Packet packet = decode(data, size);
        received.add(packet);
        answer(packet);
    }

    private static Packet decode(byte[] data, int size) {
        Packet packet = new Packet(data[1] & 0xff);
        int i = 2;
        int end = size; // data[size] is the checksum
        while (i < end) {
            int tag = data[i++] & 0xff;
            int len = data[i++] & 0xff;
            if (len >= 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n; k++) len = (len << 8) | (data[i++] & 0xff);
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            packet.tags.put(tag, value);
        }
        return packet;
    }

    private void answer(Packet p) {
        switch (p.command) {
            case 0x00: // ManuelMode: turns at FINAL_SPEED; the default command (no FINAL_SPEED) stops
                handler.removeCallbacks(manualMove);
                manualSpeed = p.value(3) == null ? 0 : (orZero(p.value(1)) == 1 ? 1 : -1) * p.value(3);
                handler.postDelayed(manualMove, 100);
                break;
            case 0x1B: { // DeviceInfo
                Reply r = reply(0x52).tag(59, ascii(version)).tag(58, battery).tag(67, stmUpToDate ? 1 : 0)
                        .tag(57, job == null ? 1 : 0).tag(40, orientation).tag(3, 20000);
                if (charging != 0) r.tag(76, charging);
                if (orientation == 'S') r.tag(74, sliderLength * 10).tag(75, step);
                notifyApp(r);
                break;
            }
            case 0x10: { // SyncTime
                Long appTime = p.value(28);
                long now = System.currentTimeMillis();
                // The device sets its clock to the phone's time as the packet arrives.
                if (appTime != null) clockOffset = now - appTime;
                notifyApp(reply(0x51).tag(53, now - clockOffset).tag(54, appTime == null ? 0 : Math.max(0, now - appTime)));
                break;
            }
            case 0x0F: // GetCurrentStep
                notifyApp(reply(0x54).tag(0, orZero(p.value(0))).tag(24, step).tag(25, 0));
                break;
            case 0x0D: // GetCurrentJobInfo
                if (job == null) {
                    notifyApp(reply(0x53).tag(57, 1));
                } else {
                    // PLAY_TIME: the film the frames make at FPS, else the job's length; REMAINING_TIME:
                    // until the trigger time, 0 once running.
                    Packet c = job.command;
                    notifyApp(reply(0x53).tag(57, 0).tag(1, job.direction).tag(11, c.value(11) != null ? c.value(11) : axisMask())
                            .tag(12, orZero(groupId)).tag(13, orZero(groupMember)).tag(9, job.commandId)
                            .tag(15, job.shots && job.fps > 0 ? job.frames * 1000 / job.fps : job.total())
                            .tag(16, orZero(c.value(16))).tag(17, orZero(c.value(17))).tag(18, orZero(c.value(18)))
                            .tag(19, orZero(c.value(19))).tag(10, job.fps).tag(61, job.untilStart()));
                }
                break;
            case 0x09: // AutoSetup
                notifyApp(reply(0x56).tag(40, orientation));
                break;
            case 0x04: // RGBMode
                color = orZero(p.value(27));
                break;
            case 0x08: // CapsuleMoveToStep
                step = orZero(p.value(24));
                break;
            case 0x0B: // StopAllJobs
                job = null;
                manualSpeed = 0;
                break;
            case 0x14: // DeviceLatitudeSetup
                notifyApp(reply(0x57).tag(23, orZero(p.value(23))).tag(57, 1));
                break;
            case 0x21: // EncoderTestLength
                notifyApp(reply(0x21).tag(69, sliderLength));
                break;
            case 0x1C: // DoSTMUpdate: progress, then done, and the motor controller is up to date
                notifyApp(reply(0x5C).tag(66, 50).tag(57, 0));
                handler.postDelayed(() -> {
                    stmUpToDate = true;
                    notifyApp(reply(0x5C).tag(66, 100).tag(57, 1));
                }, 500);
                break;
            case 0x1E: // HeartBeat
            case 0x18: // MultirowPanorama
                notifyApp(reply(0x50).tag(0, orZero(p.value(0))));
                startJob(p);
                break;
            case 0x01: // VideoMode
            case 0x02: // TimeLapse
            case 0x03: // HDRMode
            case 0x06: // TurnTableMode
            case 0x0A: // StarTracking
            case 0x17: // StepShooting
                startJob(p);
                break;
            default:
                break;
        }
    }

    private void startJob(Packet p) {
        if (p.command == 0x1E) return;
        if (p.value(12) != null) groupId = p.value(12).intValue();
        if (p.value(13) != null) groupMember = p.value(13).intValue();
        job = new Job(p);
        job.schedule();
    }

    private long axisMask() {
        return orientation == 'P' ? 1 : orientation == 'T' ? 2 : 4;
    }

    private static Long orZero(Number v) {
        return v == null ? 0L : v.longValue();
    }

    private static byte[] ascii(String s) {
        return s.getBytes();
    }

    Reply reply(int command) {
        return new Reply(command);
    }

    /** A device → app packet: [SIZE][CMD][TAG LEN VALUE...][XOR], sent in 20-byte frames. */
    class Reply {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Reply(int command) {
            body.write(command);
        }

        Reply tag(int tag, long value) {
            int n = 1;
            while (n < 8 && (value >>> (8 * n)) != 0) n++;
            byte[] b = new byte[n];
            for (int k = 0; k < n; k++) b[n - 1 - k] = (byte) (value >>> (8 * k));
            return tag(tag, b);
        }

        Reply tag(int tag, byte[] value) {
            body.write(tag);
            body.write(value.length);
            body.write(value, 0, value.length);
            return this;
        }

        byte[] packet() {
            byte[] b = body.toByteArray();
            byte xor = 0;
            for (byte x : b) xor ^= x;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(b.length + 1);
            out.write(b, 0, b.length);
            out.write(xor);
            return out.toByteArray();
        }
    }

    /**
     * Frames go straight to the app's callback whether or not it enabled notifications through the
     * CCCD, unlike a real peripheral, which notifies only once that descriptor is written.
     */
    private void notifyApp(Reply reply) {
        if (!connected || appCallback == null) return;
        byte[] packet = reply.packet();
        for (int i = 0, frame = 0; i < packet.length; i += 19, frame++) {
            int n = Math.min(19, packet.length - i);
            byte[] chunk = new byte[n + 1];
            chunk[0] = (byte) frame;
            System.arraycopy(packet, i, chunk, 1, n);
            appCallback.onCharacteristicChanged(gatt, notifyChar, chunk);
        }
    }
}
