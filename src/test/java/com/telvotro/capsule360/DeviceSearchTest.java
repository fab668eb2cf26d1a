package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    @Test
    public void connectedPanAndTiltShowTheirBatteryInTheHeader() {
        AppDriver app = new AppDriver();
        app.device('P').battery = 55;
        app.device('T').battery = 70;
        app.toMenu('P', 'T');

        View status = app.activity.findViewById(R.id.header_connection_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("55%", ((TextView) status.findViewById(R.id.tv_pan_battery_percente)).getText().toString());
        assertEquals("70%", ((TextView) status.findViewById(R.id.tv_tilt_battery_percente)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.ll_slide).getVisibility());
    }
}
