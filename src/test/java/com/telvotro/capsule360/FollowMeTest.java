package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

import com.otaliastudios.cameraview.CameraView;

import app.capture.FaceTrackingFragment;
import app.capture.FollowObjectFragment;
import host.PhoneCamera;
import host.PhoneScreen;
import host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Follow me: the camera picture steers pan and tilt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.CameraShadow.class, PhoneCamera.GlThreadShadow.class, PhoneCamera.RecorderShadow.class, PhoneCamera.FaceFinderShadow.class})
public class FollowMeTest {
    // Command values compared against the last received packet; DIRECTION is a field index for
    // Packet.value.
    private static final int MANUEL_MODE = 0x00, STOP_ALL_JOBS = 0x0B, DIRECTION = 1;
    private AppDriver app;

    @Before
    public void phone() {
        PhoneCamera.install(RuntimeEnvironment.getApplication());
        PhoneScreen.start();
        app = new AppDriver().toMenu('P', 'T');
    }

    // Throws IndexOutOfBoundsException if the device has received nothing yet.
    private static StandInDevice.Packet last(StandInDevice device) {
        List<StandInDevice.Packet> r = device.received;
        return r.get(r.size() - 1);
    }

    /** Starts tracking (Start, then the 5.3 s countdown). */
    private void startTracking() {
        app.click(R.id.iv_start_video);
        // 5500 ms covers the 5.3 s countdown with a small margin.
        app.idle(5500);
    }

    @Test
    public void faceRightOfCentreTurnsPanRightAndACentredFaceStopsItWhileRecording() throws Exception {
        // A face at x 0.8 sits right of the frame centre at 0.5 and at mid height.
        PhoneCamera.scene = PhoneCamera.face(0.8, 0.5, 0.1);
        app.click(app.activity.findViewById(R.id.include_item7));
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FaceTrackingFragment);
        // Turns recording on, so the test can check the saved video later.
        app.click(R.id.s_mode);
        startTracking();

        assertTrue(app.until(() -> last(app.device('P')).command == MANUEL_MODE, 1000));
        // Direction 1 stands for right here, and tilt gets STOP_ALL_JOBS because the face is at
        // vertical centre.
        assertEquals(1, (long) last(app.device('P')).value(DIRECTION));
        assertEquals(STOP_ALL_JOBS, last(app.device('T')).command);

        PhoneCamera.scene = PhoneCamera.face(0.5, 0.5, 0.1);
        // With the face moved to 0.5, 0.5 the pan must stop.
        assertTrue(app.until(() -> last(app.device('P')).command == STOP_ALL_JOBS, 1000));

        // A second click ends the recording.
        app.click(R.id.iv_start_video);
        assertTrue(app.text("Video saved").isShown());
        File[] videos = PhoneCamera.files("Movies/Telvotro");
        assertEquals(1, videos.length);
        // Waits up to 2000 ms for the saved video to be published.
        assertTrue(app.until(() -> PhoneCamera.published(videos[0]), 2000));
    }

    @Test
    public void objectShiftedRightInTheNextFrameTurnsPanTowardIt() {
        PhoneCamera.scene = PhoneCamera.object(0.5, 0.5, 0.15);
        app.click(app.activity.findViewById(R.id.include_item7));
        app.click(R.id.tv_mode_object_tracking);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FollowObjectFragment);

        CameraView camera = app.activity.findViewById(R.id.cv);
        // Waits up to 3000 ms for the camera to open before drawing, since the selection needs
        // live frames.
        assertTrue(app.until(camera::isOpened, 3000));
        app.idle(300);
        View canvas = app.activity.findViewById(R.id.mypinchpan);
        // Dragging from 0.38 to 0.62 draws a box 0.24 wide around centre, enclosing the object's
        // 0.15 span from 0.425 to 0.575.
        drag(canvas, 0.38f, 0.38f, 0.62f, 0.62f);
        startTracking();
        // A centred object keeps pan stopped.
        assertEquals(STOP_ALL_JOBS, last(app.device('P')).command);

        PhoneCamera.scene = PhoneCamera.object(0.8, 0.5, 0.15);
        assertTrue(app.until(() -> last(app.device('P')).command == MANUEL_MODE, 1000));
        assertEquals(1, (long) last(app.device('P')).value(DIRECTION));
    }

    /** Back during the start countdown, with recording on, leaves face and object tracking; their countdowns then start nothing. */
    @Test
    public void leavingDuringTheStartCountdownStartsNoRecording() {
        app.click(app.activity.findViewById(R.id.include_item7));
        app.click(R.id.s_mode);
        app.click(R.id.iv_start_video);
        app.activity.onBackPressed();
        app.idle(500);
        app.click(app.activity.findViewById(R.id.include_item7));
        app.click(R.id.tv_mode_object_tracking);
        app.click(R.id.s_mode);
        app.click(R.id.iv_start_video);
        app.activity.onBackPressed();
        // 6000 ms outlasts the countdown, so a start it should not make would already have
        // happened.
        app.idle(6000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof app.ui2.MenuFragment);
        // No video file may exist after either countdown.
        assertEquals(0, PhoneCamera.files("Movies/Telvotro").length);
    }

    /** A finger drawn across the view from one corner to the other (fractions of its size). */
    private void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // Fractions are scaled by the view's size in pixels.
        int w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        // Five moves in equal steps; for 0.38 to 0.62 the first step lands at 0.38 + 0.24 × 1/5 =
        // 0.428.
        for (int i = 1; i <= 5; i++) {
            float x = x0 + (x1 - x0) * i / 5, y = y0 + (y1 - y0) * i / 5;
            // Event times advance 20 ms per step, and the idle keeps the scheduler in step with
            // them.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x * w, y * h, 0));
            app.idle(20);
        }
        // The up event at down+120 comes after the last move at down+100.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        app.idle(300);
    }
}
