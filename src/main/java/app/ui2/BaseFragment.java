/*
 * Serves as the common parent for the app's screens: it implements each BLE callback as an empty
 * method so a subclass overrides only the events it needs, and it wraps the header bar that lives
 * in the main activity rather than in each fragment. Because those header views are shared,
 * onCreateView hides all of them first and a subclass shows the pieces it wants after calling
 * super. Messages, settings reads, permission checks, command sending and navigation all go
 * through the app singleton and its main activity.
 */
package app.ui2;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.BleListener;
import app.ble.CapsuleBleDevice;
import app.gatt.GattNotification;
import app.ui.FragmentStack;
import app.ui.PermissionUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BaseFragment extends FragmentStack.StackedFragment implements BleListener {

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment; subclasses use it to schedule repeated steps while a button is held.
     */
    protected final Handler handler = new Handler();

    /** The shortest wait between two repeats of a held step button. */
    protected static final long MIN_REPEAT_DELAY_MILLIS = 20;

    /**
     * Hides each activity-level header piece listed here, so a newly created screen does not keep
     * icons that a previous fragment turned on.
     */
    private void hideHeaderViews() {
        getMainActivity().findViewById(R.id.header).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_back).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_title).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_refresh).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_stop_search).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_toggle).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_360).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_setting).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_close).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_done).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_mic).setVisibility(View.GONE);
        getMainActivity().findViewById(R.id.header_connection_status).setVisibility(View.GONE);
    }

    protected void initHeader() {
        hideHeaderViews();
    }

    protected void updateHeader() {
        showBackHeader();
        showHeader();
    }

    /**
     * Short-circuits: when the storage check fails it has already shown its own message, and
     * checkAllReady is not consulted.
     */
    public boolean canStartCapture() {
        return checkStoragePermission() && getApp().checkAllReady();
    }

    void showHeaderMic() {
        getMainActivity().findViewById(R.id.header_mic).setVisibility(View.VISIBLE);
    }
    protected void showHeaderSetting() { getMainActivity().findViewById(R.id.header_setting).setVisibility(View.VISIBLE); }
    /**
     * Also makes the title visible, so callers need not show it again after hideHeaderViews has
     * hidden it.
     */
    protected void setHeaderTitle(String title) {
        TextView tv = getMainActivity().findViewById(R.id.header_title);
        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
    }
    void showHeaderToggle() {
        getMainActivity().findViewById(R.id.header_toggle).setVisibility(View.VISIBLE);
    }
    // Helper to show/hide the refresh icon in the header.
    void setHeaderRefreshVisible(boolean visible) {
        getMainActivity().findViewById(R.id.header_refresh).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }
    // helper to show/hide the “stop search” icon
    void setHeaderStopSearchVisible(boolean visible) {
        getMainActivity().findViewById(R.id.header_stop_search).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }
    protected void showInternetError() {
        showMessageRes(R.string.internet_connection_error);
    }
    protected void showMessageRes(int resId) {
        getApp().showResourceMessage(resId);
    }
    public void showFormattedMessageRes(int resId, Object... args) {
        getApp().showFormattedMessage(resId, args);
    }
    protected void showMessage(String message) {
        getApp().showMessage(message);
    }

    /**
     * The BLE callbacks from here down to onCharacteristicNotified do nothing in this class; a
     * subclass overrides only the events it reacts to.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }

    @Override
    public void onScanResult(ScanResult result) {
    }

    @Override
    public void onScanFinished(List<ScanResult> results) {
    }

    @Override
    public void onDeviceConnected(CapsuleBleDevice device) {
    }

    @Override
    public void onDeviceFailed(CapsuleBleDevice device) {
    }

    @Override
    public void onDeviceDisconnected(CapsuleBleDevice device) {
    }

    @Override
    public void onCharacteristicNotified(CapsuleBleDevice device, GattNotification notification) {
    }

    /**
     * Empty hooks, like reload and onHidden below, left for subclasses to fill in.
     */
    public void onJobStarted(CapsuleBleDevice device) {
    }

    public void onJobCompleted(CapsuleBleDevice device) {
    }

    public void reload() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the subclass's own header calls, which is why those calls must come after
        // super.onCreateView or they are undone here.
        hideHeaderViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Goes back in the fragment stack unless navigation is locked.
     */
    @Override
    public void onShown() {
        if (isNavigationLocked()) return;
        // With isNavigationLocked returning false in this class, the base version always pops;
        // PanoramaSettingsFragment overrides onShown to move forward instead.
        getMainActivity().fragmentStack.popFragment();
    }

    /**
     * Subclasses can return true to keep onShown from popping the stack.
     */
    public boolean isNavigationLocked() {
        return false;
    }

    public boolean checkCameraPermission() {
        // Returns false and shows the camera message whenever the helper reports the permission is
        // not held; callers should stop on false.
        if (!PermissionUtils.ensureCameraPermission(getMainActivity())) {
            showMessageRes(R.string.camera_permission_needed);
            return false;
        }
        return true;
    }

    /**
     * Storage permission is only checked below API 29.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < 29) {
            if (!PermissionUtils.ensureStoragePermission(getMainActivity())) {
                showMessageRes(R.string.storage_permission_needed);
                return false;
            }
        }
        return true;
    }

    public void registerCallbacks() {
        // Detaching and then attaching in two commits tears down and rebuilds this fragment's
        // view, so onCreateView and its header setup run again; both commits are queued
        // asynchronously and run in this order.
        getMainActivity().getSupportFragmentManager().beginTransaction().detach(this).commit();
        getMainActivity().getSupportFragmentManager().beginTransaction().attach(this).commit();
    }

    public MyApp getApp() {
        return MyApp.getInstance();
    }

    public MainActivity getMainActivity() {
        return getApp().mainActivity;
    }

    public int getHdrIntervalMillis() {
        // Read from the settings store under this key, falling back to
        // CapsuleCommands.defaultExposure when nothing is stored.
        return getApp().settingsStore.getInt("SETTINGS_HDR_INTERVAL_MILLIS", CapsuleCommands.defaultExposure);
    }

    protected String getLedBlinkStatus() {
        return getApp().settingsStore.getString("SETTINGS_LED_BLINK_STATUS", "On");
    }
    protected int getPulseLengthMillis() {
        return getApp().settingsStore.getInt("SETTINGS_PULSE_LENGTH_MILLIS", CapsuleCommands.defaultInterval);
    }
    protected CapsuleCommands.ExposureMode getVideoFinishType() {
        // The stored int is an index into ExposureMode.values(), so reordering that enum changes
        // what saved settings mean, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        int i = getApp().settingsStore.getInt("SETTINGS_VIDEO_FINISH_TYPE_INDEX", CapsuleCommands.defaultExposureMode);
        return CapsuleCommands.ExposureMode.values()[i];
    }
    protected int getVideoQualityIndex() {
        return getApp().settingsStore.getInt("SETTINGS_VIDEO_QUALITY_INDEX_2", 1);
    }
    public void onResponseReceived(CapsuleBleDevice device) {
        // Clears the device's decoder after a response so the next one is decoded from a fresh
        // state; an override that does not call super leaves it unreset.
        device.getUserData().responseDecoder.reset();
    }

    public void navigateTo(BaseFragment frag) {
        getMainActivity().fragmentStack.showFragment(frag);
    }

    public void sendCommand(CapsuleBleDevice device, byte[] command) {
        getApp().sendData(device, command);
    }


    void setRefreshClickListener(Runnable callback) {
        // The header button is shared by all fragments, so each call replaces the previous
        // listener and the most recent caller receives the clicks.
        View refreshButton = getMainActivity().findViewById(R.id.header_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.run();
            }
        });
    }
    void setSliderLengthClickListener(Runnable callback) {
        View btn = getMainActivity().findViewById(R.id.header_slider_set_length);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.run();
            }
        });
    }

    protected void showHeader() {
        getMainActivity().findViewById(R.id.header).setVisibility(View.VISIBLE);
    }
    void show360Header() {
        getMainActivity().findViewById(R.id.header_360).setVisibility(View.VISIBLE);
    }
    protected void showBackHeader() {
        getMainActivity().findViewById(R.id.header_back).setVisibility(View.VISIBLE);
    }

    protected void showConnectionStatus() {
        getMainActivity().findViewById(R.id.header_connection_status).setVisibility(View.VISIBLE);
    }


}
