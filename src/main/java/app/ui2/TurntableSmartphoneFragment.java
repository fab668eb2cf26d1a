/*
 * Runs a turntable capture with the phone camera, taking the frame count, interval and direction
 * from stored settings. Starting a recording takes the first picture and, after the pulse length
 * plus the interval, calls TurntableFragment.startTurntable. Each job-completed notification then
 * either takes the next picture and schedules that call again, or ends the capture once
 * framesTaken reaches frameCount. Every picture the camera returns is saved through FileHelper. A
 * manual stop cancels the pending call and sends stop-all-jobs to the pan device.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import app.ble.CapsuleBleDevice;
import app.ui.FileHelper;

public class TurntableSmartphoneFragment extends BaseFragment {

    private CapsuleBleDevice panDevice;
    private CameraView cameraView;
    private TextView frameText;
    private ImageView recordButton;
    private ImageView switchCameraButton;
    private boolean recording;

    /**
     * Static, so the stored facing outlives this instance and picks the camera in the next
     * onCreateView.
     */
    private static boolean frontFacing;
    private int frameCount = 0;
    private int intervalMs;
    private int framesTaken = 0;
    private boolean clockwise;

    private FileHelper mediaSaver = null;

    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            app.capture.TurntableFragment.startTurntable(clockwise, frameCount);
        }
    };

    private void showHome() {
        navigateTo(new app.capture.TurntableFragment());
    }

    private void finishCapture(){
        // recording is cleared before onShown is called, because onShown otherwise returns early
        // and the screen would stay.
        recording = false;
        stopRecording();
        onShown();
    }

    private void onFrameTimer() {

        takePicture();
    }

    private void onSwitchCameraClick(View v) {

        frontFacing = cameraView.getFacing() == Facing.FRONT;
        cameraView.toggleFacing();
    }

    private void onRecordClick(View v) {
        if (recording) {
            recording = false;
            // Removing the pending captureRunnable and clearing recording means a later job
            // completion starts nothing.
            handler.removeCallbacks(captureRunnable);
            stopPanJobs();
            stopRecording();
        } else {
            if (!canStartCapture()) {
                return;
            }
            recording = true;
            // Created lazily here and in onPictureTaken, whichever comes first.
            if (mediaSaver == null) {
                mediaSaver = new FileHelper(requireContext());
            }
            recordButton.setImageResource(R.drawable.record_stop);
            switchCameraButton.setVisibility(View.GONE);

            // Reset to 0 so the first picture below counts as frame 1.
            framesTaken = 0;
            updateFrameText();

            takePicture();

            // The first call waits the pulse length plus the interval; with the default 1000 ms
            // interval, that is the pulse length plus one second.
            handler.postDelayed(captureRunnable, getPulseLengthMillis() + intervalMs);
        }
    }

    private void stopRecording() {
        // Used for both manual stops and completed captures; afterwards the frame counter shows 0
        // again.
        showFormattedMessageRes(R.string.saved_to, "Pictures/Telvotro");
        recordButton.setImageResource(R.drawable.record_start);
        switchCameraButton.setVisibility(View.VISIBLE);

        framesTaken = 0;
        updateFrameText();
    }

    private void stopPanJobs() {

        // Nothing is sent when MyApp holds no pan device.
        if (panDevice == null) {
            return;
        }

        sendCommand(panDevice, CapsuleCommands.buildStopAllJobsCommand());
    }

    private void takePicture() {
        cameraView.takePicture();

        framesTaken++;
        updateFrameText();
    }

    private void updateFrameText() {
        // With frameCount 10 after three pictures, this shows the frame label followed by ":
        // 3/10".
        frameText.setText(getString(R.string.frame) + ": " + framesTaken + "/" + frameCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        // Defaults when a setting is unset: 10 frames, 1000 ms and clockwise.
        frameCount = getApp().settingsStore.getInt("TURNTABLE_FRAME", 10);
        intervalMs = getApp().settingsStore.getInt("TURNTABLE_INTERVAL", 1000);
        clockwise = getApp().settingsStore.getBoolean("TURNTABLE_DIRECTION", true);

        final View view = inflater.inflate(R.layout.fragment_turntable_smartphone, container, false);

        cameraView = (CameraView) view.findViewById(R.id.cv);
        frameText = (TextView) view.findViewById(R.id.tv_frame);
        SwitchCompat sMode = (SwitchCompat) view.findViewById(R.id.s_mode);
        ImageView ivMute = (ImageView) view.findViewById(R.id.iv_mute);
        recordButton = (ImageView) view.findViewById(R.id.iv_start_video);
        switchCameraButton = (ImageView) view.findViewById(R.id.iv_change_camera);

        updateFrameText();

        sMode.setVisibility(View.GONE);
        ivMute.setVisibility(View.GONE);
        // Ties the camera's opening and closing to this fragment's lifecycle.
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setFacing(frontFacing ? Facing.FRONT : Facing.BACK);

        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setPlaySounds(true);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);

        switchCameraButton.setOnClickListener(v -> onSwitchCameraClick(v));
        recordButton.setOnClickListener(v -> onRecordClick(v));

        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(final PictureResult result) {
                if (mediaSaver == null) {
                    mediaSaver = new FileHelper(requireContext());
                }
                mediaSaver.savePhoto(TurntableSmartphoneFragment.this, result.getData());
            }
        });

        panDevice = MyApp.getInstance().panDevice;
        return view;
    }

    @Override
    public void onDestroyView() {
        //Shutting down captureRunnable
        handler.removeCallbacks(captureRunnable);
        // Sends stop-all-jobs whenever a pan device exists, even if no capture was running.
        stopPanJobs();
        super.onDestroyView();
    }

    @Override
    public void onShown() {
        // While recording, onShown does nothing; only after recording is cleared, by the record
        // button or finishCapture, does it open TurntableFragment.
        if(recording){
            return;
        }
        showHome();
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        // Responses arriving after the fragment is detached are dropped before the base class sees
        // them.
        if (!isAdded()) {
            return;
        }

        PacketBuilder.ResponseObject responseObject = device.getUserData().responseDecoder;
        // With frameCount 10, the first picture is taken at start and nine completions bring the
        // count to 10. The tenth completion then finishes, giving ten pictures and ten moves.
        // Completions after a manual stop are ignored.
        if (recording && responseObject.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            if (framesTaken >= frameCount) {
                // Both branches post to the handler instead of acting inside the device callback.
                handler.post(this::finishCapture);
            } else {
                handler.post(this::onFrameTimer);
                // The next call is scheduled right after the picture is posted, with the same
                // pulse-plus-interval wait as at the start.
                handler.postDelayed(captureRunnable, getPulseLengthMillis() + intervalMs);
            }
        }

        super.onResponseReceived(device);
    }
}
