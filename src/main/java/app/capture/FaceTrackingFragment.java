/*
 * Records video while steering pan and tilt devices so the largest detected face stays in the
 * middle of the frame. The camera view hands every preview frame to processFrame, which stores the
 * frame size once and passes the frame to a FaceTracker built around faceOverlay. trackFace then
 * reads the largest face from that overlay and turns its offset into a speed and direction for
 * each axis. A tap on the record button starts a countdown, and recording becomes true only when
 * it ends. Speed commands are sent only while recording, but a stop is sent on each change to
 * stopped, recording or not. The static frameSize and MyApp.frontCamera keep their values from one
 * instance of this fragment to the next.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.analytics.AnalyticsEvent;
import app.ble.CapsuleBleDevice;
import app.face.Face;
import app.media.OutputPreset;
import app.modes.ui.FaceTracker;
import app.ui.AnalyticsHelper;
import app.ui.FileHelper;
import app.ui.TimeUtils;
import app.ui.VideoResolutionSelector;
import app.ui.VideoViewer;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.custom.MyFaceOverlayView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.Size;

/**
 * Face-follow capture screen. Two handler loops run for the whole life of the view: timerTick
 * refreshes the duration label every 25 ms, and trackingTick steers the pan and tilt devices every
 * 250 ms. Both start in onCreateView and are removed in onDestroyView.
 */
public class FaceTrackingFragment extends BaseFragment {
    private static final String TAG = FaceTrackingFragment.class.getSimpleName();
    private CameraView cameraView;
    private SwitchCompat modeSwitch;
    /**
     * Kept in step with the camera's audio setting; toggleAudio always changes both together.
     */
    private boolean audioMuted = false;
    private ImageView muteIcon;
    /**
     * Set once a stop has been sent to the pan device, so a lost or centred face sends one stop
     * instead of one every 250 ms tick. It is cleared as soon as the face moves off centre again.
     */
    private boolean panStopped = false;
    private boolean tiltStopped = false;
    /**
     * Size of the first preview frame seen. processFrame sets it only while it is null, and
     * because it is static it keeps that value across later instances too.
     */
    public static Size frameSize;
    private FaceTracker faceTracker;
    /**
     * True from the end of the countdown until the next tap. Both trackFace motion commands and
     * the timerTick label depend on it.
     */
    private boolean recording = false;
    private long startTime;
    /**
     * File for the current take. It stays null when the switch is off or when no file could be
     * created, and onVideoTaken finalizes whatever it holds.
     */
    private OutputPreset lastCapture;
    /**
     * Created on the first take that records video, then reused.
     */
    private FileHelper captureHelper = null;
    private TextView durationText;
    /**
     * Kept in a field so onDestroyView can cancel a countdown that is still running.
     */
    private CountDownTimer countdown;
    private MyFaceOverlayView faceOverlay;
    private TextView timerText;

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                // startTime is set when the countdown finishes, so the five countdown seconds are
                // not counted in the label.
                long millis = System.currentTimeMillis() - startTime;
                durationText.setText(TimeUtils.formatTimecodeOptional(millis, false));
            }
            // This reposts even when not recording, so the loop never ends by itself. Only
            // removeCallbacks in onDestroyView stops it.
            handler.postDelayed(timerTick, 25);
        }
    };

    private final Runnable trackingTick = new Runnable() {
        @Override
        public void run() {
            // Runs whether or not a take is in progress; while idle it only updates the stopped
            // flags and sends stops.
            trackFace();
            handler.postDelayed(trackingTick, 250);
        }
    };

    private void openObjectTracking(View rootView) {
        navigateTo(new FollowObjectFragment());
    }

    /**
     * Can be reached only while the switch is on and no take is running, because the mute icon is
     * hidden in every other state.
     */
    private void toggleAudio(View rootView) {
        if (audioMuted) {
            cameraView.setAudio(Audio.ON);
            audioMuted = false;
            muteIcon.setImageResource(R.drawable.mic);
        } else {
            cameraView.setAudio(Audio.OFF);
            audioMuted = true;
            muteIcon.setImageResource(R.drawable.mic_mute);
        }
    }

    private void onModeSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Muting applies only to video capture, so the mute control shows only while the switch
        // selects recording.
        muteIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void processFrame(Frame result) {
        if (frameSize == null) frameSize = result.getSize();
        // Every frame reaches the tracker, even before recording starts, so the overlay's face is
        // already current when the take begins.
        this.faceTracker.processFrame(result);
    }

    /**
     * A tap during a take stops it at once. Any other tap starts a 5300 ms countdown that ticks
     * every 500 ms, and the take begins only in onFinish. Each tick makes the button unclickable
     * so a second tap cannot start another countdown, and onFinish makes it clickable again on
     * every path.
     */
    private void toggleRecording(ImageView camera, LinearLayout llChangeMode, ImageView ivChangeCamera, View v) {
        if (recording) { // stop recording
            recording = false;

            // Only a take that really started a video (switch on and a file created) has a video
            // to stop and a snackbar to show.
            if (cameraView.isTakingVideo()) {
                cameraView.stopVideo();
                VideoViewer.INSTANCE.showSavedSnackbar(this, lastCapture);
            }
            MyApp.getInstance().sendDefaultCommandToAll();
            camera.setImageResource(R.drawable.record_start);
            durationText.setVisibility(View.GONE);
            llChangeMode.setVisibility(View.VISIBLE);
            modeSwitch.setVisibility(View.VISIBLE);
            // Brings the mute icon back only when the switch is on, matching onModeSwitchChanged.
            if (modeSwitch.isChecked())
                muteIcon.setVisibility(View.VISIBLE);
            ivChangeCamera.setVisibility(View.VISIBLE);
        } else { // start recording
            timerText.setVisibility(View.VISIBLE);
            countdown = new CountDownTimer(5300, 500) {
                public void onTick(long millisUntilFinished) {
                    timerText.setText(TimeUtils.formatSeconds(millisUntilFinished));
                    camera.setClickable(false);
                }

                public void onFinish() {
                    timerText.setVisibility(View.GONE);
                    startTime = System.currentTimeMillis();
                    // Cleared so that a take without video does not keep the previous take's file.
                    lastCapture = null;

                    if (modeSwitch.isChecked()) {
                        // Without storage permission the countdown ends with no change: recording
                        // stays false and the controls stay as they were.
                        if (!checkStoragePermission()) {
                            camera.setClickable(true);
                            return;
                        }

                        if (captureHelper == null) {
                            captureHelper = new FileHelper(FaceTrackingFragment.this.requireContext());
                        }

                        lastCapture = captureHelper.createVideoFile();

                        // If no file could be created, tracking still starts but takeVideo is not
                        // called.
                        if (lastCapture != null) {
                            cameraView.takeVideo(lastCapture.getFd());
                        }
                    }

                    camera.setImageResource(R.drawable.record_stop);
                    camera.setClickable(true);
                    // The duration label appears only for takes that record video. Tracking-only
                    // takes show no timer.
                    if (modeSwitch.isChecked())
                        durationText.setVisibility(View.VISIBLE);
                    llChangeMode.setVisibility(View.GONE);
                    modeSwitch.setVisibility(View.GONE);
                    muteIcon.setVisibility(View.GONE);
                    ivChangeCamera.setVisibility(View.GONE);
                    // Set only after the controls are switched, so timerTick and trackFace start
                    // acting on a fully prepared take.
                    recording = true;

                    AnalyticsHelper.logEvent(AnalyticsEvent.FOLLOW_ME);
                }
            }.start();
        }
    }


    private void flipCamera(View v1) {
        MyApp.getInstance().sendDefaultCommandToAll();
        cameraView.toggleFacing();
        // MyApp.frontCamera keeps the facing. onCreateView reads it to pick
        // the initial facing, so the choice carries over to later instances.
        MyApp.frontCamera = (cameraView.getFacing() == Facing.FRONT);
        // Mirrors the overlay for the front camera so that face boxes line up with the mirrored
        // preview.
        faceOverlay.setFlip(MyApp.frontCamera);
    }

    /**
     * Speed per axis is the face's offset from half of getWidth() (or getHeight()) as a percentage
     * of a quarter of that value, capped at 100. For example, if getWidth() returns 1280, the
     * centre is 640 and the quarter is 320. A face centred at x 400 gives dX 240, so sX is 75. A
     * face at x 100 gives dX 540, so sX is 100. Offsets under 32 px give sX below 10, and that
     * axis is stopped.
     */
    private void trackFace() {
        // Only the largest face is followed. With no face, each axis is stopped once and nothing
        // else is sent.
        Face face = faceOverlay.getMaxFace();

        if (face == null) {
            if (!panStopped) {
                panStopped = true;
                sendStop(MyApp.getInstance().panDevice);
            }
            if (!tiltStopped) {
                tiltStopped = true;
                sendStop(MyApp.getInstance().tiltDevice);
            }

            return;
        }

        float scenterX = frameSize.getWidth() / 2f;
        float scenterY = frameSize.getHeight() / 2f;

        float dX = scenterX - face.getBounds().centerX();
        float dY = scenterY - face.getBounds().centerY();

        float qX = frameSize.getWidth() / 4f;
        float qY = frameSize.getHeight() / 4f;
        int sX = (Math.abs(dX) < qX) ? (int) ((Math.abs(dX) * 100) / qX) : 100;
        int sY = (Math.abs(dY) < qY) ? (int) ((Math.abs(dY) * 100) / qY) : 100;
        // The y value grows downward, so dY > 0 means the face is above centre. A face right of
        // centre (dX < 0) pans clockwise, and a face above centre tilts clockwise.
        boolean isCWX = (dX < 0);
        boolean isCWY = (dY > 0);

        // Only tilt is inverted for the front camera; pan keeps the same sign for both facings.
        if (cameraView.getFacing() == Facing.FRONT)
            isCWY = !isCWY;

        Log.i(TAG, "scX: " + scenterX + ", scY: " + scenterY + ", deltaX: " + dX + ", deltaY: " + dY + ", qX: " + qX + ", qY: " + qY + ", sX: " + sX + ", sY: " + sY + ", isCWX: " + isCWX + ", isCWY: " + isCWY);

        if (sX < 10) {
            if (!panStopped) {
                panStopped = true;
                sendStop(MyApp.getInstance().panDevice);
            }
        } else {
            // Cleared even while idle, so that the next lost or centred face sends a new stop.
            panStopped = false;
            // No speed is sent before recording starts; only the stopped state is tracked.
            if (recording) {
                sendCommand(MyApp.getInstance().panDevice, (CapsuleCommands.buildManualModeCommand(isCWX, sX)));
            }
        }

        if (sY < 10) {
            if (!tiltStopped) {
                tiltStopped = true;
                sendStop(MyApp.getInstance().tiltDevice);
            }
        } else {
            tiltStopped = false;
            if (recording) {
                sendCommand(MyApp.getInstance().tiltDevice, (CapsuleCommands.buildManualModeCommand(isCWY, sY)));
            }
        }
    }

    private void sendStop(CapsuleBleDevice device) {
        sendCommand(device, CapsuleCommands.buildStopAllJobsCommand());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Locks the screen to landscape in whichever landscape direction the user holds it.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        View rootView = inflater.inflate(R.layout.fragment_followme_face, container, false);
        durationText = rootView.findViewById(R.id.tv_video_duration);
        LinearLayout llChangeMode = rootView.findViewById(R.id.ll_change_mode);
        final TextView faceTracking = rootView.findViewById(R.id.tv_mode_face_tracking);
        final TextView objectTracking = rootView.findViewById(R.id.tv_mode_object_tracking);
        cameraView = rootView.findViewById(R.id.cv);
        faceOverlay = rootView.findViewById(R.id.faceoverlay);
        muteIcon = rootView.findViewById(R.id.iv_mute);
        modeSwitch = rootView.findViewById(R.id.s_mode);
        final ImageView ivChangeCamera = rootView.findViewById(R.id.iv_change_camera);
        final ImageView camera = rootView.findViewById(R.id.iv_start_video);
        timerText = rootView.findViewById(R.id.tv_face_timer);

        muteIcon.setVisibility(View.GONE);
        // Created before processFrame is registered, so no frame can reach a null tracker.
        faceTracker = new FaceTracker(faceOverlay);
        AnalyticsHelper.logScreenView("Face Tracking");
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.VIDEO);
        // Restores the facing chosen last in flipCamera, even from an earlier instance.
        cameraView.setFacing(MyApp.frontCamera ? Facing.FRONT : Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        cameraView.setPlaySounds(true);
        // The video size comes from the saved quality index.
        cameraView.setVideoSize(VideoResolutionSelector.getVideoSize(getVideoQualityIndex()));
        cameraView.setAudio(Audio.ON);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(VideoResult result) {
                // Called after stopVideo. captureHelper is set by then, because takeVideo is
                // reached only after it has been created.
                captureHelper.finalizeVideo(lastCapture);
            }
        });
        // Matches the overlay mirroring to the facing restored above.
        faceOverlay.setFlip(cameraView.getFacing() == Facing.FRONT);

        faceTracking.setBackgroundColor(getResources().getColor(R.color.orange1));
        objectTracking.setBackgroundColor(Color.TRANSPARENT);

        objectTracking.setOnClickListener(this::openObjectTracking);
        muteIcon.setOnClickListener(this::toggleAudio);
        modeSwitch.setOnCheckedChangeListener(this::onModeSwitchChanged);
        cameraView.addFrameProcessor(this::processFrame);
        camera.setOnClickListener(v -> toggleRecording(camera, llChangeMode, ivChangeCamera, v));
        ivChangeCamera.setOnClickListener(this::flipCamera);

        // Both loops must be removed in onDestroyView. Otherwise they keep posting and touching
        // views after the fragment is gone.
        handler.post(timerTick);
        handler.post(trackingTick);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(timerTick);
        handler.removeCallbacks(trackingTick);
        // Cancelling the countdown keeps onFinish from starting a take and touching views after
        // the view is gone.
        if (countdown != null) countdown.cancel();
        faceTracker.release();
        // Devices get the default command whenever the view is destroyed, whether a take was
        // running or not.
        MyApp.getInstance().sendDefaultCommandToAll();
        super.onDestroyView();
    }


    @Override
    public void onShown() {
        // During a take this call is ignored. Otherwise the menu screen opens.
        if (recording) return;

        navigateTo(new MenuFragment());
    }
}
