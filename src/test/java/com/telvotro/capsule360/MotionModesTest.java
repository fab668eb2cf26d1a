package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.capture.BasicVideoFragment;
import app.capture.FocusStackingFragment;
import app.capture.LearnMotionFragment;
import app.capture.RemoteControlFragment;
import app.ui2.BasicVideoSettingsFragment;
import app.ui2.DelayedRunEvent;
import app.ui2.FreeModeFragment;
import app.ui2.FreeModeSettingsFragment;
import app.ui2.MenuFragment;
import host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Basic video, free mode, remote control, learn motion and focus stacking, from the menu as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MotionModesTest {
    /**
     * Command codes compared with Packet.command.
     */
    private static final int MANUEL_MODE = 0x00, VIDEO_MODE = 0x01, TIME_LAPSE = 0x02, MOVE_TO_STEP = 0x08, STOP_ALL_JOBS = 0x0B;
    /**
     * Field indices for Packet.value, whose result is cast to long here.
     */
    private static final int DIRECTION = 1, INITIAL_SPEED = 2, FINAL_SPEED = 3, WAY_INFO = 5, FRAME_COUNT = 14, INITIAL_INTERVAL = 18;

    @Test
    public void basicVideoSendsTheSpeedAndRunsContinuouslyUntilStop() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item6);
        app.click(app.activity.findViewById(R.id.module_special1));
        assertTrue(app.screen() instanceof BasicVideoSettingsFragment);
        press(app, R.id.iw_increase); // speed 50 → 51
        app.click(R.id.tab3);
        app.click(R.id.mtv_1);
        app.click(R.id.mtv_1); // one way → two way → continuous
        app.click(R.id.btn_save);
        assertEquals("51", description(app, R.id.module_special1));
        assertEquals("Continuous", description(app, R.id.module_special3));

        // The idle gives the start time to reach both devices before their packets are read.
        app.click(R.id.btn_start);
        app.idle(1500);
        assertTrue(app.screen() instanceof DelayedRunEvent);
        for (char axis : new char[]{'P', 'T'}) {
            StandInDevice.Packet p = last(app, axis, VIDEO_MODE);
            // Speed 51 goes out as 51 * 200 = 10200 in FINAL_SPEED; WAY_INFO 3 is the continuous
            // way set above, where the free mode test gets 2 for two way.
            assertEquals(51L * 200, (long) p.value(FINAL_SPEED));
            assertEquals(3L, (long) p.value(WAY_INFO));
            assertTrue(app.device(axis).isRunningJob());
        }

        // Stop must send STOP_ALL_JOBS to every axis and return to the mode's own screen, not the
        // menu.
        app.click(R.id.btn_stop);
        app.idle(500);
        assertTrue(app.screen() instanceof BasicVideoFragment);
        for (char axis : new char[]{'P', 'T'}) {
            assertNotNull(last(app, axis, STOP_ALL_JOBS));
            assertFalse(app.device(axis).isRunningJob());
        }
    }

    @Test
    public void freeModeStartsWithTheWayModeSetOnItsSettingsScreen() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item13);
        assertTrue(app.screen() instanceof FreeModeFragment);
        app.click(app.activity.findViewById(R.id.module_special1));
        assertTrue(app.screen() instanceof FreeModeSettingsFragment);
        app.click(R.id.mtv_1); // one way → two way
        app.click(R.id.btn_save);
        assertEquals("Two Way", description(app, R.id.module_special1));

        app.click(R.id.btn_start);
        assertTrue(app.screen() instanceof DelayedRunEvent);
        for (char axis : new char[]{'P', 'T'}) {
            // Two way is sent as WAY_INFO 2, one below the 3 that basic video sends for
            // continuous.
            assertEquals(2L, (long) last(app, axis, VIDEO_MODE).value(WAY_INFO));
            assertTrue(app.device(axis).isRunningJob());
        }
    }

    @Test
    public void remoteControlStickDrivesThePanAndReleaseStopsIt() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item10);
        assertTrue(app.screen() instanceof RemoteControlFragment);
        View knob = app.activity.findViewById(R.id.iv_joystick_pan);
        // The knob is dragged in two moves to x 400, past its right end; the idle then lets the
        // pan run for a second.
        touch(knob, MotionEvent.ACTION_DOWN, 5, 5);
        touch(knob, MotionEvent.ACTION_MOVE, 200, 5);
        touch(knob, MotionEvent.ACTION_MOVE, 400, 5); // to the right end
        app.idle(1000);
        StandInDevice.Packet drive = last(app, 'P', MANUEL_MODE);
        // A full right drive gives DIRECTION 1 and FINAL_SPEED 20000; the pan has passed 10000
        // steps, while tilt, whose stick is untouched, stays at 0.
        assertEquals(1L, (long) drive.value(DIRECTION));
        assertEquals(20000L, (long) drive.value(FINAL_SPEED));
        assertTrue(app.device('P').step > 10000);
        assertEquals(0, app.device('T').step);

        // Keeps the step at which the pan stood still, so the next drag can be shown to move it
        // further.
        long stoppedAt = endDragStopsThePan(app, knob, MotionEvent.ACTION_UP);

        // A drag that a parent or the system takes over ends in a cancel: it stops the pan as a release does.
        touch(knob, MotionEvent.ACTION_DOWN, 5, 5);
        touch(knob, MotionEvent.ACTION_MOVE, 400, 5);
        touch(knob, MotionEvent.ACTION_MOVE, 400, 5);
        app.idle(500);
        // Proves the second drag moved the pan again, so the cancel that follows has something to
        // stop.
        assertTrue(app.device('P').step > stoppedAt);
        endDragStopsThePan(app, knob, MotionEvent.ACTION_CANCEL);

        // Leaving the mode by the header stops every job on both axes.
        app.click(R.id.header_back);
        assertTrue(app.screen() instanceof MenuFragment);
        assertNotNull(last(app, 'P', STOP_ALL_JOBS));
        assertNotNull(last(app, 'T', STOP_ALL_JOBS));
    }

    @Test
    public void learnMotionSavesThePanMoveForTheModeAndMovesBackToTheStart() {
        AppDriver app = new AppDriver().toMenu('P');
        app.click(R.id.include_item6);
        app.click(R.id.iv_learnmotion);
        assertTrue(app.screen() instanceof LearnMotionFragment);
        // Back from the learn screen returns to basic video rather than the menu.
        app.click(R.id.header_back);
        assertTrue(app.screen() instanceof BasicVideoFragment);

        app.click(R.id.iv_learnmotion);
        app.click(R.id.button_ok); // start here
        assertEquals("SET YOUR END POSITION", ((TextView) app.activity.findViewById(R.id.text_view_header)).getText().toString());
        View pad = app.activity.findViewById(R.id.joystickDPadPanTilt);
        draw(app); // the pad finds its centre when drawn, as it is on a phone before any touch
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() - 1, pad.getHeight() / 2); // right: pan clockwise
        app.idle(2000);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() - 1, pad.getHeight() / 2);
        app.idle(500);
        long end = app.device('P').step;
        // Steps become whole degrees at 1280 steps a degree: 12800 steps give 10, and integer
        // division drops the remainder, as the label's whole degrees do.
        int degrees = (int) (end / 1280);
        assertTrue("moved " + end, degrees > 5);
        assertEquals("Pan: " + degrees + " CW", ((TextView) app.activity.findViewById(R.id.textViewPanInfo)).getText().toString());

        // Ending here raises a YES confirm; YES sends MOVE_TO_STEP back to step 0 and stores the
        // angle and the clockwise flag under the basic video keys.
        app.click(R.id.button_ok); // end here
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("YES", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        app.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, app.device('P').step);
        assertNotNull(last(app, 'P', MOVE_TO_STEP));
        assertEquals(degrees, MyApp.getInstance().settingsStore.getInt("BASIC_VIDEO_PAN_ANGLE", 90));
        assertTrue(MyApp.getInstance().settingsStore.getBoolean("BASIC_VIDEO_PAN_IS_CW", false));
        assertTrue(app.screen() instanceof BasicVideoFragment);
        // The mode screen then shows the learned angle with a degree sign.
        app.text(degrees + "°");
    }

    @Test
    public void focusStackingWithASlideRunsTheFramesSetOnItsSettingsScreenToDone() {
        // Focus stacking runs on a slide ('S'); the menu refuses it with pan and tilt.
        AppDriver app = new AppDriver().toMenu('S');
        app.click(R.id.include_item12);
        assertTrue(app.screen() instanceof FocusStackingFragment);
        app.click(app.activity.findViewById(R.id.module_special3));
        // The settings screen shares the simple name FocusStackingFragment with the running
        // screen, so it is named by its full package.
        assertTrue(app.screen() instanceof app.ui2.FocusStackingFragment);
        // Each press is one step; going from 3 s to 1 s in four presses means half a second a
        // step.
        for (int i = 0; i < 4; i++) press(app, R.id.iw_decrease); // interval 3 s → 1 s
        app.click(R.id.tab1);
        for (int i = 0; i < 7; i++) press(app, R.id.iw_decrease); // frames 10 → 3
        app.click(R.id.btn_save);
        assertEquals("3", description(app, R.id.module_special1));
        // The interval shows as seconds with two decimals, so 1 s reads 01.00.
        assertEquals("01.00", description(app, R.id.module_special3));

        app.click(R.id.btn_start);
        assertTrue(app.screen() instanceof DelayedRunEvent);
        StandInDevice.Packet p = last(app, 'S', TIME_LAPSE);
        // FRAME_COUNT carries the 3 frames and INITIAL_INTERVAL the 1 s as 1000 ms.
        assertEquals(3L, (long) p.value(FRAME_COUNT));
        assertEquals(1000L, (long) p.value(INITIAL_INTERVAL));
        // The run ends on its own by returning to the mode screen within 15 s, with the slide's
        // job no longer running.
        assertTrue(app.until(() -> app.screen() instanceof FocusStackingFragment, 15000));
        assertFalse(app.device('S').isRunningJob());
    }

    /** A touch on the pad that the system cancels (a parent takes it over) stops the pan as a release does. */
    @Test
    public void learnMotionPadStopsThePanWhenItsTouchIsCancelled() {
        AppDriver app = new AppDriver().toMenu('P');
        app.click(R.id.include_item6);
        app.click(R.id.iv_learnmotion);
        View pad = app.activity.findViewById(R.id.joystickDPadPanTilt);
        draw(app);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() - 1, pad.getHeight() / 2);
        app.idle(1000);
        touch(pad, MotionEvent.ACTION_CANCEL, pad.getWidth() - 1, pad.getHeight() / 2);
        app.idle(500);
        long stoppedAt = app.device('P').step;
        assertTrue("moved " + stoppedAt, stoppedAt > 0);
        // Stopped means the step count does not change over a further second of idle.
        app.idle(1000);
        assertEquals(stoppedAt, app.device('P').step);
    }

    /** Focus stacking's steps per frame: a typed digit is taken, and the delete key takes it off again. */
    @Test
    public void focusStackingStepsTakeTypedDigitsAndTheDeleteKey() {
        AppDriver app = new AppDriver().toMenu('S');
        app.click(R.id.include_item12);
        app.click(app.activity.findViewById(R.id.module_special3));
        app.click(R.id.tab3);
        EditText input = app.activity.findViewById(R.id.et_my);
        TextView value = app.activity.findViewById(R.id.mtv_1);
        String before = value.getText().toString();
        // append changes the field as typing would, and the label must follow with the digit added
        // at its end.
        input.append("4");
        assertEquals(before + "4", value.getText().toString());
        // A delete key down on the field removes the digit again and brings back the label's
        // earlier text.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(before, value.getText().toString());
    }

    /** Ends the knob's drag with the action: the pan gets the default speed and stands still. Returns where it stopped. */
    private static long endDragStopsThePan(AppDriver app, View knob, int action) {
        touch(knob, action, 400, 5);
        app.idle(500);
        // INITIAL_SPEED 10 in the last MANUEL_MODE packet is the default speed the pan gets when
        // the drag ends.
        assertEquals(10L, (long) last(app, 'P', MANUEL_MODE).value(INITIAL_SPEED));
        long stoppedAt = app.device('P').step;
        // A further 500 ms with no change in step shows the pan has stopped, not just slowed.
        app.idle(500);
        assertEquals(stoppedAt, app.device('P').step);
        return stoppedAt;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the event goes back to the pool after dispatch,
        // since MotionEvent.obtain takes it from there.
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A short tap on a repeat button: one step. */
    private static void press(AppDriver app, int id) {
        View button = app.activity.findViewById(id);
        // Point 1,1 lies inside the button; with no idle between down and up the touch stays a
        // tap, and the 200 ms after lets the step land.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        app.idle(200);
    }

    private static void draw(AppDriver app) {
        // Draws the whole window into an offscreen bitmap of the decor's size, which runs every
        // view's drawing without showing anything.
        View decor = app.activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String description(AppDriver app, int moduleId) {
        // Reads tv_description inside the given module, the value text a mode screen shows for
        // that setting.
        return ((TextView) app.activity.findViewById(moduleId).findViewById(R.id.tv_description)).getText().toString();
    }

    private static StandInDevice.Packet last(AppDriver app, char axis, int command) {
        StandInDevice.Packet found = null;
        // Scans every packet, so the latest match wins and earlier ones of the same command are
        // passed over.
        for (StandInDevice.Packet p : app.device(axis).received) if (p.command == command) found = p;
        assertNotNull(axis + " got no command " + command, found);
        return found;
    }
}
