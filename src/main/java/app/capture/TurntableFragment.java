/*
 * Runs a turntable capture session on the first connected BLE device. The start button reads frame
 * count, interval, mode and direction from settings. It then steps shots automatically, waits for
 * the user to press next, or hands off to the smartphone fragment. Each shot is taken locally, and
 * captureRunnable then sends a turntable command. Device notifications rotate the on-screen image
 * and, when a job completes, trigger the next shot or end the session. The running flag, shotCount
 * and rotationAngle are shared by the click handlers, posted runnables and the response callback.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;

import app.ble.CapsuleBleDevice;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.telvotro.capsule360.util.MyStickCircle;

import app.modes.ui.ModeViewBinder;
import app.modes.ui.ProgressInfo;

import app.ui2.BaseFragment;
import app.ui2.MenuFragment;
import app.ui2.TurntableSmartphoneFragment;

import app.analytics.AnalyticsEvent;

public class TurntableFragment extends BaseFragment {
    private int intervalMs;
    private boolean clockwise;
    private TurntableMode mode;
    private ImageView turntableImage;
    private Button nextActiveButton;
    private Button nextInactiveButton;
    private Button startButton;
    private MyStickCircle stickCircle;
    /**
     * Base angle of the image, built up only from finished steps; progress notifications draw
     * relative to it.
     */
    private float rotationAngle = 0;
    /**
     * True while a session is active; it picks the start button label and screen orientation and
     * locks navigation.
     */
    private boolean running = false;
    private int frameCount = 0;
    private int shotCount = 0;

    public enum TurntableMode {
        MANUAL,
        AUTOMATIC,
        SMARTPHONE;

        /**
         * Cycles MANUAL to AUTOMATIC to SMARTPHONE and back to MANUAL; a null input returns null.
         */
        public static TurntableMode nextMode(TurntableMode currentState) {
            if (currentState == MANUAL) {
                return AUTOMATIC;
            } else if (currentState == AUTOMATIC) {
                return SMARTPHONE;
            } else if (currentState == SMARTPHONE) {
                return MANUAL;
            }
            return null;
        }
    }

    /**
     * id must be a valid ordinal, or indexing values() throws.
     */
    public static String getModeNameAt(int id) {
        TurntableMode mode = TurntableMode.values()[id];
        return getModeName(mode);
    }

    public static String getModeName(TurntableMode id) {
        if (id == TurntableMode.MANUAL) {
            return MyApp.getInstance().getString(R.string.manual);
        } else if (id == TurntableMode.AUTOMATIC) {
            return MyApp.getInstance().getString(R.string.automatic);
        } else if (id == TurntableMode.SMARTPHONE) {
            return MyApp.getInstance().getString(R.string.smartphone);
        }
        return "";
    }

    /**
     * Rebuilds the command from the current clockwise and frameCount fields each time it runs, so
     * values read at the latest start press apply.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            startTurntable(clockwise, frameCount);
        }
    };

    /**
     * Reads running, so callers set that flag before calling; both start paths and the stop path
     * do so.
     */
    private void resetTurntable() {
        // Drops any pending step so a stopped or restarted session cannot send a stale rotation
        // command.
        handler.removeCallbacks(captureRunnable);
        rotationAngle = 0;
        shotCount = 0;
        stickCircle.setCurrent(shotCount);
        stickCircle.setCW(clockwise);
        turntableImage.setRotation(0);
        showNextButton(false);
        // Fixes the screen orientation while a session runs and releases it once the session is
        // idle.
        if (running) {
            startButton.setText(getString(R.string.stop));
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            startButton.setText(getString(R.string.start));
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Always targets device 0, so at least one device must be connected; the start handler checks
     * the list size first.
     */
    public static void startTurntable(boolean clockwise, int frames) {
        CapsuleBleDevice device = MyApp.getInstance().getDevices().get(0);
        // For example, 10 frames gives (360 / 10) * 1280 = 46080; the same value fills both angle
        // arguments of the command.
        long shotAngle = (long) ((360.0 / frames) * 1280);

        MyApp.getInstance().sendData(device, CapsuleCommands.buildTurnTableModeCommand(
                shotAngle,
                clockwise,
                frames,
                shotAngle,
                device.getUserData().getPosition(),
                device.getUserData().groupId,
                device.getUserData().groupMemberInfo));
    }

    private void rotateImage(float angle) {
        // Adds the live step progress to the base angle and negates it for counter-clockwise; base
        // 72 with progress 10 gives 82, or -82.
        float rotationAngleDependOnSide = clockwise ? this.rotationAngle + angle : -(this.rotationAngle + angle);
        this.turntableImage.setRotation(rotationAngleDependOnSide);
    }

    private void takeShot() {
        if (!AppUtils.isHeadsetConnected(getContext())) {
            Toast.makeText(getActivity(), "Please plug the cable for take photo", Toast.LENGTH_SHORT).show();
        } else {
            // The shot is counted only when a headset is connected. Without one, shotCount stays
            // behind, and the completion check in onResponseReceived keeps the session going.
            getApp().setControllersLatency(getPulseLengthMillis());
            stickCircle.setCurrent(++shotCount);
        }
    }

    /**
     * Exactly one of the two next buttons is visible at any time, so the inactive one stands in
     * while a step is underway.
     */
    private void showNextButton(boolean show) {
        nextActiveButton.setVisibility(show ? View.VISIBLE : View.GONE);
        nextInactiveButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showBackHeader();
        setHeaderTitle(getString(R.string.turntable).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_turntable, container, false);

        turntableImage = (ImageView) view.findViewById(R.id.iv_turntablecircle);
        nextActiveButton = (Button) view.findViewById(R.id.btn_next_active);
        nextInactiveButton = (Button) view.findViewById(R.id.btn_next_inactive);
        startButton = (Button) view.findViewById(R.id.btn_start);
        stickCircle = (MyStickCircle) view.findViewById(R.id.my_stick_circle);
        // Uses the same key and default as frameCount at start, so the circle's dashes match the
        // number of frames.
        stickCircle.setDashSize(getApp().settingsStore.getInt("TURNTABLE_FRAME", 10));

        ModeViewBinder.bindModuleTexts(TurntableFragment.class, view);
        ModeViewBinder.bindSaveAndLearnButtons(TurntableFragment.class, view);
        ModeViewBinder.bindPresetsButton(TurntableFragment.class, view);
        ModeViewBinder.bindStartButton(TurntableFragment.class, view);
        ModeViewBinder.bindTurntableButton(turntableImage, 4);

        // Set analytics views
        AnalyticsHelper.logScreenView("FragmentTurnTable");

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are read again on each press, so changes made between sessions apply to
                // the next one.
                if (!MyApp.getInstance().checkAllReady()) return;

                AnalyticsHelper.logEvent(AnalyticsEvent.TURN_TABLE);

                if (getApp().getDevices().size() == 0) return;

                frameCount = getApp().settingsStore.getInt("TURNTABLE_FRAME", 10);
                intervalMs = getApp().settingsStore.getInt("TURNTABLE_INTERVAL", 1000);
                // The stored index must be a valid TurntableMode ordinal, or the array access
                // throws.
                mode = TurntableMode.values()[getApp().settingsStore.getInt("TURNTABLE_MODE_INDEX", CapsuleCommands.defaultMotionMode)];
                clockwise = getApp().settingsStore.getBoolean("TURNTABLE_DIRECTION", true);

                if (mode == TurntableMode.MANUAL || mode == TurntableMode.AUTOMATIC) {
                    if (running) {
                        // The flag is cleared before resetTurntable so the label shows start
                        // again; then all device jobs are stopped.
                        running = false;
                        resetTurntable();
                        CapsuleBleDevice device = getApp().getDevices().get(0);
                        sendCommand(device, CapsuleCommands.buildStopAllJobsCommand());
                    } else {
                        running = true;
                        resetTurntable();
                        if (mode == TurntableMode.AUTOMATIC) {
                            // Automatic mode shoots at once, then rotates after the pulse plus the
                            // interval; for example, a 200 ms pulse and 1000 ms interval make 1200
                            // ms.
                            takeShot();
                            handler.postDelayed(captureRunnable, getPulseLengthMillis() + intervalMs);
                        } else {
                            showNextButton(true);
                        }
                    }
                } else if (mode == TurntableMode.SMARTPHONE) {
                    if (!checkCameraPermission()) return;
                    navigateTo(new TurntableSmartphoneFragment());
                }
            }
        });

        nextActiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button right away prevents a second press from queuing another shot
                // and rotation before this step finishes.
                showNextButton(false);
                takeShot();
                // Waits only the pulse length, with no interval, before sending the rotation
                // command.
                handler.postDelayed(captureRunnable, getPulseLengthMillis());
            }
        });

        if (AppUtils.isPortrait(this.getMainActivity())) {
            getMainActivity().showDeviceStatus(view);
        } else {
            showConnectionStatus();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending step so it cannot touch views or send commands after the view is
        // gone.
        handler.removeCallbacks(captureRunnable);
    }

    @Override
    public void onShown() {
        // While a session runs, this hook does nothing; otherwise it moves to the menu.
        if (isNavigationLocked()) return;
        navigateTo(new MenuFragment());
    }

    @Override
    public void onHidden() {
        registerCallbacks();
    }

    @Override
    public boolean isNavigationLocked() {
        return running;
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        // Notifications that arrive after a stop are ignored, so they cannot move the image or
        // start another shot.
        if (!running) return;
        PacketBuilder.ResponseObject obj = device.getUserData().responseDecoder;
        if (obj.getCrn() == PacketBuilder.Command.NOTIFICATION_UPDATE_JOB_PROGRESS) {
            ProgressInfo progress = new ProgressInfo(obj);
            // View updates are posted to the handler rather than done in this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rotateImage(progress.currentAngle);
                    // A current angle equal to the total angle marks a finished step, so it is added
                    // to the base angle. Smaller values only offset the image for display.
                    if (progress.currentAngle == progress.totalAngle) {
                        rotationAngle += progress.currentAngle;
                    }
                }
            });
        } else if (obj.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            // Only IS_DONE equal to 1 advances the session; other completion values fall through
            // to the superclass.
            long isDone = obj.getValue(PacketBuilder.Tag.IS_DONE).longValue();
            if (isDone == 1) {
                // shotCount is read here, but in automatic mode the increment is posted below, so
                // this check sees the count before the next shot.
                if (shotCount >= frameCount) { // all frames taken
                    running = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetTurntable();
                        }
                    });
                    // Returning early skips super.onResponseReceived for the final completion.
                    return;
                } else {
                    if (mode == TurntableMode.AUTOMATIC) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                takeShot();
                            }
                        });
                        // Like the first automatic step, the next rotation waits for the pulse
                        // plus the interval.
                        handler.postDelayed(captureRunnable, getPulseLengthMillis() + intervalMs);
                    } else if (mode == TurntableMode.MANUAL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Manual mode waits for the user to press next before the
                                // following shot and rotation.
                                showNextButton(true);
                            }
                        });
                    }
                }
            }
        }
        super.onResponseReceived(device);
    }
}
