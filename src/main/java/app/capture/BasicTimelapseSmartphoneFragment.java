/*
 * Runs a phone-camera timelapse in which each photo is paired with a motion step on the connected
 * pan, tilt and slide devices. A start tap opens a 5.3-second countdown, after which settings,
 * storage permission and device readiness are checked, frame totals and a remaining-time countdown
 * are set up, and the first photo is taken. Each cycle sends a motion command and schedules an
 * interval wait. The leader device's job-complete notification takes the next photo, and the
 * following cycle starts only when both the wait and that notification have happened, tracked by
 * the readyForShot and shotPending flags.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

public class BasicTimelapseSmartphoneFragment extends BaseFragment {
    private static final String TAG = BasicTimelapseSmartphoneFragment.class.getSimpleName();
    /**
     * Static, so the chosen facing outlives this fragment instance and is applied again in
     * onCreateView when the view is next created.
     */
    private static boolean frontCamera = false;
    /**
     * True from the end of the countdown, once every check passes, until the run stops; it picks
     * the branch of onStartClick and gates onResponseReceived and onShown.
     */
    private boolean running = false;
    /**
     * Set just before the first shoot() so that call takes frame 1's picture; shoot() clears it at
     * once, so later pictures come from advanceFrame.
     */
    private boolean timelapseStarted = false;

    /**
     * Created lazily, either at run start or in the picture callback, and reused for every saved
     * photo.
     */
    private FileHelper mediaSaver = null;
    private CameraView cameraView;
    private ImageView startButton;
    private ImageView changeCameraButton;
    private TextView timeRemainingText;
    private TextView frameCountText;
    private TextView basicTimerText;
    /**
     * Kept in a field so onDestroyView can cancel the pre-start countdown.
     */
    private CountDownTimer holdTimer;
    private CountDownTimer playTimer;
    private long intervalMillis;
    /**
     * The 1-based frame being shot; set to 1 at start and raised by advanceFrame after each
     * job-complete notification.
     */
    private int currentFrame;
    private int totalFrames;
    /**
     * readyForShot turns true when the interval after a motion command has elapsed, shotPending
     * when the leader has reported that move done; shoot() runs only when both are true and clears
     * both.
     */
    private boolean readyForShot;
    private boolean shotPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // we need camera in landscape mode
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_basic_timelapse_smartphone, container, false);

        // find view by giving its id
        cameraView = view.findViewById(R.id.cv);
        SwitchCompat modeSwitch = view.findViewById(R.id.s_mode);
        ImageView ivMute = view.findViewById(R.id.iv_mute);
        startButton = view.findViewById(R.id.iv_start_video);
        changeCameraButton = view.findViewById(R.id.iv_change_camera);
        timeRemainingText = view.findViewById(R.id.tv_remaining_time_smartphone);
        frameCountText = view.findViewById(R.id.tv_remaining_frame_smartphone);
        basicTimerText= view.findViewById(R.id.tv_basic_timer);

        modeSwitch.setVisibility(View.GONE);
        ivMute.setVisibility(View.GONE);

        // log screen view
        AnalyticsHelper.logScreenView("Basic Timelapse (SmartPhone)");
        // Binding CameraView to this fragment's lifecycle lets the library open and close the
        // camera with it, which is why shoot() checks isOpened before continuing.
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        // restore camera facing (front or back)
        cameraView.setFacing(frontCamera ? Facing.FRONT : Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        cameraView.setPlaySounds(true);
        cameraView.setAudio(Audio.ON);

        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);

        changeCameraButton.setOnClickListener(this::onChangeCameraClick);
        startButton.setOnClickListener(this::onStartClick);

        // Every picture the camera delivers, whether requested by shoot() or advanceFrame, is
        // handed to FileHelper.savePhoto with this fragment and the image bytes.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                if (mediaSaver == null) {
                    mediaSaver = new FileHelper(requireContext());
                }
                mediaSaver.savePhoto(BasicTimelapseSmartphoneFragment.this, result.getData());
            }
        });


        return view;
    }

    private void onChangeCameraClick(View view) {
        // Read before cameraView.toggleFacing() is called, so it records the facing as it was at
        // the moment of the click.
        frontCamera = cameraView.getFacing() == Facing.FRONT;
        getApp().sendDefaultCommandToAll();
        cameraView.toggleFacing();
    }

    /**
     * While running, this stops everything at once; otherwise it only starts the hold countdown,
     * and the actual start happens in that countdown's onFinish.
     */
    private void onStartClick(View view) {
        if (this.running) {
            this.running = false;
            resetUi();
            getApp().sendDefaultCommandToAll();
            changeCameraButton.setVisibility(View.VISIBLE);
            // playTimer is assigned in the same onFinish block that sets running to true, with no
            // return between, so it is set whenever this branch runs.
            playTimer.cancel();
            // Removing both queued runnables halts the motion and interval cycle; later
            // job-complete notifications are ignored because running is already false.
            handler.removeCallbacks(captureRunnable);
            handler.removeCallbacks(shotReadyRunnable);
            timeRemainingText.setText("00:00:00");
            frameCountText.setText("0 / 0");
        } else {

            basicTimerText.setVisibility(View.VISIBLE);

            // 4000 + 1300 ms gives a 5.3 s countdown ticking every 500 ms; each tick keeps the
            // start button unclickable so no second countdown can begin meanwhile.
            holdTimer = new CountDownTimer(4000+1300, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                    basicTimerText.setText(TimeUtils.formatSeconds(millisUntilFinished));
                    startButton.setClickable(false);
                }

                @Override
                public void onFinish() {
                    basicTimerText.setVisibility(View.GONE);
                    startButton.setClickable(true);
                    // If the settings of BasicTimelapseFragment fail validation, intervalMillis is
                    // reloaded from settings and the run does not start.
                    if (!BasicTimelapseFragment.validateTimelapseSettings()) {
                        updateInterval();
                        return;
                    }

                    // A failed permission or readiness check also aborts here, leaving running
                    // false and no timers besides the finished countdown.
                    if (!checkStoragePermission()) return;

                    if (!MyApp.getInstance().checkAllReady()) return;
                    running = true;
                    if (mediaSaver == null) {
                        mediaSaver = new FileHelper(requireContext());
                    }
                    currentFrame = 1;

                    int totalMillis = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 10000); // 10 seconds
                    int fps = getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS", 10);
                    // Integer arithmetic: 10000 ms × 10 fps / 1000 = 100 frames; a product not
                    // divisible by 1000 is truncated, e.g. 2500 × 3 / 1000 = 7.
                    totalFrames = totalMillis * fps / 1000;

                    intervalMillis = getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000);
                    startButton.setImageResource(R.drawable.record_stop);
                    changeCameraButton.setVisibility(View.GONE);
                    frameCountText.setText("" + (currentFrame) + " / " + totalFrames);

                    // fps2 and intervalMs re-read the same keys as fps and intervalMillis, so fps2
                    // * totalMillis / 1000 equals totalFrames.
                    int fps2 = getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS", 10);
                    long intervalMs = getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000);

                    // The angle setting times 1280 gives steps, e.g. the default 90 gives 115200;
                    // the slide factor depends on the slide device name, so a length of 5 gives
                    // 43789 for CAPSULESLIDERV2 names and 57736 otherwise.
                    int panSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_PAN_ANGLE", 90) * 1280.0F);
                    int tiltSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_TILT_ANGLE", 90) * 1280.0F);
                    int slideSteps;
                    if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))
                        slideSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH", 5) * 8757.895F);
                    else
                        slideSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH", 5) * 11547.344F);
                    // These step lines are repeated in sendMotionToDevices; both copies must use
                    // the same factors so the time estimate and the per-frame moves agree.
                    long maxSteps = ModeViewBinder.applyAxisLimits(panSteps, tiltSteps, slideSteps);

                    // The estimate passes the same 1000, 20000 and 1 values that
                    // sendMotionToDevices uses as minSpeed, maxSpeed and easeInOut, and its result
                    // is the millisecond length of playTimer.
                    long remainingTime = CapsuleCommands.computeRemainingTime(
                            0,
                            new long[0],
                            new long[0],
                            fps2 * totalMillis / 1000,
                            intervalMs,
                            intervalMs,
                            1000,
                            20000,
                            maxSteps,
                            1L,
                            getPulseLengthMillis(),
                            getPulseLengthMillis()
                    );
                    playTimer = new CountDownTimer(remainingTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The finish callback is empty, so after the last tick the text stays
                            // at its final value until a stop resets it.
                            timeRemainingText.setText(TimeUtils.formatTimecodeOptional(millisUntilFinished, false));
                            Log.i("LOGDanakalanzaman: ", String.valueOf(millisUntilFinished));
                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();

                    // Makes the first shoot() call issue cameraView.takePicture() itself; later
                    // frames issue it from advanceFrame.
                    timelapseStarted = true;
                    shoot();
                }
            }.start();
        }
    }

    /**
     * Shared by the stop tap and advanceFrame's end path; it touches only the UI, leaving devices,
     * timers and the running flag to the callers.
     */
    private void resetUi() {
        showFormattedMessageRes(R.string.saved_to, "Pictures/Telvotro");
        startButton.setImageResource(R.drawable.record_start);
        frameCountText.setText("0 / 0");
    }

    /**
     * One cycle: the interval wait is scheduled before the motion command is sent, so the wait
     * runs alongside the move rather than after it.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(shotReadyRunnable, intervalMillis);
            sendMotionToDevices(currentFrame);
            Log.i("LOGDanasendAll", String.valueOf(System.currentTimeMillis()));
        }
    };

    /**
     * Each enabled axis gets a target proportional to the frame, steps × frame / (totalFrames − 1)
     * in integer maths: with 115200 pan steps and 100 frames, frame 1 gives 1163 and frame 99, the
     * last frame that sends motion, gives the full 115200.
     */
    private void sendMotionToDevices(int currentFrame) {
        int panSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_PAN_ANGLE", 90) * 1280.0F);
        int tiltSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_TILT_ANGLE", 90) * 1280.0F);
        int slideSteps;
        if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))
            slideSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH", 5) * 8757.895F);
        else
            slideSteps = (int) (getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH", 5) * 11547.344F);
        long maxSteps = ModeViewBinder.applyAxisLimits(panSteps, tiltSteps, slideSteps);

        boolean panClockwise = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_PAN_IS_CW", true);
        boolean tiltUp = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_TILT_IS_UP", true);
        boolean slideRight = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT", true);

        CapsuleCommands.MotionAxis motionAxis = MyApp.getInstance().getSetupType();
        int deviceCount = MyApp.getInstance().getDevices().size();
        // A single device that has pan or tilt gets a nearest limit of 0; every other setup,
        // including any with several devices, gets the axis-limited maxSteps.
        long nearestLimit = (deviceCount == 1 && (motionAxis.hasPan() || motionAxis.hasTilt())) ? 0 : maxSteps;

        if (motionAxis.hasPan()) {
            int panMove = panSteps * currentFrame / (totalFrames - 1);
            sendAxisMove(
                    MyApp.getInstance().panDevice,
                    currentFrame,
                    panClockwise,
                    panSteps,
                    1000,
                    20000,
                    1,
                    panMove,
                    nearestLimit
            );
            Log.i("LOGDanasendToDevice", String.valueOf(System.currentTimeMillis()));
        }

        if (motionAxis.hasTilt()) {
            int tiltMove = tiltSteps * currentFrame / (totalFrames - 1);
            sendAxisMove(
                    MyApp.getInstance().tiltDevice,
                    currentFrame,
                    tiltUp,
                    tiltSteps,
                    1000,
                    20000,
                    1,
                    tiltMove,
                    nearestLimit
            );
        }

        if (motionAxis.hasSlide()) {
            int slideMove = slideSteps * currentFrame / (totalFrames - 1);
            sendAxisMove(
                    MyApp.getInstance().slideDevice,
                    currentFrame,
                    slideRight,
                    slideSteps,
                    1000,
                    20000,
                    1,
                    slideMove,
                    nearestLimit
            );
        }
    }

    /**
     * The frame count and fps are read again from settings instead of using totalFrames, and fps
     * and easeInOut are narrowed to bytes for the command.
     */
    private void sendAxisMove(
            CapsuleBleDevice device,
            int frameNumber,
            boolean direction,
            int maxDistance,
            int minSpeed,
            int maxSpeed,
            int easeInOut,
            int travelAmount,
            long nearestLimit
    ) {
        int fps = getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS", 10);

        int totalMillis = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 10000);
        int frameCount = totalMillis * fps / 1000;

        int modeIndex = getApp().settingsStore.getInt(
                "BASIC_TIMELAPSE_MODE_INDEX",
                CapsuleCommands.defaultTimelapseMode
        );
        // The stored index selects a TimelapseMode by enum position, so reordering the enum
        // changes which mode a stored index means.
        CapsuleCommands.TimelapseMode mode = CapsuleCommands.TimelapseMode.values()[modeIndex];

        // The last three arguments come from the target device's own user data, its position,
        // group id and group member info; the command id comes from this class.
        byte[] command = CapsuleCommands.buildStepShootingCommand(
                frameCount,
                mode,
                frameNumber,
                CapsuleCommands.RotationDirection.toDirectionValue( direction),
                maxDistance,
                minSpeed,
                maxSpeed,
                (byte) easeInOut,
                travelAmount,
                nearestLimit,
                CapsuleCommands.getIdForClass(BasicTimelapseSmartphoneFragment.class),
                (byte) fps,
                device.getUserData().getPosition(),
                device.getUserData().groupId,
                device.getUserData().groupMemberInfo
        );
        sendCommand(device, command);
        Log.i("LOGDanasendToDeviceOk", String.valueOf(System.currentTimeMillis()));
    }

    private void updateInterval() {
        intervalMillis = getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000);
    }

    /**
     * Fires intervalMillis after a cycle starts; if the leader's notification already arrived, the
     * next cycle starts here, otherwise advanceFrame starts it.
     */
    private final Runnable shotReadyRunnable = new Runnable() {
        @Override
        public void run() {
            readyForShot = true;
            shootIfReady();
        }
    };

    /**
     * Both flags are cleared first, so every cycle needs a fresh interval and a fresh completion.
     * On the first call it takes frame 1's picture; then, with the camera open, it either clicks
     * the start button once currentFrame equals totalFrames, which with running true takes the
     * stop branch, or posts captureRunnable.
     */
    private synchronized void shoot() {
        readyForShot = false;
        shotPending = false;

        if (timelapseStarted) {
            cameraView.takePicture();
            timelapseStarted = false;
        }

        // With the camera closed nothing further is posted and running stays true.
        if (!cameraView.isOpened()) {
            Log.e(TAG, "shoot: cv is not started!");
            return;
        }

        if (currentFrame == totalFrames) {
            startButton.performClick();
        } else {
            handler.postDelayed(captureRunnable, 0);
        }
    }

    /**
     * Called from both sides of the handshake; whichever of shotReadyRunnable and advanceFrame
     * comes second starts the next cycle.
     */
    private synchronized void shootIfReady() {
        if (readyForShot && shotPending) {
            shoot();
        }
    }

    @Override
    public void onDestroyView() {
        // Both queued runnables and both countdowns are removed and the devices get their default
        // command before the base class handles the call.
        handler.removeCallbacks(captureRunnable);
        handler.removeCallbacks(shotReadyRunnable);
        if (holdTimer != null) holdTimer.cancel();
        if (playTimer != null) playTimer.cancel();
        getApp().sendDefaultCommandToAll();
        super.onDestroyView();
    }

    /**
     * Each job-complete notification takes the photo for the new frame number at once and updates
     * the counter before trying the next cycle. With 100 frames, the notification after frame 99's
     * move raises currentFrame to 100 and takes the last photo; the next shoot() then stops the
     * run.
     */
    private void advanceFrame() {
        // Ends the run on the UI side only; unlike the stop tap, it sends no default command and
        // cancels no timers.
        if (currentFrame >= totalFrames) {
            running = false;
            resetUi();
            changeCameraButton.setVisibility(View.VISIBLE);
        } else {
            currentFrame++;
            shotPending = true;

            Log.i("LOGDanable", String.valueOf(shotPending));

            Log.i("LOGDanable", String.valueOf(currentFrame));
            cameraView.takePicture();
            frameCountText.setText("" + (currentFrame) + " / " + totalFrames);

            Log.i("LOGDanaTakepicture", Integer.toString(currentFrame));
            shootIfReady();
        }
    }

    @Override
    public void onShown() {
        if (running) return;

        navigateTo(new BasicTimelapseFragment());
    }

    /**
     * Only a job-completed notification from the group leader with IS_DONE equal to 1 advances a
     * frame, so followers cannot add frames; advanceFrame is posted to the handler instead of run
     * inline. When running, every response still reaches the base class afterwards.
     */
    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        if (!running)
            return;
        PacketBuilder.ResponseObject resp = device.getUserData().responseDecoder;
        if (resp.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED
                && device.getUserData().isLeader) {
            Long isDone = resp.getValue(PacketBuilder.Tag.IS_DONE);
            if (isDone == 1)
                handler.post(() -> advanceFrame());
        }

        super.onResponseReceived(device);
    }

}
