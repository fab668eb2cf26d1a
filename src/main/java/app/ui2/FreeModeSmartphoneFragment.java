/*
 * Records phone video in landscape while sending motion commands to the pan, tilt and slide
 * devices the current setup includes. A record tap runs a countdown of about five seconds. When it
 * finishes, the fragment opens an output file, starts camera capture and sends one move command
 * per axis. A second tap stops the take. In AUTOMATIC finish mode, a job-completed notification
 * from a device also stops it. A handler ticker reposts every 25 ms and shows the elapsed time
 * while recording. Leaving the view cancels the countdown, stops the ticker and sends the default
 * command to all devices.
 */
package app.ui2;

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
import app.ui.AnalyticsHelper;
import app.ui.FileHelper;
import app.ui.TimeUtils;
import app.ui.VideoResolutionSelector;
import app.ui.VideoViewer;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

public class FreeModeSmartphoneFragment extends BaseFragment{
    /**
     * Static, so its value outlives this fragment instance; onFlipCamera writes it and
     * onCreateView reads it to pick the starting lens.
     */
    private static boolean frontFacing = false;
    private FileHelper mediaSaver = null;
    /**
     * Set when the countdown finishes and read by stopRecording's snackbar and by onVideoTaken; it
     * stays null when createVideoFile returns null.
     */
    private OutputPreset outputSettings;

    private TextView videoDurationView;
    private TextView timerView;
    private ImageView muteButton;
    private ImageView changeCameraButton;
    private ImageView startButton;
    private CameraView cameraView;

    /**
     * Wall-clock start of the current take; timerTick subtracts it from the current time to get
     * the elapsed label.
     */
    private long recordStartTime;
    private CountDownTimer countdownTimer;
    /**
     * True from the end of the countdown until a stop; it blocks flipping, muting, the navigation
     * in onShown, and the handling in onResponseReceived.
     */
    private boolean recording = false;

    /**
     * Runs on the handler after a job-completed notification, and acts only when the finish type
     * is AUTOMATIC; the manual stop in onRecordClick also hides the duration label and sends the
     * default command.
     */
    private void resetRecordingUi() {
        if (getVideoFinishType() == CapsuleCommands.ExposureMode.AUTOMATIC) {
            recording = false;
            stopRecording();
            changeCameraButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored during a take; otherwise it stores whether the lens is front-facing, resets all
     * devices with the default command, then switches the lens.
     */
    private void onFlipCamera(View view) {
        if (recording) return;
        frontFacing = cameraView.getFacing() == Facing.FRONT;
        getApp().sendDefaultCommandToAll();
        cameraView.toggleFacing();
    }

    /**
     * Acts as a toggle: while recording it stops the take, otherwise it starts the countdown that
     * begins one.
     */
    private void onRecordClick(View view) {
        if (recording) {
            recording = false;
            stopRecording();
            getApp().sendDefaultCommandToAll();
            videoDurationView.setVisibility(View.GONE);
            changeCameraButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.VISIBLE);
            return;
        }

        // If either check fails, the method returns before any UI change, so no countdown starts.
        if (!checkStoragePermission()) return;
        if (!MyApp.getInstance().checkAllReady()) return;

        timerView.setVisibility(View.VISIBLE);
        // Total 5300 ms with a tick about every 500 ms; each tick shows the remaining time and
        // keeps the start button unclickable until onFinish enables it again.
        countdownTimer = new CountDownTimer(5300, 500) {
            @Override public void onTick(long millisUntilFinished) {
                timerView.setText(TimeUtils.formatSeconds(millisUntilFinished));
                startButton.setClickable(false);
            }
            @Override public void onFinish() {
                timerView.setVisibility(View.GONE);
                // The start time is set before recording becomes true, so timerTick's first
                // elapsed value counts from this moment.
                recordStartTime = System.currentTimeMillis();
                recording = true;
                startButton.setImageResource(R.drawable.record_stop);
                startButton.setClickable(true);
                // The helper is created on the first take and then reused by later takes and by
                // onVideoTaken.
                if (mediaSaver == null) mediaSaver = new FileHelper(requireContext());

                // When this returns null, takeVideo is skipped while the rest of onFinish still
                // runs.
                outputSettings = mediaSaver.createVideoFile();
                if (outputSettings != null) {
                    cameraView.takeVideo(outputSettings.getFd());
                }

                videoDurationView.setVisibility(View.VISIBLE);
                changeCameraButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                // Device moves are sent only after the capture request, so motion and video start
                // together.
                startFreeModeMoves();
            }
        }.start();
    }

    /**
     * Disabled during a take, so the audio setting stays fixed for the whole recording; the icon
     * is chosen from the state after the toggle.
     */
    private void onMuteClick(View view) {
        if (recording) return;
        cameraView.setAudio(cameraView.getAudio() == Audio.ON ? Audio.OFF : Audio.ON);
        muteButton.setImageResource(cameraView.getAudio() == Audio.ON ? R.drawable.mic : R.drawable.mic_mute);
    }

    /**
     * The snackbar shows only when the isTakingVideo() check passes; the start icon is reset either
     * way.
     */
    private void stopRecording() {
        if (cameraView.isTakingVideo()) {
            cameraView.stopVideo();
            VideoViewer.INSTANCE.showSavedSnackbar(this, outputSettings);
        }
        startButton.setImageResource(R.drawable.record_start);
    }

    private void startFreeModeMoves() {
        // The stored angle is multiplied by 1280 and truncated to a long; the default of 90 gives
        // 90 × 1280 = 115200.
        long pan = (long) (getApp().settingsStore.getInt("FREE_MODE_PAN_ANGLE", 90) * 1280.0F);
        long tilt = (long) (getApp().settingsStore.getInt("FREE_MODE_TILT_ANGLE", 90) * 1280.0F);
        // The factor depends on the slide device's name prefix. With the default length of 5, it
        // gives 43789 (5 × 8757.895) for that prefix and 57736 (5 × 11547.344) otherwise.
        long slide = (long) ((getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2"))
                ? getApp().settingsStore.getInt("FREE_MODE_SLIDE_LENGTH", 5) * 8757.895F
                : getApp().settingsStore.getInt("FREE_MODE_SLIDE_LENGTH", 5) * 11547.344F);

        // Each direction flag defaults to true when no value is stored.
        boolean panIsCw = getApp().settingsStore.getBoolean("FREE_MODE_PAN_IS_CW", Boolean.TRUE);
        boolean tiltIsUp = getApp().settingsStore.getBoolean("FREE_MODE_TILT_IS_UP", Boolean.TRUE);
        boolean slideIsRight = getApp().settingsStore.getBoolean("FREE_MODE_SLIDE_IS_RIGHT", Boolean.TRUE);

        // Each axis gets a command only if the setup type reports it, and each starts at speed
        // 1000 and ends at speed 20000.
        if (MyApp.getInstance().getSetupType().hasPan()) {
            startAxisMove(MyApp.getInstance().panDevice, panIsCw, pan, 1000, 20000);
        }
        if (MyApp.getInstance().getSetupType().hasTilt()) {
            startAxisMove(MyApp.getInstance().tiltDevice, tiltIsUp, tilt, 1000, 20000);
        }
        if (MyApp.getInstance().getSetupType().hasSlide()) {
            startAxisMove(MyApp.getInstance().slideDevice, slideIsRight, slide, 1000, 20000);
        }
    }

    /**
     * Builds one video-mode move command for a device from the stored free-mode settings and that
     * device's own timing and group data, then sends it.
     */
    private void startAxisMove(CapsuleBleDevice device, boolean clockWise, long stepLimit, int speedStart, int speedEnd) {
        // The stored value is used as an index into WayMode.values(), so a value outside the
        // enum's range throws.
        CapsuleCommands.WayMode modeIndex = CapsuleCommands.WayMode.values()[getApp().settingsStore.getInt("FREE_MODE_MODE_INDEX", CapsuleCommands.defaultWayMode)];
        // The stored play time is divided by 1000 with integer division before the table sum; the
        // default 10000 passes 10.
        long playTime = FreeModeFragment.sumStepTable(getApp().settingsStore.getInt("FREE_MODE_PLAY_TIME", 10000)/1000);

        // The trigger time, position, group id and group member info all come from the target
        // device's user data, so each axis command is built per device.
        byte[] command = CapsuleCommands.buildVideoModeCommand(
                CapsuleCommands.getIdForClass(FreeModeSmartphoneFragment.class),
                device.getUserData().timeSync.computeCommandTriggerTime(0L),
                clockWise,
                modeIndex.value,
                stepLimit,
                speedStart,
                speedEnd,
                (byte) 1,
                playTime,
                (byte) 0,
                device.getUserData().getPosition(),
                device.getUserData().groupId,
                device.getUserData().groupMemberInfo,
                false);

        sendCommand(device, command);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the host activity to landscape, with the user choosing which landscape side.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_free_mode_smartphone, container, false);

        videoDurationView = view.findViewById(R.id.tv_video_duration);
        timerView = view.findViewById(R.id.tv_timer);
        cameraView = view.findViewById(R.id.cv);
        SwitchCompat modeSwitch = view.findViewById(R.id.s_mode);
        muteButton = view.findViewById(R.id.iv_mute);
        startButton = view.findViewById(R.id.iv_start_video);
        changeCameraButton = view.findViewById(R.id.iv_change_camera);

        AnalyticsHelper.logScreenView("Basic Video Smart Phone");
        // The mode switch from the shared layout is hidden on this screen.
        modeSwitch.setVisibility(View.GONE);

        // Ties opening and closing the camera to this fragment's lifecycle.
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

        // onVideoTaken follows a takeVideo call, and mediaSaver is always created before
        // takeVideo, so it is set here.
        cameraView.addCameraListener(new CameraListener() {
            @Override public void onVideoTaken(VideoResult event) {
                mediaSaver.finalizeVideo(outputSettings);
            }
        });

        changeCameraButton.setOnClickListener(this::onFlipCamera);
        startButton.setOnClickListener(this::onRecordClick);
        muteButton.setOnClickListener(this::onMuteClick);

        // The ticker starts with the view and runs even when idle; it only writes the label while
        // recording.
        handler.post(timerTick);
        return view;
    }

    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            if (recording) {
                long elapsed = System.currentTimeMillis() - recordStartTime;
                videoDurationView.setText(TimeUtils.formatTimecodeOptional(elapsed, false));
            }
            // Reposts itself unconditionally until onDestroyView removes it.
            handler.postDelayed(this, 25);
        }
    };

    @Override public void onDestroyView() {
        // A countdown still running is cancelled, so it starts nothing once the screen is gone.
        if (countdownTimer != null) countdownTimer.cancel();
        // The label ticker stops with its view; onCreateView posts it again.
        handler.removeCallbacks(timerTick);
        // Returns every device to its default state when the screen goes away.
        getApp().sendDefaultCommandToAll();
        super.onDestroyView();
    }

    /**
     * Leaving for FreeModeFragment is refused while a take is running.
     */
    @Override public void onShown() {
        if (recording) return;
        navigateTo(new FreeModeFragment());
    }

    @Override public void onResponseReceived(CapsuleBleDevice device) {
        // When not recording, the base onResponseReceived is skipped as well.
        if (!recording) return;
        // Reads the response most recently decoded for this device.
        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        // Only a current-job-completed notification whose IS_DONE value is 1 ends the take; the
        // reset is posted to the handler rather than run inline.
        if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED
                && response.getValue(PacketBuilder.Tag.IS_DONE).longValue() == 1L) {
            handler.post(this::resetRecordingUi);
        }
        super.onResponseReceived(device);
    }
}
