package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;


import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.ble.CapsuleBleDevice;
import app.devicelist.DeviceListAdapter;
import app.ui2.SearchDevicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    @Test
    public void connectedPanAndTiltShowTheirBatteryInTheHeader() {
        AppDriver app = new AppDriver();
        // Battery levels are set before toMenu so the app reads them on connect; 55 and 70 must
        // then appear in the header as "55%" and "70%".
        app.device('P').battery = 55;
        app.device('T').battery = 70;
        app.toMenu('P', 'T');

        View status = app.activity.findViewById(R.id.header_connection_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("55%", ((TextView) status.findViewById(R.id.tv_pan_battery_percente)).getText().toString());
        assertEquals("70%", ((TextView) status.findViewById(R.id.tv_tilt_battery_percente)).getText().toString());
        // With only pan and tilt connected, the ll_slide part of the header must stay GONE.
        assertEquals(View.GONE, status.findViewById(R.id.ll_slide).getVisibility());
    }

    @Test
    public void lowBatteryDialogComesOncePerDevice() {
        AppDriver app = new AppDriver();
        // A level of 8 is expected to raise the PAN low-battery dialog.
        app.device('P').battery = 8;
        app.start();
        // Waits up to 8000 ms for the header's refresh button to be shown, so the click below
        // lands on a live header.
        app.until(() -> app.activity.findViewById(R.id.header_refresh).isShown(), 8000);
        app.click(R.id.header_refresh);
        app.idle(4000);
        // At least two 0x1B packets prove the battery was read again after the refresh, so the
        // single dialog counted below is not just a single read.
        assertTrue(app.device('P').received.stream().filter(p -> p.command == 0x1B).count() >= 2);

        int shown = 0;
        // Counts every dialog shown during the test with exactly this message, so a repeat warning
        // for the same device would make the count 2.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "The PAN device battery is low.".equals(
                    String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))) shown++;
        }
        assertEquals(1, shown);
    }

    @Test
    public void bluetoothOffAndRefusedShowsTheMessageInsteadOfScanning() {
        AppDriver app = new AppDriver();
        // The adapter is disabled before start, so the app must ask to enable Bluetooth instead of
        // scanning.
        Shadows.shadowOf(app.phone.adapter).setEnabled(false);
        app.start();
        Intent request = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Returning RESULT_CANCELED to the enable request stands for the user refusing.
        Shadows.shadowOf(app.activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        app.idle(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.bluetooth_alert_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // An empty packet list on P shows the app never reached the device.
        assertTrue(app.device('P').received.isEmpty());
    }

    @Test
    public void headerDisconnectReturnsToSearchAndALostDeviceShowsDisconnected() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        // The second of idle lets the app notice the lost link before the header is checked.
        app.device('T').powerOff();
        app.idle(1000);
        View tilt = app.activity.findViewById(R.id.header_connection_status).findViewById(R.id.tv_tilt);
        // getCreatedFromResId tells which drawable the tilt indicator was built from.
        assertEquals(R.drawable.circle_status_disconnected, Shadows.shadowOf(tilt.getBackground()).getCreatedFromResId());
        assertTrue(!MyApp.getInstance().tiltDevice.getUserData().timeSync.isStarted());

        app.click(R.id.header_toggle);
        // Confirms the disconnect through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(500);
        assertTrue(app.screen() instanceof SearchDevicesFragment);
    }

    /** The list hands the row of a running capsule of the pan alone to a capsule of pan and tilt: it shows that capsule's axes. */
    @Test
    public void aRunningCapsuleRowReusedForAnotherCapsuleShowsItsAxes() {
        // Leaves the menu the same way as the test above, so the search list and its adapter
        // exist.
        AppDriver app = new AppDriver().toMenu('P', 'T');
        CapsuleBleDevice pan = MyApp.getInstance().panDevice, tilt = MyApp.getInstance().tiltDevice;
        app.click(R.id.header_toggle);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(500);
        ExpandableListView list = app.activity.findViewById(R.id.exp_list);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getExpandableListAdapter();
        // The adapter reads groupId and groupMemberInfo to choose the axis icons; with tilt's
        // member info of 3, iv_device1 and iv_device2 must show and iv_device3 must not.
        pan.getUserData().groupId = 1;
        pan.getUserData().groupMemberInfo = 1;
        tilt.getUserData().groupId = 2;
        tilt.getUserData().groupMemberInfo = 3;
        adapter.clear();
        adapter.addDevice(pan, true);
        // A null convertView makes the adapter inflate a fresh row for the pan capsule.
        View row = adapter.getChildView(0, 0, false, null, list);
        adapter.clear();
        adapter.addDevice(tilt, true);
        // Passing the old row as convertView makes the adapter rebind that recycled view, so the
        // checks below fail if it keeps the pan capsule's icon visibility.
        row = adapter.getChildView(0, 0, false, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_device1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_device2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_device3).getVisibility());
    }
}
