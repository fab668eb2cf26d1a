/*
 * Runs a repeated clock-offset exchange with a BLE capsule: start or restart clears the counters
 * and sends a sync request, and each sync response updates the capsule time, offset and latency,
 * then either sends another request or marks the sync complete. The started flag tracks whether
 * syncing was requested, separately from synced.
 */
package app.modes.ui;

import android.util.Log;

import app.ble.CapsuleBleDevice;
import app.ui.ByteUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.util.PacketBuilder;

import java.util.Random;

public class TimeSync {

    private boolean synced = false;
    private boolean started = false;

    private static final String TAG = "y";
    public long mobileAppTime;
    public long roundTrip;
    public long lastReceiveTime;
    public byte index;
    public long latency;
    private byte[] requestBytes;
    public long capsuleTime;
    public long diff;

    private void logState() {
        Log.i(TAG, "index: " + index + ",rrtm: " + lastReceiveTime + ",mat: " + mobileAppTime + ",rtt: " + roundTrip +
                ",req: " + ByteUtils.toHex(requestBytes) +
                ",cat: " + capsuleTime +
                ",diff: " + diff +
                ",lat: " + latency);
    }

    /**
     * Adds the setup's largest latency and a random 0 to 4 to the schedule. Example: schedule
     * 1000, latency 150 and random 3 give 1153; ctm is only logged.
     */
    public long computeCommandTriggerTime(long schedule) {
        long ctm = System.currentTimeMillis();
        long latency = MyApp.getInstance().getMaxLatencyOfSetup();
        long random = new Random().nextInt(5);
        long ctt = schedule + latency + random;
        Log.i(TAG, "getCommandTriggerTime: schedule: " + schedule +
                ",ctm: " + ctm + ",latency: " + latency + ",random: " +
                random + ",ctt: " + ctt);
        return ctt;
    }

    public boolean isSynced() {
        return synced;
    }

    public void onSyncResponse(CapsuleBleDevice device) {
        // Once synced, responses are ignored until reset.
        if (synced) return;
        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        // A response with any other command code leaves all fields and index unchanged.
        if (response.getCrn() == PacketBuilder.Command.RESPONSE_SYNC_TIME) {
            capsuleTime = response.getValue(PacketBuilder.Tag.CAPSULE_TIME);
            // diff subtracts the latency from the previous response, because latency is only
            // overwritten on the next line; it is 0 before any response, and reset does not clear
            // it.
            diff = System.currentTimeMillis() - capsuleTime - latency;
            latency = response.getValue(PacketBuilder.Tag.LATENCY);
            logState();
            lastReceiveTime = System.currentTimeMillis();

            index++;

            // Keep re-syncing until the clock difference is small enough or the attempt limit is hit.
            if (Math.abs(diff) > 2 && index < 20) {
                requestSync(device);
            } else {
                Log.i(TAG, "onFullDataReceived: sync completed!");
                synced = true;
            }
        }
    }

    /**
     * Leaves started, capsuleTime, diff and latency as they are.
     */
    public void reset() {
        index = 0;
        lastReceiveTime = 0;
        synced = false;
    }

    public void start(CapsuleBleDevice device) {
        started = true;
        restart(device);
    }

    public void stop() {
        started = false;
        reset();
    }

    public boolean isStarted() {
        return started;
    }

    public void restart(CapsuleBleDevice device) {
        reset();
        requestSync(device);
    }

    public void requestSync(CapsuleBleDevice device) {
        // The built bytes are kept so logState can print the last request.
        requestBytes = CapsuleCommands.buildSyncTimeCommand(this);
        MyApp.getInstance().sendData(device, requestBytes);
    }
}
