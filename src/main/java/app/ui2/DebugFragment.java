/*
 * A debug screen where each button sends one BLE command to a single selected capsule device, plus
 * a button that runs a chain of permission checks. Click handlers build a byte packet with
 * CapsuleCommands or PacketBuilder and hand it to sendToCurrent, which passes it with the shared
 * currentDevice field to sendCommand. currentDevice is set once in onCreateView and then by the
 * pan, tilt and slide selectors. The initialize chain runs location permission, then Bluetooth
 * permissions, then Bluetooth enabling, and ends with a message. Any failure sets pendingRestart
 * and shows a settings dialog, and onResume uses that flag to start the chain again. Connection
 * events and device responses are shown as messages.
 */
package app.ui2;

import app.ble.CapsuleBleDevice;
import app.capture.BasicVideoFragment;
import app.capture.StarTrackerFragment;
import app.permission.BluetoothEnableRequester;
import app.permission.BluetoothPermissionRequester;
import app.permission.LocationPermissionRequester;
import app.permission.PermissionDialogUtil;
import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Random;

/**
 * The three callback interfaces let the requesters below report each step of the permission chain
 * back into this fragment.
 */
public class DebugFragment extends BaseFragment implements LocationPermissionRequester.LocationPermissionCallback, BluetoothEnableRequester.BluetoothEnableCallback, BluetoothPermissionRequester.BluetoothPermissionCallback {
    private CapsuleBleDevice currentDevice;

    private Button panButton;
    private Button tiltButton;
    private Button slideButton;

    /**
     * All three requesters are created with the fragment and receive this fragment for both
     * constructor arguments, so their results arrive in the overridden callbacks below.
     */
    private final LocationPermissionRequester locationRequester = new LocationPermissionRequester(this, this);
    private final BluetoothPermissionRequester bluetoothPermissionRequester = new BluetoothPermissionRequester(this, this);
    private final BluetoothEnableRequester bluetoothEnableRequester = new BluetoothEnableRequester(this, this);

    // Set when a settings dialog was shown, so the checks run again on resume.
    private boolean pendingRestart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value returned by super is ignored; the call runs only for its side effects, and the
        // inflated layout below is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.debug).toUpperCase());
        showBackHeader();
        showHeader();
        // Defaults to the first known device, or null when the list is empty, until a
        // pan/tilt/slide button picks another. With no device the buttons send nothing.
        currentDevice = getApp().getDevices().size() > 0 ? getApp().getDevices().get(0) : null;

        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        panButton = view.findViewById(R.id.btn_select_pan);
        tiltButton = view.findViewById(R.id.btn_select_tilt);
        slideButton = view.findViewById(R.id.btn_select_slide);
        Button initializeButton = view.findViewById(R.id.btn_initialize);
        Button disconnectButton = view.findViewById(R.id.btn_disconnect);
        Button reconnectButton = view.findViewById(R.id.btn_reconnect);
        Button changeRedButton = view.findViewById(R.id.btn_change_red);
        Button changeGreenButton = view.findViewById(R.id.btn_change_green);
        Button changeBlueButton = view.findViewById(R.id.btn_change_blue);
        Button changeOrangeButton = view.findViewById(R.id.btn_change_orange);
        Button changePurpleButton = view.findViewById(R.id.btn_change_purple);
        Button lightOffButton = view.findViewById(R.id.btn_light_off);
        Button lightAnimationButton = view.findViewById(R.id.btn_light_animation);
        Button autosetupButton = view.findViewById(R.id.btn_autosetup);
        Button turnLeftButton = view.findViewById(R.id.btn_turn_left);
        Button turnRightButton = view.findViewById(R.id.btn_turn_right);
        Button stopAllJobs = view.findViewById(R.id.btn_stop_alljobs);
        Button deviceInfoButton = view.findViewById(R.id.btn_device_info);
        Button getCurrentStepButton = view.findViewById(R.id.btn_getcurrentstep);
        Button getCurrentJobInfoButton = view.findViewById(R.id.btn_getcurrentjobinfo);
        Button sendHeartbeatButton = view.findViewById(R.id.btn_heartbeat);
        Button startAngleSetupButton = view.findViewById(R.id.btn_start_anglesetup);
        Button syncButton = view.findViewById(R.id.btn_sync);
        Button logButton = view.findViewById(R.id.btn_sync_log);
        Button dfuButton = view.findViewById(R.id.btn_enter_dfu);
        Button stmUpdateButton = view.findViewById(R.id.btn_do_stm_update);
        Button rebootButton = view.findViewById(R.id.btn_reboot);
        Button msMinusButton = view.findViewById(R.id.btn_movetostep_minus);
        Button msPlusButton = view.findViewById(R.id.btn_movetostep_plus);
        Button bvButton = view.findViewById(R.id.btn_basic_video);
        Button btButton = view.findViewById(R.id.btn_startracker);

        Button playDongle = view.findViewById(R.id.btn_play_dongle);
        Button stopDongle = view.findViewById(R.id.btn_stop_dongle);

        Button test = view.findViewById(R.id.btn_test);

        panButton.setOnClickListener(this::selectPan);
        tiltButton.setOnClickListener(this::selectTilt);
        slideButton.setOnClickListener(this::selectSlide);
        initializeButton.setOnClickListener(this::initialize);
        disconnectButton.setOnClickListener(this::disconnect);
        reconnectButton.setOnClickListener(this::reconnect);
        // The red button is wired to random RGB values rather than a fixed LedColor like the other
        // four colour buttons.
        setRandomColorButton(changeRedButton);
        setColorButton(changeGreenButton, CapsuleCommands.LedColor.GREEN);
        setColorButton(changeBlueButton, CapsuleCommands.LedColor.BLUE);
        setColorButton(changeOrangeButton, CapsuleCommands.LedColor.ORANGE);
        setColorButton(changePurpleButton, CapsuleCommands.LedColor.PURPLE);
        lightOffButton.setOnClickListener(this::lightOff);
        lightAnimationButton.setOnClickListener(this::lightAnimation);
        autosetupButton.setOnClickListener(this::autoSetup);
        turnLeftButton.setOnClickListener(this::turnLeft);
        turnRightButton.setOnClickListener(this::turnRight);
        stopAllJobs.setOnClickListener(this::stopAllJobs);
        deviceInfoButton.setOnClickListener(this::showDeviceInfo);
        getCurrentStepButton.setOnClickListener(this::getCurrentStep);
        getCurrentJobInfoButton.setOnClickListener(this::getCurrentJobInfo);
        sendHeartbeatButton.setOnClickListener(this::sendHeartbeat);
        startAngleSetupButton.setOnClickListener(this::startAngleSetup);
        syncButton.setOnClickListener(this::syncData);
        logButton.setOnClickListener(this::showSyncLog);
        dfuButton.setOnClickListener(this::enterDfu);
        stmUpdateButton.setOnClickListener(this::doStmUpdate);
        rebootButton.setOnClickListener(this::reboot);
        // Both step buttons pass 90, which moveToStepMinus and moveToStepPlus turn into an offset
        // from the device's current step count.
        msMinusButton.setOnClickListener(v -> moveToStepMinus(90, v));
        msPlusButton.setOnClickListener(v -> moveToStepPlus(90, v));
        bvButton.setOnClickListener(this::startBasicVideo);
        btButton.setOnClickListener(this::startTracker);

        playDongle.setOnClickListener(this::playDongle);
        stopDongle.setOnClickListener(this::stopDongle);

        // The test button is bound through a static method reference, so its handler has no access
        // to fragment state.
        test.setOnClickListener(DebugFragment::onTestClicked);

        // The highlight starts on pan whichever device was chosen as currentDevice above.
        highlightButton(panButton);

        return view;
    }

    @Override
    public void onShown() {
        // Each time onShown is called the fragment navigates on to SettingsFragment.
        navigateTo(new SettingsFragment());
    }

    private void enterDfu(View v) {
        sendToCurrent(CapsuleCommands.buildEnterDfuCommand());
    }

    private void initialize(View v) {
        // First link of the chain; the result comes back through onLocationResolved or one of the
        // failure callbacks.
        locationRequester.requestLocationPermissions();
    }

    @Override
    public void onLocationFailed() {
        // The flag is set before the dialog so that returning from system settings re-runs the
        // chain in onResume.
        pendingRestart = true;
        PermissionDialogUtil.INSTANCE.showLocationSettingsAlertDialog(requireActivity());
    }

    @Override
    public void onLocationResolved() {
        // Location is settled, so the chain moves on to Bluetooth permissions.
        bluetoothPermissionRequester.requestBluetoothPermissions();
    }

    @Override
    public void onBluetoothEnabled() {
        // Last link, reached only after onBluetoothPermissionsGranted has asked for Bluetooth to
        // be enabled.
        showMessage("Everything is OK");
    }

    @Override
    public void onBluetoothUnavailable() {
        pendingRestart = true;
        PermissionDialogUtil.INSTANCE.showBluetoothAlertDialog(requireActivity());
    }

    @Override
    public void onBluetoothPermissionsGranted() {
        // Permissions granted, so the chain moves on to making sure Bluetooth is switched on.
        bluetoothEnableRequester.ensureBluetoothEnabled();
    }

    @Override
    public void onLocationPermissionDenied() {
        pendingRestart = true;
        PermissionDialogUtil.INSTANCE.showLocationAlertDialog(requireActivity());
    }

    @Override
    public void onBluetoothPermissionsDenied() {
        pendingRestart = true;
        PermissionDialogUtil.INSTANCE.showBluetoothPermissionAlertDialog(requireActivity());
    }

    private void disconnect(View v) {
        if (currentDevice == null) return;
        // The request returned by disconnect() is only passed to enqueue() here; nothing waits for
        // its outcome.
        currentDevice.disconnect().enqueue();
    }

    private void reconnect(View v) {
        if (currentDevice == null) return;
        currentDevice.reconnect(getMainActivity());
    }

    private void lightOff(View v) {
        // All three channels at zero turn the light off through RGB mode, not through a separate
        // off command.
        sendToCurrent(CapsuleCommands.buildRgbModeCommand(0, 0, 0));
    }

    private void lightAnimation(View v) {
        sendToCurrent(CapsuleCommands.buildLedEffectCommand((byte) 1, (byte) 1, (byte) 0, (byte) 100, (byte) 0, (byte) 1));
    }

    private void autoSetup(View v) {
        sendToCurrent(CapsuleCommands.buildAutoSetupCommand());
    }

    private void turnLeft(View v) {
        // turnLeft and turnRight differ only in the boolean, both using 100 as the second
        // argument.
        sendToCurrent(CapsuleCommands.buildManualModeCommand(false, 100));
    }

    private void stopAllJobs(View v) {
        sendToCurrent(CapsuleCommands.buildStopAllJobsCommand());
    }

    private void showDeviceInfo(View v) {
        sendToCurrent(CapsuleCommands.buildDeviceInfoCommand());
    }

    private void getCurrentStep(View v) {
        // Requests the current step with the argument 0.
        sendToCurrent(CapsuleCommands.buildCurrentStepCommand(0));
    }

    private void getCurrentJobInfo(View v) {
        sendToCurrent(CapsuleCommands.buildCurrentJobInfoCommand());
    }

    private void turnRight(View v) {
        sendToCurrent(CapsuleCommands.buildManualModeCommand(true, 100));
    }

    private void sendHeartbeat(View v) {
        // Sends a heartbeat carrying 100.
        sendToCurrent(CapsuleCommands.buildHeartBeatCommand(100));
    }

    private final static String TAG = DebugFragment.class.toString();

    private void startAngleSetup(View v) {
        // The button named angle setup sends a latitude setup command with 45.
        sendToCurrent(CapsuleCommands.buildDeviceLatitudeSetupCommand(45));
    }

    private void syncData(View v) {
        if (currentDevice == null) return;
        // Restarts time sync on the device's own timeSync object; showSyncLog later reads the
        // values it produces.
        currentDevice.getUserData().timeSync.restart(currentDevice);
    }

    private void showSyncLog(View v) {
        if (currentDevice == null) return;
        // All six values come from the same timeSync object as it stands at the moment of the
        // click, not at the moment sync finishes.
        showMessage(
                "index: " + currentDevice.getUserData().timeSync.index +
                        "\nmatMs: " + currentDevice.getUserData().timeSync.mobileAppTime +
                        "\nrttMs: " + currentDevice.getUserData().timeSync.roundTrip +
                        "\ncatMs: " + currentDevice.getUserData().timeSync.capsuleTime +
                        "\ndiff: " + currentDevice.getUserData().timeSync.diff +
                        "\nlatency: " + currentDevice.getUserData().timeSync.latency
        );
    }

    // Shows every response except the acknowledgement for index 1009.
    @Override
    public void onResponseReceived(CapsuleBleDevice d) {

        // The last response is read before super.onResponseReceived runs, and the super call happens
        // whether or not the message is shown.
        PacketBuilder.ResponseObject rso = d.getUserData().responseDecoder;
        // A response is hidden only when both parts hold: an ACK with index 1009 is hidden, an ACK
        // with index 5 is shown, and a non-ACK carrying 1009 is shown.
        if (!(rso.getCrn() == PacketBuilder.Command.RESPONSE_MESSAGE_ACK && rso.getValue(PacketBuilder.Tag.INDEX_NUMBER) == 1009)) {
            showMessage(rso.toString());
        }

        super.onResponseReceived(d);
    }

    private void playDongle(View v) {

        // Sets the app-wide controllers latency to 0; stopDongle clears the controllers again.
        getApp().setControllersLatency(0);

    }

    private void stopDongle(View v) {

        getApp().clearControllers();

    }

    @Override
    public void onResume() {

        super.onResume();

        if (pendingRestart) {
            // The flag is cleared before posting, so a later resume does not queue a second
            // restart unless another failure sets it again.
            pendingRestart = false;
            // The restart runs on the main looper one second (1000 ms) after resuming.
            new Handler(Looper.getMainLooper()).postDelayed(locationRequester::requestLocationPermissions, 1000);
        }

    }

    @Override
    public void onDeviceConnected(CapsuleBleDevice d) {
        // super runs first, and the message then names the axis of the device that connected,
        // which need not be currentDevice.
        super.onDeviceConnected(d);
        showMessage("Connected: " + d.getUserData().getAxisName(getMainActivity()));
    }

    private static void onTestClicked(View v) {

    }

    @Override
    public void onDeviceDisconnected(CapsuleBleDevice d) {
        super.onDeviceDisconnected(d);
        // The message only reports the disconnect; the reconnect it mentions is not started here.
        showMessage("Disconnected, reconnecting...: " + d.getUserData().getAxisName(getMainActivity()));
    }

    private void selectPan(View v) {
        // panDevice may be null, in which case the null-checked handlers return early and the rest
        // pass null to sendCommand.
        currentDevice = getApp().panDevice;
        highlightButton(panButton);
    }

    private void selectTilt(View v) {
        currentDevice = getApp().tiltDevice;
        highlightButton(tiltButton);
    }

    private void selectSlide(View v) {
        currentDevice = getApp().slideDevice;
        highlightButton(slideButton);
    }

    /**
     * The parameter named panButton shadows the field, so this.panButton is needed to dim the
     * field; all three are dimmed to 0.2, then only the chosen button is restored to 1.
     */
    private void highlightButton(Button panButton) {
        this.panButton.setAlpha(0.2f);
        tiltButton.setAlpha(0.2f);
        slideButton.setAlpha(0.2f);
        panButton.setAlpha(1f);
    }

    private void setColorButton(Button changeColorButton, CapsuleCommands.LedColor command) {
        // The listener keeps the colour passed in, so each button always sends the same LedColor.
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToCurrent(CapsuleCommands.buildLedColorCommand(command));
            }
        });
    }

    private void setRandomColorButton(Button changeColorButton) {
        // One Random per button is shared across its clicks, and each nextInt(255) gives a channel
        // value from 0 to 254.
        Random rand = new Random();
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int r = rand.nextInt(255);
                int g = rand.nextInt(255);
                int b = rand.nextInt(255);

                sendToCurrent(CapsuleCommands.buildRgbModeCommand(r, g, b));
            }
        });

    }

    private void doStmUpdate(View v) {
        // Built straight from PacketBuilder rather than through a CapsuleCommands helper, with no
        // tags added before toBytes().
        sendToCurrent(new PacketBuilder(PacketBuilder.Command.COMMAND_DoSTMUpdate).toBytes());
    }

    private void reboot(View v) {
        sendToCurrent(new PacketBuilder(PacketBuilder.Command.COMMAND_Reboot).toBytes());
    }

    private void moveToStepMinus(int degrees, View v) {
        if (currentDevice == null) return;
        // Worked example: with stepCount 10000 and degrees 90, the offset is 90 × 1280.0F =
        // 115200, so the target is 10000 − 115200 = −105200 before the cast to long.
        sendToCurrent(CapsuleCommands.buildCapsuleMoveToStepCommand((long) (currentDevice.getUserData().stepCount - degrees * 1280.0F)));
    }

    private void moveToStepPlus(int degrees, View v) {
        if (currentDevice == null) return;
        // Same computation as the minus case but added, so 10000 + 115200 gives 125200.
        sendToCurrent(CapsuleCommands.buildCapsuleMoveToStepCommand((long) (currentDevice.getUserData().stepCount + degrees * 1280.0F)));
    }

    private void startBasicVideo(View v) {
        // Unlike startTracker, this handler reads currentDevice's time sync, so it returns early
        // when no device is selected.
        if (currentDevice == null) return;
        // The start time goes through timeSync.computeCommandTriggerTime, so it adds the
        // setup's largest latency.
        sendToCurrent(CapsuleCommands.buildVideoModeCommand(
                CapsuleCommands.getIdForClass(BasicVideoFragment.class),
                currentDevice.getUserData().timeSync.computeCommandTriggerTime(0),
                true,
                CapsuleCommands.WayMode.ONE_WAY.value,
                115200,
                (long) 1e3,
                (long) 10e3,
                (byte) 1,
                (long) 115200,
                (byte) 0,
                CapsuleCommands.MotionAxis.PAN.getMask(),
                (byte) 1,
                (byte) 1,
                true
        ));
    }

    private void startTracker(View v) {
        // The packet does not depend on currentDevice, so there is no null check here; a null
        // device reaches sendCommand as it is.
        sendToCurrent(CapsuleCommands.buildStarTrackingCommand(CapsuleCommands.getIdForClass(StarTrackerFragment.class), true, StarTrackerFragment.TrackingMode.SOLAR_TRACKING, (long) 10e3));
    }

    /**
     * Sends to currentDevice as it is at the moment of the click.
     */
    private void sendToCurrent(byte[] cmd) {
        // sendCommand comes from BaseFragment; whatever it does with a null device decides what
        // the handlers without their own check do.
        sendCommand(currentDevice, cmd);
    }

}
