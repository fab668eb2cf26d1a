/*
 * Application singleton that loads fonts and sets up analytics, three tone players, the settings
 * store and the BLE manager. The manager's listener routes scan results, connection changes and
 * notifications to the current fragment of mainActivity. It holds up to three device slots (pan,
 * tilt, slide); setDevices fills them, assigns axes and a shared random group id, and the other
 * methods work across whichever slots are non-null. Incoming notification bytes feed each device's
 * own response decoder; a complete response updates its DeviceState, and some response types
 * release the next queued chunk. Every listener callback except onDeviceFailed reads mainActivity
 * without a null check, so it must be set before BLE events arrive.
 */
package com.telvotro.capsule360;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.analytics.AnalyticsEvent;
import network.ApiClient;
import app.ble.BleDeviceManager;
import app.ble.BleEventListener;
import app.ble.CapsuleBleDevice;
import app.gatt.GattNotification;
import app.modes.ui.DeviceRegistry;
import app.modes.ui.TimeSync;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.ByteUtils;
import app.ui.FragmentStack;
import app.ui.PrefStore;
import app.ui.TimeUtils;
import app.ui.TonePlayer;
import app.ui.UiUtils;
import app.ui2.BaseFragment;
import app.ui2.SearchDevicesFragment;

import com.telvotro.capsule360.api.DataFU;
import com.telvotro.capsule360.util.PacketBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class MyApp extends Application {

    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static MyApp instance;
    private static final String logTag = MyApp.class.getSimpleName();
    public static boolean frontCamera = false;

    /**
     * Created while the Application is being constructed, on the main thread, so every runnable
     * posted here runs on that thread.
     */
    public final Handler handler = new Handler();
    public CapsuleBleDevice panDevice = null;
    public CapsuleBleDevice tiltDevice = null;
    public CapsuleBleDevice slideDevice = null;

    public Typeface gothamBookFont;
    public Typeface robotoLightFont;
    public Typeface robotoRegularFont;
    public Typeface robotoBoldFont;
    public MainActivity mainActivity;
    public PrefStore settingsStore;
    public BleDeviceManager<DeviceState> bleScanner;
    private final DeviceRegistry deviceRegistry = new DeviceRegistry(handler);
    private Toast toast;
    private TonePlayer panController;
    private TonePlayer tiltController;
    private TonePlayer slideController;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already works for code reached later in onCreate.
        instance = this;
        gothamBookFont = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Book.ttf");
        robotoLightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        robotoRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        AnalyticsHelper.initialize(this);

        panController = new TonePlayer(null);
        tiltController = new TonePlayer(null);
        slideController = new TonePlayer(null);

        settingsStore = new PrefStore(this);

        // The listener calls each superclass callback first, then does its own handling and
        // forwards the event to the fragment currently on top of mainActivity's stack.
        bleScanner = new BleDeviceManager<>(handler, new BleEventListener() {
            @Override
            public void onBatchScanResults(List<ScanResult> devices) {
                super.onBatchScanResults(devices);
                BaseFragment fragment = mainActivity.fragmentStack.getCurrentFragment();
                if (fragment != null)
                    fragment.onBatchScanResults(devices);
            }

            @Override
            public void onCharacteristicNotified(final CapsuleBleDevice device, final GattNotification notification) {
                super.onCharacteristicNotified(device, notification);
                // The log line grows as decoding proceeds and is written once at the end, whether
                // or not the response is complete.
                String s = device.getName() + " onMyBLECharNotified: " + ByteUtils.toHex(notification.getValue());
                FragmentStack<BaseFragment> fs = mainActivity.fragmentStack;
                BaseFragment fragment = fs != null ? fs.getCurrentFragment() : null;
                // The decoder belongs to this device and builds a response across successive
                // notifications; isComplete becomes true only once a whole response has been
                // parsed.
                PacketBuilder.ResponseObject ro = device.getUserData().responseDecoder;
                ro.parse(notification.getValue());
                if (ro.isComplete()) {
                    s += ", " + device.getUserData().getAxisName(mainActivity) + " ro: " + ro;
                    PacketBuilder.Command crn = ro.getCrn();
                    switch (crn) {
                        case RESPONSE_DEVICE_INFO: {
                            device.getUserData().version = TimeUtils.toHexString(ro.getValue(PacketBuilder.Tag.VERSION));
                            // Battery level and TAG_IS_STM_UP_TO_DATE are unboxed without a null
                            // check, so a device info response must carry both. IS_CHARGING and
                            // FINAL_SPEED are checked first.
                            updateBatteryLevel(device, (int)ro.getValue(PacketBuilder.Tag.BATTERY_LEVEL).longValue());
                            device.getUserData().tagIsStmUpToDate = (ro.getValue(PacketBuilder.Tag.TAG_IS_STM_UP_TO_DATE)==1);
                            if (ro.getValue(PacketBuilder.Tag.IS_CHARGING) != null)
                                updateChargingState(device, (int)ro.getValue(PacketBuilder.Tag.IS_CHARGING).longValue());
                            if (ro.getValue(PacketBuilder.Tag.FINAL_SPEED) != null) {
                                device.getUserData().finalSpeed = (int) ro.getValue(PacketBuilder.Tag.FINAL_SPEED).longValue();
                                // The device's speed is also written to settingsStore under
                                // FINAL_SPEED_VALUE_FROM_DEVICE.
                                settingsStore.setInt("FINAL_SPEED_VALUE_FROM_DEVICE", (int) ro.getValue(PacketBuilder.Tag.FINAL_SPEED).longValue());
                            }
                            break;
                        }
                        case NOTIFICATION_UPDATE_JOB_PROGRESS:
                        case RESPONSE_GET_CURRENT_STEP: {
                            // The STEP value is unboxed into the primitive stepCount, so a missing
                            // tag throws.
                            device.getUserData().stepCount = ro.getValue(PacketBuilder.Tag.STEP);
                            break;
                        }
                        case RESPONSE_SYNC_TIME: {
                            device.getUserData().timeSync.onSyncResponse(device);
                            break;
                        }
                    }

                    // Only these response types call sendNextChunk.
                    // NOTIFICATION_UPDATE_JOB_PROGRESS, for example, is handled above but does not
                    // advance the outgoing queue.
                    switch (crn) {
                        case RESPONSE_CURRENT_JOB_INFO:
                        case RESPONSE_DEVICE_INFO:
                        case RESPONSE_GET_CURRENT_ANGLE:
                        case RESPONSE_GET_CURRENT_STEP:
                        case RESPONSE_MESSAGE_ACK:
                        case RESPONSE_SYNC_TIME:
                        case RESPONSE_DEVICE_ORIENTATION:
                            device.sendNextChunk();
                            break;
                    }

                    // With no fragment shown, the decoder is reset here so the next notification
                    // starts a fresh response. When a fragment is shown, the decoder is handed to
                    // it unchanged.
                    if (fragment != null) {
                        fragment.onResponseReceived(device);
                    } else {
                        device.getUserData().responseDecoder.reset();
                    }
                }
                Log.i(logTag, s);
                // The raw notification goes to the fragment on every call, including the ones that
                // only carry part of a response.
                if (fragment != null) {
                    fragment.onCharacteristicNotified(device, notification);
                }
            }

            @Override
            public void onDeviceDisconnected(final CapsuleBleDevice device) {
                super.onDeviceDisconnected(device);
                device.clearPendingData();

                deviceRegistry.unregister(device);
                // The time sync is stopped so that startTimeSync, which skips a sync that reports
                // itself started, can run it again after a reconnect.
                device.getUserData().timeSync.stop();
                // The status refresh is posted rather than called directly, so it runs on the
                // handler's thread after this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshOnDisconnect();
                    }
                });
                BaseFragment fragment = mainActivity.fragmentStack.getCurrentFragment();
                if (fragment != null) {
                    fragment.onDeviceDisconnected(device);
                }
            }

            @Override
            public void onDeviceConnected(final CapsuleBleDevice device) {
                super.onDeviceConnected(device);
                deviceRegistry.register(device);
                // getDevices counts filled slots, so nothing starts while no slot is assigned.
                if (getDevices().size() > 0) {
                    startTimeSync(device);
                }
                // The connected toast is skipped when no fragment is shown or the search screen is
                // on top.
                if (mainActivity.fragmentStack.getCurrentFragment()!=null && !(mainActivity.fragmentStack.getCurrentFragment() instanceof SearchDevicesFragment))
                    showMessage(device.getUserData().getAxisName(mainActivity) + " connected");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshOnConnect();
                    }
                });
                BaseFragment fragment = mainActivity.fragmentStack.getCurrentFragment();
                if (fragment != null) {
                    fragment.onDeviceConnected(device);
                }
            }

            private void refreshOnConnect() {
                mainActivity.updateConnectionStatus();
            }

            private void refreshOnDisconnect() {
                mainActivity.updateConnectionStatus();
            }

            @Override
            public void onDeviceFailed(CapsuleBleDevice device) {
                super.onDeviceFailed(device);
                device.clearPendingData();
            }

            @Override
            public void onScanFinished(List<ScanResult> results) {
                super.onScanFinished(results);
                BaseFragment fragment = mainActivity.fragmentStack.getCurrentFragment();
                if (fragment != null)
                    fragment.onScanFinished(results);
            }

            @Override
            public void onScanResult(ScanResult result) {
                super.onScanResult(result);
                BaseFragment fragment = mainActivity.fragmentStack.getCurrentFragment();
                if (fragment != null) {
                    fragment.onScanResult(result);
                }
            }
        });
        // Schedule settings are cleared on every app start, after the BLE manager exists.
        settingsStore.clearScheduleSettings();
    }

    private void updateBatteryLevel(final CapsuleBleDevice device, final int percent) {
        device.getUserData().percent = percent;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshUi();
            }
        });
        // needsRefresh latches the low-battery dialog so it appears once: readings of 12, 9 and 8
        // show it only at 9. clearNeedsRefresh in setDevices re-arms it.
        if (!device.getUserData().needsRefresh && device.getUserData().percent <= 10) {
            device.getUserData().needsRefresh = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLowBatteryDialog(device);
                }
            });
        }
    }

    private void updateChargingState(final CapsuleBleDevice device, final int chargingState) {
        device.getUserData().chargingState = chargingState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshUiAfterCharging();
            }
        });
    }

    public static MyApp getInstance() {
        return instance;
    }

    private void stopDevice(CapsuleBleDevice device) {
        // All three command arguments are zero.
        byte isStopState = 0;
        byte speed = 0;
        byte tagIsOn = 0;
        byte[] data = CapsuleCommands.buildRgbModeCommand(isStopState, speed, tagIsOn);
        sendData(device, data);
    }

    private void showToast(String message) {
        // The previous toast is cancelled so that a new message replaces it instead of waiting
        // behind it.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void refreshUi() {
        mainActivity.updateConnectionStatus();
    }

    private void showLowBatteryDialog(CapsuleBleDevice device) {
        UiUtils.showAlertDialog(mainActivity, null, getString(R.string.battery_low_message, device.getUserData().getAxisName(mainActivity)), getString(R.string.ok), null, null, null, null, null, false);
    }

    private void refreshUiAfterCharging() {
        mainActivity.updateConnectionStatus();
    }

    private void stopDevicesStaggered() {
        ArrayList<CapsuleBleDevice> devices = getDevices();
        // Stops are spaced 250 ms apart by index, so three devices are stopped at 0, 250 and 500
        // ms.
        int delay = 250;
        for (int i = 0; i < devices.size(); i++) {
            final CapsuleBleDevice device = devices.get(i);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDevice(device);
                }
            }, i * delay);
        }
    }

    public void sendDefaultCommandToAll() {
        // sendData skips empty slots and logs them.
        sendData(panDevice, CapsuleCommands.buildStopAllJobsCommand());
        sendData(tiltDevice, CapsuleCommands.buildStopAllJobsCommand());
        sendData(slideDevice, CapsuleCommands.buildStopAllJobsCommand());
    }

    public void setDevices(CapsuleBleDevice pan, CapsuleBleDevice tilt, CapsuleBleDevice slide, boolean sendResetDevicesColors) {
        settingsStore.setBoolean("CHECK_DEVICES", false);
        Log.i(logTag, "setDevices: pan: " + pan + ", tilt: " + tilt + ", slide: " + slide + " sendResetDevicesColors: " + sendResetDevicesColors);
        panDevice = pan;
        tiltDevice = tilt;
        slideDevice = slide;
        ArrayList<CapsuleBleDevice> devices = getDevices();
        for (CapsuleBleDevice device : devices) {
            // Re-arms the low-battery dialog latch for each device in the new setup.
            device.getUserData().clearNeedsRefresh();
        }
        if (sendResetDevicesColors) {
            // The stops run from delayed runnables, so they go out after the rest of setDevices,
            // including any time sync it starts.
            stopDevicesStaggered();
        }

        // Every filled slot gets the same random group id. groupMemberInfo is set to the mask of
        // the setup type, which is derived from which slots are filled.
        byte groupId = (byte) ByteUtils.randomInt(1, 127);
        devices = getDevices();
        for (CapsuleBleDevice device : devices) {
            device.getUserData().groupId = groupId;
            device.getUserData().groupMemberInfo = getSetupType().getMask();
        }
        if (panDevice != null) {
            panDevice.getUserData().setAxis(CapsuleCommands.MotionAxis.PAN);
        }
        if (tiltDevice != null) {
            tiltDevice.getUserData().setAxis(CapsuleCommands.MotionAxis.TILT);
        }
        if (slideDevice != null) {
            slideDevice.getUserData().setAxis(CapsuleCommands.MotionAxis.SLIDE);
        }
        // Devices already connected get their clock synced now that they hold a slot, as a
        // device connecting later does in onDeviceConnected.
        for (CapsuleBleDevice device : getDevices()) {
            if (device.isReady()) {
                startTimeSync(device);
            }
        }
        mainActivity.updateConnectionStatus();
    }

    /**
     * Starts the device's time sync unless it is already running or the initial command was sent.
     */
    private void startTimeSync(CapsuleBleDevice device) {
        TimeSync timeSync = device.getUserData().timeSync;
        // Nothing starts if a sync is already running or sentInitialCommand is set.
        if (!timeSync.isStarted() && !device.getUserData().sentInitialCommand) {
            timeSync.start(device);
        }
    }

    public void showResourceMessage(int resId) {
        showMessage(getString(resId));
    }

    public void showFormattedMessage(int resId, Object... args) {
        showMessage(getString(resId, args));
    }

    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    public void clearControllers() {
        panController.stop();
        tiltController.stop();
        slideController.stop();
    }

    public void logEvent(AnalyticsEvent ev, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        AnalyticsHelper.logEventWithParams(ev, params);
    }

    public CapsuleCommands.MotionAxis getSetupType() {
        // The setup type depends only on which of the three slots are non-null.
        return CapsuleCommands.MotionAxis.fromFlags(panDevice != null, tiltDevice != null, slideDevice != null);
    }

    public long getMaxLatencyOfSetup() {
        // A slot that is empty leaves its latency null.
        Long latencyPan = panDevice != null ? panDevice.getUserData().timeSync.latency : null;
        Long latencyTilt = tiltDevice != null ? tiltDevice.getUserData().timeSync.latency : null;
        Long latencySlide = slideDevice != null ? slideDevice.getUserData().timeSync.latency : null;

        // -1 marks that no latency has been found yet. For pan 30, tilt null and slide 45, the
        // result is 45. If every value is null or -1, the result falls back to 10.
        long maxLatency = -1;
        if (latencyPan != null && latencyPan > -1)
            maxLatency = latencyPan;
        if (latencyTilt != null && latencyTilt > maxLatency)
            maxLatency = latencyTilt;
        if (latencySlide != null && latencySlide > maxLatency)
            maxLatency = latencySlide;
        if (maxLatency == -1) {
            Log.e(logTag, "getMaxLatencyOfSetup: maxLatency is -1? " +
                    "latencyPan: " + latencyPan +
                    ", latencyTilt: " + latencyTilt +
                    ", latencySlide: " + latencySlide);
            maxLatency = 10;
        }
        Log.i(logTag, "getMaxLatencyOfSetup: " +
                "latencyPan: " + latencyPan +
                ", latencyTilt: " + latencyTilt +
                ", latencySlide: " + latencySlide +
                ", maxLatency: " + maxLatency);
        return maxLatency;
    }

    public ArrayList<CapsuleBleDevice> getDevices() {
        // Returns a new list in pan, tilt, slide order on each call, so changing the list does not
        // change the slots.
        ArrayList<CapsuleBleDevice> devices = new ArrayList<>();
        if (panDevice != null)
            devices.add(panDevice);
        if (tiltDevice != null)
            devices.add(tiltDevice);
        if (slideDevice != null)
            devices.add(slideDevice);
        return devices;
    }

    /**
     * Only an assigned device whose isReady() returns false fails the check, so an empty setup counts as
     * ready.
     */
    public boolean allDevicesReady() {
        CapsuleBleDevice device = panDevice;
        if (device != null && !device.isReady())
            return false;

        device = tiltDevice;
        if (device != null && !device.isReady())
            return false;

        device = slideDevice;
        if (device != null && !device.isReady())
            return false;

        return true;
    }

    public boolean checkAllReady() {
        return checkReadyAndReport(true, true, true);
    }

    public boolean checkReadyAndReport(boolean checkPan, boolean checkTilt, boolean checkSlide) {
        // Slots are checked in pan, tilt, slide order, and only the first one that is not ready is
        // reported; empty or unchecked slots pass.
        if (checkPan && panDevice != null && !panDevice.isReady()) {
            showFormattedMessage(R.string.x_is_not_ready, "PAN");
            return false;
        }
        if (checkTilt && tiltDevice != null && !tiltDevice.isReady()) {
            showFormattedMessage(R.string.x_is_not_ready, "TILT");
            return false;
        }
        if (checkSlide && slideDevice != null && !slideDevice.isReady()) {
            showFormattedMessage(R.string.x_is_not_ready, "SLIDE");
            return false;
        }
        return true;
    }

    public void setControllersLatency(long latencyMs) {
        // The same latency is passed to all three tone players.
        panController.start(latencyMs);
        tiltController.start(latencyMs);
        slideController.start(latencyMs);
    }

    public void requestSetUserAndDevice() {
        Log.d(logTag, "requestSetUserAndDevice()");
        // Without a stored LOGGED_IN_AS value the request is not sent.
        String email = settingsStore.getString("LOGGED_IN_AS", null);
        if (email == null) {
            Log.w(logTag, "\nrequestSetUserAndDevice: email is null, request not sent");
            return;
        }
        String language = AppUtils.getLocaleTag(Locale.getDefault());
        String country = UiUtils.getCountryCode(mainActivity);
        String androidVersion = Build.VERSION.RELEASE;
        String androidModel = AppUtils.getDeviceName();

        Log.d(logTag, "requestSetUserAndDevice: " +
                "\nlanguage: " + language +
                "\ncountry: " + country +
                "\nandroidVersion: " + androidVersion +
                "\nandroidModel: " + androidModel);

        // The call is enqueued asynchronously, and both callbacks only log the outcome; the
        // returned DataFU is not stored.
        ApiClient.getService().setUserAndDevice("setUserAndDevice", email,
                "capsule_user",
                "android_device",
                language, country,
                "",
                "",
                androidVersion,
                androidModel
        ).enqueue(new Callback<DataFU>() {
            @Override
            public void onResponse(Call<DataFU> call, Response<DataFU> response) {
                if (response.isSuccessful()) {
                    Log.d(logTag, "requestSetUserAndDevice sucess: " + response.body());
                } else {
                    Log.e(logTag, "requestSetUserAndDevice not success: code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<DataFU> call, Throwable t) {
                Log.e(logTag, "requestSetUserAndDevice: ", t);
            }
        });
    }

    /**
     * A null device is ignored; a device whose isReady() returns false gets a toast and the data is
     * dropped, never queued.
     */
    public void sendData(CapsuleBleDevice device, byte[] data) {
        if (device == null) {
            Log.w(logTag, "sendDataGeneral: myBLEDevice is null!");
            return;
        }
        // A device that is not ready shows a toast through showMessage, and its data is dropped.
        if (!device.isReady()) {
            Log.w(logTag, "sendDataGeneral: " + device.getUserData().getAxisName(mainActivity) + " is not ready");
            showMessage(device.getUserData().getAxisName(mainActivity) + " is not ready");
            return;
        }
        device.send(data);
    }
}
