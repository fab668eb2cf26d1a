/*
 * Runs a smartphone-camera timelapse where the wait between pictures ramps linearly from an
 * initial to a final interval while the connected devices step the camera along pan, tilt and
 * slide. After a 5.3 s start countdown, toggleRecording computes the frame count from fps and play
 * time, starts a remaining-time display and takes the first picture with takeShot. Each later
 * frame needs two events in either order: shotReadyRunnable marks the ramped interval as elapsed,
 * and advanceFrame, posted when the leader device reports its job complete, moves to the next
 * frame and requests it. Only when both flags are set does tryTakeShot take the picture, after
 * which takeShot posts scheduleShotRunnable to start the next wait and move, until the last frame
 * ends the run.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ble.CapsuleBleDevice;
import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.FileHelper;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.otaliastudios.cameraview.CameraView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

// Controls and sets interval between shots, number of frames, and timelapse parameters for Interval Ramping Timelapse mode
public class IntervalRampingTimelapseSmartphoneFragment extends BaseFragment {
    /**
     * Static, so the chosen camera survives recreation of this fragment and is applied to the new
     * view in onCreateView.
     */
    private static boolean frontFacing = false;
    private static final String TAG = IntervalRampingTimelapseSmartphoneFragment.class.getSimpleName();

    /**
     * Kept so onDestroyView can cancel a start countdown that is still running.
     */
    private CountDownTimer startCountdown;
    /**
     * currentFrame is 1-based and runs from 1 to totalFrames; totalFrames is set from fps times
     * play time when a run starts and is at least 2 once recording begins.
     */
    private int currentFrame, totalFrames;
    /**
     * frameRequested is set by advanceFrame and intervalElapsed by shotReadyRunnable; takeShot
     * clears both, so each frame needs a fresh pair of events.
     */
    private boolean recording = false, frameRequested, intervalElapsed;
    private FileHelper mediaSaver = null;
    CountDownTimer remainingTimer;
    /**
     * Intervals are in milliseconds. They are read from settings in onCreateView and read again in
     * loadIntervals.
     */
    private long initialInterval, finalInterval;

    // Views
    private ImageView startButton;
    private CameraView cameraView;
    private ImageView changeCameraButton;
    private TextView remainingTimeText, remainingFrameText, intervalTimerText;

    // Set the requested screen orientation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    // Take photo when a frame is successfully requested and its time for the next interval to elapsed
    private synchronized void tryTakeShot() {
        // Both conditions must hold because the picture must wait for the ramped interval and for
        // the leader device to report that its move is done; whichever event comes last triggers
        // the shot.
        if (intervalElapsed && frameRequested) {
            takeShot();
        }
    }

    // Wait the ramped interval for the current frame and move the motors
    private final Runnable scheduleShotRunnable = new Runnable() {
        @Override
        public void run() {
            // The divisor is totalFrames - 2 because moves are scheduled only for frames 1 to
            // totalFrames - 1, so the last scheduled wait lands exactly on finalInterval. Example:
            // initial 3000, final 5000, 6 frames gives a step of 2000 / 4 = 500.
            double intervalStep = ((double) finalInterval - (double) initialInterval) / ((double) totalFrames - 2);
            // The cast truncates the step before it is multiplied. With the example above, frame 1
            // waits 3000 ms and frame 5 waits 3000 + 500 * 4 = 5000 ms. With only 2 frames the
            // factor currentFrame - 1 is 0 here, so the interval is initialInterval.
            long interval = initialInterval + (long)intervalStep * (currentFrame - 1);
            // The wait is posted before the move command is sent, so the interval is counted from
            // the start of the move, not from its end.
            handler.postDelayed(shotReadyRunnable, interval);
            moveCameraForFrame(currentFrame);
        }
    };

    private final Runnable shotReadyRunnable = new Runnable() {
        @Override
        public void run() {
            intervalElapsed = true;
            tryTakeShot();
            // Shows currentFrame as it stands after tryTakeShot, which is already the next frame
            // if the leader device reported before the interval ran out.
            remainingFrameText.setText(currentFrame + " / " + totalFrames);
        }
    };

    // Take a picture and schedule the next frame
    private synchronized void takeShot() {
        // Clearing the flags first means a response or timer that arrives later for the same frame
        // cannot trigger a second picture.
        intervalElapsed = false;
        frameRequested = false;

        // If the camera is closed, the method returns before taking a picture and before
        // scheduling the next frame.
        if (!cameraView.isOpened()) {
            Log.e(TAG, "shoot: cv is not started!");
            return;
        }

        // The picture arrives asynchronously in the onPictureTaken listener registered in
        // onCreateView, which saves it.
        cameraView.takePicture();
        // After the last frame's picture the run ends; no move goes past the set travel.
        if (currentFrame >= totalFrames) advanceFrame();
        else handler.postDelayed(scheduleShotRunnable, 250);
    }

    // Calculate motor positions and distances at each point as well as set up new speeds
    private void moveCameraForFrame(int frame) {
        // Settings values are scaled by fixed factors and truncated to int; the default 90 becomes
        // 115200.
        int basePanAngle = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", 90) * 1280.0f);
        int baseTiltAngle = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", 90) * 1280.0f);
        int baseSlideDistance;
        // The slide factor depends on the device name prefix; the default length 5 becomes 43789
        // for a CAPSULESLIDERV2 device and 57736 otherwise.
        if ((getApp().slideDevice != null) && (getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))) {
            baseSlideDistance = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5) * 8757.895f);
        } else {
            baseSlideDistance = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5) * 11547.344f);
        }

        // The same limit is computed in toggleRecording for the remaining-time estimate.
        long distanceToTravel = ModeViewBinder.applyAxisLimits(basePanAngle, baseTiltAngle, baseSlideDistance);
        boolean panIsCw = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW", true);
        boolean tiltIsUp = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP", true);
        boolean slideIsRight = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT", true);
        int finalSpeed = 20000;
        int initialSpeed = 1000;

        int speedLevel = 1;

        CapsuleCommands.MotionAxis motionAxis = MyApp.getInstance().getSetupType();

        // a single pan or tilt device gets no nearest limit
        long nearestLimit = 0;
        // Example: a single device set up for slide only, or any setup with two or more devices,
        // gets distanceToTravel as its limit.
        if (MyApp.getInstance().getDevices().size() != 1 || (!motionAxis.hasPan() && !motionAxis.hasTilt())) {
            nearestLimit = distanceToTravel;
        }

        if (motionAxis.hasPan()) {
            // Target position for this frame in integer arithmetic, reaching the full angle only
            // at frame totalFrames - 1. Example: 115200 * 2 / 5 = 46080 for frame 2 of 6 frames.
            int position = basePanAngle * frame / (totalFrames - 1);
            queueAxisMotion(MyApp.getInstance().panDevice, frame, panIsCw, basePanAngle, initialSpeed, finalSpeed, speedLevel, position, nearestLimit);
        }
        if (motionAxis.hasTilt()) {
            int position = baseTiltAngle * frame / (totalFrames - 1);
            queueAxisMotion(MyApp.getInstance().tiltDevice, frame, tiltIsUp, baseTiltAngle, initialSpeed, finalSpeed, speedLevel, position, nearestLimit);
        }
        if (motionAxis.hasSlide()) {
            int position = baseSlideDistance * frame / (totalFrames - 1);
            queueAxisMotion(MyApp.getInstance().slideDevice, frame, slideIsRight, baseSlideDistance, initialSpeed, finalSpeed, speedLevel, position, nearestLimit);
        }
    }

    // Get fps, play time, mode index and send a command to the motor to move the camera
    private void queueAxisMotion(CapsuleBleDevice device, int frame, boolean cw, int angleOrDistance, int initialSpeed, int finalSpeed,
                                 int speedLevel, int position, long nearestLimit) {
        // Settings are read again for every command, so each command uses the values stored at the
        // moment it is sent.
        int fps = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10);
        int play_time = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10000);
        int mode_index = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX", CapsuleCommands.defaultTimelapseMode);

        // play_time * fps / 1000 is the same frame count as totalFrames; with the defaults, 10000
        // * 10 / 1000 gives 100.
        byte[] cmd = CapsuleCommands.buildStepShootingCommand(play_time * fps / 1000, CapsuleCommands.TimelapseMode.values()[mode_index],
                frame, CapsuleCommands.RotationDirection.toDirectionValue(cw), angleOrDistance, initialSpeed, finalSpeed,
                (byte)speedLevel, position, nearestLimit,
                CapsuleCommands.getIdForClass(IntervalRampingTimelapseSmartphoneFragment.class),
                (byte) fps,
                device.getUserData().getPosition(), device.getUserData().groupId, device.getUserData().groupMemberInfo
        );
        sendCommand(device, cmd);
    }

    // Reload initial and final interval from the settings
    private void loadIntervals() {
        // Used only when interval validation fails at the end of the start countdown; a run that
        // starts uses the values read in onCreateView.
        initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
        finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);
    }

    // Toggle between front-facing and rear-facing camera
    private void onSwitchCamera(View view) {
        // frontFacing records the facing held before toggleFacing() is called, and onCreateView
        // applies it to the next view.
        frontFacing = cameraView.getFacing() == Facing.FRONT;
        // Switching is only reachable while idle, because the switch button is hidden for the
        // length of a run.
        getApp().sendDefaultCommandToAll();
        cameraView.toggleFacing();
    }

    // Start or stop the timelapse after the start button is clicked
    private void toggleRecording(View view) {
        if (recording) {
            recording = false;
            resetStartButton();
            getApp().sendDefaultCommandToAll();
            changeCameraButton.setVisibility(View.VISIBLE);

            // Stopping cancels the remaining-time display and both pending runnables, so no
            // further wait or move is started.
            remainingTimer.cancel();
            handler.removeCallbacks(scheduleShotRunnable);
            handler.removeCallbacks(shotReadyRunnable);
            remainingTimeText.setText("00:00:00");
            remainingFrameText.setText("0 / 0");
        } else {
            // 5300 ms counted in 500 ms ticks; the start button stays unclickable while the
            // countdown is shown.
            startCountdown = new CountDownTimer(5300, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    intervalTimerText.setText(TimeUtils.formatSeconds(millisUntilFinished));
                    startButton.setClickable(false);
                }

                @Override
                public void onFinish() {
                    intervalTimerText.setVisibility(View.GONE);
                    startButton.setClickable(true);

                    // Every check below returns with recording still false, so no run starts and
                    // the button is usable again.
                    if (!IntervalRampingTimelapseFragment.validateRampingInterval(getMainActivity())) {
                        loadIntervals();
                        return;
                    }

                    if (!checkStoragePermission()) {
                        return;
                    }

                    if (!MyApp.getInstance().checkAllReady())
                        return;

                    int play_time = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10000);
                    totalFrames = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10) * play_time / 1000;
                    // At least 2 frames are needed because positions divide by totalFrames - 1.
                    // Example: fps 10 with play time 100 ms gives 1 frame and is rejected.
                    if (totalFrames <= 1) {
                        showMessage("Total frame should > 1");
                        return;
                    }

                    recording = true;

                    // Created lazily here or by the photo listener in onCreateView, whichever runs
                    // first.
                    if (mediaSaver == null)
                        mediaSaver = new FileHelper(requireContext());

                    showFormattedMessageRes(R.string.saved_to, "Pictures/Telvotro");

                    currentFrame = 1;
                    startButton.setImageResource(R.drawable.record_stop);
                    changeCameraButton.setVisibility(View.GONE);
                    remainingFrameText.setText(currentFrame + " / " + totalFrames);

                    // get fps, pan angle, tilt angle and slide distance in order to create command
                    int fps = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10);
                    int basePanAngle = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", 90) * 1280.0f);
                    int baseTiltAngle = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", 90) * 1280.0f);
                    int baseSlideDistance;
                    if ((getApp().slideDevice != null) && (getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))) {
                        baseSlideDistance = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5) * 8757.895f);
                    } else {
                        baseSlideDistance = (int) (getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", 5) * 11547.344f);
                    }

                    long distanceToTravel = ModeViewBinder.applyAxisLimits(basePanAngle, baseTiltAngle, baseSlideDistance);
                    // Estimate of the whole run from the frame count, both intervals and the
                    // speeds 1000 and 20000, the same speeds that moveCameraForFrame sends.
                    long timeLeft = CapsuleCommands.computeRemainingTime(0, new long[0], new long[0],
                            play_time * fps / 1000, initialInterval, finalInterval, 1000, 20000, distanceToTravel,
                            1, getPulseLengthMillis(), getPulseLengthMillis());

                    // Counts down from the estimate plus 3000 ms in 1 s ticks; the empty onFinish
                    // leaves the last shown value in place.
                    remainingTimer = new CountDownTimer(3000 + timeLeft, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            remainingTimeText.setText(TimeUtils.formatTimecodeOptional(millisUntilFinished, false));
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    remainingTimer.start();

                    // The first picture is taken straight away at the start position, without
                    // waiting for an interval or a device report.
                    takeShot();
                }
            };

            startCountdown.start();
        }
    }

    // Show where pictures are saved and reset the start button
    private void resetStartButton() {
        showFormattedMessageRes(R.string.saved_to, "Pictures/Telvotro");
        startButton.setImageResource(R.drawable.record_start);
    }

    // Load the layout of the fragment and register buttons
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_interval_ramping_timelapse_smartphone, container, false);

        cameraView = view.findViewById(R.id.cv);
        SwitchCompat modeSwitch = view.findViewById(R.id.s_mode);
        ImageView audioButton = view.findViewById(R.id.iv_mute);
        startButton = view.findViewById(R.id.iv_start_video);
        changeCameraButton = view.findViewById(R.id.iv_change_camera);
        remainingTimeText = view.findViewById(R.id.tv_remaining_time);
        remainingFrameText = view.findViewById(R.id.tv_remaining_frame_int_smartphone);
        intervalTimerText = view.findViewById(R.id.tv_interval_timer);

        modeSwitch.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);

        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setFacing(frontFacing ? Facing.FRONT : Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        cameraView.setPlaySounds(true);
        cameraView.setAudio(Audio.ON);

        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);

        initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
        finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);

        AnalyticsHelper.logScreenView("FragmentIntervalRampingTimelapseSmartPhone");

        changeCameraButton.setOnClickListener(view1 ->
               onSwitchCamera(view1)
        );

        startButton.setOnClickListener(view12 ->
                toggleRecording(view12)
        );

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                if (mediaSaver == null)
                    mediaSaver = new FileHelper(requireContext());
                // Each picture is saved as soon as its result arrives, independent of the frame
                // scheduling.
                mediaSaver.savePhoto(IntervalRampingTimelapseSmartphoneFragment.this, result.getData());
            }

        });

        return view;
    }

    // Cancel pending shots and stop the devices
    @Override
    public void onDestroyView() {
        // Pending wait and scheduling runnables and both countdowns are dropped so none fire after
        // the view is destroyed; devices then get the default command.
        handler.removeCallbacks(scheduleShotRunnable);
        handler.removeCallbacks(shotReadyRunnable);
        if (startCountdown != null) startCountdown.cancel();
        // The remaining-time timer exists only once a run has started, hence the null check.
        if (remainingTimer != null) remainingTimer.cancel();
        getApp().sendDefaultCommandToAll();
        super.onDestroyView();
    }

    @Override
    public void onShown() {
        if (recording) {
            return ;
        }

        // Ignored while a run is in progress.
        navigateTo(new IntervalRampingTimelapseFragment());
    }

    // Move on to the next frame when a device reports its current job is done
    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        if (!recording) {
            return ;
        }

        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;

        // Only the leader device's completion counts, so a setup with several devices advances
        // once per frame and not once per device.
        if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED && device.getUserData().isLeader) {
            long progress = response.getValue(PacketBuilder.Tag.IS_DONE);
            if (progress == 1) {
                handler.post(() -> advanceFrame());

            }
        }
        super.onResponseReceived(device);
    }

    // Request the next frame, or finish when all frames are taken
    private void advanceFrame() {
        // Reached from takeShot after the last picture, which ends the run here instead of
        // starting another move.
        if (currentFrame >= totalFrames) {
            recording = false;
            resetStartButton();
            changeCameraButton.setVisibility(View.VISIBLE);

            return ;
        }

        currentFrame += 1;
        frameRequested = true;

        // If the interval has not elapsed yet, this does nothing and shotReadyRunnable takes the
        // picture when the wait ends.
        tryTakeShot();
    }
}
