/*
 * Firmware update service built on the DFU library's base service. It supplies only the activity
 * its notification opens and a fixed non-debug setting.
 */
package com.telvotro.capsule360.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the DFU notification opens an activity that finishes at once.
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
