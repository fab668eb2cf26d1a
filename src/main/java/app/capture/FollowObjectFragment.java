/*
 * Records video while driving the pan and tilt motors to keep a user-boxed object centred in the
 * camera preview. Dragging on the pinch-pan overlay sets trackingRect in the coordinates of a
 * downscaled grayscale frame, and lifting the finger crops that box from the latest frame as the
 * template. Once onResume reports OpenCV loaded, each camera frame is scaled to 260 rows and
 * searched for the template, and the box is redrawn. Separately, trackTicker turns the last match
 * centre into pan and tilt speed commands every 250 ms, sent only while recording.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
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
import androidx.appcompat.widget.SwitchCompat;

import app.analytics.AnalyticsEvent;

import app.ble.CapsuleBleDevice;

import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.WhiteBalance;

import com.otaliastudios.cameraview.CameraListener;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyPinchPan;
import com.telvotro.capsule360.util.MyRectView;
import com.otaliastudios.cameraview.CameraView;

import com.otaliastudios.cameraview.frame.Frame;

import app.media.OutputPreset;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import app.ui.AnalyticsHelper;
import app.ui.FileHelper;
import app.ui.TimeUtils;
import app.ui.VideoResolutionSelector;
import app.ui.VideoViewer;

public class FollowObjectFragment extends BaseFragment {
    private static final String TAG = FollowObjectFragment.class.getName();
    private CameraView cameraView;
    private MyRectView rectView;
    private MyPinchPan pinchPan;

    private boolean audioMuted = false;
    private TextView durationText;
    private TextView timerText;
    private ImageView muteIcon;
    private SwitchCompat modeSwitch;
    /**
     * Becomes true only when the start countdown finishes and false on stop; it gates both the
     * duration display and every motor move command.
     */
    private boolean recording = false;
    private long recordStartMillis;
    /**
     * Time of the last zoom step, used by onScale to allow at most one step per 100 ms.
     */
    private long lastZoomSetMillis;
    /**
     * Null unless the mode switch was on when recording began and a file was created; onVideoTaken
     * finalizes it.
     */
    private OutputPreset mediaHandle;
    /**
     * Created on the first saving recording and reused for later ones.
     */
    private FileHelper recorder = null;
    private CountDownTimer countDownTimer;
    /**
     * Reposts itself every 25 ms for the life of the view. onDestroyView removes it, so it must
     * keep using the shared handler.
     */
    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                long now = System.currentTimeMillis();
                // Elapsed time is measured from recordStartMillis, which is set when the countdown
                // ends, so the countdown itself is not counted.
                long millis = now - recordStartMillis;
                durationText.setText(TimeUtils.formatTimecodeOptional(millis, false));
            }
            handler.postDelayed(durationTicker, 25);
        }
    };

    private final TrackingRect trackingRect = new TrackingRect();
    private final Runnable trackTicker = new Runnable() {
        @Override
        public void run() {
            // Motor speeds are refreshed four times a second from whatever target the most recent
            // frame match left in the target fields, not from a frame directly.
            updateTracking();
            handler.postDelayed(trackTicker, 250);
        }
    };

    /**
     * Starts feeding camera frames to the tracker once OpenCV has loaded.
     */
    private final BaseLoaderCallback openCvLoader = new BaseLoaderCallback(getMainActivity()) {

        // The default engine (Camera1) gives NV21 bytes; only their first plane (Y) is used.
        private void processFrame(Frame frame) {
            byte[] data = frame.getData();

            // viewHeight is still 0 only before the first frame, so view and source sizes are read
            // once and reused for every later frame.
            if (viewHeight == 0) {
                viewHeight = cameraView.getHeight();
                viewWidth = cameraView.getWidth();
                com.otaliastudios.cameraview.size.Size orgSize = frame.getSize();
                sourceWidth = orgSize.getWidth();
                sourceHeight = orgSize.getHeight();
            }

            convertFrame(data);

            // Matching needs a cropped template and is skipped while pinchPan reports tracking, so
            // a box being drawn is not moved by the matcher.
            if (roiMat != null) {
                if (!pinchPan.isTracking()) {
                    matchTemplate(frameMat, roiMat);
                }
            }

            // The overlay is redrawn on every frame, matched or not, from trackingRect's current
            // position.
            updateRect();
        }

        @Override
        public void onManagerConnected(int status) {
            // Status 0 is the success value passed by onResume when OpenCV is bundled. Frames are
            // hooked only then, after resultMat exists.
            if (status == SUCCESS) {
                resultMat = new Mat();
                cameraView.addFrameProcessor(frame -> processFrame(frame));
            } else {
                super.onManagerConnected(status);
            }
        }
    };

    /**
     * Size of the downscaled gray frame; together with viewWidth and viewHeight it converts
     * between touch or overlay coordinates and frame coordinates.
     */
    private int frameWidth;
    private int frameHeight;
    private int viewWidth;
    private int viewHeight;
    private Mat frameMat;
    /**
     * Template cut from an earlier frame; null until the user finishes a box, and cleared by a new
     * touch or a camera flip.
     */
    private Mat roiMat;
    private Mat resultMat;
    private float touchX;
    private float touchY;
    private int sourceWidth;
    private int sourceHeight;

    private void convertFrame(byte[] data) {

        // Example: a 1280x720 source gives a single-channel 8-bit Mat of 720 rows and 1280
        // columns.
        frameMat = new Mat(sourceHeight, sourceWidth, CvType.CV_8UC1);
        frameMat.put(0, 0, data);

        // Rescales to 260 rows while keeping the aspect ratio. Example: 1280x720 becomes about
        // 462x260; frameWidth and frameHeight then record the actual result.
        double scaledWidth = sourceWidth * 260f / sourceHeight;
        Imgproc.resize(frameMat, frameMat, new Size(scaledWidth, 260d));

        frameWidth = frameMat.cols();
        frameHeight = frameMat.rows();

        // Front-camera frames are mirrored left to right; updateTracking also reverses both motor
        // directions for the front camera.
        if (cameraView.getFacing() == Facing.FRONT)
            Core.flip(frameMat, frameMat, 1);

        Bitmap grayBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(frameMat, grayBitmap);
    }

    /**
     * Takes the template from the current frame. It does nothing before the first frame or while
     * trackingRect.area() is not positive.
     */
    private void cropRoi() {
        if (frameMat == null)
            return;

        if (trackingRect.area() <= 0)
            return;

        // submat shares memory with this frame's Mat; because convertFrame allocates a new
        // frameMat for each frame, the template stays as it was when cropped.
        roiMat = frameMat.submat(trackingRect);

        Bitmap roiBitmap = Bitmap.createBitmap(roiMat.cols(), roiMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(roiMat, roiBitmap);
    }

    /**
     * Centre of the last match and the frame size it was measured in; all four at 0 mean no match,
     * which updateTracking treats as a lost target.
     */
    private int targetXWidth = 1;
    private int targetYWidth = 1;
    private int targetX = 0;
    private int targetY = 0;

    private void matchTemplate(Mat src, Mat template) {
        // The result holds one score per possible template position. Example: a 462x260 frame and
        // a 50x40 template give 221 rows by 413 columns.
        resultMat.create(src.rows() - template.rows() + 1, src.cols() - template.cols() + 1, CvType.CV_32FC1);

        Imgproc.matchTemplate(src, template, resultMat, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult result = Core.minMaxLoc(resultMat);

        Point max = result.maxLoc;
        // TM_CCOEFF_NORMED scores lie between -1 and 1, and only a best score above 0.6 counts as
        // found. The box then moves to the match's top-left corner keeping its size, and the
        // target becomes the match's centre.
        if (result.maxVal > 0.6) {
            rectView.setColor(Color.GREEN);
            trackingRect.setOrigin((int) max.x, (int) max.y);
            targetXWidth = src.cols();
            targetX = (int) ((max.x + template.cols()/2));
            targetYWidth = src.rows();
            targetY = (int) ((max.y + template.rows()/2));
        } else {
            // Zeroing both width and position is the lost marker that updateTracking checks.
            targetXWidth = 0;
            targetX = 0;
            targetYWidth = 0;
            targetY = 0;
            rectView.setColor(Color.RED);
        }
    }

    private boolean xLost = false;
    private boolean yLost = false;

    private void updateTracking() {

        boolean xValid = true;
        // On loss the stop is sent once; xLost latches so later ticks don't repeat it until the
        // target is found again and moving.
        if (targetXWidth == 0 && targetX == 0) {
            xValid = false;
            if (!xLost) {
                xLost = true;
                sendStop(MyApp.getInstance().panDevice);
            }
        }

        boolean yValid = true;
        if (targetYWidth == 0 && targetY == 0) {
            yValid = false;
            if (!yLost) {
                yLost = true;
                sendStop(MyApp.getInstance().tiltDevice);
            }
        }

        // Speed grows with the target's distance from the frame centre, capped at 100
        float speed;

        if (xValid) {
            // Example: width 462 gives half 231 and gradient 115.5; targetX 300 gives length -69
            // and speed 59 (clockwise), while targetX 50 gives length 181 and the cap of 100.
            float half = targetXWidth / 2f;
            float targetXLength = half - targetX;
            float gradient = targetXWidth / 4f;
            if (Math.abs(targetXLength) < gradient) {
                speed = Math.abs(targetXLength) * 100f / gradient;
            } else {
                speed = 100f;
            }
            int targetXSpeedGraded = (int) speed;
            boolean clockwise = targetXLength < 0;

            if (cameraView.getFacing() == Facing.FRONT)
                clockwise = !clockwise;

            // Speeds under 10 form a dead zone near the centre (within 11.55 px for a 462-wide
            // frame) that stops the pan motor once instead of sending slow moves.
            if (targetXSpeedGraded < 10) {
                if (!xLost) {
                    xLost = true;
                    sendStop(MyApp.getInstance().panDevice);
                }
            } else {
                // Clearing xLost lets a later loss or dead-zone entry send a fresh stop; while
                // recording, the move command is resent on every tick.
                xLost = false;
                if (recording)
                    sendCommand(MyApp.getInstance().panDevice,
                            CapsuleCommands.buildManualModeCommand(clockwise, targetXSpeedGraded));
            }
        }

        if (yValid) {
            float half = targetYWidth / 2f;
            float targetYLength = half - targetY;
            float gradient = targetYWidth / 4f;
            if (Math.abs(targetYLength) < gradient) {
                speed = Math.abs(targetYLength) * 100f / gradient;
            } else {
                speed = 100f;
            }
            int targetYSpeedGraded = (int) speed;
            // Tilt uses the opposite sign from pan: clockwise when the target centre lies above
            // the frame middle (targetY less than half).
            boolean clockwise = targetYLength > 0;

            if (cameraView.getFacing() == Facing.FRONT)
                clockwise = !clockwise;

            if (targetYSpeedGraded < 10) {
                if (!yLost) {
                    yLost = true;
                    sendStop(MyApp.getInstance().tiltDevice);
                }
            } else {
                yLost = false;
                if (recording)
                    sendCommand(MyApp.getInstance().tiltDevice,
                            CapsuleCommands.buildManualModeCommand(clockwise, targetYSpeedGraded));
            }
        }
    }

    private void sendStop(CapsuleBleDevice device) {
        // Stops are sent whether or not a recording is running.
        sendCommand(device, CapsuleCommands.buildStopAllJobsCommand());
    }

    private void updateRect() {

        // Each axis is scaled separately from frame to view. Example: a 462x260 frame in a
        // 1848x1040 view multiplies by 4, so x 50 becomes 200.
        double l = trackingRect.x * 1.0 * viewWidth / frameWidth;
        double t = trackingRect.y * 1.0 * viewHeight / frameHeight;
        double r = l + trackingRect.width * 1.0 * viewWidth / frameWidth;
        double b = t + trackingRect.height * 1.0 * viewHeight / frameHeight;

        rectView.setRect((int) l, (int) t, (int) r, (int) b);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        View rootView = inflater.inflate(R.layout.fragment_followme_object, container, false);

        durationText = rootView.findViewById(R.id.tv_video_duration);
        LinearLayout changeModeLayout = rootView.findViewById(R.id.ll_change_mode);

        TextView tvModeFaceTracking = rootView.findViewById(R.id.tv_mode_face_tracking);

        TextView tvModeObjectTracking = rootView.findViewById(R.id.tv_mode_object_tracking);

        AnalyticsHelper.logScreenView("Object Tracking");

        muteIcon = rootView.findViewById(R.id.iv_mute);
        modeSwitch = rootView.findViewById(R.id.s_mode);
        muteIcon.setVisibility(View.GONE);

        cameraView = rootView.findViewById(R.id.cv);
        rectView = rootView.findViewById(R.id.myrectview);
        pinchPan = rootView.findViewById(R.id.mypinchpan);

        ImageView changeCameraIcon = rootView.findViewById(R.id.iv_change_camera);
        ImageView startRecordIcon = rootView.findViewById(R.id.iv_start_video);
        timerText = rootView.findViewById(R.id.tv_object_timer);

        // The object tracking label is highlighted as the current mode; the face tracking label
        // leads to FaceTrackingFragment.
        tvModeFaceTracking.setBackgroundColor(Color.TRANSPARENT);
        tvModeObjectTracking.setBackgroundColor(getResources().getColor(R.color.orange1));

        tvModeFaceTracking.setOnClickListener(v -> onTrackFaceClick(v));

        muteIcon.setOnClickListener(v -> onAudioToggle(v));

        // The mode switch chooses whether a recording is saved to a file; muting only matters
        // then, so the mute icon is shown only while the switch is on.
        modeSwitch.setOnCheckedChangeListener((v, isChecked) -> onModeChanged(v, isChecked));

        changeCameraIcon.setOnClickListener(v -> onCameraFlip(v));

        startRecordIcon.setOnClickListener(v -> onRecordClick(startRecordIcon, changeModeLayout, changeCameraIcon, v));

        // With this fragment as lifecycle owner, CameraView opens and closes the camera along with
        // the fragment.
        cameraView.setLifecycleOwner(this);
        cameraView.setMode(Mode.VIDEO);
        // Facing follows MyApp.frontCamera, which onCameraFlip keeps in step, so a recreated
        // view reopens the same camera.
        cameraView.setFacing(MyApp.frontCamera ? Facing.FRONT : Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.OFF);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        cameraView.setPlaySounds(true);
        cameraView.setVideoSize(VideoResolutionSelector.getVideoSize(getVideoQualityIndex()));
        cameraView.setAudio(Audio.ON);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(@NonNull com.otaliastudios.cameraview.VideoResult result) {
                // Runs after stopVideo completes; recorder exists here because takeVideo is only
                // reached after it was created.
                recorder.finalizeVideo(mediaHandle);
            }
        });

        pinchPan.setPinchPanListener(new MyPinchPan.PinchPanListener() {
            @Override
            public void onScale(float scale) {
                // Any pinch clears the drawn box.
                trackingRect.reset();

                long nowMillis = System.currentTimeMillis();
                // Zoom moves by 0.05 per step and at most once per 100 ms, so a pinch gesture
                // cannot flood the camera with zoom changes.
                if (nowMillis - lastZoomSetMillis > 100) {
                    lastZoomSetMillis = nowMillis;
                    if (scale > 1)
                        cameraView.setZoom(cameraView.getZoom() + 0.05f);
                    else
                        cameraView.setZoom(cameraView.getZoom() - 0.05f);
                }
            }

            @Override
            public void onDown(float x, float y) {
                rectView.setColor(Color.RED);
                // A new touch drops the old template, so matching stops until a new box is
                // cropped.
                roiMat = null;
                // The touch point is stored in frame coordinates. Example: in a 1848-wide view
                // over a 462-wide frame, x 400 becomes 100.
                touchX = (int) (frameWidth * x / viewWidth);
                touchY = (int) (frameHeight * y / viewHeight);
                trackingRect.reset();
            }

            @Override
            public void onDrag(float xOnClick, float yOnClick, float xOnDoubleClick, float yOnDoubleClick) {
                if (frameMat == null)
                    return;

                // The last two arguments are used as signed drag extents from the touch point,
                // scaled to frame units; a negative extent puts the box's corner to the left of or
                // above the touch. Example: touchX 100 and dx -30 give x 70 and width 30.
                int dx = (int) (frameWidth * xOnDoubleClick / viewWidth);
                int dy = (int) (frameHeight * yOnDoubleClick / viewHeight);
                int area = Math.abs(dx * dy);

                // Boxes under 100 square frame pixels are dropped. Example: 8 by 12 is 96, so the
                // box is reset.
                if (area >= 100) {
                    trackingRect.setBounds(
                            (int) (dx > 0 ? touchX : Math.abs(touchX - Math.abs(dx))),
                            (int) (dy > 0 ? touchY : Math.abs(touchY - Math.abs(dy))),
                            Math.abs(dx),
                            Math.abs(dy));
                } else {
                    trackingRect.reset();
                }

                handler.post(() -> refreshRect());
            }

            @Override
            public void onUp() {
                // The template is cropped only when trackingRect.area() is at least 100.
                if (trackingRect.area() >= 100)
                    cropRoi();
            }

            private void refreshRect() {
                updateRect();
            }
        });

        // Both loops start with the view and are removed in onDestroyView.
        handler.post(durationTicker);
        handler.post(trackTicker);

        showMessageRes(R.string.draw_canvas_for_tracking);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops both loops and the start countdown and halts every device before the view goes
        // away.
        handler.removeCallbacks(durationTicker);
        handler.removeCallbacks(trackTicker);
        if (countDownTimer != null) countDownTimer.cancel();
        MyApp.getInstance().sendDefaultCommandToAll();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // initDebug loads the OpenCV library bundled in the app; if it fails, only an error is
        // logged, so no frame processor is added and tracking does not run.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        } else {
            Log.i(TAG, "OpenCV library found inside package. Using it!");
            openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private void onTrackFaceClick(View v) {
        navigateTo(new FaceTrackingFragment());
    }

    private void onAudioToggle(View v) {
        if (audioMuted) { //unmute
            cameraView.setAudio(Audio.ON);
            audioMuted = false;
            muteIcon.setImageResource(R.drawable.mic);
        } else { //mute
            cameraView.setAudio(Audio.OFF);
            audioMuted = true;
            muteIcon.setImageResource(R.drawable.mic_mute);
        }
    }

    private void onModeChanged(CompoundButton compoundButton, boolean isChecked) {
        int visible = isChecked ? View.VISIBLE : View.GONE;
        muteIcon.setVisibility(visible);
    }

    private void onCameraFlip(View v) {
        // Frames from the other camera no longer match the template or the box, so both are
        // cleared before switching.
        roiMat = null;
        trackingRect.reset();
        cameraView.toggleFacing();
        MyApp.frontCamera = (cameraView.getFacing() == Facing.FRONT);
    }

    private void onRecordClick(ImageView startRecordIcon, LinearLayout changeModeLayout, ImageView changeCameraIcon, View v) {
        if (recording) { //stop recording

            // Clearing recording first stops updateTracking from sending further move commands
            // before the devices get the default command.
            recording = false;

            // A video is being taken only if the start path reached takeVideo, so the saved-file
            // snackbar appears only then.
            if (cameraView.isTakingVideo()) {
                cameraView.stopVideo();
                VideoViewer.INSTANCE.showSavedSnackbar(this, mediaHandle);
            }

            MyApp.getInstance().sendDefaultCommandToAll();

            startRecordIcon.setImageResource(R.drawable.record_start);
            durationText.setVisibility(View.GONE);
            changeModeLayout.setVisibility(View.VISIBLE);
            modeSwitch.setVisibility(View.VISIBLE);
            if (modeSwitch.isChecked()) {
                muteIcon.setVisibility(View.VISIBLE);
            }

            changeCameraIcon.setVisibility(View.VISIBLE);

        } else {
            timerText.setVisibility(View.VISIBLE);

            // A 5300 ms countdown ticking every 500 ms; the record icon is made unclickable on
            // each tick so it cannot be pressed again mid-countdown.
            countDownTimer = new CountDownTimer(5300, 500) {
                @Override
                public void onTick(long l) {
                    timerText.setText(TimeUtils.formatSeconds(l));
                    startRecordIcon.setClickable(false);
                }

                @Override
                public void onFinish() {
                    timerText.setVisibility(View.GONE);
                    recordStartMillis = System.currentTimeMillis();

                    // mediaHandle stays null when the switch is off, so tracking runs without
                    // saving any file.
                    mediaHandle = null;

                    if (modeSwitch.isChecked()) {

                        // Without storage permission this returns with recording still false: the
                        // countdown ends, the icon is clickable again and nothing starts.
                        if (!checkStoragePermission()) {
                            startRecordIcon.setClickable(true);
                            return;
                        }

                        if (recorder == null)
                            recorder = new FileHelper(requireContext());
                        mediaHandle = recorder.createVideoFile();
                        // If no file could be created, recording still starts and tracking runs,
                        // but no video is taken.
                        if (mediaHandle != null)
                            cameraView.takeVideo(mediaHandle.getFd());
                    }

                    startRecordIcon.setImageResource(R.drawable.record_stop);
                    startRecordIcon.setClickable(true);
                    if (modeSwitch.isChecked())
                        durationText.setVisibility(View.VISIBLE);
                    changeModeLayout.setVisibility(View.GONE);
                    modeSwitch.setVisibility(View.GONE);
                    muteIcon.setVisibility(View.GONE);
                    changeCameraIcon.setVisibility(View.GONE);

                    // Set last, after the UI switches, so the next trackTicker tick starts sending
                    // move commands.
                    recording = true;

                    AnalyticsHelper.logEvent(AnalyticsEvent.FOLLOW_ME);
                }
            }.start();
        }
    }

    @Override
    public void onShown() {
        // Stays on this screen while a recording runs.
        if (recording)
            return;
        navigateTo(new MenuFragment());
    }

    /**
     * OpenCV Rect with in-place setters; reset gives area 0, which cropRoi and onUp use to reject
     * an empty box.
     */
    static class TrackingRect extends Rect {
        TrackingRect() {
            super(0, 0, 0, 0);
        }

        void reset() {
            setBounds(0,0,0,0);
        }

        /**
         * Moves the box without changing its size.
         */
        void setOrigin(int x, int y) {
            this.x = x;
            this.y = y;
        }

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
