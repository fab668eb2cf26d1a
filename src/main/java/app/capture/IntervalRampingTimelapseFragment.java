/*
 * Shows the interval-ramping timelapse settings screen and holds the check that keeps its start
 * and end intervals long enough for the planned motion. validateRampingInterval turns the stored
 * axis settings into step counts, asks CapsuleCommands for a minimum interval, raises either
 * stored interval that falls short and reports the change. The view builds three extra modules for
 * fps, interval and play time from stored values, binds the shared ModeViewBinder controls, and
 * mirrors the smartphone-mode switch into a static flag that outlives each instance.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

// Interval ramping timelapse fragment
public class IntervalRampingTimelapseFragment extends BaseFragment {
    SwitchCompat smartphoneSwitch;
    /**
     * Static, so it persists across instances and re-checks the switch when the view is rebuilt.
     */
    public static boolean smartphoneMode = false;

    /**
     * Returns true only when neither stored interval is below the computed minimum. Otherwise each
     * short one is raised to that minimum in settings, a message shows the new value, and false is
     * returned; e.g. a minimum of 4000 with intervals 3000 and 5000 raises only the initial one to
     * 4000.
     */
    public static boolean validateRampingInterval(MainActivity activity) {
        MyApp app = MyApp.getInstance();
        // The angle setting times 1280 gives steps (default 90 → 115200); the slide factor depends
        // on whether the slide device name starts with CAPSULESLIDERV2, so a length of 5 gives
        // 43789 or 57736.
        int panSteps = (int) (app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", 90)
                * 1280.0F);
        int tiltSteps = (int) (app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", 90)
                * 1280.0F);
        int slideUnits;
        if (app.slideDevice != null && app.slideDevice.getName().startsWith("CAPSULESLIDERV2"))
            slideUnits = (int) (app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5)
                    * 8757.895F);
        else
            slideUnits = (int) (app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5)
                    * 11547.344F);

        long maxSteps = ModeViewBinder.applyAxisLimits(panSteps, tiltSteps, slideUnits);

        // Both intervals default to 3000 when unset, so an unset pair is raised together whenever
        // the minimum exceeds 3000.
        long initialInterval = app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
        long finalInterval = app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);

        // The minimum comes from the constants 1000, 20000 and 1.0, the fps and play time settings
        // and the axis-limited maxSteps; the smartphone timelapse passes the same 1000 and 20000
        // to its step commands.
        long adjustedInterval = CapsuleCommands.calcStepInterval(
                1000.0,
                20000.0,
                app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10),
                1.0,
                app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10000),
                maxSteps
        );

        boolean validationFailed = false;

        // Raise initialInterval if it is shorter
        if (adjustedInterval > initialInterval) {
            // The long result is narrowed to int for storage; both checks always run, so one call
            // can raise both intervals.
            app.settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", (int) adjustedInterval);
            validationFailed = true;
        }

        // Raise finalInterval if it is shorter
        if (adjustedInterval > finalInterval) {
            app.settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", (int) adjustedInterval);
            validationFailed = true;
        }

        if (validationFailed) {
            app.showFormattedMessage(R.string.interval_set_to_x, TimeUtils.formatShortTimecode(adjustedInterval) + "");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // header
        showBackHeader();
        setHeaderTitle(getString(R.string.interval_ramping_timelapse).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_interval_ramping_timelapse, container, false);
        ModeViewBinder.bindPresetPager(IntervalRampingTimelapseFragment.class, view);
        ModeViewBinder.bindPresetsButton(IntervalRampingTimelapseFragment.class, view);
        ModeViewBinder.bindSaveAndLearnButtons(IntervalRampingTimelapseFragment.class, view);
        ModeViewBinder.bindScheduleButton(IntervalRampingTimelapseFragment.class, view);
        ModeViewBinder.bindStartButton(IntervalRampingTimelapseFragment.class, view);
        ModeViewBinder.bindStartPositionButton(view);

        AnalyticsHelper.logScreenView("FragmentIntervalRampingTimeLapse");

        // Smartphone Mode
        smartphoneSwitch = view.findViewById(R.id.switch_smartphone_mode);


        // The three special modules reuse one layout, so each gets its own title, description and
        // icon here.
        View pagesModule = view.findViewById(R.id.module_special1);
        View intervalModule = view.findViewById(R.id.module_special2);
        View playTimeModule = view.findViewById(R.id.module_special3);

        // header
        ((TextView) pagesModule.findViewById(R.id.tv_title)).setText(getString(R.string.fps).toUpperCase());
        ((TextView) intervalModule.findViewById(R.id.tv_title)).setText(getString(R.string.interval).toUpperCase());
        ((TextView) playTimeModule.findViewById(R.id.tv_title)).setText(getString(R.string.play_time).toUpperCase());

        // description
        TextView pagesDescription = pagesModule.findViewById(R.id.tv_description);
        TextView intervalDescription = intervalModule.findViewById(R.id.tv_description);
        TextView playTimeDescription = playTimeModule.findViewById(R.id.tv_description);

        // The interval module shows the initial and final intervals on two lines so both ends of
        // the ramp are visible.
        pagesDescription.setText(getString(R.string._empty_, getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10) + ""));
        long initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
        long finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);
        intervalDescription.setText(TimeUtils.formatShortTimecode(initialInterval) + "\n" + TimeUtils.formatShortTimecode(finalInterval));
        long play_time = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10000);
        playTimeDescription.setText(TimeUtils.formatShortTimecode(play_time));

        // icons
        ((ImageView) pagesModule.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_pages);
        ((ImageView) intervalModule.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_interval);
        ((ImageView) playTimeModule.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_play);

        ModeViewBinder.bindRampingButton(pagesModule, 1);
        ModeViewBinder.bindRampingButton(intervalModule, 4);
        ModeViewBinder.bindRampingButton(playTimeModule, 3);

        ModeViewBinder.bindModuleHeader(IntervalRampingTimelapseFragment.class, view, 2);

        // In portrait the view is passed to showDeviceStatus; in landscape the connection status is shown
        // instead.
        if (AppUtils.isPortrait(getMainActivity())) {
            getMainActivity().showDeviceStatus(view);
        } else {
            showConnectionStatus();
        }

        if (smartphoneSwitch != null) {
            smartphoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Without camera permission the flag keeps its previous value.
                    if (!checkCameraPermission()) return;
                    if (smartphoneSwitch.isChecked())
                        smartphoneMode = true;
                    else
                        smartphoneMode = false;
                }
            });
        }
        // The listener is already attached, so re-checking the switch runs the camera permission
        // check again.
        if (smartphoneMode)
            smartphoneSwitch.setChecked(true);

        return view;
    }

    /**
     * Showing this screen again leaves it for MenuFragment, while onHidden re-registers this
     * fragment's callbacks.
     */
    @Override
    public void onShown() {
        navigateTo(new MenuFragment());
    }

    @Override
    public void onHidden() {
        this.registerCallbacks();
    }

}
