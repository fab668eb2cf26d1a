/*
 * Runs the manual remote-control video screen: after layout it shows a joystick for each axis the
 * setup has, and a polling loop turns joystick offsets into device commands. JoystickTouchListener
 * writes the package-private offset fields; stepRunnable reads them about every 166 ms, scales
 * them to a percentage of the joystick range and sends at most one command per tick to the pan,
 * tilt or slide device. onDestroyView stops the loop and sends every device its default command.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

public class RemoteControlFragment extends BaseFragment {

    private static final String TAG = RemoteControlFragment.class.getSimpleName();

    /**
     * Written by JoystickTouchListener as the joystick's displacement in pixels from its start;
     * only panOffsetX, tiltOffsetY and slideOffsetX are read here.
     */
    float panOffsetX, panOffsetY;
    float tiltOffsetX, tiltOffsetY;
    float slideOffsetX, slideOffsetY;

    /**
     * Last percentage sent per axis; starting at 0 means nothing is sent until an offset moves.
     */
    private int lastPanStep;
    private int lastTiltStep;
    private int lastSlideStep;

    /**
     * A quarter of the inner track size, set once after layout; it is also the joystick's travel
     * each side, so scaled offsets stay within −100 to 100.
     */
    private int panRange;
    private int tiltRange;
    private int slideRange;

    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: panRange 50 and an offset of 25 px give 50; before layout the range is 0,
            // and a zero offset gives 0/0 = NaN, which the int cast turns into 0, so nothing is
            // sent.
            int dxPan = (int) (panOffsetX / panRange * 100f);
            int dyTilt = (int) (tiltOffsetY / tiltRange * 100f);
            int dxSlide = (int) (slideOffsetX / slideRange * 100f);
            Log.i(TAG, "dxPan: " + dxPan + ", dyTilt: " + dyTilt + ", dxSlide: " + dxSlide);
            // The else-if chain sends to one device per tick in the order pan, tilt, slide; a tilt
            // change waits for a tick in which pan is unchanged.
            if (lastPanStep != dxPan) {
                lastPanStep = dxPan;
                // A return to zero sends the default manual-mode command rather than an easing
                // command.
                if (dxPan == 0) {
                    sendCommand(getApp().panDevice, CapsuleCommands.buildDefaultManualModeCommand());
                } else {
                    sendCommand(getApp().panDevice, CapsuleCommands.buildManualModeCommandWithEasing(panOffsetX > 0.0f, Math.abs(dxPan), (byte) 1));
                }
            } else if (lastTiltStep != dyTilt) {
                lastTiltStep = dyTilt;
                if (dyTilt == 0) {
                    sendCommand(getApp().tiltDevice, CapsuleCommands.buildDefaultManualModeCommand());
                } else {
                    sendCommand(getApp().tiltDevice, CapsuleCommands.buildManualModeCommandWithEasing(tiltOffsetY > 0.0f, Math.abs(dyTilt), (byte) 1));
                }
            } else if (lastSlideStep != dxSlide) {
                lastSlideStep = dxSlide;
                if (dxSlide == 0) {
                    sendCommand(getApp().slideDevice, CapsuleCommands.buildDefaultManualModeCommand());
                } else {
                    sendCommand(getApp().slideDevice, CapsuleCommands.buildManualModeCommandWithEasing(slideOffsetX > 0.0f, Math.abs(dxSlide), (byte) 1));
                }
            }
            // Integer arithmetic: 125 * 4 / 3 is 500 / 3, so 166 ms between ticks.
            handler.postDelayed(stepRunnable, 125 * 4 / 3);
        }
    };

    private void startJoystick(Handler handler, View view, int range,
            boolean moveX, boolean moveY, CapsuleCommands.MotionAxis axis) {
        // Posting to the view defers setup until after layout, so the joystick's getX and getY are
        // its real start.
        view.post(new JoystickSetupTask(this, view, range, handler, axis, moveX, moveY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        showBackHeader();
        setHeaderTitle(getString(R.string.remote_controlled_n_video).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_remote_controlled_video_new, container, false);

        final RelativeLayout panLayout = (RelativeLayout) view.findViewById(R.id.rl_pan);
        final RelativeLayout tiltLayout = (RelativeLayout) view.findViewById(R.id.rl_tilt);
        final RelativeLayout slideLayout = (RelativeLayout) view.findViewById(R.id.rl_slide);

        final RelativeLayout panInner = (RelativeLayout) panLayout.findViewById(R.id.pan_inner);
        final RelativeLayout tiltInner = (RelativeLayout) tiltLayout.findViewById(R.id.tilt_inner);
        final RelativeLayout slideInner = (RelativeLayout) slideLayout.findViewById(R.id.slide_inner);

        final ImageView panJoystick = (ImageView) view.findViewById(R.id.iv_joystick_pan);
        final ImageView tiltJoystick = (ImageView) view.findViewById(R.id.iv_joystick_tilt);
        final ImageView slideJoystick = (ImageView) view.findViewById(R.id.iv_joystick_slide);

        final LinearLayout panSlideLayout = (LinearLayout) view.findViewById(R.id.ll_pan_slide);

        AnalyticsHelper.logScreenView("FragmentRemoteControlledVideo");

        // Runs after layout so the inner tracks have their measured sizes; all panels are hidden
        // first and only the axes the setup has are shown.
        slideInner.post(new Runnable() {
            @Override
            public void run() {
                panLayout.setVisibility(View.GONE);
                tiltLayout.setVisibility(View.GONE);
                slideLayout.setVisibility(View.GONE);

                panRange = (int) (panInner.getWidth() / 4f);
                tiltRange = (int) (tiltInner.getHeight() / 4f);
                slideRange = (int) (slideInner.getWidth() / 4f);
                if (getApp().getSetupType().hasPan()) {
                    panLayout.setVisibility(View.VISIBLE);
                    startJoystick(handler, panJoystick, panRange, true, false, CapsuleCommands.MotionAxis.PAN);
                }
                if (getApp().getSetupType().hasTilt()) {
                    tiltLayout.setVisibility(View.VISIBLE);
                    startJoystick(handler, tiltJoystick, tiltRange, false, true, CapsuleCommands.MotionAxis.TILT);
                }
                if (getApp().getSetupType().hasSlide()) {
                    slideLayout.setVisibility(View.VISIBLE);
                    startJoystick(handler, slideJoystick, slideRange, true, false, CapsuleCommands.MotionAxis.SLIDE);
                }
                // A tilt-only setup also hides the shared pan and slide row.
                if (getApp().getSetupType().hasTilt() && !getApp().getSetupType().hasPan() && !getApp().getSetupType().hasSlide()) {
                    panSlideLayout.setVisibility(View.GONE);
                }
            }
        });

        if (!AppUtils.isPortrait(getMainActivity())) showConnectionStatus();

        handler.post(stepRunnable);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Every device gets its default command and the polling loop is removed, so no further
        // step command is sent once the view is gone.
        MyApp.getInstance().sendDefaultCommandToAll();
        handler.removeCallbacks(stepRunnable);
        super.onDestroyView();
    }

    @Override
    public void onShown() {
        // Static flags from the star tracker and focus stacking screens send the user back there
        // instead of the menu; each flag is cleared first, so the return happens once.
        if (StarTrackerFragment.returningFromManual != null && StarTrackerFragment.returningFromManual) {
            StarTrackerFragment.returningFromManual = false;
            navigateTo(new StarTrackerFragment());
        } else if (FocusStackingFragment.learnMotionActive != null && FocusStackingFragment.learnMotionActive) {
            FocusStackingFragment.learnMotionActive = false;
            navigateTo(new FocusStackingFragment());
        } else {
            navigateTo(new MenuFragment());
        }
    }
    @Override
    public void onHidden() {
        registerCallbacks();
    }

}
