package com.telvotro.capsule360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.ui2.FirmwareUpdateFragment;
import com.telvotro.capsule360.dfu.DfuService;
import com.telvotro.capsule360.dfu.NotificationActivity;
import host.ApiServer;
import host.ShadowArchiveInputStream;
import host.StandInBootloader;
import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * A new server is started for every test, so accounts and device records never carry over
     * between tests.
     */
    private ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start();
        java.util.Map<String, String> account = new java.util.HashMap<>();
        account.put("email", "ada@example.com");
        account.put("password", "secret");
        server.accounts.put("ada@example.com", account);
        // The logged-in key matches the account's map key, so the app's server calls are made as
        // that account.
        MyApp.getInstance().settingsStore.setString("LOGGED_IN_AS", "ada@example.com");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiServer.BASE_URL_PROPERTY);
    }

    /** Opens the menu with these axes, takes its update offer and returns the update screen. */
    private static View toUpdateScreen(AppDriver app, char... axes) {
        app.toMenu(axes);
        // The idle gives the version check time to answer and raise the offer; button1 is the
        // dialog's positive button.
        app.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle(1000);
        // Uses the current screen as the failure message, so a failing run names the fragment
        // actually shown.
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FirmwareUpdateFragment);
        return app.screen().getView();
    }

    /** A device older than the server's version: the menu offers the update, the update screen lists the devices. */
    @Test
    public void menuOffersTheNewerFirmware() {
        AppDriver app = new AppDriver();
        // Only T is raised to the server's version; the other device keeps its own, which the list
        // shows as 1.16.
        app.device('T').version = "1.17";
        View screen = toUpdateScreen(app, 'P', 'T');

        assertEquals("Available firmware version: v1.17", ((TextView) screen.findViewById(R.id.tv_available_version)).getText().toString());
        // Rows are found by text that starts with the address and "(", and the version is expected
        // at the end inside the parentheses.
        assertTrue(((TextView) app.text("C0:00:00:00:10:01 (")).getText().toString().endsWith("1.16)"));
        assertTrue(((TextView) app.text("C0:00:00:00:10:02 (")).getText().toString().endsWith("1.17)"));
    }

    /**
     * Update a device: the zip is downloaded, EnterDFU sent, DfuService started for the bootloader at
     * MAC+1 with that zip; run by the system, it sends the image to the stand-in bootloader and the
     * screen counts down to the new search; its notification opens NotificationActivity.
     */
    @Test
    @Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
    public void updateSendsTheDownloadedImageToTheBootloader() throws Exception {
        AppDriver app = new AppDriver();
        // The bootloader advertises at the address the app is expected to derive from the device.
        StandInBootloader bootloader = new StandInBootloader("C0:00:00:00:10:04");
        bootloader.advertise(app.phone.adapter);
        View screen = toUpdateScreen(app, 'P', 'S');
        // Presses update on the second row, which belongs to the device whose packets are checked
        // on 'S' below.
        screen.findViewById(R.id.ll_item2).findViewById(R.id.btn_update).performClick();
        // 4500 ms covers the download and the command sent to the device.
        app.idle(4500);

        // The last packet 'S' received must carry command 0x16.
        assertEquals(0x16, app.device('S').received.get(app.device('S').received.size() - 1).command);
        Intent dfu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("C0:00:00:00:10:04", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The file named by EXTRA_FILE_PATH must be byte for byte the zip the server serves.
        assertArrayEquals(ApiServer.firmwareZip("capsule"), Files.readAllBytes(Paths.get(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
        // The server's record for device 00001003 must now hold versionCode "117".
        assertEquals("117", server.devices.get("00001003").get("versionCode"));

        // The system runs the started service.
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        app.idle(3000);
        assertTrue(bootloader.updated);
        // The bootloader must hold the image taken from inside the zip, not the zip itself.
        assertArrayEquals(ApiServer.firmwareImage("capsule"), bootloader.image.toByteArray());
        assertTrue(String.valueOf(Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
                .endsWith("seconds remaining. Please wait."));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted and checks where its content intent leads.
        Notification notification = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(NotificationActivity.class.getName(),
                Shadows.shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A device found in bootloader mode: the search offers the update, and DFU goes to that address itself, without EnterDFU. */
    @Test
    @Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
    public void deviceInBootloaderModeIsUpdatedFromTheSearch() throws Exception {
        AppDriver app = new AppDriver();
        StandInBootloader bootloader = new StandInBootloader("C0:00:00:00:20:01");
        // Advertising under this name makes the search treat the device as already in bootloader
        // mode.
        bootloader.advertise(app.phone.adapter, "CAPSULE360 UPGRADE");
        app.start();
        // Accepts the search's update offer.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle(4500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FirmwareUpdateFragment);

        Intent dfu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // DFU targets the advertised address itself, with no derived address.
        assertEquals("C0:00:00:00:20:01", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        app.idle(3000);
        assertArrayEquals(ApiServer.firmwareImage("capsule"), bootloader.image.toByteArray());
        assertTrue(String.valueOf(Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
                .endsWith("seconds remaining. Please wait."));
    }

    /** A motor controller out of date: connecting offers the update, DoSTMUpdate runs with progress until the device reports done. */
    @Test
    public void outdatedMotorControllerIsUpdatedOnConnect() {
        AppDriver app = new AppDriver();
        // A device whose motor controller reports out of date.
        app.device('P').stmUpToDate = false;
        app.start();
        // Climbs the parents of the address text until a sibling holds the cb checkbox, then
        // clicks that checkbox to select the device.
        View row = app.text(app.device('P').address);
        while (((View) row.getParent()).findViewById(R.id.cb) == null) row = (View) row.getParent();
        ((View) row.getParent()).findViewById(R.id.cb).performClick();
        app.click(R.id.btn_connect_devices);
        // Accepts the update offered on connect.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle(1500);

        assertTrue(String.valueOf(app.screen()), app.screen() instanceof FirmwareUpdateFragment);
        // The last packet the pan device received must carry command 0x1C, with the progress
        // dialog reporting success.
        assertEquals(0x1C, app.device('P').received.get(app.device('P').received.size() - 1).command);
        assertEquals("Device updated successfully!",
                String.valueOf(Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }
}
