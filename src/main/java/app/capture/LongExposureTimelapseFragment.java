package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.R;

// Screen for the long exposure timelapse mode
public class LongExposureTimelapseFragment extends BaseFragment {
    // Set up the screen and load the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Clears any orientation lock, such as the landscape one the smartphone capture screens
        // request in onCreate.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showBackHeader();
        setHeaderTitle(getString(R.string.long_exposure_timelapse).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_long_exposure_timelapse, container, false);

        ModeViewBinder.bindModuleTexts(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindModuleHeader(LongExposureTimelapseFragment.class, view, 3);
        ModeViewBinder.bindPresetPager(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindSaveAndLearnButtons(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindPresetsButton(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindScheduleButton(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindStartButton(LongExposureTimelapseFragment.class, view);
        ModeViewBinder.bindStartPositionButton(view);

        AnalyticsHelper.logScreenView("FragmentLongExposureTimelapse");

        // In portrait the view is handed to showDeviceStatus; in landscape only the connection status is
        // shown.
        if (AppUtils.isPortrait(getMainActivity())) {
            getMainActivity().showDeviceStatus(view);
        } else {
            showConnectionStatus();
        }

        return view;
    }

    @Override
    public void onHidden() {
        registerCallbacks();
    }

    @Override
    public void onShown() {
        // Leaving this screen always returns to MenuFragment.
        navigateTo(new MenuFragment());
    }
}
