/*
 * Checks the device setup flow from the first screen. After the search connects the pan and tilt
 * devices, automatic, manual and auto-detected setup must each end on the menu. MyApp must then
 * hold the right pan and tilt devices with a shared group and their axes. Tests move between setup
 * screens by button id, and assertAssigned states the end state every successful path must reach.
 * A powered-off device covers the timeout page, and recreating the activity covers screens rebuilt
 * by the system.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rd.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui2.AutoSetupFragment;
import app.ui2.AutoSetupFragment2;
import app.ui2.ManualSetupFragment;
import app.ui2.MenuFragment;
import app.ui2.SearchDevicesFragment;
import host.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private static void assertAssigned(StandInDevice pan, StandInDevice tilt) {
        // Pan and tilt are matched by address, and no slide device may be set. Both must share one
        // non-null group id, and each carries its own axis in its user data.
        MyApp app = MyApp.getInstance();
        assertEquals(pan.address, app.panDevice.getAddress());
        assertEquals(tilt.address, app.tiltDevice.getAddress());
        assertEquals(null, app.slideDevice);
        Byte group = app.panDevice.getUserData().groupId;
        assertNotNull(group);
        assertEquals(group, app.tiltDevice.getUserData().groupId);
        assertEquals(CapsuleCommands.MotionAxis.PAN, app.panDevice.getUserData().getAxis());
        assertEquals(CapsuleCommands.MotionAxis.TILT, app.tiltDevice.getUserData().getAxis());
    }

    @Test
    public void setupResultConnectsPanAndTiltAndOpensTheMenu() {
        AppDriver app = new AppDriver().start();
        StandInDevice pan = app.device('P'), tilt = app.device('T');
        app.connect('P', 'T');
        // Connecting both moves the app on by itself to AutoSetupFragment2 with a single page
        // titled "PAN + TILT", while both devices show a non-zero LED colour.
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof AutoSetupFragment2);
        app.text("PAN + TILT");
        assertTrue(pan.color != 0 && tilt.color != 0);
        assertEquals(1, ((PageIndicatorView) app.activity.findViewById(R.id.piv)).getCount());

        app.click(R.id.btn_connect);
        app.idle(1000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof MenuFragment);
        assertAssigned(pan, tilt);
        // The LED colours of the search screen are reset on both devices.
        assertEquals(0, pan.color);
        assertEquals(0, tilt.color);
    }

    @Test
    public void manualSetupWantsEveryDistinctSlotThenOpensTheMenu() {
        AppDriver app = new AppDriver().start();
        StandInDevice pan = app.device('P'), tilt = app.device('T');
        app.connect('P', 'T');
        app.click(R.id.btn_manual_setup);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof ManualSetupFragment);
        app.text("PAN + TILT");

        app.click(R.id.btn_connect);
        // Connecting with the slots still empty is refused with a toast and leaves the screen in
        // place.
        assertEquals(app.activity.getString(R.string.please_select_all_devices_colors), ShadowToast.getTextOfLatestToast());

        // Each tap on a slot picks the next connected device: both slots on the first one.
        View page = (View) app.text("PAN + TILT").getParent();
        app.click(page.findViewById(R.id.slot1));
        app.click(page.findViewById(R.id.slot2));
        app.click(R.id.btn_connect);
        assertEquals(app.activity.getString(R.string.you_can_not_select_same_device), ShadowToast.getTextOfLatestToast());

        // A further tap on slot2 moves it to the next device, giving one device per slot; only
        // then does connect go on to the menu.
        app.click(page.findViewById(R.id.slot2));
        app.click(R.id.btn_connect);
        app.idle(1000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof MenuFragment);
        // The slots follow the order the devices connected in, which may be either.
        boolean panFirst = pan.address.equals(MyApp.getInstance().panDevice.getAddress());
        assertAssigned(panFirst ? pan : tilt, panFirst ? tilt : pan);
    }

    @Test
    public void autoSetupAssignsTheAxisEachDeviceReports() {
        AppDriver app = new AppDriver().start();
        StandInDevice first = app.device('P'), second = app.device('T');
        app.connect('P', 'T');
        app.click(R.id.btn_manual_setup);
        // The user turns the devices round: each now reports the other's axis.
        first.orientation = 'T';
        second.orientation = 'P';
        // Each device's last packet is command 0x09, so auto setup asked both of them; the axis
        // each reports then decides its role, which makes second the pan device.
        app.click(R.id.btn_auto_setup);
        assertEquals(0x09, first.received.get(first.received.size() - 1).command);
        assertEquals(0x09, second.received.get(second.received.size() - 1).command);

        assertTrue(String.valueOf(app.screen()), app.screen() instanceof AutoSetupFragment2);
        app.text("PAN + TILT");
        app.click(R.id.btn_connect);
        app.idle(1000);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof MenuFragment);
        assertAssigned(second, first);
    }

    @Test
    public void autoSetupWithoutAllAnswersShowsTheFailurePageAfterItsTimeout() {
        AppDriver app = new AppDriver().start();
        app.connect('P', 'T');
        app.click(R.id.btn_manual_setup);
        // With tilt powered off, one answer never comes. idle(8000) runs past the wait, so the
        // failure page shows without a connect button, and back returns to the search screen.
        app.device('T').powerOff();
        app.click(R.id.btn_auto_setup);
        app.idle(8000);

        assertTrue(String.valueOf(app.screen()), app.screen() instanceof AutoSetupFragment2);
        app.text("Something went wrong");
        assertTrue(!app.activity.findViewById(R.id.btn_connect).isShown());
        app.activity.onBackPressed();
        app.idle(200);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SearchDevicesFragment);
    }

    /** The system recreates the activity (e.g. a configuration change) on each setup screen; it builds them anew. */
    @Test
    public void setupScreensSurviveTheSystemRecreatingThem() {
        AppDriver app = new AppDriver().start();
        app.connect('P', 'T');
        // recreate() builds a new activity instance, so the driver's activity field is replaced
        // before further clicks reach it.
        app.controller.recreate();
        app.activity = app.controller.get();
        app.idle(500);
        app.click(R.id.btn_manual_setup);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof ManualSetupFragment);
        app.controller.recreate();
        app.activity = app.controller.get();
        app.idle(500);
        app.device('T').powerOff(); // auto setup waits for its answer
        app.click(R.id.btn_auto_setup);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof AutoSetupFragment);
        app.controller.recreate();
        app.activity = app.controller.get();
        app.idle(500);
        // After recreation during auto setup the wait may have ended already, so either auto setup
        // screen is accepted.
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof AutoSetupFragment || app.screen() instanceof AutoSetupFragment2);
    }
}
