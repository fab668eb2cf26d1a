package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import app.capture.BasicTimelapseFragment;
import app.ui.TimeUtils;
import app.ui2.DelayedRunEvent;
import app.ui2.TimelapseSettingsFragment2;
import host.StandInDevice;

import com.github.lany192.picker.DateTimePicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Basic time-lapse from the menu: its settings, start, status screen, stop and schedule. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseTest {
    /**
     * Command codes matched against Packet.command; after a stop, STOP_ALL_JOBS is compared with
     * the last packet of any command.
     */
    private static final int TIME_LAPSE = 0x02, STOP_ALL_JOBS = 0x0B;
    /**
     * Field tags handed to Packet.value to read one value out of a received packet; the schedule
     * test reads TRIGGER_TIME into a Long because that tag may be absent.
     */
    private static final int DIRECTION = 1, TRIGGER_TIME = 8, COMMAND_ID = 9, FPS = 10, FRAME_COUNT = 14,
            INITIAL_EXPOSURE = 16, INITIAL_INTERVAL = 18, FINAL_INTERVAL = 19, NUMBER_OF_STEPS = 6;

    /**
     * Pan and tilt 90° each in 2 frames need 14.33 s between them: a 1 s interval is raised with a
     * message and nothing starts; the next start sends the values and the job runs its 14.83 s.
     */
    @Test
    public void savedSettingsShowOnTheTilesAndStartRunsThemToDone() {
        AppDriver app = toBasicTimelapse();
        app.click(app.activity.findViewById(R.id.module_special1));
        assertTrue(app.screen() instanceof TimelapseSettingsFragment2);
        type(app, R.id.tab1, "1");      // fps 1
        // Interval and play time are typed in hundredths of a second: 100 shows as 01.00 and 200
        // as 02.00 on the tiles, and 2 s of play at 1 fps is 2 frames.
        type(app, R.id.tab4, "100");    // interval 1 s
        type(app, R.id.tab5, "200");    // play time 2 s: 2 frames
        app.click(R.id.btn_save);
        assertTrue(app.screen() instanceof BasicTimelapseFragment);
        assertEquals("1", description(app, R.id.module_special1));
        assertEquals("01.00", description(app, R.id.module_special3));
        assertEquals("02.00", description(app, R.id.module_special4));

        // The first start only corrects the interval: the toast, the tile now reading 14.33 and no
        // TIME_LAPSE packet at pan together show that nothing was sent.
        app.click(R.id.btn_start);
        assertEquals("Interval set to 14.33", ShadowToast.getTextOfLatestToast());
        assertEquals("14.33", description(app, R.id.module_special3));
        assertNull(lastOrNull(app, 'P', TIME_LAPSE));

        // Cleared so that index 0 is the event logged by this start.
        FirebaseAnalytics.clearLoggedEvents();
        app.click(R.id.btn_start);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof DelayedRunEvent);
        assertEquals("basic_timelapse", FirebaseAnalytics.getLoggedEvents().get(0).getName());
        for (char axis : new char[]{'P', 'T'}) {
            // Both axes get the same job: the 14.33 s interval goes as 14330 ms for both the
            // initial and the final interval, with 2 frames at 1 fps.
            StandInDevice.Packet p = last(app, axis, TIME_LAPSE);
            assertEquals(1L, (long) p.value(COMMAND_ID));
            assertEquals(2L, (long) p.value(FRAME_COUNT));
            assertEquals(1L, (long) p.value(FPS));
            assertEquals(14330L, (long) p.value(INITIAL_INTERVAL));
            assertEquals(14330L, (long) p.value(FINAL_INTERVAL));
            assertEquals(250L, (long) p.value(INITIAL_EXPOSURE));
            assertEquals(115200L, (long) p.value(NUMBER_OF_STEPS));
            assertEquals(1L, (long) p.value(DIRECTION));
        }
        // Gives the run screen time to fill its tiles from what the devices report before they are
        // read.
        app.idle(1500);
        // The tiles come from the job the devices report.
        assertNotNull(app.text("Play Time"));
        assertEquals("14.33", tile(app, R.id.tab2));
        assertEquals("02.00", tile(app, R.id.tab4));
        // Waits up to 15 s more for the screen to return to the time-lapse menu; after that,
        // neither device may still be running a job.
        assertTrue(app.until(() -> app.screen() instanceof BasicTimelapseFragment, 15000));
        assertFalse(app.device('P').isRunningJob() || app.device('T').isRunningJob());
    }

    /**
     * With the defaults, 100 frames 3 s apart: the countdown shows what is left after the second
     * frame. The start position is the step each device had when the menu opened.
     */
    @Test
    public void stopMidRunStopsTheDevicesAndStartPositionTakesThemBack() {
        AppDriver app = new AppDriver();
        // The steps are set before the menu opens, so they are what the start-position button
        // later returns the devices to.
        app.device('P').step = 3000;
        app.device('T').step = 7000;
        toBasicTimelapse(app);
        app.click(R.id.btn_start);
        // Waits up to 4 s for the countdown text to appear, which means the run is under way.
        assertTrue(app.until(() -> !text(app, R.id.tv_remaining_time).isEmpty(), 4000));
        // The countdown runs on the wall clock: it may have moved on while the test reads it.
        long shown = TimeUtils.parseTimestamp("00:" + text(app, R.id.tv_remaining_time)); // mm:ss.hh, no hours
        // The window is (317.5 s, 318.5 s]: the read may trail the true remaining time by up to a
        // second.
        assertTrue(shown + " ms", shown <= 318500 && shown > 317500);
        assertTrue(app.device('P').isRunningJob() && app.device('T').isRunningJob());

        // Stop must bring back the menu and leave STOP_ALL_JOBS as the very last packet each
        // device received.
        app.click(R.id.btn_stop);
        assertTrue(app.screen() instanceof BasicTimelapseFragment);
        for (char axis : new char[]{'P', 'T'}) {
            assertEquals(STOP_ALL_JOBS, last(app, axis, -1).command);
            assertFalse(app.device(axis).isRunningJob());
        }
        // Pan moved one frame's share before the stop: 115200 steps over the 99 gaps between 100
        // frames is 1163 in integer division, so 3000 + 1163 = 4163.
        assertEquals(3000 + 115200 / 99, app.device('P').step);

        // The start-position button drives both devices back to the steps they had when the menu
        // opened, whatever they moved since.
        app.click(app.activity.findViewById(R.id.iv_start_position));
        assertEquals(3000, app.device('P').step);
        assertEquals(7000, app.device('T').step);
    }

    /** A date an hour ahead is stored, shown and sent as trigger time; "now" then clears it. */
    @Test
    public void scheduleAnHourAheadIsCarriedAsTriggerTime() {
        AppDriver app = toBasicTimelapse();
        app.click(R.id.btn_schedule);
        Dialog picker = ShadowDialog.getLatestDialog();
        // One hour ahead with milliseconds cleared, because the picker only takes whole seconds;
        // getTimeInMillis then gives exactly the time the app should store.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        at.set(Calendar.MILLISECOND, 0);
        ((DateTimePicker) picker.findViewById(R.id.dateTimePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        app.click(picker.findViewById(R.id.tv_set));
        long schedule = at.getTimeInMillis();
        // Once set, the schedule button shows the chosen date in place of its label.
        assertEquals(TimeUtils.formatDateTime(schedule), text(app, R.id.btn_schedule));

        app.click(R.id.btn_start);
        for (char axis : new char[]{'P', 'T'}) {
            long trigger = last(app, axis, TIME_LAPSE).value(TRIGGER_TIME);
            // Each axis's trigger must fall in [schedule, schedule + 1 s).
            assertTrue(trigger + " for " + schedule, trigger >= schedule && trigger < schedule + 1000);
        }
        // After 2 s the run screen is up, yet the countdown stays empty because the trigger is an
        // hour away.
        app.idle(2000);
        assertTrue(app.screen() instanceof DelayedRunEvent);
        assertEquals("", text(app, R.id.tv_remaining_time)); // nothing runs yet

        // Stopping and then choosing "now" in the picker clears the schedule, so the button falls
        // back to its label.
        app.click(R.id.btn_stop);
        app.click(R.id.btn_schedule);
        picker = ShadowDialog.getLatestDialog();
        app.click(picker.findViewById(R.id.rb_now));
        app.click(picker.findViewById(R.id.tv_set));
        assertEquals("Schedule", text(app, R.id.btn_schedule));
        app.click(R.id.btn_start);
        Long trigger = last(app, 'P', TIME_LAPSE).value(TRIGGER_TIME); // 0 goes as no tag
        // Once the schedule is cleared, the packet carries either no trigger tag or a value below
        // 1000, never the earlier date.
        assertTrue(String.valueOf(trigger), trigger == null || trigger < 1000);
    }

    /**
     * A powered-off tilt device makes start refuse with a toast that names the axis; the screen
     * stays and nothing is sent.
     */
    @Test
    public void startWithADeviceNotReadyGivesTheToast() {
        AppDriver app = toBasicTimelapse();
        // The driver idles 500 ms so the app can notice the powered-off device before start is
        // pressed.
        app.device('T').powerOff();
        app.idle(500);
        app.click(R.id.btn_start);
        assertEquals("TILT is not ready.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof BasicTimelapseFragment);
        // The refusal is checked on pan: even the device that is ready gets no TIME_LAPSE packet.
        assertNull(lastOrNull(app, 'P', TIME_LAPSE));
    }

    private static AppDriver toBasicTimelapse() {
        return toBasicTimelapse(new AppDriver());
    }

    /**
     * Opens the menu with pan and tilt, then the first menu item; if that is not the basic
     * time-lapse, the test fails and names the current screen.
     */
    private static AppDriver toBasicTimelapse(AppDriver app) {
        app.toMenu('P', 'T');
        app.click(R.id.include_item1);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof BasicTimelapseFragment);
        return app;
    }

    /** On the settings screen: opens the tab, touches the keypad field (which clears the value) and types. */
    private static void type(AppDriver app, int tab, String digits) {
        app.click(app.activity.findViewById(tab));
        EditText field = app.activity.findViewById(R.id.et_my);
        long t = SystemClock.uptimeMillis();
        // A touch at (5, 5) inside the field, with down time and event time both set to now; per
        // the comment above, this clears the old value before typing.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Digits go in one append at a time, so each is a separate edit.
        for (char c : digits.toCharArray()) field.append(String.valueOf(c));
    }

    private static String description(AppDriver app, int module) {
        return ((TextView) app.activity.findViewById(module).findViewById(R.id.tv_description)).getText().toString();
    }

    private static String tile(AppDriver app, int tab) {
        return ((TextView) app.activity.findViewById(tab).findViewById(R.id.tv_title2)).getText().toString();
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    /** The last packet of this command the stand-in received (-1: of any command). */
    private static StandInDevice.Packet lastOrNull(AppDriver app, char axis, int command) {
        StandInDevice.Packet found = null;
        // Later matches overwrite earlier ones, so the last packet in received order wins; the
        // result is null when none match.
        for (StandInDevice.Packet p : app.device(axis).received) if (command < 0 || p.command == command) found = p;
        return found;
    }

    private static StandInDevice.Packet last(AppDriver app, char axis, int command) {
        StandInDevice.Packet p = lastOrNull(app, axis, command);
        // Fails with a message naming the axis and the command when nothing matched.
        assertNotNull(axis + " received no command " + command, p);
        return p;
    }
}
