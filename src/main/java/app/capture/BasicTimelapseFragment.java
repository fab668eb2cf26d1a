/*
 * Shows the basic timelapse screen and keeps its stored interval long enough for the stored move.
 * validateTimelapseSettings turns the pan and tilt angles and slide length from settingsStore into
 * motor steps, limits them with ModeViewBinder.applyAxisLimits, and asks
 * CapsuleCommands.calcStepInterval for the interval that step count needs. onCreateView sets up
 * the header, inflates the layout and lets ModeViewBinder bind the texts, presets, buttons and
 * start controls against this class. A smartphone-mode switch writes the public static
 * smartphoneMode flag, which outlives the fragment and is read back when the view is rebuilt.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.modes.ui.ModeViewBinder;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;

public class BasicTimelapseFragment extends BaseFragment {
    SwitchCompat smartphoneSwitch;
    public static boolean smartphoneMode;

    public static boolean validateTimelapseSettings() {

        // Stays true unless the stored interval has to be raised below, so a false result means
        // the setting was changed and the user was told.
        boolean update = true;

        MyApp myApp = MyApp.getInstance();

        float stepsPerDegree = 1280f;
        // Step counts are angle times 1280. Example: 90° gives 115200.
        int panSteps = (int) (stepsPerDegree * myApp.settingsStore.getInt("BASIC_TIMELAPSE_PAN_ANGLE", 90));
        int tiltSteps = (int) (stepsPerDegree * myApp.settingsStore.getInt("BASIC_TIMELAPSE_TILT_ANGLE", 90));
        // Slide steps per unit depend on the slider: a device whose name starts with
        // CAPSULESLIDERV2 uses 8757.895, and any other device, or no slide device, uses 11547.344.
        // Example: the default length 5 gives 43789 or 57736 steps.
        float stepsPerUnit = myApp.slideDevice != null && myApp.slideDevice.getName().startsWith("CAPSULESLIDERV2") ? 8757.895f : 11547.344f;
        int slideSteps = (int) (stepsPerUnit * myApp.settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH", 5));
        long maxSteps = ModeViewBinder.applyAxisLimits(panSteps, tiltSteps, slideSteps);

        long currentIntervalMillis = myApp.settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000);
        // The needed interval comes from calcStepInterval, using the stored fps and playback time
        // and the limited step count maxSteps; the remaining arguments are fixed values.
        long requiredIntervalMillis = CapsuleCommands.calcStepInterval(1000, 10000, myApp.settingsStore.getInt("BASIC_TIMELAPSE_FPS", 10), 1, myApp.settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 10000), maxSteps);

        // The interval is only raised here, never lowered. Example: with 3000 ms stored and 4500
        // ms required, 4500 is saved, the message shows it and false is returned.
        if (requiredIntervalMillis > currentIntervalMillis) {
            myApp.settingsStore.setInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", (int) requiredIntervalMillis);
            myApp.showFormattedMessage(R.string.interval_set_to_x, "" + TimeUtils.formatShortTimecode(requiredIntervalMillis));
            update = false;
        }

        return update;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //let the system decide
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        showBackHeader();
        setHeaderTitle(getString(R.string.basic_timelapse).toUpperCase());
        showHeaderSetting();
        showHeader();

        Class<BasicTimelapseFragment> fragmentClass = BasicTimelapseFragment.class;
        View rootView = inflater.inflate(R.layout.fragment_basic_timelapse, container, false);
        ModeViewBinder.bindModuleTexts(fragmentClass, rootView);
        ModeViewBinder.bindModuleHeader(fragmentClass, rootView, 3);
        ModeViewBinder.bindPresetPager(fragmentClass, rootView);
        ModeViewBinder.bindSaveAndLearnButtons(fragmentClass, rootView);
        ModeViewBinder.bindPresetsButton(fragmentClass, rootView);
        ModeViewBinder.bindScheduleButton(fragmentClass, rootView);
        ModeViewBinder.bindStartButton(fragmentClass, rootView);
        ModeViewBinder.bindStartPositionButton(rootView);
        AnalyticsHelper.initialize(getContext());
        AnalyticsHelper.logScreenView("Basic Timelapse");

        smartphoneSwitch = rootView.findViewById(R.id.switch_smartphone_mode);

        if (smartphoneSwitch != null) {
            // The listener copies the switch state into the static smartphoneMode and then calls
            // checkCameraPermission on every change.
            smartphoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(smartphoneSwitch.isChecked()){
                        smartphoneMode = true;
                    }else{
                        smartphoneMode = false;
                    }
                    checkCameraPermission();
                }
            });
        }

        // Restores the switch from the static flag on a rebuilt view; if this changes the switch
        // state, the listener above runs and checks camera permission again.
        if(smartphoneMode)
            smartphoneSwitch.setChecked(true);

        if (AppUtils.isPortrait(getMainActivity()))
            getMainActivity().showDeviceStatus(rootView);
        else
            showConnectionStatus();

        return rootView;
    }

    @Override
    public void onShown() {
        navigateTo(new MenuFragment());
    }

    @Override
    public void onHidden() {
        registerCallbacks();
    }
}
