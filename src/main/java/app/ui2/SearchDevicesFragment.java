/*
 * Runs the device search screen: it scans over Bluetooth LE, keeps a shared list of found devices,
 * and lets the user pick one to three of them to set up. Opening the view starts a chain of
 * requests: location permission, then Bluetooth permission, then Bluetooth enabled. Each success
 * callback starts the next step, and the last one calls resetList(), which clears the list and
 * starts a scan. Scan hits with a matching name go into the static connectedDevices list.
 * Connected devices are asked for their info, and onResponseReceived() decides whether each one
 * gets an LED colour and appears unchecked, or appears pre-checked because a job is still running.
 * A failed step sets needsRescan, and onStart() then retries the chain.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import app.ble.CapsuleBleDevice;
import app.devicelist.DeviceListAdapter;
import app.permission.BluetoothEnableRequester;
import app.permission.BluetoothPermissionRequester;
import app.permission.LocationPermissionRequester;
import app.permission.PermissionDialogUtil;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.DeviceState;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SearchDevicesFragment extends BaseFragment implements LocationPermissionRequester.LocationPermissionCallback, BluetoothEnableRequester.BluetoothEnableCallback, BluetoothPermissionRequester.BluetoothPermissionCallback
{
    private static final String TAG = SearchDevicesFragment.class.getSimpleName();

    /**
     * Static, so it outlives this instance; the new instance that reload() creates finds it true
     * and calls hideSplash() at once instead of waiting.
     */
    private static boolean splashShown = false; // we show splash first time only per app run

    /**
     * Makes calls to onResponseReceived() run one at a time. It is a separate monitor from
     * connectedDevices, which the list methods lock on.
     */
    private final Object lock = new Object();

    /**
     * Counts the colours handed out since the last resetList(); nextLedColor() reads it modulo the
     * number of colours.
     */
    private int colorIndex;

    private ImageView splashImage;

    private ExpandableListView expListView;
    private DeviceListAdapter expListAdapter;

    /**
     * Static, so the list is shared by every instance and survives reload(). The wrapper locks
     * single calls only, so methods that iterate or check-then-add wrap those steps in
     * synchronized(connectedDevices).
     */
    private final static List<CapsuleBleDevice> connectedDevices = Collections.synchronizedList(new ArrayList<CapsuleBleDevice>());

    /**
     * Each requester gets this fragment both as host and as callback target; their callbacks below
     * drive the permission chain.
     */
    private final LocationPermissionRequester locationRequester = new LocationPermissionRequester(this, this);

    private final BluetoothPermissionRequester bluetoothPermissionRequester = new BluetoothPermissionRequester(this, this);

    private final BluetoothEnableRequester bluetoothEnableRequester = new BluetoothEnableRequester(this, this);

    /**
     * Set by any of the four failure callbacks and consumed by onStart(), so one failure leads to
     * at most one retry.
     */
    private boolean needsRescan = false;

    /**
     * Adding to the adapter changes views, so it is posted to handler instead of being done
     * inline. Callers include onResponseReceived() while it holds lock.
     */
    private void queueDevice(final CapsuleBleDevice device, final boolean isChecked)
    {
        // expListAdapter may be already contain this device -> so check it first
        if (expListAdapter.containsDevice(device))
        {
            // Returns without posting, so the adapter never receives a second row for an address
            // it already holds.
            Log.e(TAG, "expListAdapter is already contain device: " + device.getAddress());
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDevice(device, isChecked);
            }
        });
    }

    private void addDeviceIfNew(ScanResult result)
    {
        synchronized (connectedDevices)
        {
            // The check and the add sit in one synchronized block, so two scan results with the
            // same address cannot both be added.
            if (hasDevice(result.getDevice().getAddress())) return; // already in list

            CapsuleBleDevice device = getApp().bleScanner.createDevice(getMainActivity(), result, new DeviceState());

            connectedDevices.add(device);
        }
    }

    /**
     * Static, so it can empty the shared list without a fragment instance; each device's
     * disconnect is enqueued before it is removed.
     */
    public static void disconnectAll()
    {
        synchronized (connectedDevices)
        {
            Iterator<CapsuleBleDevice> iter = connectedDevices.iterator();
            while (iter.hasNext())
            {
                CapsuleBleDevice device = iter.next();
                device.disconnect().enqueue();
                iter.remove();
            }
        }
    }

    private void hideSplash()
    {
        splashShown = true;
        splashImage.setVisibility(View.GONE);
        showHeader();
    }

    /**
     * The monitor is reentrant, so addDeviceIfNew() can call this while it already holds the same
     * lock.
     */
    private boolean hasDevice(String address)
    {
        synchronized (connectedDevices)
        {
            for (CapsuleBleDevice device : connectedDevices)
            {
                if (address.equals(device.getAddress())) return true;
            }
        }
        return false;
    }

    private void showDevice(CapsuleBleDevice device, boolean isChecked)
    {
        expListView.setVisibility(View.VISIBLE);
        expListAdapter.addDevice(device, isChecked);
    }

    /**
     * Uses the application instance rather than the fragment, because removeDevicesNotIn() runs
     * this from delayed posts that fire after onConnectClick() has begun navigating away.
     */
    private static void connectDevice(CapsuleBleDevice device)
    {
        device.reconnect(MyApp.getInstance());
    }

    private void openSetupResult(ArrayList<CapsuleBleDevice> selectedDevices)
    {
        navigateTo(AutoSetupFragment2.newInstance(selectedDevices, false));
    }

    /**
     * Devices are matched by address. An empty argument disconnects and removes every device and
     * schedules no reconnects.
     */
    public void removeDevicesNotIn(ArrayList<CapsuleBleDevice> devices)
    {
        synchronized (connectedDevices)
        {
            Iterator<CapsuleBleDevice> iter = connectedDevices.iterator();
            while (iter.hasNext())
            {
                CapsuleBleDevice cst = iter.next();
                boolean shouldRemove = true;
                for (CapsuleBleDevice b : devices)
                {
                    if (cst.getAddress().equals(b.getAddress()))
                    {
                        shouldRemove = false;
                        break;
                    }
                }
                if (shouldRemove)
                {
                    cst.disconnect().enqueue();
                    iter.remove();
                }
            }

            // connect remaining devices one after another, 750 ms apart
            int x = 1;
            for (final CapsuleBleDevice device : connectedDevices)
            {
                // The first reconnect fires at 750 ms, not at 0, because x starts at 1; three kept
                // devices reconnect at 750, 1500 and 2250 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(device);
                    }
                }, 750 * x++);
            }
        }
    }

    /**
     * The adapter's checked devices are the selection; only one to three are allowed, and the scan
     * stops only after that check passes.
     */
    private void onConnectClick(View view)
    {
        synchronized (connectedDevices)
        {
            final ArrayList<CapsuleBleDevice> out = expListAdapter.getCheckedDevices();
            if (out.size() <= 0)
            {
                showMessageRes(R.string.min_1_device);
                return;
            }
            if (out.size() > 3)
            {
                showMessageRes(R.string.max_3_device);
                return;
            }

            stopScan();

            for (final CapsuleBleDevice device : out)
            {
                // The first device whose STM firmware is not up to date opens a dialog and ends
                // the method. Choosing update keeps only that device in connectedDevices, and
                // cancel runs nothing.
                if (!device.getUserData().tagIsStmUpToDate)
                {
                    UiUtils.showAlertDialog(getMainActivity(), getString(R.string.firmware_update), getString(R.string.seems_like_stm_update_now), getString(R.string.update), null, getString(R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<CapsuleBleDevice> tempList = new ArrayList<>();
                            tempList.add(device);
                            removeDevicesNotIn(tempList);
                            navigateTo(FirmwareUpdateFragment.newInstance(null, true, device));
                        }
                    }, null, null, false);
                    // This return also skips requestSetUserAndDevice(), which runs only when the
                    // setup path is taken.
                    return;
                }
            }
            removeDevicesNotIn(out);
            // The setup screen opens at 250 ms, before the first staggered reconnect at 750 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openSetupResult(out);
                }
            }, 250);
        }

        getApp().requestSetUserAndDevice();
    }

    /**
     * Puts the header into the same refresh state as stopScan() without telling the scanner to
     * stop.
     */
    private void showListAndHideLoading()
    {
        setHeaderRefreshVisible(true);
        setHeaderStopSearchVisible(false);
    }

    private void startScan()
    {
        getApp().bleScanner.startScan(getMainActivity(), 3000);
    }

    /**
     * reload() also builds its replacement fragment here.
     */
    public static SearchDevicesFragment newInstance()
    {
        Bundle args = new Bundle();
        SearchDevicesFragment fragment = new SearchDevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returning true marks the click handled, so the list does not toggle the group, and groups 0
     * and 1, expanded in onCreateView(), stay open.
     */
    private static boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        // prevent collapsing group
        return true;
    }

    private void assignLedColor(final CapsuleBleDevice device)
    {
        CapsuleCommands.LedColor color = nextLedColor();
        DeviceState state = device.getUserData();
        // The colour is stored in the device state before the command is sent, so the state holds
        // the colour the device was told to show.
        state.ledColor = color;
        sendCommand(device, CapsuleCommands.buildLedColorCommand(color));
    }

    /**
     * Clears the list and the job data, then asks each connected device for its info again. Each
     * one re-enters the list through onResponseReceived(). colorIndex restarts at 0, so LED colours are
     * handed out from the first again.
     */
    private void resetList()
    {
        // INVISIBLE keeps the list's layout space; showDevice() makes it visible again when the
        // first device is posted.
        expListView.setVisibility(View.INVISIBLE);
        expListAdapter.clear();
        colorIndex = 0;
        for (CapsuleBleDevice device : connectedDevices)
        {
            DeviceState state = device.getUserData();
            state.setData(null, null, null, null);
            // Devices that are not connected stay in connectedDevices but do not come back to the
            // list, since only connected ones are asked.
            if (device.isConnected()) sendCommand(device, CapsuleCommands.buildDeviceInfoCommand());
        }
        // The scan starts 250 ms after the info requests have been sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 250);
        setHeaderRefreshVisible(false);
        setHeaderStopSearchVisible(true);
    }

    private void stopScan()
    {
        getApp().bleScanner.stopScan(getMainActivity());
        setHeaderRefreshVisible(true);
        setHeaderStopSearchVisible(false);
    }

    @Override
    public void onShown()
    {

    }

    /**
     * Each call takes the next LedColor in declaration order. More calls than there are colours
     * between resets start again from the first colour.
     */
    public CapsuleCommands.LedColor nextLedColor()
    {
        CapsuleCommands.LedColor out = CapsuleCommands.LedColor.values()[colorIndex % CapsuleCommands.LedColor.values().length];
        colorIndex++;

        return out;
    }

    /**
     * YES stores the reported length. NO repeats the encoder length test, whose reply comes back
     * through onResponseReceived() and opens this dialog again.
     */
    private void confirmSliderLength(final int stepLength, final CapsuleBleDevice device) {

        //creating alert dialog to confirm slider's length ...
        UiUtils.showAlertDialog(getContext(), "SLIDER LENGTH", "Your slider length is : " + Integer.toString(stepLength),
                "YES", "", "NO", new Runnable() {
                    @Override
                    public void run() {
                        // YES stores the length only in currentStep; unlike the device-info path,
                        // it writes nothing to settingsStore.
                        DeviceState state = device.getUserData();
                        state.currentStep = stepLength;
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(device, CapsuleCommands.buildEncoderTestLengthCommand());
                    }
                }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The screen is locked to portrait while this fragment is shown.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Entering the search screen clears the devices that the app holds as selected.
        getApp().setDevices(null, null, null, false);

        setHeaderTitle(getString(R.string.page_title_search_device));

        // apply listener to be notified when Refresh menu button is clicked
        setRefreshClickListener(new Runnable()
        {
            @Override
            public void run()
            {
                // The refresh button repeats the full reset: the list is cleared, colours restart
                // and a new scan begins.
                resetList();
            }
        });

        setHeaderRefreshVisible(true);

        View out = inflater.inflate(R.layout.fragment_search_devices, container, false);

        splashImage = (ImageView) out.findViewById(R.id.iv_splash);

        expListView = (ExpandableListView)out.findViewById(R.id.exp_list);
        Button connectButton = (Button)out.findViewById(R.id.btn_connect_devices);

        expListAdapter = new DeviceListAdapter(getMainActivity(), this);
        // setting list adapter
        expListView.setAdapter(expListAdapter);
        // These calls expect the adapter to have groups at indices 0 and 1.
        expListView.expandGroup(0);
        expListView.expandGroup(1);
        expListView.setGroupIndicator(null);
        expListView.setOnGroupClickListener(new android.widget.ExpandableListView.OnGroupClickListener()
        {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return SearchDevicesFragment.onGroupClick(parent, v, groupPosition, id);
            }
        });

        // show header and hide splash after delay
        if (splashShown)
        {
            hideSplash();
        }
        else
        {
            // Only the first instance in the process waits 2000 ms. isAdded() guards the case
            // where the fragment was removed during the wait, and the flag is set only after the
            // splash is hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (!isAdded()) return;
                    splashImage.setVisibility(View.GONE);
                    showHeader();
                    splashShown = true;
                }
            }, 2000);
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClick(v);
            }
        });

        // Starts the chain: location, then onLocationResolved(), then Bluetooth permission, then
        // onBluetoothPermissionsGranted(), then enabling Bluetooth, then onBluetoothEnabled().
        locationRequester.requestLocationPermissions();

        return out;
    }

    @Override
    public void onDeviceConnected(final CapsuleBleDevice device)
    {
        super.onDeviceConnected(device);

        String deviceName = device.getName();
        if (deviceName.startsWith("CAPSULESLIDER"))
        {
            // This name-based axis is provisional; the device-info reply asked for below replaces
            // it through setAxis() with the axis derived from orientation.
            device.getUserData().setAxis(CapsuleCommands.MotionAxis.SLIDE);
        } else if (deviceName.startsWith("CAPSULESLIDERV2")) {
            device.getUserData().setAxis(CapsuleCommands.MotionAxis.SLIDE);
        }
        sendCommand(device, CapsuleCommands.buildDeviceInfoCommand());

    }

    @Override
    public void onResponseReceived(final CapsuleBleDevice device)
    {
        if (!isAdded()) return;

        // Everything below, including the super call, runs under the lock, so two devices'
        // responses never interleave their colour and list steps.
        synchronized (lock)
        {
            // Stays true for a device-info or job-info reply whose IS_DONE value is not 0. The
            // encoder-length reply and any other command clear it.
            boolean needsLedColor = true;

            boolean motionNotDone = false;
            PacketBuilder.ResponseObject responseObject = device.getUserData().responseDecoder;
            if (responseObject.getCrn() == PacketBuilder.Command.RESPONSE_DEVICE_INFO)
            {
                // A zero IS_DONE means the device still has a job; it then gets a job-info request
                // instead of a colour.
                motionNotDone = responseObject.getValue(PacketBuilder.Tag.IS_DONE) == 0;

                // The axis may be null, which the hasSlide() check below guards against.
                CapsuleCommands.MotionAxis axis = CapsuleCommands.getMotionByOrientation(responseObject.getValue(PacketBuilder.Tag.ORIENTATION));
                device.getUserData().setAxis(axis);

                if (axis != null && axis.hasSlide())
                {
                    PacketBuilder.Tag axisTag = PacketBuilder.Tag.SLIDER_LENGTH;
                    PacketBuilder.Tag currentPosition = PacketBuilder.Tag.SLIDER_CURRENT_POSITION;

                    if (responseObject.getValue(axisTag) != null) {
                        long stepsOfSlider = responseObject.getValue(axisTag);
                        String hex = Long.toHexString(stepsOfSlider);
                        // Integer.toHexString(-1) is "ffffffff", so only a value of 4294967295
                        // matches and triggers a new length measurement; a long of -1 gives
                        // sixteen f's and is stored. The settings store gets the value divided by
                        // 10, so 12345 is stored as 1234.
                        if (!hex.equalsIgnoreCase(Integer.toHexString(-1))) {
                            device.getUserData().currentStep = (int) stepsOfSlider;
                            getApp().settingsStore.setInt("SLIDER_CURRENT_LENGTH", (int)(stepsOfSlider/10));
                        } else {
                            sendCommand(device, CapsuleCommands.buildEncoderTestLengthCommand());
                        }
                    }

                    if (responseObject.getValue(currentPosition) != null) {
                        long currentPositionOfSlider = responseObject.getValue(currentPosition);
                        String hex = Long.toHexString(currentPositionOfSlider);
                        if (!hex.equalsIgnoreCase(Integer.toHexString(-1))) {
                            device.getUserData().moveInfo = currentPositionOfSlider;
                        } else {
                            // The reply to this request matches none of the commands handled here,
                            // so it takes the final else branch and gets no colour.
                            sendCommand(device, CapsuleCommands.buildTestCurrentPositionCommand());
                        }
                    }

                    // Registered again on every device-info reply from a device with a slide axis;
                    // the runnable asks that device for its current position.
                    setSliderLengthClickListener(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(device, CapsuleCommands.buildTestCurrentPositionCommand());
                        }
                    });

                }
                if (motionNotDone)
                {
                    // The reply to this request comes back through the RESPONSE_CURRENT_JOB_INFO
                    // branch below.
                    sendCommand(device, CapsuleCommands.buildCurrentJobInfoCommand());
                    needsLedColor = false;
                }
            }
            else if (responseObject.getCrn() == PacketBuilder.Command.RESPONSE_CURRENT_JOB_INFO)
            {
                motionNotDone = responseObject.getValue(PacketBuilder.Tag.IS_DONE) == 0;
                if (motionNotDone)
                {
                    needsLedColor = false;
                    // The direction and group values are narrowed to byte; for example, 300
                    // becomes 44. The device is listed pre-checked, while a device given a colour
                    // is listed unchecked.
                    device.getUserData().setData((byte)responseObject.getValue(PacketBuilder.Tag.DIRECTION).longValue(), responseObject.getValue(PacketBuilder.Tag.MOVEINFO), (byte)responseObject.getValue(PacketBuilder.Tag.GROUP_ID).longValue(), (byte)responseObject.getValue(PacketBuilder.Tag.GROUP_MEMBER_ID).longValue());
                    queueDevice(device, true);
                }
            }
            else if (responseObject.getCrn() == PacketBuilder.Command.COMMAND_EncoderTestLength) {

                // Alert window to confirm slider's length
                final long stepLength = responseObject.getValue(PacketBuilder.Tag.LENGTH);
                // The dialog is posted rather than shown under the lock. Its NO choice sends the
                // length test again, and the reply comes back to this branch.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        confirmSliderLength((int)stepLength, device);
                    }
                });
                needsLedColor = false;
            }
            else
            {
                needsLedColor = false;
            }

            if (needsLedColor)
            {
                // The colour is assigned before the row is queued, so the row is added to the
                // adapter after the colour is stored.
                assignLedColor(device);
                queueDevice(device, false);
            }

            super.onResponseReceived(device);
        }
    }

    @Override
    public void onLocationFailed()
    {
        needsRescan = true;
        // This and the other three failure callbacks show a dialog and set needsRescan; onStart()
        // retries the chain when the fragment starts again.
        PermissionDialogUtil.INSTANCE.showLocationSettingsAlertDialog(requireActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Retries the whole chain from the location step, 1000 ms after onStart() runs, once per
        // recorded failure.
        if (needsRescan)
        {
            needsRescan = false;
            // Uses a new handler on the main looper instead of the shared handler field; the retry
            // starts again from the location step.
            new Handler(Looper.getMainLooper()).postDelayed(this.locationRequester::requestLocationPermissions, 1000);
        }
    }

    @Override
    public void onScanFinished(List<ScanResult> finalfilterResults)
    {
        super.onScanFinished(finalfilterResults);

        // The header changes are run through runOnUiThread(), so they reach the UI thread
        // whichever thread called this.
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showListAndHideLoading();
            }
        });
    }

    @Override
    public void reload()
    {
        super.reload();

        // The replacement instance shares connectedDevices and the splash flag, because both are
        // static.
        navigateTo(SearchDevicesFragment.newInstance());
    }

    @Override
    public void onScanResult(ScanResult result)
    {
        super.onScanResult(result);

        // Results that arrive after the fragment is detached are dropped, as are devices that
        // advertise no name.
        if (!isAdded()) return;

        String name = result.getDevice().getName();
        if (name == null) return;

        // "TELVOTRO SLIDERV2 UPGRADE" is listed here so it reaches the upgrade check below. Any other
        // name matching a prefix is stored through addDeviceIfNew(), which skips known addresses.
        if (name.startsWith("CAPSULE360") || name.startsWith("CAPSULESLIDER") || name.startsWith("TELVOTRO SLIDERV2 UPGRADE"))
        {
            // Only these exact names count as upgrade mode. "CAPSULE360 UPGRADE" gets the PAN axis
            // and the other two get SLIDE; such a device is never added to connectedDevices.
            if (name.equals("CAPSULE360 UPGRADE") || name.equals("CAPSULESLIDER UPGRADE")|| name.equals("TELVOTRO SLIDERV2 UPGRADE"))
            {
                final CapsuleBleDevice device = new CapsuleBleDevice(requireContext(), null, new DeviceState());
                if (name.equals("CAPSULE360 UPGRADE")) device.getUserData().setAxis(CapsuleCommands.MotionAxis.PAN);
                else device.getUserData().setAxis(CapsuleCommands.MotionAxis.SLIDE);
                device.setAddress(result.getDevice().getAddress());
                device.setName(result.getDevice().getName());

                UiUtils.showAlertDialog(getMainActivity(), getString(R.string.firmware_update), getString(R.string.seems_like_update_now), getString(R.string.update), null, getString(R.string.cancel), new Runnable() {
                    @Override
                        public void run() {
                        // Here the new device goes in the first argument with false. The STM path
                        // in onConnectClick() passes null, true and the existing device instead.
                        navigateTo(FirmwareUpdateFragment.newInstance(device, false, null));
                    }
                }, null, null, false);
            }
            else
                addDeviceIfNew(result);
        }
    }

    @Override
    public void onLocationResolved()
    {
        // Second step of the chain: with location resolved, ask for the Bluetooth permissions.
        this.bluetoothPermissionRequester.requestBluetoothPermissions();
    }

    @Override
    public void onBluetoothEnabled()
    {
        // Last step of the chain: with Bluetooth on, clear the list and start scanning.
        resetList();
    }

    @Override
    public void onBluetoothUnavailable()
    {
        needsRescan = true;
        PermissionDialogUtil.INSTANCE.showBluetoothAlertDialog(requireActivity());
    }

    @Override
    public void onBluetoothPermissionsGranted()
    {
        // Third step of the chain: with the permissions granted, make sure Bluetooth is switched
        // on.
        this.bluetoothEnableRequester.ensureBluetoothEnabled();
    }

    @Override
    public void onLocationPermissionDenied()
    {
        needsRescan = true;
        PermissionDialogUtil.INSTANCE.showLocationAlertDialog(requireActivity());
    }

    @Override
    public void onBluetoothPermissionsDenied()
    {
        needsRescan = true;
        PermissionDialogUtil.INSTANCE.showBluetoothPermissionAlertDialog(this.requireActivity());
    }
}
