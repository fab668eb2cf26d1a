package com.telvotro.capsule360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import app.analytics.Analytics;
import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.FaceTrackingFragment;
import app.capture.FocusStackingFragment;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.StarTrackerFragment;
import app.modes.ui.SliderView;
import app.ui.AppUtils;
import app.ui2.AutoSetupFragment2;
import app.ui2.BaseFragment;
import app.ui2.FreeModeFragment;
import app.ui2.FreeModeSmartphoneFragment;
import app.ui2.MenuFragment;
import app.ui2.SearchDevicesFragment;
import app.ui2.SettingsFragment;
import app.ui2.TurntableSmartphoneFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import network.ApiClient;
import host.PhoneHost;
import host.StandInDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does, from its start, with the stand-in phone and devices. */
public class AppDriver {
    public final PhoneHost phone;
    /**
     * Both stay null until start runs.
     */
    public MainActivity activity;
    public org.robolectric.android.controller.ActivityController<MainActivity> controller;

    public AppDriver() {
        newProcess();
        phone = new PhoneHost(RuntimeEnvironment.getApplication()).withPanTiltSlide();
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next in the same JVM; a phone
     * starts each app run as a new process, with them as they are declared. Puts back every static
     * app state that the tests change.
     */
    public static void newProcess() {
        // Runs first, so connections left by an earlier test are dropped before any flag is reset.
        SearchDevicesFragment.disconnectAll();
        ReflectionHelpers.setStaticField(SearchDevicesFragment.class, "splashShown", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "savedFragment", null);
        MyApp.frontCamera = false;
        SettingsFragment.returnFragmentClass = null;
        BasicTimelapseFragment.smartphoneMode = false;
        IntervalRampingTimelapseFragment.smartphoneMode = false;
        BasicVideoFragment.smartphoneMode = false;
        FreeModeFragment.freeModeEnabled = false;
        // The only flag here that is reset to true.
        MultiRowPanoramaFragment.panoramaEnabled = true;
        StarTrackerFragment.returningFromManual = false;
        FocusStackingFragment.learnMotionActive = false;
        FaceTrackingFragment.frameSize = null;
        SliderView.touchEnabled = true;
        ReflectionHelpers.setStaticField(BasicTimelapseSmartphoneFragment.class, "frontCamera", false);
        ReflectionHelpers.setStaticField(BasicVideoSmartphoneFragment.class, "frontFacing", false);
        ReflectionHelpers.setStaticField(IntervalRampingTimelapseSmartphoneFragment.class, "frontFacing", false);
        ReflectionHelpers.setStaticField(FreeModeSmartphoneFragment.class, "frontFacing", false);
        ReflectionHelpers.setStaticField(TurntableSmartphoneFragment.class, "frontFacing", false);
        CapsuleCommands.panStartStep = 0;
        CapsuleCommands.tiltStartStep = 0;
        CapsuleCommands.slideStartStep = 0;
        CapsuleCommands.stepToStop = 0;
        Analytics.INSTANCE.setEnabled(false);
        Analytics.INSTANCE.setPending(false);
        // Clearing both makes the next getService call build a service for whatever base URL the
        // current test sets.
        ReflectionHelpers.setStaticField(ApiClient.class, "service", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "serviceBaseUrl", null);
        // getStaticField returns the live map, so clear empties the app's own watchers map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AppUtils.class, "watchers").clear();
        FirebaseAnalytics.clearLoggedEvents();
    }

    /** Starts the app and waits until the search screen has scanned and listed the devices. */
    public AppDriver start() {
        // setup drives the activity through create, start and resume, so it is shown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Gives the search screen three seconds before the listing is polled.
        idle(3000);
        // Every stand-in in range is listed once it has answered its device info.
        until(() -> {
            for (StandInDevice d : phone.devices) {
                if (findText(activity.getWindow().getDecorView(), d.address) == null) return false;
            }
            return true;
        }, 15000);
        return this;
    }

    /** Lets the app and the devices run for the given time: the main looper's clock and the wall clock move together. */
    public void idle(long millis) {
        // Works in 20 ms steps, each a real sleep followed by the same looper advance. idle(500)
        // is 25 steps, and a length that is not a multiple of 20 rounds up, so idle(30) runs 40
        // ms.
        for (long t = 0; t < millis; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as an unchecked exception.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets the app run until the condition holds, at most maxMillis; says whether it held. */
    public boolean until(java.util.function.BooleanSupplier condition, long maxMillis) {
        // Polls in 100 ms idles: maxMillis 15000 allows at most 150 of them, and a condition that
        // is already true skips idling entirely. The final check reports the state after the last
        // idle.
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) idle(100);
        return condition.getAsBoolean();
    }

    public BaseFragment screen() {
        return activity.fragmentStack.getCurrentFragment();
    }

    /**
     * Shows the current screen as the system makes it again after the app's process was ended: a
     * new instance of its class with a copy of its arguments and its saved state.
     */
    public BaseFragment recreateScreen() throws Exception {
        BaseFragment shown = screen();
        // newInstance needs a public no-argument constructor, as the system also requires when it
        // recreates a fragment.
        BaseFragment again = shown.getClass().newInstance();
        // The arguments are copied into a new Bundle, so the two instances share no argument map.
        again.setArguments(shown.getArguments() == null ? null : new android.os.Bundle(shown.getArguments()));
        again.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(shown));
        activity.fragmentStack.showFragment(again);
        idle(500);
        return again;
    }

    public StandInDevice device(char orientation) {
        for (StandInDevice d : phone.devices) if (d.orientation == orientation) return d;
        throw new IllegalArgumentException("no stand-in " + orientation);
    }

    public void click(View view) {
        // isShown requires the view and all its ancestors to be visible and attached; a missing id
        // passes null here and fails with a NullPointerException.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        // Each click idles 500 ms so its effects land before the next step.
        idle(500);
    }

    public void click(int id) {
        click(activity.findViewById(id));
    }

    /** The first shown view whose text starts with the given one. */
    public View text(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        assertTrue("no text on screen: " + text + " in " + texts(activity.getWindow().getDecorView()), v != null);
        return v;
    }

    /**
     * Builds the failure message for text: the shown TextView texts in depth-first order, each
     * ending in |, with hidden subtrees left out.
     */
    private static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        // Depth-first, and the first match wins; buttons are TextViews too, so a button label can
        // match.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** On the search screen: checks the listed devices of these axes ('P', 'T', 'S') and connects. */
    public void connect(char... axes) {
        for (char axis : axes) {
            String address = device(axis).address;
            View row = text(address);
            // Climbs from the address text to the nearest ancestor row that holds the checkbox.
            while (!(row instanceof ViewGroup) || ((ViewGroup) row).findViewById(R.id.cb) == null) {
                row = (View) row.getParent();
            }
            CheckBox box = row.findViewById(R.id.cb);
            // performClick toggles, so only an unchecked box is clicked and a repeated connect
            // leaves it checked.
            if (!box.isChecked()) box.performClick();
        }
        click(R.id.btn_connect_devices);
        // Allows up to 15 s for the connection to move the app off the search screen.
        until(() -> !(screen() instanceof app.ui2.SearchDevicesFragment), 15000);
        idle(500);
    }

    /** From the start: connects these axes and takes the setup result to the menu. */
    public AppDriver toMenu(char... axes) {
        start();
        connect(axes);
        // Connecting must land on the setup screen, whose connect button leads on to the menu.
        assertTrue(String.valueOf(screen()), screen() instanceof AutoSetupFragment2);
        click(R.id.btn_connect);
        // The wait's result is not used; the assertion below reports a missing menu.
        until(() -> screen() instanceof MenuFragment, 5000);
        idle(500);
        assertTrue(String.valueOf(screen()), screen() instanceof MenuFragment);
        return this;
    }
}
