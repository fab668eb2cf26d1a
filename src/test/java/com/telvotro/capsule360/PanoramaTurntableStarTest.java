package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.capture.MultiRowPanoramaFragment;
import app.capture.PanoramaFragment;
import app.capture.StarTrackerFragment;
import app.capture.TurntableFragment;
import app.ui.PrefStore;
import app.ui2.DelayedRunEvent;
import app.ui2.TurntableSmartphoneFragment;
import host.HeadsetCamera;
import host.StandInDevice;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTurntableStarTest {

    /** On a settings screen: opens the tab, taps the value field (which clears it) and types the digits. */
    private static void type(AppDriver app, int tab, String digits) {
        app.click(tab);
        EditText field = app.activity.findViewById(R.id.et_my);
        // A bare down event is enough for the clearing tap; no up follows it.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Each digit replaces the whole text, one call per digit, so the screen sees one change
        // per key; with no digits only the clearing tap happens, which leaves the value cleared.
        for (char c : digits.toCharArray()) field.setText(String.valueOf(c));
    }

    private static List<StandInDevice.Packet> packets(StandInDevice device, int command) {
        List<StandInDevice.Packet> found = new ArrayList<>();
        // Copies received first, so the loop reads a fixed snapshot while the device may add
        // packets.
        for (StandInDevice.Packet p : new ArrayList<>(device.received)) if (p.command == command) found.add(p);
        return found;
    }

    private static void setPhoneLocation(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Only the latitude varies between tests; the fix is stamped with the current time.
        fix.setLongitude(29.0);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void multiRowPanoramaSendsTheChangedAnglesAndTheRunningScreenFollowsRowsToDone() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        StandInDevice pan = app.device('P'), tilt = app.device('T');
        app.click(R.id.include_item9);
        app.click(app.activity.findViewById(R.id.module_special1));
        type(app, R.id.tab1, "40");
        type(app, R.id.tab2, "30");
        type(app, R.id.tab6, "20");
        app.click(R.id.btn_save);
        // At focal point 20: one column, two rows.
        assertTrue(app.screen() instanceof MultiRowPanoramaFragment);
        app.text("2 FRAMES");

        app.click(R.id.btn_start);
        assertTrue(app.screen() instanceof app.ui2.MultiRowPanoramaFragment);
        // The first command 0x18 packet to the pan is the first row's job.
        StandInDevice.Packet firstRow = packets(pan, 0x18).get(0);
        // The tabs and fields cross over: tab2's 30 lands in field 42 and tab1's 40 in field 43,
        // while tab6's 20 is in field 39 and field 44 holds 1.
        assertEquals(30L, (long) firstRow.value(42));
        assertEquals(40L, (long) firstRow.value(43));
        assertEquals(20L, (long) firstRow.value(39));
        assertEquals(1L, (long) firstRow.value(44));

        // Row 1 ends → tilt steps to the next row → row 2 (JOB_INDEX 1) → done.
        assertTrue(app.until(() -> packets(pan, 0x18).size() == 2 && !pan.isRunningJob(), 10000));
        assertEquals(1, packets(tilt, 0x18).size());
        assertNull(packets(tilt, 0x18).get(0).value(44));
        assertEquals(1L, (long) packets(pan, 0x18).get(1).value(63));
        app.idle(300);
        assertTrue(app.screen() instanceof app.ui2.MultiRowPanoramaFragment);
        assertEquals("2/2", ((TextView) app.activity.findViewById(R.id.tv_remaining_frame)).getText().toString());
    }

    /** With pan alone the vertical angle is 0: the settings screen, even made again by the system, edits and saves the horizontal one and keeps the vertical at 0. */
    @Test
    public void panOnlyMultiRowSettingsEditTheHorizontalAngleAndKeepTheVerticalAtZero() throws Exception {
        AppDriver app = new AppDriver().toMenu('P');
        // A nonzero vertical angle is stored first, so the check below shows the screen writes 0
        // over it.
        MyApp.getInstance().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 45);
        app.click(R.id.include_item9);
        app.click(app.activity.findViewById(R.id.module_special1));
        app.recreateScreen();
        View increase = app.activity.findViewById(R.id.iw_increase);
        // One tap is one step; the expected 91 is one above 90.
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        app.idle(200);
        app.click(R.id.btn_save);
        assertTrue(app.screen() instanceof MultiRowPanoramaFragment);
        assertEquals(91, MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90));
        assertEquals(0, MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90));
    }

    @Test
    public void singleRowPanoramaFromItsSettingsStartsOnPan() {
        AppDriver app = new AppDriver().toMenu('P');
        // Nothing in the app opens this screen (it and its settings reach only each other).
        app.screen().navigateTo(new PanoramaFragment());
        app.idle(500);
        app.click(app.activity.findViewById(R.id.module_special1));
        type(app, R.id.tab1, "200");
        app.click(R.id.btn_save);
        assertTrue(app.screen() instanceof PanoramaFragment);
        app.text("6 frames");

        app.click(R.id.btn_start);
        // The start reaches the pan only after a delay, so the test polls for up to 3 s.
        assertTrue(app.until(() -> !packets(app.device('P'), 0x18).isEmpty(), 3000));
        StandInDevice.Packet line = packets(app.device('P'), 0x18).get(0);
        // With 200 typed on tab1 the screen reports 6 frames, and the line packet carries 200 in
        // field 42, 6 in field 10 and 10 in field 9.
        assertEquals(200L, (long) line.value(42));
        assertEquals(6L, (long) line.value(10));
        assertEquals(10L, (long) line.value(9));
    }

    @Test
    @Config(shadows = HeadsetCamera.class)
    public void turntableAutomaticTurnsThreeTimesWithAShutterToneEachAndUnlocksWhenDone() {
        AppDriver app = new AppDriver().toMenu('P');
        // Plugged in before the mode opens; HeadsetCamera.shots collects each shot for the count
        // below.
        HeadsetCamera.plugIn(app.activity);
        StandInDevice pan = app.device('P');
        app.click(R.id.include_item8);
        app.click(app.activity.findViewById(R.id.module_special1));
        type(app, R.id.tab1, "3");
        type(app, R.id.tab2, "");  // no delay between frames
        app.click(R.id.tab3);
        // One tap on the mode value turns it to Automatic, checked by the shown text before
        // saving.
        app.click(R.id.mtv_1);
        app.text("Automatic");
        app.click(R.id.btn_save);

        app.click(R.id.btn_start);
        // The screen locks navigation while running; the unlock within 40 s marks the end of all
        // three turns.
        assertTrue(app.screen().isNavigationLocked());
        assertTrue(app.until(() -> !app.screen().isNavigationLocked(), 40000));
        List<StandInDevice.Packet> moves = packets(pan, 0x06);
        assertEquals(3, moves.size());
        // Three frames split a full turn into 120° each, sent as 120 * 1280 = 153600 steps in
        // field 6 of the first 0x06 packet.
        assertEquals(120L * 1280, (long) moves.get(0).value(6));
        assertEquals(3, HeadsetCamera.shots.size());
        assertEquals("Start", ((Button) app.activity.findViewById(R.id.btn_start)).getText().toString());
    }

    @Test
    @Config(shadows = HeadsetCamera.class)
    public void turntableManualTurnsOnNextStopSendsStopAllJobsAndSmartphoneModeOpensItsScreen() {
        AppDriver app = new AppDriver().toMenu('P');
        HeadsetCamera.plugIn(app.activity);
        StandInDevice pan = app.device('P');
        app.click(R.id.include_item8);
        // With the default settings, start then back leaves the turntable screen in place.
        app.click(R.id.btn_start);
        app.click(R.id.header_back);
        assertTrue(app.screen() instanceof TurntableFragment);

        app.click(R.id.btn_next_active);
        assertTrue(app.until(() -> packets(pan, 0x06).size() == 1, 2000));
        assertEquals(1, HeadsetCamera.shots.size());
        // Start a second time ends the manual run: exactly one 0x0B to the pan, and navigation is
        // unlocked.
        app.click(R.id.btn_start);
        assertEquals(1, packets(pan, 0x0B).size());
        assertFalse(app.screen().isNavigationLocked());

        app.click(app.activity.findViewById(R.id.module_special3));
        // Two taps on the mode value reach Smartphone, where one tap gave Automatic in the test
        // above.
        app.click(R.id.mtv_1);
        app.click(R.id.mtv_1);
        app.text("Smartphone");
        app.click(R.id.btn_save);
        app.click(R.id.btn_start);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof TurntableSmartphoneFragment);
    }

    @Test
    public void starTrackerTakesThePhoneLatitudePositionsAndTracksOnPanForTheNorth() {
        // The fix is set before the app starts, so the screen's first reading gives 49° for
        // latitude 41.
        setPhoneLocation(41.0);
        AppDriver app = new AppDriver().toMenu('P', 'T');
        StandInDevice pan = app.device('P');
        app.click(R.id.include_item11);
        app.text("49°");
        setPhoneLocation(52.7);
        // The location button rereads the fix: 52.7 gives 38°, and the device position then sends
        // that 38 in field 23 of the first 0x14 packet.
        app.click(R.id.iv_btn_get_location);
        app.text("38°");

        app.click(R.id.btn_device_position);
        assertEquals(38L, (long) packets(pan, 0x14).get(0).value(23));
        app.click(R.id.btn_done_active);
        assertTrue(app.screen() instanceof StarTrackerFragment);

        app.click(R.id.btn_start);
        // Tracking runs on the pan alone: its first 0x0A packet has 14 in field 9 and no field 1,
        // and tilt gets no 0x0A at all.
        assertTrue(app.until(() -> !packets(pan, 0x0A).isEmpty(), 3000));
        StandInDevice.Packet tracking = packets(pan, 0x0A).get(0);
        assertEquals(14L, (long) tracking.value(9));
        assertNull(tracking.value(1));
        assertTrue(packets(app.device('T'), 0x0A).isEmpty());
    }

    @Test
    public void gearBacklashPromptTakesUpTheBacklashOnPanAndTilt() {
        setPhoneLocation(41.0);
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item11);
        app.click(R.id.header_setting);
        app.click(R.id.gearBacklashStepRelativeLayout);
        AlertDialog degrees = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(degrees).getView()).setText("2");
        degrees.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.click(R.id.header_back);
        assertTrue(app.screen() instanceof StarTrackerFragment);

        app.click(app.activity.findViewById(R.id.module_special3));
        // Two taps on the mode value and a save raise the Northern hemisphere prompt, whose
        // positive button starts the take-up.
        app.click(R.id.mtv_1);
        app.click(R.id.mtv_1);
        app.click(R.id.btn_save);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Gear backlash is set for the Northern hemisphere.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.findViewById(android.R.id.button1).performClick();
        app.idle(300);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        for (char axis : new char[] {'P', 'T'}) {
            // The 2 degrees go to both axes as 2 * 1280 = 2560 steps in field 6 of their first
            // 0x01 packet.
            assertEquals(2L * 1280, (long) packets(app.device(axis), 0x01).get(0).value(6));
        }
        // The progress dialog stays up while the backlash is taken up and closes within 5 s.
        assertTrue(app.until(() -> !progress.isShowing(), 5000));
    }

    /** Starts a pan-only panorama of one row of 10 frames, the given delay apart. */
    private static void panOnlyPanorama(AppDriver app, int frameDelay) {
        PrefStore settings = MyApp.getInstance().settingsStore;
        // Written straight into settings, so the test skips the settings screen; a vertical angle
        // of 0 makes the run pan only.
        settings.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 300);
        settings.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 0);
        settings.setInt("MULTI_ROW_PANORAMA_FRAME_DELAY", frameDelay);
        settings.setInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 30);
        app.click(R.id.include_item9);
        app.click(R.id.btn_start);
    }

    /**
     * Follows the five row counters of a pan-only panorama of 10 frames on the running screen, at
     * most the given time: each row counts up to its own end and never past it. Returns the last
     * row's count, null if it was never reached.
     */
    private static String followRowCounters(AppDriver app, Class<?> screen, long maxMillis) {
        String last = null;
        // Polls every 100 ms of idle until the time runs out or the app leaves the given screen.
        for (long t = 0; t < maxMillis && screen.isInstance(app.screen()); t += 100) {
            RecyclerView rows = app.activity.findViewById(R.id.rv_panorama);
            // Only rows on screen are children; each counter is read as done/total and must never
            // pass its total.
            for (int i = 0; rows.getAdapter() != null && i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                String count = ((TextView) row.findViewById(R.id.tv_panorama_row)).getText().toString();
                String[] n = count.split("/");
                assertTrue(count, Integer.parseInt(n[0]) <= Integer.parseInt(n[1]));
                // Adapter position 4 is the fifth and last row, whatever its place among the
                // children.
                if (rows.getChildAdapterPosition(row) == 4) last = count;
            }
            // The list must hold five rows for the ten frames.
            if (rows.getAdapter() != null) assertEquals(5, rows.getAdapter().getItemCount());
            app.idle(100);
        }
        return last;
    }

    @Test
    public void panOnlyPanoramaFillsItsRowCountersInTurn() {
        AppDriver app = new AppDriver().toMenu('P');
        panOnlyPanorama(app, 300);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof app.ui2.MultiRowPanoramaFragment);
        // The screen leaves on the last frame, so the last row may be seen last at frame 9.
        String last = followRowCounters(app, app.ui2.MultiRowPanoramaFragment.class, 120000);
        assertTrue(last, last.equals("9/10") || last.equals("10/10"));
    }

    @Test
    public void statusOfARunningPanOnlyPanoramaFillsItsRowCountersInTurn() {
        AppDriver app = new AppDriver().toMenu('P');
        // An 8000 ms frame delay keeps the job running long enough for the app to restart and find
        // it.
        panOnlyPanorama(app, 8000);
        // The app is started anew while the device runs: the search lists it as running.
        app.start();
        View row = app.text("CAPSULE360");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        app.click(row);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof DelayedRunEvent);
        // The row counters are checked on the status screen for 12 s; the result is not used,
        // since the job runs on past that.
        followRowCounters(app, DelayedRunEvent.class, 12000);
    }
}
