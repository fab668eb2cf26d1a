package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;

import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.TurntableFragment;
import app.ui2.FreeModeFragment;
import app.ui2.FreeModeSmartphoneFragment;
import app.ui2.TurntableSmartphoneFragment;
import app.ui.PrefStore;
import host.PhoneCamera;
import host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** The smartphone camera modes: the phone's camera shoots while the stand-in devices move. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.CameraShadow.class, PhoneCamera.GlThreadShadow.class, PhoneCamera.RecorderShadow.class})
public class CameraModesTest {
    // Passed to Packet.value to read the step a move carries.
    private static final int CURRENT_STEP = 56;
    private AppDriver app;

    @Before
    public void phone() {
        // Installed before AppDriver starts the app, so the app finds this camera from its first
        // screen.
        PhoneCamera.install(RuntimeEnvironment.getApplication());
        app = new AppDriver().toMenu('P', 'T');
    }

    private PrefStore settings() {
        return MyApp.getInstance().settingsStore;
    }

    private static List<StandInDevice.Packet> sent(StandInDevice device, int command) {
        List<StandInDevice.Packet> found = new ArrayList<>();
        // Keeps every received packet with the given command, in arrival order.
        for (StandInDevice.Packet p : device.received) if (p.command == command) found.add(p);
        return found;
    }

    private static boolean isJpeg(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // The first two bytes must be the JPEG start-of-image marker. The & 0xff masks turn signed
        // bytes into 0 to 255, since (byte) 0xFF is -1 and would never equal 0xFF; files of 100
        // bytes or fewer count as not JPEG.
        return b.length > 100 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
    }

    /** Menu tile → mode screen → smartphone switch on → Start. */
    private void openSmartphoneScreen(int tile) {
        app.click(app.activity.findViewById(tile));
        // click toggles the switch, so it is clicked only when off; Start then leaves the mode
        // screen for the smartphone screen.
        SwitchCompat smartphone = app.activity.findViewById(R.id.switch_smartphone_mode);
        if (!smartphone.isChecked()) app.click(smartphone);
        app.click(R.id.btn_start);
    }

    private boolean findText(String text) {
        try {
            // Turns the AssertionError from text into false, so until can poll for the text.
            return app.text(text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The media store keeps a file's dates in seconds since 1970. */
    private static void assertDatedInSeconds(File file) {
        // PhoneCamera's media store rows, read reflectively from a static field.
        java.util.Map<Long, ContentValues> rows = ReflectionHelpers.getStaticField(PhoneCamera.MediaStoreProvider.class, "rows");
        long now = System.currentTimeMillis() / 1000;
        for (ContentValues row : rows.values()) {
            if (!file.getAbsolutePath().equals(row.getAsString(MediaStore.MediaColumns.DATA))) continue;
            // Must be within 60 s of now in seconds; a date stored in milliseconds would be about
            // 1000 times larger and fail.
            assertEquals(now, row.getAsLong(MediaStore.MediaColumns.DATE_ADDED), 60);
            assertEquals(now, row.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED), 60);
            return;
        }
        // Reached only when no row's DATA path equals the file's absolute path.
        throw new AssertionError("not in the media store: " + file);
    }

    private static File mp4In(File[] files) throws Exception {
        // Requires exactly one file whose bytes 4 to 7 read ftyp, the first box type of an MP4
        // file; a file under 8 bytes makes new String throw.
        assertEquals(1, files.length);
        byte[] b = Files.readAllBytes(files[0].toPath());
        assertTrue(files[0] + " is an MP4", files[0].getName().endsWith(".mp4") && new String(b, 4, 4).equals("ftyp"));
        return files[0];
    }

    @Test
    public void smartphoneTimelapseMovesPerFrameAndSavesAJpegPerFrame() throws Exception {
        // 1 fps over 3000 ms of playback with a 1000 ms interval is expected to give three
        // pictures with a move between each pair, so two 0x17 packets per axis.
        settings().setInt("BASIC_TIMELAPSE_FPS", 1);
        settings().setInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 3000);
        settings().setInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 1000);
        settings().setInt("BASIC_TIMELAPSE_PAN_ANGLE", 2);
        settings().setInt("BASIC_TIMELAPSE_TILT_ANGLE", 2);
        openSmartphoneScreen(R.id.include_item1);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof BasicTimelapseSmartphoneFragment);

        app.click(R.id.iv_start_video);
        app.idle(6500);
        // 6.5 s into the run, Back must not leave the screen.
        app.activity.onBackPressed();
        assertTrue("Back is blocked while running", app.screen() instanceof BasicTimelapseSmartphoneFragment);
        // The save toast marks the end of the run; up to 8 s more is allowed for it.
        assertTrue(app.until(() -> "Saved to Pictures/Telvotro".equals(ShadowToast.getTextOfLatestToast()), 8000));

        assertEquals(2, sent(app.device('P'), 0x17).size());
        assertEquals(2, sent(app.device('T'), 0x17).size());
        File[] pictures = PhoneCamera.files("Pictures/Telvotro");
        assertEquals(3, pictures.length);
        for (File f : pictures) assertTrue(f + " is a JPEG", f.getName().endsWith(".jpg") && isJpeg(f));
        // Only the first picture's media store dates are checked.
        assertDatedInSeconds(pictures[0]);
    }

    @Test
    public void smartphoneIntervalRampingTakesAPictureAndAMovePerFrame() throws Exception {
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 1);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 3000);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 1000);
        // The intervals ramp from 1000 to 1500 ms over the same three pictures.
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 1500);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", 2);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", 2);
        openSmartphoneScreen(R.id.include_item4);
        assertTrue(app.screen() + " " + ShadowToast.getTextOfLatestToast(), app.screen() instanceof IntervalRampingTimelapseSmartphoneFragment);

        app.click(R.id.iv_start_video);
        app.until(() -> PhoneCamera.files("Pictures/Telvotro").length == 3, 12000);
        // Waits for the third picture, then 1.5 s more for anything still pending.
        app.idle(1500);

        // A move between two pictures; the last one ends at the set 2° (2560 steps), none goes past it.
        for (char axis : new char[]{'P', 'T'}) {
            List<StandInDevice.Packet> moves = sent(app.device(axis), 0x17);
            assertEquals(2, moves.size());
            // moves.get(1) is the second and last move; 2560 steps for 2° is 1280 steps per
            // degree.
            assertEquals(2560L, (long) moves.get(1).value(CURRENT_STEP));
        }
        File[] pictures = PhoneCamera.files("Pictures/Telvotro");
        assertEquals(3, pictures.length);
        for (File f : pictures) assertTrue(f + " is a JPEG", isJpeg(f));
        app.activity.onBackPressed();
        // Once the run is over, Back returns to the non-smartphone interval ramping screen.
        assertTrue("run over, Back leaves", app.screen() instanceof IntervalRampingTimelapseFragment);
    }

    @Test
    public void smartphoneVideoRecordsWhileTheDevicesRunAndStopsOnTheirDone() throws Exception {
        settings().setInt("BASIC_VIDEO_PAN_ANGLE", 5);
        settings().setInt("BASIC_VIDEO_TILT_ANGLE", 5);
        settings().setInt("BASIC_VIDEO_SPEED", 100);
        openSmartphoneScreen(R.id.include_item6);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof BasicVideoSmartphoneFragment);

        app.click(R.id.iv_start_video);
        // Recording ends on its own once the devices report done; the test waits up to 10 s for
        // the saved message.
        assertTrue(app.until(() -> findText("Video saved"), 10000));

        // Each axis gets exactly one 0x01 packet for the whole recording, unlike the per-frame
        // packets of the picture modes.
        assertEquals(1, sent(app.device('P'), 0x01).size());
        assertEquals(1, sent(app.device('T'), 0x01).size());
        assertTrue(PhoneCamera.published(mp4In(PhoneCamera.files("Movies/Telvotro"))));
        assertDatedInSeconds(PhoneCamera.files("Movies/Telvotro")[0]);
        // After saving, the record button shows its start icon again.
        assertEquals(R.drawable.record_start, Shadows.shadowOf(((ImageView) app.activity.findViewById(R.id.iv_start_video)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void freeModeSmartphoneRecordsWhileTheDevicesRun() throws Exception {
        settings().setInt("FREE_MODE_PAN_ANGLE", 5);
        settings().setInt("FREE_MODE_TILT_ANGLE", 5);
        // A play time of 1000 keeps this run short.
        settings().setInt("FREE_MODE_PLAY_TIME", 1000);
        openSmartphoneScreen(R.id.include_item13);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FreeModeSmartphoneFragment);

        app.click(R.id.iv_start_video);
        assertTrue(app.until(() -> findText("Video saved"), 10000));

        assertEquals(1, sent(app.device('P'), 0x01).size());
        assertEquals(1, sent(app.device('T'), 0x01).size());
        assertTrue(PhoneCamera.published(mp4In(PhoneCamera.files("Movies/Telvotro"))));
    }

    @Test
    public void smartphoneTurntableTakesAPictureAndATurnPerFrame() throws Exception {
        // The turntable becomes a smartphone mode through its stored mode index rather than the
        // smartphone switch, so Start leads straight to the smartphone screen.
        settings().setInt("TURNTABLE_MODE_INDEX", TurntableFragment.TurntableMode.SMARTPHONE.ordinal());
        settings().setInt("TURNTABLE_FRAME", 2);
        settings().setInt("TURNTABLE_INTERVAL", 300);
        app.click(app.activity.findViewById(R.id.include_item8));
        app.click(R.id.btn_start);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof TurntableSmartphoneFragment);

        app.click(R.id.iv_start_video);
        // a half turn at the device's top speed takes about 11.5 s
        assertTrue("back on the turntable screen", app.until(() -> app.screen() instanceof TurntableFragment, 30000));

        // Two 0x06 packets for two pictures, all to pan and none to tilt; unlike the timelapse,
        // the turn count equals the picture count.
        assertEquals(2, sent(app.device('P'), 0x06).size());
        assertEquals(0, sent(app.device('T'), 0x06).size());
        File[] pictures = PhoneCamera.files("Pictures/Telvotro");
        assertEquals(2, pictures.length);
        for (File f : pictures) assertTrue(f + " is a JPEG", isJpeg(f));
    }

    @Test
    public void smartphoneSwitchWithoutCameraPermissionSaysSo() {
        // Denied before the switch is touched, so turning the switch on shows the toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        app.click(app.activity.findViewById(R.id.include_item1));
        app.click(R.id.switch_smartphone_mode);
        assertEquals("Camera permission is needed.", ShadowToast.getTextOfLatestToast());
    }

    /** Stopped while the interval to the next picture runs: no move follows the stop, on either picture screen. */
    @Test
    public void stopDuringTheIntervalSendsNoFurtherMove() {
        // Both modes get the same fps and angles; their 3000 ms intervals leave room to stop
        // between pictures.
        for (String mode : new String[]{"BASIC_TIMELAPSE", "INTERVAL_RAMPING_TIMELAPSE"}) {
            settings().setInt(mode + "_FPS", 1);
            settings().setInt(mode + "_PAN_ANGLE", 2);
            settings().setInt(mode + "_TILT_ANGLE", 2);
        }
        settings().setInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 3000);
        settings().setInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 3000);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
        settings().setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);
        for (int tile : new int[]{R.id.include_item1, R.id.include_item4}) {
            openSmartphoneScreen(tile);
            // Packets pile up across both loop rounds, so the target is the current count plus
            // one: 1 in the first round, 2 in the second.
            int moves = sent(app.device('P'), 0x17).size() + 1;
            app.click(R.id.iv_start_video);
            assertTrue(app.until(() -> sent(app.device('P'), 0x17).size() == moves, 8000));
            app.idle(1000); // the move is done, the interval runs
            app.click(R.id.iv_start_video);
            // Three seconds covers the whole interval, so a move still scheduled after the stop
            // would show up in the count.
            app.idle(3000);
            assertEquals(app.screen().toString(), moves, sent(app.device('P'), 0x17).size());
            // Two Backs leave the run screen and then the mode screen, so the next round starts
            // from the menu tile.
            app.activity.onBackPressed();
            app.idle(500);
            app.activity.onBackPressed();
            app.idle(500);
        }
    }

    /** Back during the start countdown leaves the screen; its countdown then starts nothing. */
    @Test
    public void leavingDuringTheStartCountdownStartsNothing() {
        for (int tile : new int[]{R.id.include_item1, R.id.include_item4, R.id.include_item6}) {
            openSmartphoneScreen(tile);
            app.click(R.id.iv_start_video);
            // Back comes right after Start, while the countdown runs, once the click's own 500 ms
            // idle has passed.
            app.activity.onBackPressed();
            app.idle(500);
            app.activity.onBackPressed();
            app.idle(500);
        }
        // Six seconds lets every countdown started above run out before the packets and videos are
        // counted.
        app.idle(6000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof app.ui2.MenuFragment);
        for (char axis : new char[]{'P', 'T'}) {
            assertEquals(0, sent(app.device(axis), 0x17).size());
            assertEquals(0, sent(app.device(axis), 0x01).size());
        }
        assertEquals(0, PhoneCamera.files("Movies/Telvotro").length);
    }

    @Test
    public void flipAndMuteOnTheVideoScreen() {
        openSmartphoneScreen(R.id.include_item6);
        CameraView camera = app.activity.findViewById(R.id.cv);
        assertTrue(app.until(camera::isOpened, 3000));
        // Camera 0 opens first; flipping must reopen the view as camera 1 with FRONT facing.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        app.click(R.id.iv_change_camera);
        assertTrue(app.until(() -> ShadowCamera.getLastOpenedCameraId() == 1 && camera.isOpened(), 3000));
        assertEquals(Facing.FRONT, camera.getFacing());
        // Flipping also sends exactly one 0x0B packet to pan.
        assertEquals(1, sent(app.device('P'), 0x0B).size());

        app.click(R.id.iv_mute);
        assertEquals(Audio.OFF, camera.getAudio());
        assertEquals(R.drawable.mic_mute, Shadows.shadowOf(((ImageView) app.activity.findViewById(R.id.iv_mute)).getDrawable()).getCreatedFromResId());
        // Muting changes only the audio and leaves the camera in video mode.
        assertEquals(Mode.VIDEO, camera.getMode());
    }

    @Test
    public void smartphoneTurntableStoppedBeforeItsFirstTurnDoesNotTurn() {
        settings().setInt("TURNTABLE_MODE_INDEX", TurntableFragment.TurntableMode.SMARTPHONE.ordinal());
        settings().setInt("TURNTABLE_INTERVAL", 2000);
        app.click(app.activity.findViewById(R.id.include_item8));
        app.click(R.id.btn_start);
        app.click(R.id.iv_start_video); // first picture; the first turn follows after the interval
        // The stop lands about 500 ms after the first picture, well inside the 2000 ms interval,
        // so no 0x06 packet may be sent in the 3 s that follow.
        app.click(R.id.iv_start_video); // stop
        app.idle(3000);
        assertEquals(0, sent(app.device('P'), 0x06).size());
    }

    @Test
    public void freeModeSmartphoneLeftDuringItsCountdownStartsNothing() {
        openSmartphoneScreen(R.id.include_item13);
        app.click(R.id.iv_start_video); // five-second countdown
        // One Back during the countdown returns to FreeModeFragment, and the 6 s idle outlasts the
        // five-second countdown.
        app.activity.onBackPressed();
        app.idle(6000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FreeModeFragment);
        assertEquals(0, sent(app.device('P'), 0x01).size());
    }
}
