package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ble.CapsuleBleDevice;
import app.media.OutputPreset;
import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.FileHelper;
import app.ui.TimeUtils;
import app.ui.VideoResolutionSelector;
import app.ui.VideoViewer;
import app.ui2.BaseFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.otaliastudios.cameraview.CameraView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

// Basic Video Mode sets up the motors depending on the selected number and types of motors by the user,
// and turns the camera on with the option to use the front-facing or rear camera as well as option to
// turn audio on/off. It takes a video and saves it to the phone.
public class BasicVideoSmartphoneFragment extends BaseFragment {
    /**
     * Static, so the chosen camera survives recreation of this fragment and is applied to the new
     * view in onCreateView.
     */
    private static boolean frontFacing = false;
    private long startTime;
    private TextView durationText, countdownText;
    private boolean recording = false;
    private FileHelper mediaSaver = null;
    private OutputPreset recordingSink;
    private CountDownTimer startCountdown;

    private CameraView cameraView;
    private ImageView startButton;
    private ImageView changeCameraButton;
    private ImageView audioButton;

    // Indicates how long the video lasts with a timer counting the video length
    private final Runnable durationUpdater = new Runnable() {
        @Override
        public void run() {
            // Posted from onCreateView, this reposts itself every 25 ms for the life of the view
            // but only writes the text while recording.
            if (recording) {
                long millis = System.currentTimeMillis() - startTime;
                durationText.setText(TimeUtils.formatTimecodeOptional(millis, false));
            }

            handler.postDelayed(this, 25);
        }
    };

    // Set the requested screen orientation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    // Stop recording when the motion job finishes in automatic mode
    private void finishAutomaticRecording() {
        // Only the AUTOMATIC finish type ends recording when motion completes; otherwise recording
        // runs until the start button is pressed again.
        if (getVideoFinishType() == CapsuleCommands.ExposureMode.AUTOMATIC) {
            recording = false;
            stopRecording();
            changeCameraButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        }
    }

    // Toggle between front-facing and rear-facing camera
    private void onSwitchCamera(View view) {
        // Switching is ignored while recording.
        if (recording) {
            return;
        }

        frontFacing = cameraView.getFacing() == Facing.FRONT;
        getApp().sendDefaultCommandToAll();
        cameraView.toggleFacing();
    }

    // Start or stop the video recording after the start button is clicked
    private void toggleRecording(View view) {
        if (recording) {
            recording = false;
            stopRecording();
            getApp().sendDefaultCommandToAll();

            durationText.setVisibility(View.GONE);
            changeCameraButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        } else {
            // Permission and device readiness are checked before the countdown, so a failed check
            // starts nothing.
            if (!checkStoragePermission()) {
                return;
            }

            if (!MyApp.getInstance().checkAllReady())
                return;

            countdownText.setVisibility(View.VISIBLE);

            // 5300 ms countdown with 500 ms ticks; the start button stays unclickable until
            // onFinish.
            startCountdown = new CountDownTimer(5300, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countdownText.setText(TimeUtils.formatSeconds(millisUntilFinished));
                    startButton.setClickable(false);
                }

                @Override
                public void onFinish() {
                    countdownText.setVisibility(View.GONE);
                    // startTime is set before recording turns true, so durationUpdater never
                    // measures from an old start.
                    startTime = System.currentTimeMillis();
                    recording = true;
                    startButton.setImageResource(R.drawable.record_stop);
                    startButton.setClickable(true);

                    if (mediaSaver == null)
                        mediaSaver = new FileHelper(requireContext());

                    recordingSink = mediaSaver.createVideoFile();

                    // Without a file takeVideo is not called, yet recording is still marked true
                    // and motion still starts.
                    if (recordingSink != null) {
                        cameraView.takeVideo(recordingSink.getFd());
                    }

                    durationText.setVisibility(View.VISIBLE);
                    changeCameraButton.setVisibility(View.GONE);
                    audioButton.setVisibility(View.GONE);

                    startBasicMotion();
                }
            };

            startCountdown.start();
        }
    }

    // Toggle audio recording on or off when the audio button is clicked
    private void toggleAudio(final View view ) {
        // Audio cannot be changed while recording. The icon follows the state after the toggle.
        if (recording) {
            return ;
        }

        cameraView.setAudio(cameraView.getAudio() == Audio.ON ? Audio.OFF : Audio.ON);
        audioButton.setImageResource(cameraView.getAudio() == Audio.ON ? R.drawable.mic : R.drawable.mic_mute);
    }

    // Stop video recording and reset the start button
    private void stopRecording() {
        // stopVideo() and the saved snackbar are reached only when isTakingVideo() is true; the
        // start button is reset in every case.
        if (cameraView.isTakingVideo()) {
            cameraView.stopVideo();
            VideoViewer.INSTANCE.showSavedSnackbar(this, recordingSink);
        }

        startButton.setImageResource(R.drawable.record_start);
    }

    // Compute angles, distances and speed and send the motion command to each selected axis
    private void startBasicMotion() {
        long basePanAngle = (long) (getApp().settingsStore.getInt("BASIC_VIDEO_PAN_ANGLE", 90) * 1280.0f);
        long baseTiltAngle = (long) (getApp().settingsStore.getInt("BASIC_VIDEO_TILT_ANGLE", 90) * 1280.0f);
        long baseSlideDistance;
        if ((getApp().slideDevice != null) && (getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))) {
            baseSlideDistance = (long) (getApp().settingsStore.getInt("BASIC_VIDEO_SLIDE_LENGTH", 5) * 8757.895f);
        } else {
            baseSlideDistance = (long) (getApp().settingsStore.getInt("BASIC_VIDEO_SLIDE_LENGTH", 5) * 11547.344f);
        }

        // The limited travel distance is passed as nearestLimit to every axis, whatever the number
        // of devices.
        long distanceToTravel = ModeViewBinder.applyAxisLimits(basePanAngle, baseTiltAngle, baseSlideDistance);

        // The speed setting is scaled by 200: the default 50 gives 10000.
        int speed = getApp().settingsStore.getInt("BASIC_VIDEO_SPEED", 50) * 200;
        int initialSpeed = 1000;

        boolean panIsCw = getApp().settingsStore.getBoolean("BASIC_VIDEO_PAN_IS_CW", true);
        boolean tiltIsUp = getApp().settingsStore.getBoolean("BASIC_VIDEO_TILT_IS_UP", true);
        boolean slideIsRight = getApp().settingsStore.getBoolean("BASIC_VIDEO_SLIDE_IS_RIGHT", true);

        if (MyApp.getInstance().getSetupType().hasPan()) {
            queueBasicMotion(MyApp.getInstance().panDevice, panIsCw, basePanAngle, initialSpeed, speed, distanceToTravel);
        }
        if (MyApp.getInstance().getSetupType().hasTilt()) {
            queueBasicMotion(MyApp.getInstance().tiltDevice, tiltIsUp, baseTiltAngle, initialSpeed, speed, distanceToTravel);
        }
        if (MyApp.getInstance().getSetupType().hasSlide()) {
            queueBasicMotion(MyApp.getInstance().slideDevice, slideIsRight, baseSlideDistance, initialSpeed, speed, distanceToTravel);
        }
    }

    // Get the direction, distance, speed, speed level, and wait mode as well as send the motion command to the motor
    private void queueBasicMotion(CapsuleBleDevice device, boolean dirIsRight, long distance, int initialSpeed, int speed, long nearestLimit) {
        int speedLevelIndex = getApp().settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel);
        // Stored indexes select entries of SpeedLevel and WayMode values(), so an index outside
        // those ranges throws.
        byte speedLevel = CapsuleCommands.SpeedLevel.values()[speedLevelIndex].value;
        int waitModeIndex = getApp().settingsStore.getInt("BASIC_VIDEO_MODE_INDEX", CapsuleCommands.defaultWayMode);
        CapsuleCommands.WayMode waitMode = CapsuleCommands.WayMode.values()[waitModeIndex];

        byte[] cmd = CapsuleCommands.buildVideoModeCommand(
                CapsuleCommands.getIdForClass(BasicVideoSmartphoneFragment.class),
                device.getUserData().timeSync.computeCommandTriggerTime(0L),
                dirIsRight, waitMode.value, distance, initialSpeed, speed, speedLevel, nearestLimit, (byte) 0,
                device.getUserData().getPosition(), device.getUserData().groupId, device.getUserData().groupMemberInfo, true
        );
        sendCommand(device, cmd);
    }


    // Load the layout of the fragment and register buttons
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_basic_video_smartphone, container, false);

        durationText = view.findViewById(R.id.tv_video_duration);
        countdownText = view.findViewById(R.id.tv_timer);

        cameraView = view.findViewById(R.id.cv);
        SwitchCompat modeSwitch = view.findViewById(R.id.s_mode);
        audioButton = view.findViewById(R.id.iv_mute);
        startButton = view.findViewById(R.id.iv_start_video);
        changeCameraButton = view.findViewById(R.id.iv_change_camera);

        AnalyticsHelper.logScreenView("Basic Video Smart Phone");

        modeSwitch.setVisibility(View.GONE);

        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.VIDEO);
        cameraView.setFacing(frontFacing ? Facing.FRONT : Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        cameraView.setPlaySounds(true);
        cameraView.setVideoSize(VideoResolutionSelector.getVideoSize(getVideoQualityIndex()));
        cameraView.setAudio(Audio.ON);

        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(VideoResult result) {
                // mediaSaver is created in the countdown's onFinish before takeVideo is called.
                mediaSaver.finalizeVideo(recordingSink);
            }
        });

        changeCameraButton.setOnClickListener(view1 ->
                onSwitchCamera(view1)
        );

        startButton.setOnClickListener(view12 ->
                toggleRecording(view12)
        );

        audioButton.setOnClickListener(view13 ->
                toggleAudio(view13)
        );

        handler.post(durationUpdater);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The self-reposting duration updater and the start countdown must be removed here or they
        // keep running after the view is gone.
        handler.removeCallbacks(durationUpdater);
        if (startCountdown != null) startCountdown.cancel();
        getApp().sendDefaultCommandToAll();
        super.onDestroyView();
    }

    @Override
    public void onShown() {
        // While recording the screen stays; otherwise it returns to BasicVideoFragment.
        if (recording) {
            return ;
        }

        navigateTo(new BasicVideoFragment());
    }

    // Finish an automatic recording when a device reports its current job is done
    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        if (!recording) {
            return ;
        }

        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;

        // Any job-completed notification with IS_DONE equal to 1 ends an automatic recording, with
        // no readiness check. The call is posted to the handler.
        if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            long progress = response.getValue(PacketBuilder.Tag.IS_DONE);
            if (progress == 1) {
                handler.post(() -> finishAutomaticRecording());
            }
        }
        super.onResponseReceived(device);
    }
}
