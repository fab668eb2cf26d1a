/*
 * An activity that finishes inside onCreate, so starting it shows nothing and closes at once.
 */
package com.telvotro.capsule360.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        finish();
    }
}
