/*
 * Shows the basic video settings screen: it clears any forced orientation, sets up the header,
 * lets ModeViewBinder wire the module texts, preset pager and buttons for this class, and records
 * the smartphone-mode choice in a static flag. The flag belongs to the class, so it lasts across
 * instances and re-checks the switch whenever the view is rebuilt. Device status is shown in
 * portrait and connection status in landscape; showing the fragment again navigates to
 * MenuFragment, and hiding it re-registers callbacks.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.R;

// Basic video fragment
public class BasicVideoFragment extends BaseFragment {
    SwitchCompat smartphoneSwitch;
    /**
     * Public and static, so other code can read the last choice and it persists as long as the
     * process lives.
     */
    public static boolean smartphoneMode = false;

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
        setHeaderTitle(getString(R.string.basic_video).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_basic_video, container, false);
        ModeViewBinder.bindModuleTexts(BasicVideoFragment.class, view);
        ModeViewBinder.bindPresetPager(BasicVideoFragment.class, view);
        ModeViewBinder.bindSaveAndLearnButtons(BasicVideoFragment.class, view);
        ModeViewBinder.bindPresetsButton(BasicVideoFragment.class, view);
        ModeViewBinder.bindScheduleButton(BasicVideoFragment.class, view);
        ModeViewBinder.bindStartButton(BasicVideoFragment.class, view);
        ModeViewBinder.bindStartPositionButton(view);

        AnalyticsHelper.logScreenView("Basic Video");

        // Smartphone Mode
        smartphoneSwitch = view.findViewById(R.id.switch_smartphone_mode);

        if (smartphoneSwitch != null) {
            smartphoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Without camera permission the flag is left unchanged, whatever state the
                    // switch now shows.
                    if (!checkCameraPermission()) return;
                    if (smartphoneSwitch.isChecked())
                        smartphoneMode = true;
                    else
                        smartphoneMode = false;
                }
            });
        }
        // The listener is already attached, so checking an unchecked switch here runs the
        // permission check again before the flag is reconfirmed.
        if (smartphoneMode)
            smartphoneSwitch.setChecked(true);

        if (AppUtils.isPortrait(getMainActivity())) {
            getMainActivity().showDeviceStatus(view);
        } else {
            showConnectionStatus();
        }

        return view;
    }

    @Override
    public void onShown() {
        navigateTo(new MenuFragment());
    }

    @Override
    public void onHidden() {
        this.registerCallbacks();
    }
}
