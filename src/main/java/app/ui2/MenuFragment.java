/*
 * Serves as the app's main mode-selection screen. onCreateView builds thirteen menu tiles and
 * wires each one to a handler that opens a capture fragment, in some cases only after checking
 * which axes (pan, tilt, slide) the current setup has. Once the view is built, it asks each device
 * to toggle its LED when the firmware allows it, starts a one-time firmware version check against
 * the server, and requests the current step of every axis present. The firmware response either
 * offers an update or moves on to device registration. onResponseReceived stores the returned
 * steps in static start-step fields of CapsuleCommands, and onShown asks whether to exit the app.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.LoginFragment;
import app.auth.RegisterFragment;
import app.ble.CapsuleBleDevice;
import app.capture.BasicTimelapseFragment;
import app.capture.BasicVideoFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FaceTrackingFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.RemoteControlFragment;
import app.capture.StarTrackerFragment;
import app.capture.TurntableFragment;
import app.ui.ByteUtils;
import app.ui.DialogHelper;
import app.ui.LedUtils;
import app.ui.SessionManager;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.api.DataFU;
import com.telvotro.capsule360.util.PacketBuilder;
import com.telvotro.capsule360.util.RegisterDeviceHelper;

import network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.analytics.Analytics;

import kotlin.Unit;

public class MenuFragment extends BaseFragment {

    /**
     * Set to true in the firmware response when any device reports a version below the server's.
     * Nothing in this class resets it, so once true it stays true for the life of this fragment
     * instance.
     */
    private boolean            firmwareUpdateNeeded;
    /**
     * The pending firmware request. checkFirmware assigns it and uses it to tell whether any
     * device exists, and the response handler clears it to null.
     */
    private Call<DataFU>       firmwareCall;

    /**
     * Reached only when the firmware check finds no update is needed. The helper is bound to this
     * fragment's lifecycle and the current device list. When it decides a login is required, it
     * calls showRegisterDialog.
     */
    private void registerDevice() {
        RegisterDeviceHelper registerDeviceHelper = new RegisterDeviceHelper(getLifecycle(), ApiClient.getService(), getApp().getDevices(), new SessionManager());
        registerDeviceHelper.setOnLoginRequired(this::showRegisterDialog);
        registerDeviceHelper.checkCurrentDevice();
    }

    /**
     * Builds a request for each device in turn. Each pass overwrites firmwareCall, so the last
     * device in the list decides which firmware family is queried.
     */
    private void checkFirmware() {
        // the firmware check runs only once
        if (getApp().settingsStore.getBoolean("CHECK_DEVICES", Boolean.FALSE)) {
            return;
        }

        // The flag is stored before the request is sent. A failed request or a cancelled dialog
        // still counts as checked, and later calls return at once while the setting stays true.
        getApp().settingsStore.setBoolean("CHECK_DEVICES", true);
        for (CapsuleBleDevice capsuleBleDevice : getApp().getDevices()) {
            // For example, a device named with the prefix CAPSULESLIDERV2 queries the "sliderv2"
            // family, and any other name queries "capsule".
            if (capsuleBleDevice.getName().startsWith("CAPSULESLIDERV2")) {
                firmwareCall = ApiClient.getService().getFirmwareInfo("checkFirmware", "sliderv2");
            } else {
                firmwareCall = ApiClient.getService().getFirmwareInfo("checkFirmware", "capsule");
            }
        }

        // With no devices there is nothing to check.
        if (firmwareCall == null) {
            return;
        }

        // The request runs asynchronously, and its callback may arrive after the user has left
        // this screen.
        firmwareCall.enqueue(new Callback<DataFU>() {
            @Override
            public void onResponse(Call<DataFU> call, final Response<DataFU> apiResponse) {
                // Posting to the fragment's handler defers the work, so the fragment may be
                // detached by the time it runs. The isAdded check stops UI work on a detached
                // fragment.
                handler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }

                    firmwareCall = null;

                    DataFU fu = apiResponse.body();
                    // An unsuccessful response, a missing body and a missing version on the next
                    // branch are all handled the same way: an error message, then onShown, which
                    // opens the exit confirmation.
                    if (!apiResponse.isSuccessful() || fu == null) {
                        showMessageRes(R.string.error_occurred_reading_new_version);
                        onShown();
                    } else if (fu.getNewVersion() == null) {
                        showMessageRes(R.string.error_occurred_reading_new_version);
                        onShown();
                    } else {
                        // Read once here and captured by the dialog's Runnable. It decides later
                        // whether tapping Update goes to login first.
                        String loggedInAs = getApp().settingsStore.getString("LOGGED_IN_AS", null);

                        if (getApp().getDevices() != null) {
                            for (CapsuleBleDevice d : getApp().getDevices()) {
                                // Devices without user data are skipped. For example, if a
                                // device's parsed version code is 120 and the server reports 121,
                                // the flag is set, and one outdated device is enough.
                                if (d.getUserData() != null && ByteUtils.parseVersionCode(d.getUserData().version) < fu.getNewVersion()) {
                                    firmwareUpdateNeeded = true;
                                }
                            }
                        }

                        if (firmwareUpdateNeeded) {
                            // The Runnable runs only for the Update button. Cancel has no action,
                            // so the registration check is then skipped for this session.
                            UiUtils.showAlertDialog(getContext(), "Firmware Update", "There is a new firmware. Do you want update your device?",
                                    "Update", "", "Cancel", new Runnable() {
                                        @Override
                                        public void run() {
                                            // Without a stored login the user is sent to log in
                                            // first. Otherwise the firmware update screen opens
                                            // with null and false arguments.
                                            if (loggedInAs == null) {
                                                navigateTo(new LoginFragment());
                                            } else {
                                                navigateTo(FirmwareUpdateFragment.newInstance(null, false, null));
                                            }
                                        }
                                    }, null, null, true);
                        } else {
                            // Registration is checked only when every device is at least at the
                            // server's version.
                            registerDevice();
                        }
                    }
                });
            }

            // Failures are silent: firmwareCall is not cleared and no message appears. Because
            // CHECK_DEVICES is already true, the check is not repeated.
            @Override
            public void onFailure(Call<DataFU> call, Throwable t) {

            }
        });
    }

    /**
     * Positive-button listener for the registration dialog. Its dialog and button arguments are
     * ignored.
     */
    private void onRegisterDialogClick(DialogInterface dialog, int which) {
        navigateTo(new RegisterFragment());
    }

    /**
     * Returns Unit because it is passed as a function reference to setOnLoginRequired, which
     * expects a function returning Unit. The skip button gets a null listener, so skipping only
     * closes the dialog.
     */
    private Unit showRegisterDialog() {
        DialogHelper.showConfirmDialog(
                requireActivity(),
                R.string.attention,
                R.string.register_device_info_text,
                R.string.yes,
                R.string.skip, this::onRegisterDialogClick, null);
        return Unit.INSTANCE;
    }

    /**
     * BLE connections are closed before the activity finishes. System.exit then ends the whole
     * process rather than only leaving this screen.
     */
    private void exitApp() {
        SearchDevicesFragment.disconnectAll();
        getMainActivity().finish();
        System.exit(0);
    }

    private void onBasicTimelapseClick(View v) {
        navigateTo(new BasicTimelapseFragment());
    }

    private void onLongExposureClick(View v) {
        navigateTo(new LongExposureTimelapseFragment());
    }

    /**
     * Star tracking needs at least one rotating axis. Analytics is enabled only on this path, just
     * before navigation.
     */
    private void onStarTrackerClick(View v) {
        if (!getApp().getSetupType().hasPan() && !getApp().getSetupType().hasTilt()) {
            showMessageRes(R.string.only_pan_or_tilt);
        } else {
            Analytics.INSTANCE.setEnabled(true);
            navigateTo(new StarTrackerFragment());
        }
    }

    private void onFocusStackingClick(View v) {
        // Focus stacking needs a slide axis. Unlike the turntable and panorama handlers, this
        // handler does not check the setup type for null first.
        if (!getApp().getSetupType().hasSlide()) {
            showMessageRes(R.string.only_slider);
        } else {
            navigateTo(new FocusStackingFragment());
        }
    }

    private void onFreeModeClick(View v) {
        navigateTo(new FreeModeFragment());
    }

    private void onBulbRampingClick(View v) {
        navigateTo(new BulbRampingTimelapseFragment());
    }

    private void onIntervalRampingClick(View v) {
        navigateTo(new IntervalRampingTimelapseFragment());
    }

    private void onHdrClick(View v) {
        navigateTo(new FragmentHdrTimeLapse());
    }

    private void onBasicVideoClick(View v) {
        navigateTo(new BasicVideoFragment());
    }

    /**
     * Camera permission is checked first. If it is not granted yet, the handler returns and the
     * tile must be tapped again.
     */
    private void onFollowMeClick(View v) {
        if (!checkCameraPermission()) {
            return;
        }

        // A null setup type is let through here, while the turntable and panorama handlers reject
        // it.
        if (getApp().getSetupType() == null || getApp().getSetupType().hasPan() || getApp().getSetupType().hasTilt()) {
            navigateTo(new FaceTrackingFragment());
        } else {
            showMessageRes(R.string.only_pan_or_tilt);
        }
    }

    private void onTurntableClick(View v) {
        // A null setup type and a setup without pan both give the same message.
        if (getApp().getSetupType() == null || !getApp().getSetupType().hasPan()) {
            showMessageRes(R.string.please_connect_to_a_pan_device);
        } else {
            navigateTo(new TurntableFragment());
        }
    }

    private void onPanoramaClick(View v) {
        if (getApp().getSetupType() == null || !getApp().getSetupType().hasPan()) {
            showMessageRes(R.string.please_connect_to_a_pan_device);
        } else {
            navigateTo(new MultiRowPanoramaFragment());
        }
    }

    private void onRemoteControlledClick(View v) {
        navigateTo(new RemoteControlFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the system choose the screen orientation again when this menu opens.
        super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showHeaderToggle();
        show360Header();
        showHeaderSetting();
        showHeaderMic();
        showConnectionStatus();
        showHeader();

        // The layout holds thirteen included tiles. Each one has an icon view iw_icon and a title
        // view tv_title, which are filled in below with upper-cased text.
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        View itemBasicTimelapse = v.findViewById(R.id.include_item1);
        View itemLongExposureTimelapse = v.findViewById(R.id.include_item2);
        View itemBulbRampingTimelapse = v.findViewById(R.id.include_item3);
        View itemIntervalRampingTimelapse = v.findViewById(R.id.include_item4);
        View itemHdrTimelapse = v.findViewById(R.id.include_item5);
        View itemBasicVideo = v.findViewById(R.id.include_item6);
        View itemFollowMe = v.findViewById(R.id.include_item7);
        View itemTurntable = v.findViewById(R.id.include_item8);
        View itemPanorama = v.findViewById(R.id.include_item9);
        View itemRemoteControlled = v.findViewById(R.id.include_item10);
        View itemStarTracker = v.findViewById(R.id.include_item11);
        View itemFocusStacking = v.findViewById(R.id.include_item12);
        View itemFreeMode = v.findViewById(R.id.include_item13);

        ((ImageView) itemBasicTimelapse.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_basic_timelapse);
        ((TextView) itemBasicTimelapse.findViewById(R.id.tv_title)).setText(getString(R.string.basic_timelapse_n).toUpperCase());

        ((ImageView) itemLongExposureTimelapse.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_long_exposure_timelapse);
        ((TextView) itemLongExposureTimelapse.findViewById(R.id.tv_title)).setText(getString(R.string.long_exposure_timelapse).toUpperCase());

        ((ImageView) itemBulbRampingTimelapse.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_bulb_ramping_timelapse);
        ((TextView) itemBulbRampingTimelapse.findViewById(R.id.tv_title)).setText(getString(R.string.bulb_ramping_timelapse).toUpperCase());

        ((ImageView) itemIntervalRampingTimelapse.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_speed_ramping_timelapse);
        ((TextView) itemIntervalRampingTimelapse.findViewById(R.id.tv_title)).setText(getString(R.string.interval_ramping_timelapse).toUpperCase());

        ((ImageView) itemHdrTimelapse.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_hdr_timelapse);
        ((TextView) itemHdrTimelapse.findViewById(R.id.tv_title)).setText(getString(R.string.hdr_timelapse).toUpperCase());

        ((ImageView) itemBasicVideo.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_video);
        ((TextView) itemBasicVideo.findViewById(R.id.tv_title)).setText(getString(R.string.basic_video).toUpperCase());

        ((ImageView) itemFollowMe.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_followme);
        ((TextView) itemFollowMe.findViewById(R.id.tv_title)).setText(getString(R.string.follow_me).toUpperCase());

        ((ImageView) itemTurntable.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_turntable);
        ((TextView) itemTurntable.findViewById(R.id.tv_title)).setText(getString(R.string.turntable).toUpperCase());

        ((ImageView) itemPanorama.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_panorama);
        ((TextView) itemPanorama.findViewById(R.id.tv_title)).setText(getString(R.string.panorama).toUpperCase());

        ((ImageView) itemRemoteControlled.findViewById(R.id.iw_icon)).setImageResource(R.drawable.menu_icon_remote_controlled);
        ((TextView) itemRemoteControlled.findViewById(R.id.tv_title)).setText(getString(R.string.remote_controlled_n_video).toUpperCase());

        ((ImageView) itemStarTracker.findViewById(R.id.iw_icon)).setImageResource(R.drawable.mode_startracker);
        ((TextView) itemStarTracker.findViewById(R.id.tv_title)).setText(getString(R.string.star_tracker).toUpperCase());

        ((ImageView) itemFocusStacking.findViewById(R.id.iw_icon)).setImageResource(R.drawable.focus_stacking);
        ((TextView) itemFocusStacking.findViewById(R.id.tv_title)).setText("Focus Stacking".toUpperCase());

        ((ImageView) itemFreeMode.findViewById(R.id.iw_icon)).setImageResource(R.drawable.free_mode);
        ((TextView) itemFreeMode.findViewById(R.id.tv_title)).setText("Free Mode".toUpperCase());

        // Each tile gets its own handler. The guarded handlers show a message instead of
        // navigating when the setup lacks the needed axis.
        itemBasicTimelapse.setOnClickListener(this::onBasicTimelapseClick);
        itemLongExposureTimelapse.setOnClickListener(this::onLongExposureClick);
        itemBulbRampingTimelapse.setOnClickListener(this::onBulbRampingClick);
        itemIntervalRampingTimelapse.setOnClickListener(this::onIntervalRampingClick);
        itemHdrTimelapse.setOnClickListener(this::onHdrClick);
        itemBasicVideo.setOnClickListener(this::onBasicVideoClick);
        itemFollowMe.setOnClickListener(this::onFollowMeClick);
        itemTurntable.setOnClickListener(this::onTurntableClick);
        itemPanorama.setOnClickListener(this::onPanoramaClick);
        itemRemoteControlled.setOnClickListener(this::onRemoteControlledClick);
        itemStarTracker.setOnClickListener(this::onStarTrackerClick);
        itemFocusStacking.setOnClickListener(this::onFocusStackingClick);
        itemFreeMode.setOnClickListener(this::onFreeModeClick);

        // Runs after the tiles are wired, so the activity is told once the menu view is complete.
        getMainActivity().onMenuCreated();

        // The LED toggle is sent to every device, with the same blink value for each, but only
        // when the firmware is compatible.
        if (LedUtils.isFirmwareCompatible()) {
            for (CapsuleBleDevice d : getApp().getDevices()) {
                sendCommand(d, CapsuleCommands.buildLedToggleCommand(LedUtils.getLedBlinkValue()));
            }
        }

        // Called on every view creation, but the CHECK_DEVICES setting limits the check to a
        // single run.
        checkFirmware();

        //get position
        MyApp app = MyApp.getInstance();
        // One current-step request goes to each axis device that is present. The replies arrive in
        // onResponseReceived, which stores them as start steps.
        if (app.getSetupType().hasPan()) {
            app.sendData(app.panDevice, CapsuleCommands.buildCurrentStepCommand(1L));
        }

        if (app.getSetupType().hasTilt()) {
            app.sendData(app.tiltDevice, CapsuleCommands.buildCurrentStepCommand(1L));
        }

        if (app.getSetupType().hasSlide()) {
            app.sendData(app.slideDevice, CapsuleCommands.buildCurrentStepCommand(1L));
        }
        return v;
    }

    /**
     * Reached from this fragment's own firmware error paths as well. The isAdded guard matters
     * because those paths run from a posted callback. Choosing Exit runs exitApp, and Cancel only
     * closes the dialog.
     */
    @Override
    public void onShown() {
        if (!isAdded()) {
            return;
        }
        UiUtils.showAlertDialog(getMainActivity(), null, getString(R.string.are_you_sure_exit),
                getString(R.string.exit), null, getString(R.string.cancel), this::exitApp,
                null, null, true);
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        // While detached, responses are handed to the base class and no start step is recorded.
        if (!isAdded()) {
            super.onResponseReceived(device);
            return;
        }
        PacketBuilder.ResponseObject packet = device.getUserData().responseDecoder;
        // Only current-step responses whose STATUS_ID is present and equal to 0 are used. The null
        // check comes first, so a missing status is never compared with 0.
        if (packet.getCrn() == PacketBuilder.Command.RESPONSE_GET_CURRENT_STEP
                && packet.getValue(PacketBuilder.Tag.STATUS_ID) != null
                && packet.getValue(PacketBuilder.Tag.STATUS_ID) == 0) {
            // The pan step goes to panStartStep, the tilt step to tiltStartStep and the slide
            // step to slideStartStep. Other device types are ignored.
            switch (device.getUserData().getAxis()) {
                case PAN:
                    CapsuleCommands.panStartStep = packet.getValue(PacketBuilder.Tag.STEP);
                    break;
                case TILT:
                    CapsuleCommands.tiltStartStep = packet.getValue(PacketBuilder.Tag.STEP);
                    break;
                case SLIDE:
                    CapsuleCommands.slideStartStep = packet.getValue(PacketBuilder.Tag.STEP);
                    break;
            }
        }
    }
}
