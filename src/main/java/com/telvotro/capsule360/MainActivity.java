/*
 * Hosts the app's single screen: a header with back, disconnect, settings and microphone buttons
 * above a fragment container driven by a FragmentStack. onCreate registers the activity on the
 * application object, builds the stack and the speech input, wires the header buttons, and shows
 * either a new device search screen or the fragment kept from the previous instance. Activity
 * results and permission results are passed to the current fragment, and activity results also go
 * to the speech input. updateConnectionStatus draws pan, tilt and slide connection and battery
 * state into the header and into any status circles inside the current fragment.
 */
package com.telvotro.capsule360;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ble.CapsuleBleDevice;
import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FaceTrackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.RemoteControlFragment;
import app.capture.TurntableFragment;
import app.ui.FragmentStack;
import app.ui.SpeechInput;
import app.ui.UiUtils;
import app.ui2.BaseFragment;
import app.ui2.SearchDevicesFragment;
import app.ui2.SettingsFragment;

import java.util.ArrayList;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class MainActivity extends AppCompatActivity {


    /**
     * Owns the fragments shown in the fragment container; every screen change in this class goes
     * through showFragment or resumeCurrent.
     */
    public FragmentStack<BaseFragment> fragmentStack;
    /**
     * Static, so it outlives this activity instance; written in onSaveInstanceState and read in
     * onCreate only when a saved state bundle is present.
     */
    private static BaseFragment savedFragment;
    private SpeechInput speechInput;


    /**
     * Routing through onBackPressed makes the header button behave the same as the system back
     * key.
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The Runnable given to the dialog replaces the current screen with a new device search
     * fragment; nothing in this method disconnects devices itself.
     */
    private void onDisconnectClick(View view) {
        UiUtils.showAlertDialog(this, null, getString(R.string.are_you_sure_you_want_to_disconnect), getString(R.string.disconnect), null, getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
                fragmentStack.showFragment(SearchDevicesFragment.newInstance());
            }
        }, null, null, true);
    }

    /**
     * Does nothing while the current fragment locks navigation; otherwise that fragment's class is
     * stored in SettingsFragment.returnFragmentClass before settings is shown.
     */
    private void onSettingsClick(View view) {

        BaseFragment baseFragment = fragmentStack.getCurrentFragment();
        if (baseFragment.isNavigationLocked()) return;
        SettingsFragment.returnFragmentClass = baseFragment.getClass();
        fragmentStack.showFragment(new SettingsFragment());
    }

    private void onMicClick(View view) {
        speechInput.startRecognition();
    }

    /**
     * Loading state is read from the overlay's visibility, so it always matches what setLoading
     * last set.
     */
    public boolean isLoading() {
        return findViewById(R.id.rl_loading).getVisibility() == View.VISIBLE;
    }

    public void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        findViewById(R.id.rl_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void onMenuCreated() {
        updateConnectionStatus();
    }

    /**
     * Connection circles are searched only inside the fragment container; either view may be
     * absent and is then skipped, and showDeviceStatus also skips views that are not visible.
     */
    public void updateConnectionStatus() {
        View headerStatus = findViewById(R.id.header_connection_status);
        View circles = findViewById(R.id.fragment_container).findViewById(R.id.connection_circles);
        if (headerStatus != null) {
            showDeviceStatus(headerStatus);
        }
        if (circles != null) {
            showDeviceStatus(circles);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed to the current fragment only when one exists, and to the speech input in every
        // case, so it sees every request code.
        Fragment frg = fragmentStack.getCurrentFragment();
        if (frg != null) frg.onActivityResult(requestCode, resultCode, data);
        speechInput.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finishing of the activity does not happen here; what
        // back does is left to resumeCurrent.
        fragmentStack.resumeCurrent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, so the fragments shown later in this method can reach the activity
        // through the application object.
        MyApp.getInstance().mainActivity = this;

        setContentView(R.layout.activity_main);


        View toggle = findViewById(R.id.header_toggle);
        View setting = findViewById(R.id.header_setting);
        View mic = findViewById(R.id.header_mic);

        findViewById(R.id.header_back).setOnClickListener(this::onBackClick);

        // The stack gets the click-prevent overlay and a single container id; before each change
        // it hides the soft keyboard if it is accepting input, and it does nothing after the stack
        // changes.
        fragmentStack = new FragmentStack<BaseFragment>(this, findViewById(R.id.rl_click_prevent), new ArrayList<Integer>(Collections.singletonList(R.id.fragment_container))) {
            @Override
            public void onBeforeChange() {
                if (UiUtils.isKeyboardAccepting(MainActivity.this)) {
                    UiUtils.hideKeyboard(MainActivity.this);
                }
            }

            @Override
            public void onStackChanged() {

            }
        };

        // Opens the capture mode named by the recognized phrase
        speechInput = new SpeechInput(this, null, new SpeechInput.SpeechResultListener() {
            @Override
            public void onResult(String input) {
                // Lowercasing lets any capitalization match the lowercase labels, but the whole
                // phrase must match exactly: "Basic Video" opens BasicVideoFragment, while "basic
                // video please" falls to the default branch and shows "not found: basic video
                // please".
                input = input.toLowerCase();
                switch (input) {
                    case "basic time lapse":
                        fragmentStack.showFragment(new BasicTimelapseFragment());
                        break;
                    case "bulb ramping time lapse":
                        fragmentStack.showFragment(new BulbRampingTimelapseFragment());
                        break;
                    case "long exposure time lapse":
                        fragmentStack.showFragment(new LongExposureTimelapseFragment());
                        break;
                    case "interval ramping time lapse":
                        fragmentStack.showFragment(new IntervalRampingTimelapseFragment());
                        break;
                    case "smartphone time lapse":
                        fragmentStack.showFragment(new BasicTimelapseSmartphoneFragment());
                        break;
                    case "basic video":
                        fragmentStack.showFragment(new BasicVideoFragment());
                        break;
                    case "follow me":
                        fragmentStack.showFragment(new FaceTrackingFragment());
                        break;
                    case "hdr time lapse":
                        fragmentStack.showFragment(new FragmentHdrTimeLapse());
                        break;
                    case "panorama":
                        fragmentStack.showFragment(new MultiRowPanoramaFragment());
                        break;
                    case "remote controlled video":
                        fragmentStack.showFragment(new RemoteControlFragment());
                        break;
                    case "turntable":
                        fragmentStack.showFragment(new TurntableFragment());
                        break;
                    default:
                        MyApp.getInstance().showMessage("not found: " + input);
                        break;
                }
            }
        });

        toggle.setOnClickListener(this::onDisconnectClick);

        setting.setOnClickListener(this::onSettingsClick);

        mic.setOnClickListener(this::onMicClick);


        // A fresh start shows a new search screen; the stored fragment object is shown again only
        // when both a saved bundle and savedFragment exist, as on recreation after a configuration
        // change.
        fragmentStack.showFragment(savedInstanceState == null || savedFragment == null ? SearchDevicesFragment.newInstance() : savedFragment);

        // Refreshed after the first fragment is shown, so status views in that fragment are
        // included.
        updateConnectionStatus();

        // Notification channels exist only from Android 8.0 (API 26), so the DFU channel is
        // created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment frg = fragmentStack.getCurrentFragment();
        // Permission results reach the current fragment only, and only when one exists.
        if (frg != null) frg.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a reference to the fragment object itself, which onCreate shows again on
        // recreation.
        savedFragment = fragmentStack.getCurrentFragment();
    }

    // Shows connection and battery state of the pan, tilt and slide devices
    public void showDeviceStatus(View layout) {
        // Hidden layouts are left untouched, so their rows keep their previous state.
        if (layout.getVisibility() != View.VISIBLE) return;
        LinearLayout ll_pan = layout.findViewById(R.id.ll_pan);
        LinearLayout ll_tilt = layout.findViewById(R.id.ll_tilt);
        LinearLayout ll_slide = layout.findViewById(R.id.ll_slide);



        // All rows start hidden and a row is shown only when a device with that axis is in the
        // list; with only pan and slide devices, the tilt row stays hidden.
        ll_pan.setVisibility(View.GONE);
        ll_tilt.setVisibility(View.GONE);
        ll_slide.setVisibility(View.GONE);


        TextView tv_pan = ll_pan.findViewById(R.id.tv_pan);
        TextView tv_tilt = ll_tilt.findViewById(R.id.tv_tilt);
        TextView tv_slide = ll_slide.findViewById(R.id.tv_slide);

        TextView tv_pan_level = ll_pan.findViewById(R.id.tv_pan_battery_percente);
        TextView tv_tilt_level = ll_tilt.findViewById(R.id.tv_tilt_battery_percente);
        TextView tv_slide_level = ll_slide.findViewById(R.id.tv_slide_battery_percente);

        ImageView iv_pan_level = ll_pan.findViewById(R.id.iv_pan_charging);
        ImageView iv_tilt_level = ll_tilt.findViewById(R.id.iv_tilt_charging);
        ImageView iv_slide_level = ll_slide.findViewById(R.id.iv_slide_charging);


        // Each device sets its row's circle from its own isConnected state, and if two devices
        // share an axis, the later one in the list decides it; battery details come from MyApp's
        // panDevice, tiltDevice and slideDevice fields, not from the loop variable.
        for (CapsuleBleDevice device : MyApp.getInstance().getDevices()) {
            if (device.getUserData().getAxis() == CapsuleCommands.MotionAxis.PAN) {
                tv_pan.setBackgroundResource(device.isConnected() ? R.drawable.circle_status_connected : R.drawable.circle_status_disconnected);
                // Charging state 1 or 2 shows the icon instead of the percentage text; only 2 sets
                // the full charging drawable, so state 1 keeps whatever drawable the image already
                // has, and any other value shows the percent text.
                if(MyApp.getInstance().panDevice.getUserData().getChargingStateValue(this).intValue()==1){
                    tv_pan_level.setVisibility(View.GONE);
                    iv_pan_level.setVisibility(View.VISIBLE);
                }else if(MyApp.getInstance().panDevice.getUserData().getChargingStateValue(this).intValue()==2){
                    tv_pan_level.setVisibility(View.GONE);
                    iv_pan_level.setVisibility(View.VISIBLE);
                    iv_pan_level.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_battery_charging_full_black_24dp));
                }else {
                    iv_pan_level.setVisibility(View.GONE);
                    tv_pan_level.setVisibility(View.VISIBLE);
                    tv_pan_level.setText(MyApp.getInstance().panDevice.getUserData().getPercentText(this));
                }
                ll_pan.setVisibility(View.VISIBLE);
            } else if (device.getUserData().getAxis() == CapsuleCommands.MotionAxis.TILT) {
                tv_tilt.setBackgroundResource(device.isConnected() ? R.drawable.circle_status_connected : R.drawable.circle_status_disconnected);
                // Same three-way choice as the pan row, read from tiltDevice.
                if(MyApp.getInstance().tiltDevice.getUserData().getChargingStateValue(this).intValue()==1){
                    tv_tilt_level.setVisibility(View.GONE);
                    iv_tilt_level.setVisibility(View.VISIBLE);
                } else if(MyApp.getInstance().tiltDevice.getUserData().getChargingStateValue(this).intValue()==2){
                    tv_tilt_level.setVisibility(View.GONE);
                    iv_tilt_level.setVisibility(View.VISIBLE);
                    iv_tilt_level.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_battery_charging_full_black_24dp));
                }else {
                    iv_tilt_level.setVisibility(View.GONE);
                    tv_tilt_level.setVisibility(View.VISIBLE);
                    tv_tilt_level.setText(MyApp.getInstance().tiltDevice.getUserData().getPercentText(this));
                }
                ll_tilt.setVisibility(View.VISIBLE);
            } else if (device.getUserData().getAxis() == CapsuleCommands.MotionAxis.SLIDE) {
                tv_slide.setBackgroundResource(device.isConnected() ? R.drawable.circle_status_connected : R.drawable.circle_status_disconnected);
                // Same three-way choice as the pan row, read from slideDevice.
                if(MyApp.getInstance().slideDevice.getUserData().getChargingStateValue(this).intValue()==1){
                    tv_slide_level.setVisibility(View.GONE);
                    iv_slide_level.setVisibility(View.VISIBLE);
                } else if(MyApp.getInstance().slideDevice.getUserData().getChargingStateValue(this).intValue()==2){
                    tv_slide_level.setVisibility(View.GONE);
                    iv_slide_level.setVisibility(View.VISIBLE);
                    iv_slide_level.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_battery_charging_full_black_24dp));
                }else {
                    iv_slide_level.setVisibility(View.GONE);
                    tv_slide_level.setVisibility(View.VISIBLE);
                    tv_slide_level.setText(MyApp.getInstance().slideDevice.getUserData().getPercentText(this));
                }
                ll_slide.setVisibility(View.VISIBLE);
            }
        }
    }
}
