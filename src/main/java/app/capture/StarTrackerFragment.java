/*
 * Sets up and starts star tracking on one pan or tilt device, using settings kept under
 * STAR_TRACKER_* keys in settingsStore. On view creation it may ask for location permission. Once
 * permission is granted, LocationResolver fetches a location, and its latitude sets the angle of
 * view. That angle is saved and drives pathAnimator, a 10 ms handler loop that moves the sun icon
 * along a half circle and turns the centre icon toward it. Start picks the pan device if the setup
 * has one, otherwise the tilt device, and runs startTracking through DelayedRunEvent. When
 * analytics is enabled and pending with a nonzero gear backlash step, a confirm dialog can send a
 * video-mode command to each present device. A progress prompt then stays up until
 * onResponseReceived closes it.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.AnalyticsEvent;
import app.ble.CapsuleBleDevice;
import app.analytics.Analytics;
import app.location.LocationResolutionListener;
import app.location.LocationResolver;
import app.modes.ui.ModeViewBinder;
import app.permission.LocationPermissionRequester;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.DialogHelper;
import app.ui.ProgressDialogHelper;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;
import app.ui2.DelayedRunEvent;
import app.ui2.DevicePositionFragment;
import app.ui2.MenuFragment;
import app.ui2.StarTrackerSettingsFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;

public class StarTrackerFragment extends BaseFragment implements LocationPermissionRequester.LocationPermissionCallback, LocationResolutionListener {

    /**
     * Set true just before the return button opens RemoteControlFragment. Being static, it
     * outlives this instance.
     */
    public static Boolean returningFromManual = false;

    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    private ImageView sunImage;
    private ImageView centerImage;
    private ImageView pathImage;
    private TextView modeText;
    private TextView angleText;
    /**
     * Current angle in degrees along the arc, from 0 up to angleOfView.
     */
    private int pathStep;
    /**
     * Equals 90 minus the latitude. It is saved under STAR_TRACKER_ANGLE_OF_VIEW and defaults to
     * 90 until a location arrives.
     */
    private int angleOfView;
    private ImageView locationButton;
    private ImageView returnButton;

    /**
     * Chosen in onStartClick; startTracking sends to this device.
     */
    private CapsuleBleDevice device;

    /**
     * While true, each onCreateView asks for location permission without waiting for a tap.
     */
    public boolean firstRun = true;

    private final Runnable pathAnimator = new Runnable() {
        @Override
        public void run() {
            // The arc is centred on the bottom middle of the path image, with a radius of half its
            // width. At angle pathStep + 180, step 0 puts the sun at the left end (cos 180 = -1).
            // Step 90 puts it at the top, since sin 270 = -1 moves it up.
            double cx = pathImage.getX() + (pathImage.getWidth() / 2f);
            double cy = pathImage.getY() + pathImage.getHeight();
            double px = pathImage.getWidth() / 2f;
            double x = px * Math.cos(Math.toRadians(pathStep + 180)) + cx;
            double y = px * Math.sin(Math.toRadians(pathStep + 180)) + cy;

            // Offsets by half the icon size so the icon is centred on the arc point.
            sunImage.setX((float) x - (sunImage.getWidth() / 2f));
            sunImage.setY((float) y - (sunImage.getHeight() / 2f));

            // The angle runs from the sun toward the centre. At step 0 that is dx = radius, dy =
            // 0, giving 0 degrees; at step 90 it is dx = 0, dy = radius, giving 90 degrees.
            double dx = cx - x;
            double dy = cy - y;

            double deg = Math.toDegrees(Math.atan2(dy, dx));

            centerImage.setRotation((float) deg);

            // The check runs before the increment, so steps 0 to angleOfView inclusive are drawn.
            // With angleOfView 40, there are 41 positions over about 0.4 s, ending at 40 degrees.
            if (pathStep < angleOfView) {
                handler.postDelayed(pathAnimator, 10);
            }

            pathStep++;
        }
    };


    /**
     * This fragment is both the host and the permission callback.
     */
    private final LocationPermissionRequester locator = new LocationPermissionRequester(StarTrackerFragment.this, this);
    private final ProgressDialogHelper prompter = new ProgressDialogHelper();

    /**
     * startTracking looks up values() by the stored mode index, which showModeDialog takes from
     * positions in tracking_mode_array. The order of these constants must therefore match that
     * array, and an index past the last constant throws.
     */
    public enum TrackingMode {
        CELESTIAL_TRACKING(0x00),
        ONETWO_OF_CELESTIAL_TRACKING(0x01),
        LUNAR_TRACKING(0x02),
        SOLAR_TRACKING(0x03);

        public final byte code;

        TrackingMode(int code) {
            this.code = (byte) code;
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationFetch() {
        // Returns without fetching when the fragment is not attached. The result comes back
        // through the LocationResolutionListener methods below.
        if (getActivity() == null) {
            return;
        }

        new LocationResolver(this).fetchLocation();
    }

    private void startTracking() {
        // Uses the same defaults the screen displays: northern, mode 0 and 250 ms. The hemisphere
        // is stored as northern, so it is inverted here.
        boolean isSouthernHemisphere = !getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", true);
        int mode = getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX", 0);
        int exposureMillis = getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS", 250);
        sendCommand(this.device,
                CapsuleCommands.buildStarTrackingCommand(
                        CapsuleCommands.getIdForClass(StarTrackerFragment.class),
                        isSouthernHemisphere,
                        TrackingMode.values()[mode],
                        exposureMillis)
        );
    }

    private void onStartClick(View v) {
        AnalyticsHelper.logEvent(AnalyticsEvent.STAR_TRACKER);
        // Pan takes priority, so with both devices present only pan is used. A false result from
        // checkReadyAndReport ends the click with nothing sent.
        if (getApp().getSetupType().hasPan()) {
            if (!MyApp.getInstance().checkReadyAndReport(true, false, false))
                return;

            this.device = getApp().panDevice;
        } else if (getApp().getSetupType().hasTilt()) {
            if (!MyApp.getInstance().checkReadyAndReport(false, true, false))
                return;

            this.device = getApp().tiltDevice;
        }

        // Marked before the command is sent; the command goes out later, when DelayedRunEvent runs
        // startTracking.
        device.getUserData().sentInitialCommand = true;
        navigateTo(DelayedRunEvent.newInstance(StarTrackerFragment.class, this::startTracking));
    }

    private void onGearHintConfirmed(DialogInterface dialog, int which) {
        // The progress dialog stays up until onResponseReceived sees a job-completed notification with
        // IS_DONE equal to 1.
        prompter.show(requireActivity());
        startTrackingForDevices();
    }

    private void startPathAnimation() {
        pathStep = 0;
        handler.post(pathAnimator);
    }

    /**
     * name is the option number passed in by bindOption (1 to 3).
     */
    private void openTrackerOption(int name, View v) {
        StarTrackerSettingsFragment fragment = new StarTrackerSettingsFragment();
        fragment.setMode(name);
        navigateTo(fragment);
    }

    private void onLocationReceived(Location location) {
        // The int cast truncates toward zero. Latitude 51.5 gives 90 - 51 = 39, and latitude -33.9
        // gives 90 - (-33) = 123.
        angleOfView = 90 - ((int) (location.getLatitude()));

        // Saved so the next onCreateView shows this angle without a new location fix.
        getApp().settingsStore.setInt("STAR_TRACKER_ANGLE_OF_VIEW", angleOfView);
        angleText.setText(getString(R.string.x_degree, angleOfView));

        pathStep = 0;
        handler.post(pathAnimator);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showBackHeader();
        setHeaderTitle(getString(R.string.star_tracker).toUpperCase());
        showHeaderSetting();
        showHeader();
        showConnectionStatus();

        // The default of 90 is what latitude 0 would give.
        angleOfView = getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW", 90);

        View rootView = inflater.inflate(R.layout.fragment_star_tracker, container, false);

        sunImage = rootView.findViewById(R.id.iv_sun);
        centerImage = rootView.findViewById(R.id.iv_center_camera);
        pathImage = rootView.findViewById(R.id.iv_tracker_path);
        locationButton = rootView.findViewById(R.id.iv_btn_get_location);
        returnButton = rootView.findViewById(R.id.iv_return_manual_mode);

        Button btnDevicePosition = rootView.findViewById(R.id.btn_device_position);
        Button btnStart = rootView.findViewById(R.id.btn_start);

        // The preset pager and the save, learn and presets buttons are bound using this class as
        // the key.
        ModeViewBinder.bindPresetPager(StarTrackerFragment.class, rootView);
        ModeViewBinder.bindSaveAndLearnButtons(StarTrackerFragment.class, rootView);
        ModeViewBinder.bindPresetsButton(StarTrackerFragment.class, rootView);

        AnalyticsHelper.logScreenView("FragmentStarTracker");

        // Four generic option modules are reused here; each gets its own title, description and
        // icon below.
        View trackingMode = rootView.findViewById(R.id.module_special1);
        View exposure = rootView.findViewById(R.id.module_special2);
        View hemisphere = rootView.findViewById(R.id.module_special3);
        View angleView = rootView.findViewById(R.id.module_special4);
        ((TextView) trackingMode.findViewById(R.id.tv_title)).setText(getString(R.string.tracking_mode).toUpperCase());
        ((TextView) exposure.findViewById(R.id.tv_title)).setText(getString(R.string.exposure).toUpperCase());
        ((TextView) hemisphere.findViewById(R.id.tv_title)).setText(getString(R.string.hemisphere).toUpperCase());
        ((TextView) angleView.findViewById(R.id.tv_title)).setText(getString(R.string.angle_of_view).toUpperCase());
        modeText = trackingMode.findViewById(R.id.tv_description);
        TextView exposureText = exposure.findViewById(R.id.tv_description);
        TextView hemText = hemisphere.findViewById(R.id.tv_description);
        angleText = angleView.findViewById(R.id.tv_description);

        refreshModeText();
        exposureText.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS", 250)));
        hemText.setText(getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", true) ? getString(R.string.northern) : getString(R.string.southern));
        angleText.setText(getString(R.string.x_degree, angleOfView));

        ((ImageView) trackingMode.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_pages);
        ((ImageView) exposure.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_exposure);
        ((ImageView) hemisphere.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_interval);
        ((ImageView) angleView.findViewById(R.id.iv_icon)).setImageResource(R.drawable.angle_of_view);

        // Options 1 to 3 open StarTrackerSettingsFragment in that mode. The tracking mode module
        // opens a dialog instead.
        bindOption(exposure, 1);
        bindOption(hemisphere, 2);
        bindOption(angleView, 3);

        trackingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });
        btnDevicePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device position screen opens only when at least one device is known.
                if (getApp().getDevices().size() == 0) {
                    return;
                }

                navigateTo(new DevicePositionFragment());
            }
        });
        btnStart.setOnClickListener(this::onStartClick);

        // In portrait the device status is shown inside this view. In landscape the header
        // connection status is used.
        if (AppUtils.isPortrait(getMainActivity())) {
            getMainActivity().showDeviceStatus(rootView);
        } else {
            showConnectionStatus();
        }

        if (firstRun)
            locator.requestLocationPermissions();

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locator.requestLocationPermissions();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returningFromManual = true;
                navigateTo(new RemoteControlFragment());
            }
        });

        Analytics analytics = Analytics.INSTANCE;
        // Stops unless analytics is enabled and a prompt is pending.
        if (!analytics.isEnabled() || !analytics.isPending()) return rootView;

        // The pending flag is cleared before the step count is checked, so a zero count also uses
        // up the prompt.
        analytics.setPending(false);
        if (analytics.getGearBacklashStepCount() == 0) return rootView;

        boolean northernHemisphere = getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", true);
        int hemId = northernHemisphere ? R.string.northern : R.string.southern;
        // The message names the stored hemisphere. Only "yes" runs onGearHintConfirmed; "no" does
        // nothing.
        DialogHelper.showConfirmDialogMessage(requireContext(),
                R.string.gear_backlash_step,
                getString(R.string.gear_backlash_popup, getString(hemId)),
                R.string.yes,
                R.string.no,
                this::onGearHintConfirmed, null);

        return rootView;
    }

    @Override
    public void onLocationFailed() {
        DialogHelper.showAlert(getContext(), R.string.location_required, R.string.location_settings_message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The animation restarts from step 0 each time the fragment starts, using the stored
        // angle.
        handler.post(this::startPathAnimation);
    }

    @Override
    public void onShown() {
        // Unlike the face screen, this always opens the menu.
        navigateTo(new MenuFragment());
    }

    @Override
    public void onLocationResolved() {
        // Called once a location can be requested; the fetch result arrives in onLocationUpdated
        // or onLocationNotFound.
        startLocationFetch();
    }

    @Override
    public void onLocationUpdated(Location location) {
        onLocationReceived(location);
    }

    @Override
    public void onLocationNotFound() {
        DialogHelper.showAlert(getContext(), R.string.location_required, R.string.location_not_found);
    }

    @Override
    public void onLocationPermissionDenied() {
        DialogHelper.showAlert(getContext(), R.string.location_required, R.string.location_permission_message);
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice dev) {
        // Holds the most recent response decoded for this device.
        PacketBuilder.ResponseObject packet = dev.getUserData().responseDecoder;
        // Only a completed job with IS_DONE equal to 1 closes the prompt. Other notifications
        // leave it open. super.onResponseReceived runs in every case.
        if (packet.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            long state = packet.getValue(PacketBuilder.Tag.IS_DONE);
            if (state == 1) {
                prompter.dismiss(requireActivity());
            }
        }

        super.onResponseReceived(dev);
    }

    /**
     * Unlike onStartClick, this sends to both devices when both are present.
     */
    private void startTrackingForDevices() {
        if (MyApp.getInstance().getSetupType().hasPan()) {
            sendTrackingCommand(MyApp.getInstance().panDevice);
        }

        if (MyApp.getInstance().getSetupType().hasTilt()) {
            sendTrackingCommand(MyApp.getInstance().tiltDevice);
        }
    }

    private void sendTrackingCommand(CapsuleBleDevice device) {
        // The same step value fills two parameters. The trigger time is computed for schedule 0.
        long step = Analytics.INSTANCE.getGearBacklashStepCount();

        // The hemisphere flag is passed as stored (true for northern), unlike startTracking, which
        // inverts it.
        byte[] command = CapsuleCommands.buildVideoModeCommand(
                CapsuleCommands.getIdForClass(StarTrackerFragment.class),
                device.getUserData().timeSync.computeCommandTriggerTime(0L),
                getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", true),
                CapsuleCommands.WayMode.ONE_WAY.value,
                step, 1000,
                10000, CapsuleCommands.SpeedLevel.LOW.value,
                step,
                (byte) 0x00,
                device.getUserData().getPosition(),
                device.getUserData().groupId, device.getUserData().groupMemberInfo,
                true);

        sendCommand(device, command);
    }

    private void bindOption(View v, int name) {
        // name is captured, so each module opens its own option number.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrackerOption(name, v);
            }
        });
    }

    /**
     * The checked item is the stored index. Picking an item stores its position, refreshes the
     * label and closes the dialog; Cancel only closes it.
     */
    private void showModeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle(getString(R.string.tracking_mode));

        final ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        String[] trackingModes = getResources().getStringArray(R.array.tracking_mode_array);
        for (String m : trackingModes) {
            modeAdapter.add(m);
        }

        builder.setNegativeButton(
                getString(R.string.cancel),
                StarTrackerFragment::dismissDialog);

        builder.setSingleChoiceItems(modeAdapter,
                getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX", 0),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApp().settingsStore.setInt("STAR_TRACKER_TRACKING_MODE_INDEX", which);
                        refreshModeText();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void refreshModeText() {
        // The label text comes from the stored index through StarTrackerSettingsFragment, using
        // the same default of 0.
        modeText.setText(StarTrackerSettingsFragment.trackingModeForIndex(
                getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX", 0)));
    }
}
