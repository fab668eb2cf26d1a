/*
 * Robolectric tests of login, sign-up and device registration, run against a local ApiServer
 * started fresh for each test. Each test drives the app to the menu through AppDriver, answers a
 * dialog or fills a form, and then checks three things: the screen shown, the stored login, and
 * the server's account and device maps.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import app.auth.LoginFragment;
import app.auth.RegisterFragment;
import app.ui2.SettingsFragment;
import host.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        // The property is cleared after the server stops so that it does not linger among the
        // JVM's system properties into the next test.
        server.stop();
        System.clearProperty(ApiServer.BASE_URL_PROPERTY);
    }

    private void account(String email, String password) {
        // Seeds the server with an account the app can log in to, keyed by its email.
        Map<String, String> a = new HashMap<>();
        a.put("name", "Ada");
        a.put("email", email);
        a.put("password", password);
        server.accounts.put(email, a);
    }

    private static void type(AppDriver app, int id, String text) {
        ((EditText) app.activity.findViewById(id)).setText(text);
    }

    /** Menu's update offer without a login → login: a wrong password is refused, the right one logs in and registers the devices. */
    @Test
    public void loginFromTheMenuUpdateOffer() {
        account("ada@example.com", "secret");
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // One second lets the menu's checks finish and show the offer; button1 is the dialog's
        // positive button.
        app.idle(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(android.R.id.button1).performClick();
        app.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof LoginFragment);

        type(app, R.id.edittext_email, "ada@example.com");
        type(app, R.id.edittext_password, "wrong");
        app.click(R.id.btn_login);
        app.idle(500);
        assertEquals("Password is wrong", ShadowToast.getTextOfLatestToast());
        // A refused password leaves the login screen in place, with focus back on the password
        // field.
        assertTrue(app.activity.findViewById(R.id.edittext_password).isFocused());

        type(app, R.id.edittext_password, "secret");
        app.click(R.id.btn_login);
        // A longer wait, because the login answer is followed by registering both connected
        // devices.
        app.idle(1500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SettingsFragment);
        assertEquals("ada@example.com", MyApp.getInstance().settingsStore.getString("LOGGED_IN_AS", null));
        assertEquals("ada@example.com", server.devices.get("00001001").get("email"));
        assertEquals("ada@example.com", server.devices.get("00001002").get("email"));
    }

    /** Menu's register offer for an unregistered device → sign-up with a picked country: the account is made and the devices are registered to it. */
    @Test
    public void registerFromTheMenuRegisterOffer() {
        AppDriver app = new AppDriver();
        app.device('P').version = "1.17";
        app.device('T').version = "1.17";
        app.toMenu('P', 'T');
        app.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle(500);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof RegisterFragment);

        app.click(R.id.textview_country);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        int germany = 0;
        while (!"Germany".equals(String.valueOf(list.getAdapter().getItem(germany)))) germany++;
        Shadows.shadowOf(picker).clickOnItem(germany);
        app.idle(200);
        // The form shows the picked country as its code, while the server receives the full name,
        // as checked below.
        app.text("Country: DE");
        type(app, R.id.edittext_name, "Ada");
        type(app, R.id.edittext_surname, "Lovelace");
        type(app, R.id.edittext_email, "ada@example.com");
        type(app, R.id.edittext_password, "secret");
        app.click(R.id.btn_register);
        app.idle(1500);

        assertTrue(String.valueOf(app.screen()), app.screen() instanceof SettingsFragment);
        assertEquals("Germany", server.accounts.get("ada@example.com").get("country"));
        assertEquals("ada@example.com", MyApp.getInstance().settingsStore.getString("LOGGED_IN_AS", null));
        // Devices registered right after sign-up carry the event registerScreen.
        assertEquals("registerScreen", server.devices.get("00001001").get("event"));
        assertEquals("ada@example.com", server.devices.get("00001002").get("email"));
    }

    /** A stored login: connecting reports the user and phone to the server, and the menu registers the devices to that user (one owned by another account is taken over). */
    @Test
    public void storedLoginReportsAndRegistersTheDevices() {
        account("ada@example.com", "secret");
        Map<String, String> other = new HashMap<>();
        other.put("email", "bob@example.com");
        // This device starts out owned by another account, to show that registering takes it over.
        server.devices.put("00001001", other);
        // A stored login skips the login screen and makes connecting report the user and phone.
        MyApp.getInstance().settingsStore.setString("LOGGED_IN_AS", "ada@example.com");
        AppDriver app = new AppDriver();
        app.device('P').version = "1.17";
        app.device('T').version = "1.17";
        app.toMenu('P', 'T');
        app.idle(1000);

        // The first report the server received; its osVersion must be the phone's Android release
        // string.
        Map<String, String> report = server.reports.get(0);
        assertEquals("ada@example.com", report.get("email"));
        assertEquals(android.os.Build.VERSION.RELEASE, report.get("osVersion"));
        assertEquals("ada@example.com", server.devices.get("00001001").get("email"));
        // Devices registered under a stored login carry the event alreadyLoggedin.
        assertEquals("alreadyLoggedin", server.devices.get("00001002").get("event"));
        // Firmware 1.17 arrives as the decimal text 117.
        assertEquals("117", server.devices.get("00001002").get("versionCode"));
    }

    /** With the server down, login shows the internet error and stays on the login screen. */
    @Test
    public void loginWithTheServerDownShowsTheInternetError() {
        // Stopping the server before the app starts makes every request fail.
        server.stop();
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // Without a stored login, the settings screen's firmware update row leads to the login
        // screen.
        app.click(R.id.header_setting);
        app.click(R.id.rl_firmware_update);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof LoginFragment);
        type(app, R.id.edittext_email, "ada@example.com");
        type(app, R.id.edittext_password, "secret");
        app.click(R.id.btn_login);
        app.idle(500);
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof LoginFragment);
    }
}
