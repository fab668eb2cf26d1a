/*
 * Builds the panorama screen from stored settings and starts a panorama on the pan device.
 * onCreateView reads angle of view, exposure, overlap and direction from settingsStore with
 * defaults, shows them in three modules, derives the frame count with computeFrameCount for the
 * centre text and dashed circle, and picks the cw or ccw icon. Each module and the centre area
 * opens PanoramaSettingsFragment on its own tab, and the start button sends a multirow panorama
 * command built from the same values.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;
import app.ui2.PanoramaSettingsFragment;
import app.analytics.AnalyticsEvent;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyDashedCircle;

public class PanoramaFragment extends BaseFragment {

    /**
     * The tab index is captured by the listener, and a new settings fragment is created on each
     * click.
     */
    private void setStepClickListener(View stepView, final int stepIndex) {
        stepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PanoramaSettingsFragment panoramaSettingsFragment = new PanoramaSettingsFragment();
                panoramaSettingsFragment.setCurrentTab(stepIndex);
                navigateTo(panoramaSettingsFragment);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Orientation is left to the system here, unlike the remote-control screen, which forces
        // landscape.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        showBackHeader();
        setHeaderTitle(getString(R.string.panorama).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_panorama, container, false);

        final View clickArea = view.findViewById(R.id.click_area);
        final ImageView ivCwCcw = (ImageView) view.findViewById(R.id.iv_cw_ccw);
        final TextView tvDescription = (TextView) view.findViewById(R.id.tv_center_description);
        final Button startButton = (Button) view.findViewById(R.id.btn_start);
        final MyDashedCircle myDashedCircle = (MyDashedCircle) view.findViewById(R.id.my_dashed_circle);

        ModeViewBinder.bindPresetsButton(PanoramaFragment.class, view);
        ModeViewBinder.bindSaveAndLearnButtons(PanoramaFragment.class, view);
        ModeViewBinder.bindScheduleButton(PanoramaFragment.class, view);


        final View moduleAngleOfView = view.findViewById(R.id.module_special1);
        final View moduleExposure = view.findViewById(R.id.module_special2);
        final View moduleOverlap = view.findViewById(R.id.module_special3);

        TextView tvTitle;
        tvTitle = (TextView) moduleAngleOfView.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.angle_of_view).toUpperCase());
        tvTitle = (TextView) moduleExposure.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.exposure).toUpperCase());
        tvTitle = (TextView) moduleOverlap.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.overlap).toUpperCase());

        TextView tvDescriptionAngleOfView = (TextView) moduleAngleOfView.findViewById(R.id.tv_description);
        TextView tvDescriptionExposure = (TextView) moduleExposure.findViewById(R.id.tv_description);
        TextView tvDescriptionOverlap = (TextView) moduleOverlap.findViewById(R.id.tv_description);
        ImageView ivAngleOfView = (ImageView) moduleAngleOfView.findViewById(R.id.iv_icon);
        ImageView ivExposure = (ImageView) moduleExposure.findViewById(R.id.iv_icon);
        ImageView ivOverlap = (ImageView) moduleOverlap.findViewById(R.id.iv_icon);

        // Angle and overlap are read again below with the same defaults; changing one default
        // without the other makes the shown text and the frame count disagree when a key is unset.
        tvDescriptionAngleOfView.setText(getString(R.string.x_degree, getApp().settingsStore.getInt("PANORAMA_ANGLE_OF_VIEW", 100)));
        // The stored exposure value is passed unchanged to TimeUtils for display as a short
        // timecode.
        tvDescriptionExposure.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("PANORAMA_EXPOSURE", 250)));
        tvDescriptionOverlap.setText("% " + getApp().settingsStore.getInt("PANORAMA_OVERLAP", 50));

        ivAngleOfView.setImageResource(R.drawable.icon_pages);
        ivExposure.setImageResource(R.drawable.icon_exposure);
        ivOverlap.setImageResource(R.drawable.icon_play);

        // Tabs 1 to 3 follow the modules' order; the centre click area opens tab 4.
        setStepClickListener(moduleAngleOfView, 1);
        setStepClickListener(moduleExposure, 2);
        setStepClickListener(moduleOverlap, 3);
        setStepClickListener(clickArea, 4);

        // Stored as long; computeFrameCount receives them widened to float, and the start listener
        // captures them, so none of them may be reassigned.
        long angleOfView = getApp().settingsStore.getInt("PANORAMA_ANGLE_OF_VIEW", 100);
        long overlap = getApp().settingsStore.getInt("PANORAMA_OVERLAP", 50);

        // Defaults to true, which shows the cw icon; the same flag is passed to the panorama
        // command.
        boolean direction = getApp().settingsStore.getBoolean("PANORAMA_DIRECTION", Boolean.TRUE);

        final int imageCount = computeFrameCount(angleOfView, overlap);

        tvDescription.setText(getString(R.string.x_frames, "" + imageCount));
        myDashedCircle.setDashSize(imageCount);
        ivCwCcw.setImageResource(direction ? R.drawable.cw : R.drawable.ccw);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app is not ready, nothing is logged or sent.
                if (!MyApp.getInstance().checkAllReady()) return;
                AnalyticsHelper.logEvent(AnalyticsEvent.PANORAMA);
                // Only setups with pan send anything; besides the literals, the command carries
                // the overlap, angle, direction and frame count computed above, a trigger time
                // from the pan device's timeSync applied to PANORAMA_SCHEDULE_MILLIS (default 0),
                // this class's id and the device's position and group bytes.
                if (MyApp.getInstance().getSetupType().hasPan()) {
                    sendCommand(MyApp.getInstance().panDevice,
                        CapsuleCommands.buildMultirowPanoramaCommand(1560, 2360, 0,
                            80, 72, overlap, 500, 500,
                            angleOfView, 0, direction,
                            1000, 1000,
                            true,
                            1,
                            MyApp.getInstance().panDevice.getUserData().timeSync.computeCommandTriggerTime(getApp().settingsStore.getLong("PANORAMA_SCHEDULE_MILLIS", 0L)),
                            CapsuleCommands.getIdForClass(PanoramaFragment.class),
                            imageCount,
                            MyApp.getInstance().panDevice.getUserData().getPosition(),
                            MyApp.getInstance().panDevice.getUserData().groupId.byteValue(),
                            MyApp.getInstance().panDevice.getUserData().groupMemberInfo.byteValue(),
                            0));
                } else if (!MyApp.getInstance().getSetupType().hasSlide()) {
                    MyApp.getInstance().getSetupType().hasPan();
                }
            }
        });

        // In portrait the view is passed to showDeviceStatus. The connection status is shown only in
        // landscape.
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
        registerCallbacks();
    }

    /**
     * Frames = angleOfView × 100 / ((100 − overlap) × 65), truncated toward zero. Defaults 100 and
     * 50 give 10000 / 3250 ≈ 3.08, so 3 frames; an overlap of 100 makes the float divisor zero,
     * the quotient infinite and the cast Integer.MAX_VALUE, and an angle under 65 at 0 overlap
     * gives 0.
     */
    public static int computeFrameCount(float angleOfView, float overlap) {
        return (int) (angleOfView * 100 / ((100 - overlap) * 65));
    }

}
