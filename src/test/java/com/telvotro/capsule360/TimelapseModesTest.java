/*
 * Runs each advanced time-lapse mode end to end. Each test sets values on the mode's settings
 * screen, checks the description on the mode screen, starts a job and follows the status screen
 * until it returns, then reads the values the devices received. toMenuWithShortJob stores 1° of
 * travel per axis and a 3-frame, 1 s job under the mode's keys so each run ends quickly. The last
 * two tests cover settings screens rebuilt by the system and the repeat of held arrows, driving
 * the main looper by hand.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import app.capture.BulbRampingTimelapseFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.LongExposureTimelapseFragment;
import app.ui2.DelayedRunEvent;
import app.ui2.HdrTimelapseSettingsFragment;
import app.ui2.TimelapseSettingsFragment;
import app.ui2.TimelapseSettingsFragment2;
import host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Long exposure, bulb ramping, interval ramping and HDR time-lapse: menu tile, settings, start, status to done. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseModesTest {
    /**
     * Command bytes of the time-lapse and HDR start packets, compared with Packet.command.
     */
    private static final int TIME_LAPSE = 0x02, HDR_MODE = 0x03;
    /**
     * Tag numbers read from those packets; times arrive in milliseconds, as 0.75 s arriving as 750
     * shows.
     */
    private static final int EXPOSURES = 21, INTERVALS = 20, INITIAL_EXPOSURE = 16, FINAL_EXPOSURE = 17, INITIAL_INTERVAL = 18, FINAL_INTERVAL = 19;

    @Test
    public void longExposureSendsTheExposureSetOnItsSettingsScreen() {
        // The play-time and interval key suffixes differ between modes, which is why each test
        // passes its own.
        AppDriver app = toMenuWithShortJob("LONG_EXPOSURE_TIMELAPSE", "_PLAY_TIME_MILLIS", "_INTERVAL_MILLIS");
        app.click(R.id.include_item2);
        app.click(app.activity.findViewById(R.id.module_special2));
        assertTrue(app.screen() instanceof TimelapseSettingsFragment2);
        press(app, R.id.iw_increase); // 0.25 s → 0.75 s
        app.click(R.id.btn_save);
        assertEquals("00.75", description(app, R.id.module_special2));

        // Long exposure sends one exposure as both initial and final, so both tags hold 750 on pan
        // and tilt.
        startAndRunToDone(app, LongExposureTimelapseFragment.class, "00.75");
        for (char axis : new char[]{'P', 'T'}) {
            StandInDevice.Packet p = last(app, axis, TIME_LAPSE);
            assertEquals(750L, (long) p.value(INITIAL_EXPOSURE));
            assertEquals(750L, (long) p.value(FINAL_EXPOSURE));
        }
    }

    @Test
    public void bulbRampingSendsTheExposureRamp() {
        AppDriver app = toMenuWithShortJob("BULB_RAMPING_TIMELAPSE", "_PLAY_TIME", "_INTERVAL");
        app.click(R.id.include_item3);
        app.click(app.activity.findViewById(R.id.module_special2));
        assertTrue(app.screen() instanceof app.ui2.BulbRampingTimelapseFragment);
        press(app, R.id.iw_increase); // initial 0.25 s → 0.75 s
        // tab3 switches the editor to the final exposure; one step is 0.5 s here, so two steps
        // from 0.25 s give 1.25 s.
        app.click(R.id.tab3);
        press(app, R.id.iw_increase);
        press(app, R.id.iw_increase); // final 0.25 s → 1.25 s
        app.click(R.id.btn_save);
        assertEquals("00.75\n01.25", description(app, R.id.module_special2));

        // The status screen is expected to show the final exposure, 01.25, not the initial one.
        startAndRunToDone(app, BulbRampingTimelapseFragment.class, "01.25");
        for (char axis : new char[]{'P', 'T'}) {
            StandInDevice.Packet p = last(app, axis, TIME_LAPSE);
            assertEquals(750L, (long) p.value(INITIAL_EXPOSURE));
            assertEquals(1250L, (long) p.value(FINAL_EXPOSURE));
        }
    }

    /** An initial interval shorter than the motion needs is raised with a message; the next start sends the ramp. */
    @Test
    public void intervalRampingRaisesATooShortIntervalThenSendsTheRamp() {
        AppDriver app = toMenuWithShortJob("INTERVAL_RAMPING_TIMELAPSE", "_PLAY_TIME", "_INITIAL_INTERVAL");
        // The final interval is stored before the settings screen opens, so the editor starts from
        // 1 s for both ends.
        MyApp.getInstance().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 1000);
        app.click(R.id.include_item4);
        app.click(app.activity.findViewById(R.id.module_special2));
        assertTrue(app.screen() instanceof TimelapseSettingsFragment);
        press(app, R.id.iw_decrease); // initial 1 s → 0.5 s
        app.click(R.id.tab5);
        press(app, R.id.iw_increase); // final 1 s → 1.5 s
        app.click(R.id.btn_save);
        assertEquals("00.50\n01.50", description(app, R.id.module_special2));

        // 1° pan and tilt over 3 frames need 0.56 s between frames.
        app.click(R.id.btn_start);
        // The first start does not run a job. It raises the initial interval, toasts the new value
        // and stays on the mode screen, and no time-lapse packet reaches pan.
        assertEquals("Interval set to 00.56", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof IntervalRampingTimelapseFragment);
        assertNull(lastOrNull(app, 'P', TIME_LAPSE));

        startAndRunToDone(app, IntervalRampingTimelapseFragment.class, "00.56");
        for (char axis : new char[]{'P', 'T'}) {
            StandInDevice.Packet p = last(app, axis, TIME_LAPSE);
            // The second start sends the raised 560 as the initial interval and keeps the saved
            // 1500 as the final one.
            assertEquals(560L, (long) p.value(INITIAL_INTERVAL));
            assertEquals(1500L, (long) p.value(FINAL_INTERVAL));
        }
    }

    /** The knob at the short end with 1 EV leaves room for 3 frames only; that bracket goes to every device. */
    @Test
    public void hdrSendsTheBracketSetOnTheKnobToEveryDevice() {
        AppDriver app = toMenuWithShortJob("HDR_TIMELAPSE", "_PLAYTIME", "_INTERVAL");
        // The stored 100 ms HDR interval is what every frame of the bracket must be sent with.
        MyApp.getInstance().settingsStore.setInt("SETTINGS_HDR_INTERVAL_MILLIS", 100);
        app.click(R.id.include_item5);
        app.click(app.activity.findViewById(R.id.module_special2));
        assertTrue(app.screen() instanceof HdrTimelapseSettingsFragment);
        View decor = app.activity.getWindow().getDecorView();
        // The window is drawn once into an off-screen bitmap before the knob is touched. The drag
        // from x 5 to x -300 then turns it to its short end.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        View knob = app.activity.findViewById(R.id.iv_knob);
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -300, 5, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -300, 5, 0));
        app.click(app.activity.findViewById(R.id.include_ev).findViewById(R.id.textview_3)); // 1 EV
        View frames = app.activity.findViewById(R.id.include_frame);
        // With 1 EV at that end, the frame choices behind textview_2 and textview_3 are disabled,
        // leaving 3 frames.
        assertFalse(frames.findViewById(R.id.textview_2).isEnabled());
        assertFalse(frames.findViewById(R.id.textview_3).isEnabled());
        app.click(R.id.btn_save);
        assertEquals("1/15:1:3", description(app, R.id.module_special2));

        startAndRunToDone(app, FragmentHdrTimeLapse.class, "01.00");
        for (char axis : new char[]{'P', 'T'}) {
            StandInDevice.Packet p = last(app, axis, HDR_MODE);
            // Each device gets exposures 33, 66 and 125 with 100 between each, plus the short
            // job's 1000 as the initial interval.
            assertArrayEquals(new long[]{33, 66, 125}, values(p.tags.get(EXPOSURES)));
            assertArrayEquals(new long[]{100, 100, 100}, values(p.tags.get(INTERVALS)));
            assertEquals(1000L, (long) p.value(INITIAL_INTERVAL));
        }
    }

    /** Both time-lapse settings screens, made again by the system, still open on their tab and save for their mode. */
    @Test
    public void settingsScreensRecreatedByTheSystemKeepTheirModeAndTab() throws Exception {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item2);
        app.click(app.activity.findViewById(R.id.module_special2));
        // recreateScreen rebuilds the open settings screen. Saving must still return to
        // LongExposureTimelapseFragment with the edited value.
        app.recreateScreen();
        press(app, R.id.iw_increase); // exposure 0.25 s → 0.75 s
        app.click(R.id.btn_save);
        assertEquals(LongExposureTimelapseFragment.class, app.screen().getClass());
        assertEquals("00.75", description(app, R.id.module_special2));

        app.click(R.id.header_back);
        app.click(R.id.include_item4);
        app.click(app.activity.findViewById(R.id.module_special2));
        app.recreateScreen();
        // Without the short job, interval ramping starts at 3 s for both ends, so one decrease
        // gives 02.50 while the final stays 03.00.
        press(app, R.id.iw_decrease); // initial interval 3 s → 2.5 s
        app.click(R.id.btn_save);
        assertEquals(IntervalRampingTimelapseFragment.class, app.screen().getClass());
        assertEquals("02.50\n03.00", description(app, R.id.module_special2));
    }

    /** A held arrow speeds up to a bounded pace; a press whose touch is cancelled steps once, as a tap does. */
    @Test
    public void heldArrowKeepsAPaceAndACancelledTouchStopsIt() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item4);
        app.click(app.activity.findViewById(R.id.module_special2));
        app.click(R.id.tab1); // fps 10
        View increase = app.activity.findViewById(R.id.iw_increase), decrease = app.activity.findViewById(R.id.iw_decrease);
        // Holding increase for a second of looper time must repeat faster than one step per tap
        // but at a bounded pace, so the shown value ends between 21 and 69.
        touch(increase, MotionEvent.ACTION_DOWN);
        runTasks(1000);
        touch(increase, MotionEvent.ACTION_UP);
        runTasks(300);
        int fps = shownNumber(app);
        assertTrue("fps " + fps, fps > 20 && fps < 70);

        // A press cancelled at once must still count as one step and add none during the following
        // second.
        touch(decrease, MotionEvent.ACTION_DOWN);
        touch(decrease, MotionEvent.ACTION_CANCEL);
        runTasks(1000);
        assertEquals(fps - 1, shownNumber(app));
    }

    private static void touch(View view, int action) {
        // Sends one event at position (5, 5) and the current uptime; unlike press it does not
        // idle, so callers drive the looper with runTasks.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    /** Runs the app's tasks one at a time for the given time, at most 500 of them, so that a repeat with no delay cannot hang the test. */
    private static void runTasks(long millis) {
        // The end time is fixed from the clock once; each pass runs exactly one task from the main
        // looper.
        long end = SystemClock.uptimeMillis() + millis;
        for (int i = 0; i < 500 && SystemClock.uptimeMillis() < end; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static int shownNumber(AppDriver app) {
        // mtv_1 holds the editor's current whole-number value, such as the fps.
        return Integer.parseInt(((TextView) app.activity.findViewById(R.id.mtv_1)).getText().toString());
    }

    /** From the start to the menu, with the mode's stored travel 1° per axis and a job of 3 frames 1 s apart. */
    private static AppDriver toMenuWithShortJob(String mode, String playTimeKey, String intervalKey) {
        // The values are written after the menu is reached and before any mode screen opens.
        AppDriver app = new AppDriver().toMenu('P', 'T');
        MyApp.getInstance().settingsStore.setInt(mode + "_PAN_ANGLE", 1);
        MyApp.getInstance().settingsStore.setInt(mode + "_TILT_ANGLE", 1);
        MyApp.getInstance().settingsStore.setInt(mode + "_FPS", 3);
        MyApp.getInstance().settingsStore.setInt(mode + playTimeKey, 1000);
        MyApp.getInstance().settingsStore.setInt(mode + intervalKey, 1000);
        return app;
    }

    /** Starts; the status screen shows the running job with the given value until it is done and goes back to the mode. */
    private static void startAndRunToDone(AppDriver app, Class<?> mode, String shownValue) {
        // Both devices must be running a job as soon as the status screen shows. After 1 s the
        // given value must appear, and within 10 s the screen must return to the expected mode
        // class.
        app.click(R.id.btn_start);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof DelayedRunEvent);
        assertTrue(app.device('P').isRunningJob() && app.device('T').isRunningJob());
        app.idle(1000);
        app.text(shownValue);
        assertTrue(app.until(() -> !(app.screen() instanceof DelayedRunEvent), 10000));
        assertEquals(mode, app.screen().getClass());
    }

    /** Touches an arrow of the value editor and lets its one step run. */
    private static void press(AppDriver app, int id) {
        // Down and up 10 ms apart make one tap; idle(200) lets the step show before the caller
        // reads or saves.
        View arrow = app.activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        app.idle(200);
    }

    private static String description(AppDriver app, int module) {
        return ((TextView) app.activity.findViewById(module).findViewById(R.id.tv_description)).getText().toString();
    }

    private static StandInDevice.Packet lastOrNull(AppDriver app, char axis, int command) {
        // The whole list is scanned so the latest match wins; null means the command never
        // arrived, which the interval ramping test checks for.
        StandInDevice.Packet found = null;
        for (StandInDevice.Packet p : app.device(axis).received) if (p.command == command) found = p;
        return found;
    }

    private static StandInDevice.Packet last(AppDriver app, char axis, int command) {
        StandInDevice.Packet p = lastOrNull(app, axis, command);
        // The failure message names the axis and command so a missing packet is easy to trace.
        assertNotNull(axis + " received no command " + command, p);
        return p;
    }

    /** An array tag: each element is its length byte, then its big-endian bytes. */
    private static long[] values(byte[] raw) {
        List<Long> out = new ArrayList<>();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);
        while (in.available() > 0) {
            long v = 0;
            for (int n = in.read(); n > 0; n--) v = (v << 8) | in.read();
            out.add(v);
        }
        // The boxed list is copied into a primitive array so it can be compared with
        // assertArrayEquals.
        long[] result = new long[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }
}
