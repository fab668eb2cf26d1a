/*
 * Checks the state right after launch: the fonts are loaded, and the search screen is on top with
 * its header and device list.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui2.SearchDevicesFragment;
import host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsOnTheDeviceSearchScreen() {
        // Resets statics and creates a PhoneHost directly, without the withPanTiltSlide call that
        // AppDriver makes.
        AppDriver.newProcess();
        new PhoneHost(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances only the looper's clock by three seconds, with no real sleep, unlike
        // AppDriver.idle.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        assertNotNull(MyApp.getInstance().gothamBookFont);
        assertTrue(activity.fragmentStack.getCurrentFragment() instanceof SearchDevicesFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertNotNull(activity.findViewById(R.id.exp_list));
    }
}
