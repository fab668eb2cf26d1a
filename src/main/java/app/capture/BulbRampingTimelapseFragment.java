/*
 * Sets up the bulb ramping timelapse screen: it frees the screen orientation, shows the shared
 * header, inflates the layout and lets ModeViewBinder wire the preset, save, schedule and start
 * controls. It then fills four setting modules (frames per second, exposure, interval, play time)
 * with a title, the value read from settingsStore and an icon, and binds a button to each. Stored
 * values are read only while the view is built, so a missing key shows its default. onShown
 * replaces the screen with MenuFragment and onHidden calls registerCallbacks.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.R;

public class BulbRampingTimelapseFragment extends BaseFragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Unspecified orientation lets the activity rotate freely; the portrait check at the end
        // of this method depends on the orientation in effect when the view is built.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showBackHeader();
        setHeaderTitle(getString(R.string.bulb_ramping_timelapse).toUpperCase());
        showHeaderSetting();
        showHeader();

        View root = inflater.inflate(R.layout.fragment_bulb_ramping_timelapse, container, false);

        // In this block every binder call except bindStartPositionButton receives this fragment's
        // class along with the root, tying the wiring to this mode rather than to the view alone.
        ModeViewBinder.bindPresetPager(BulbRampingTimelapseFragment.class, root);
        ModeViewBinder.bindPresetsButton(BulbRampingTimelapseFragment.class, root);
        ModeViewBinder.bindSaveAndLearnButtons(BulbRampingTimelapseFragment.class, root);
        ModeViewBinder.bindScheduleButton(BulbRampingTimelapseFragment.class, root);
        ModeViewBinder.bindStartButton(BulbRampingTimelapseFragment.class, root);
        ModeViewBinder.bindStartPositionButton(root);

        AnalyticsHelper.logScreenView("Bulb Ramping Timelapse");

        View
                moduleFps = root.findViewById(R.id.module_special1),
                moduleExposure = root.findViewById(R.id.module_special2),
                moduleInterval = root.findViewById(R.id.module_special3),
                modulePlayTime = root.findViewById(R.id.module_special4);

        // TITLES
        ((TextView)moduleFps.findViewById(R.id.tv_title)).setText(getString(R.string.fps).toUpperCase());
        ((TextView)moduleExposure.findViewById(R.id.tv_title)).setText(getString(R.string.exposure).toUpperCase());
        ((TextView)moduleInterval.findViewById(R.id.tv_title)).setText(getString(R.string.interval).toUpperCase());
        ((TextView)modulePlayTime.findViewById(R.id.tv_title)).setText(getString(R.string.play_time).toUpperCase());

        // DESCRIPTIONS
        TextView
                tvDescFps = (TextView)moduleFps.findViewById(R.id.tv_description),
                tvDescExposure = (TextView)moduleExposure.findViewById(R.id.tv_description),
                tvDescInterval = (TextView)moduleInterval.findViewById(R.id.tv_description),
                tvDescPlayTime = (TextView)modulePlayTime.findViewById(R.id.tv_description);

        // Defaults apply when a key was never stored: 10 for FPS, 250 for both exposures, 3000 for
        // the interval and 10000 for play time; the FPS number is turned into a string and passed
        // through the _empty_ format resource.
        tvDescFps.setText(getString(R.string._empty_, "" + getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS", 10)));
        // The exposure module shows two values, initial above final, joined by a line break.
        tvDescExposure.setText(
                TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE", 250)) + "\n" +
                TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE", 250))
        );

        tvDescInterval.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL", 3000)));
        tvDescPlayTime.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", 10000)));

        // ICONS
        ((ImageView)moduleFps.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_pages);
        ((ImageView)moduleExposure.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_exposure);
        ((ImageView)moduleInterval.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_interval);
        ((ImageView)modulePlayTime.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_play);

        // Each module is bound with its own index; 3 and 4 are not used on this screen.
        ModeViewBinder.bindBulbRampingButton(moduleFps, 1);
        ModeViewBinder.bindBulbRampingButton(moduleExposure, 2);
        ModeViewBinder.bindBulbRampingButton(moduleInterval, 5);
        ModeViewBinder.bindBulbRampingButton(modulePlayTime, 6);

        ModeViewBinder.bindModuleHeader(BulbRampingTimelapseFragment.class, root, 4);

        // In portrait the root goes to showDeviceStatus; in landscape the connection status is shown instead.
        // The two never both happen.
        if (AppUtils.isPortrait(getMainActivity())) getMainActivity().showDeviceStatus(root);
        else showConnectionStatus();

        return root;
    }
    
    /**
     * Each time this fragment is shown it navigates on to a new MenuFragment.
     */
    @Override public void onShown() {
        navigateTo(new MenuFragment());
    }

    @Override public void onHidden() { registerCallbacks(); }
}
