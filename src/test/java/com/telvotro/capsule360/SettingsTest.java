/*
 * Drives the app under Robolectric through the settings screen and the screens it opens, then
 * checks four things: what reaches the connected devices, the stored settings, the intents
 * started, and the screen shown afterwards. Each test builds its own AppDriver, usually brought to
 * the menu with a pan and a tilt device ('P' and 'T'). It clicks views by id and lets the main
 * thread run with idle. Device traffic is checked by scanning each StandInDevice's received
 * packets with the count and last helpers. Outgoing intents come from the activity's shadow, which
 * hands out each started intent once, in start order.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.LoginFragment;
import app.capture.BasicTimelapseFragment;
import app.capture.TurntableFragment;
import app.ui2.DebugFragment;
import app.ui2.FeedbackFragment;
import app.ui2.MenuFragment;
import app.ui2.SettingsFragment;
import host.PhoneCamera;
import host.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void ledBlinkIsSentToPanAndKeptAfterARestart() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // Tilt's count of command 0x07 is taken before the change, so the test can show that the
        // LED choice is sent to pan only.
        int tiltToggles = count(app.device('T'), 0x07);
        app.click(R.id.header_setting);
        app.click(R.id.relative_layout_led_blink);
        // Picks the second entry of the latest list dialog; the checks below expect the row to
        // read "Off" and the last 0x07 packet to pan to carry no value under tag 25.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        app.idle(500);
        assertEquals("Off", ((TextView) app.activity.findViewById(R.id.textViewLedBlinkValue)).getText().toString());
        assertNull(last(app.device('P'), 0x07).value(25));
        assertEquals(tiltToggles, count(app.device('T'), 0x07));

        // Pan's count is taken before the restart so the test can show that reaching the menu
        // again sends the stored choice exactly once more, still without tag 25.
        int panToggles = count(app.device('P'), 0x07);
        app.activity.finish();
        app.toMenu('P', 'T');
        assertEquals(panToggles + 1, count(app.device('P'), 0x07));
        assertNull(last(app.device('P'), 0x07).value(25));
        app.click(R.id.header_setting);
        // The settings row must read the kept choice back after the restart, not fall back to a
        // default.
        assertEquals("Off", ((TextView) app.activity.findViewById(R.id.textViewLedBlinkValue)).getText().toString());
    }

    @Test
    public void linksAndFirmwareRowAndBackToTheRememberedScreen() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // Opening the first menu tile before settings makes it the screen that header_back must
        // return to, a BasicTimelapseFragment, rather than the menu.
        app.click(R.id.include_item1);
        app.click(R.id.header_setting);
        assertTrue(app.screen() instanceof SettingsFragment);
        // The debug row exists in the layout but must not be visible here.
        assertFalse(app.activity.findViewById(R.id.relative_layout_debug).isShown());

        app.click(R.id.relative_layout_buy_now);
        // getNextStartedActivity removes intents in start order, so each link is checked right
        // after its own click.
        Intent shop = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://www.vendor.example/shop/", shop.getDataString());
        app.click(R.id.rl_user_manual);
        assertEquals("https://www.vendor.example/pages/user-manual", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // With no stored login, firmware update opens LoginFragment; back from there must land on
        // settings, and back from settings on the remembered mode screen.
        app.click(R.id.rl_firmware_update);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof LoginFragment);
        app.activity.onBackPressed();
        app.idle(500);
        assertTrue(app.screen() instanceof SettingsFragment);
        app.click(R.id.header_back);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof BasicTimelapseFragment);
    }

    @Test
    public void backFromSettingsOpenedOnLearnMotionGoesToTheMenu() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item1);
        // Settings is opened from the learn-motion screen here, and the test expects header_back
        // to reach the menu.
        app.click(R.id.iv_learnmotion);
        app.click(R.id.header_setting);
        app.click(R.id.header_back);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof MenuFragment);
    }

    @Test
    public void logoutClearsTheStoredLogin() {
        AppDriver app = new AppDriver();
        // The login is stored before toMenu so the settings row is built with it; the row shows
        // the logout text followed by the address in brackets.
        MyApp.getInstance().settingsStore.setString("LOGGED_IN_AS", "ann@example.com");
        app.toMenu('P', 'T');
        app.click(R.id.header_setting);
        app.text(app.activity.getString(R.string.logout) + " (ann@example.com)");

        app.click(R.id.relative_layout_logout);
        // Confirming with the positive button removes the key, keeps the user on settings, hides
        // the logout row and makes firmware update ask for a login again.
        app.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(MyApp.getInstance().settingsStore.getString("LOGGED_IN_AS", null));
        assertTrue(app.screen() instanceof SettingsFragment);
        assertFalse(app.activity.findViewById(R.id.relative_layout_logout).isShown());
        app.click(R.id.rl_firmware_update);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof LoginFragment);
    }

    @Test
    public void feedbackWithAPictureGoesOutAsAMail() throws Exception {
        AppDriver app = new AppDriver();
        // The camera and the gallery picture are put in place before the menu is reached, so both
        // exist when the feedback screen is used.
        PhoneCamera.install(RuntimeEnvironment.getApplication());
        Uri picture = galleryPicture();
        app.toMenu('P', 'T');
        app.click(R.id.header_setting);
        app.click(R.id.rl_feedback);
        assertTrue(app.screen() instanceof FeedbackFragment);
        ((EditText) app.activity.findViewById(R.id.etMessage)).setText("The tilt squeaks");

        app.click(R.id.llAdditional);
        // This attachment dialog is an androidx AlertDialog, so it is fetched through
        // ShadowDialog; item 1 starts an intent whose EXTRA_INTENT holds the ACTION_PICK request.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answering the pick with the media-store Uri attaches the picture; idle lets the fragment
        // handle the result before sending.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        app.idle(300);

        app.click(R.id.btnSend);
        // The send starts a chooser whose EXTRA_INTENT is the ACTION_SEND mail. Its text begins
        // with the typed message and a newline and includes "1.16", and the gallery Uri is passed
        // on unchanged as the stream.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The tilt squeaks\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.16"));
        assertEquals(picture, mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // A camera picture goes out as a content Uri that the mail app can read.
        app.click(R.id.llAdditional);
        // Item 0 is the camera; its result carries only an 8x8 bitmap under "data", so the
        // attached Uri must point at bytes the app wrote itself.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        Bundle photo = new Bundle();
        photo.putParcelable("data", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(photo));
        app.idle(300);
        app.click(R.id.btnSend);
        mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = app.activity.getContentResolver().openInputStream(attached)) {
            // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the stream
            // opened through the content resolver is a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void spokenPhraseOpensItsScreenOrSaysNotFound() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // A phrase that matches no screen shows a "not found:" toast and leaves the menu in place;
        // "Turntable" opens TurntableFragment.
        say(app, "panorama mode");
        assertEquals("not found: panorama mode", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof MenuFragment);
        say(app, "Turntable");
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof TurntableFragment);
    }

    /** Taps the header mic and answers the recognizer's request with the phrase, as the phone's recognizer does. */
    private static void say(AppDriver app, String phrase) {
        app.click(R.id.header_mic);
        // The mic click must start a speech-recognition request; it is taken from the shadow so
        // the reply can be matched to it.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // EXTRA_RESULTS holds an ArrayList with the single phrase, and idle(500) gives the app
        // time to switch screens before the caller checks.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(phrase)));
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, result);
        app.idle(500);
    }

    /** A JPEG in the phone's gallery (media store). */
    private static Uri galleryPicture() throws Exception {
        // The row is inserted first so the media store assigns a file path, which is read back
        // from the DATA column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "squeak.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            path = row.getString(0);
        }
        // A 400x300 bitmap compressed at quality 90 is written to that path, so the returned Uri
        // opens real JPEG bytes.
        try (OutputStream out = new FileOutputStream(path)) {
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    private static int count(StandInDevice device, int command) {
        // Counts every packet with the given command in the device's received list; taken before
        // and after an action, it measures how many were sent.
        int n = 0;
        for (StandInDevice.Packet p : device.received) if (p.command == command) n++;
        return n;
    }

    private static StandInDevice.Packet last(StandInDevice device, int command) {
        // The latest match wins. When there is none, the test fails with the device's whole
        // received list, so callers never get null.
        StandInDevice.Packet last = null;
        for (StandInDevice.Packet p : device.received) if (p.command == command) last = p;
        assertTrue("no command " + command + " in " + device.received, last != null);
        return last;
    }

    @Test
    public void debugButtonsWithNoDeviceInTheSetupDoNothing() {
        // start() leaves no device in the setup, which is the case under test.
        AppDriver app = new AppDriver().start();
        // Nothing in the app shows the debug row; the screen is opened as the row would.
        app.screen().navigateTo(new DebugFragment());
        app.idle(500);
        // Each button is clicked in turn; the test passes when none of them throws and the screen
        // stays the DebugFragment.
        for (int id : new int[] {R.id.btn_disconnect, R.id.btn_reconnect, R.id.btn_sync, R.id.btn_sync_log,
                R.id.btn_movetostep_minus, R.id.btn_movetostep_plus, R.id.btn_basic_video}) {
            app.click(id);
        }
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof DebugFragment);
    }
}
