/*
 * Checks a server for newer firmware, lists up to three connected devices with their versions,
 * downloads the firmware zip to a temp file and flashes it over Bluetooth with the Nordic DFU
 * library. It runs in one of three modes, set in newInstance. In force mode it only sends
 * COMMAND_DoSTMUpdate to commandDevice. In target mode it downloads and flashes targetDevice
 * straight away. In list mode it shows the device list and flashes whichever device the user
 * picks. The version response fills firmwareInfo, and then startFirmwareDownload, DownloadTask,
 * startDfu and installFirmware run in that order. All progress, whether from the download, the DFU
 * listener or device notifications, goes into the one shared progressDialog, whose setters do
 * nothing while it is null.
 */
package app.ui2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import network.ApiClient;
import app.ble.CapsuleBleDevice;
import app.ui.AppUtils;
import app.ui.ByteUtils;
import app.ui.SessionManager;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.api.DataFU;
import com.telvotro.capsule360.dfu.DfuService;
import com.telvotro.capsule360.util.PacketBuilder;
import com.telvotro.capsule360.util.RegisterDeviceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The mode is chosen in this order: forceUpdate first, then a non-null targetDevice, otherwise the
 * device list; onShown and the dialog buttons check the modes in the same order.
 */
public class FirmwareUpdateFragment extends BaseFragment {
    private static final String TAG = FirmwareUpdateFragment.class.getSimpleName();
    private View rootView;
    /**
     * Set only after a successful version response, and startFirmwareDownload dereferences it, so
     * a download must never start before that response has arrived.
     */
    private DataFU firmwareInfo;
    private ProgressDialog progressDialog;

    /**
     * The temp zip is kept across device updates while firmwareDownloaded is true, so later
     * devices reuse it without downloading again; onDestroy deletes it.
     */
    private File firmwareFile;
    /**
     * Set from the download's background thread after the whole stream was written, and never
     * reset in this class.
     */
    private boolean firmwareDownloaded;
    private DownloadTask downloadTask;
    /**
     * Returned by DfuServiceInitiator.start; used to pause and resume with the fragment lifecycle
     * and to abort from the Cancel button.
     */
    private DfuServiceController dfuController;
    /**
     * The list-mode device being flashed; installFirmware disconnects it and onShown reconnects
     * it.
     */
    private CapsuleBleDevice pendingDevice;
    /**
     * Only ever set to true, when at least one device reports a version code below the server's
     * new version.
     */
    private boolean hasUpdates;

    private CapsuleBleDevice targetDevice;
    private CapsuleBleDevice secondaryDevice;
    private boolean forceUpdate;
    /**
     * Receives the STM update command in force mode.
     */
    private CapsuleBleDevice commandDevice;
    /**
     * Kept so onDestroy can cancel a request still in flight; cleared once a response arrives.
     */
    private Call<DataFU> versionCall;

    TextView availableVersionView, newVersionDescriptionView;
    Button updateButton;
    /**
     * Filled in list order by showDeviceList; the main update button presses these one after
     * another, using nextButtonIndex.
     */
    private ArrayList<Button> updateButtons = new ArrayList<>();
    int nextButtonIndex=0;

    /**
     * The Bundle stays empty; the devices and the force flag are written straight into the new
     * instance's fields.
     */
    public static FirmwareUpdateFragment newInstance(CapsuleBleDevice target, boolean force, CapsuleBleDevice commandDevice) {
        Bundle args = new Bundle();
        final FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        fragment.targetDevice = target;
        fragment.forceUpdate = force;
        fragment.commandDevice = commandDevice;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDeviceConnected(CapsuleBleDevice device) {
        // After a reconnect, a device flagged with pendingUpdate is asked for its device info; the
        // answer is handled in onResponseReceived.
        super.onDeviceConnected(device);
        if (device.getUserData().pendingUpdate) {
            sendCommand(device, CapsuleCommands.buildDeviceInfoCommand());
        }
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        // Handles two kinds of message: the device-info reply, which decides whether an STM update
        // is still needed, and the update-status notifications, which drive the progress dialog.
        final PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        final PacketBuilder.Command crn = response.getCrn();
        if (crn == PacketBuilder.Command.RESPONSE_DEVICE_INFO) {
            if (device.getUserData().pendingUpdate) {
                final long updateFlag = response.getValue(PacketBuilder.Tag.TAG_IS_STM_UP_TO_DATE);
                // A flag value of exactly 1 means up to date; any other value, 0 included, sends
                // another COMMAND_DoSTMUpdate.
                final boolean isSTMUpToDate = (updateFlag == 1);
                Log.d(TAG, "isSTMUpToDate: " + isSTMUpToDate);
                if (isSTMUpToDate) {
                    showResultMessage("Device updated successfully!");
                    // Clearing the flag stops later connections from asking for device info again.
                    device.getUserData().pendingUpdate = false;
                } else {
                    final PacketBuilder command = new PacketBuilder(PacketBuilder.Command.COMMAND_DoSTMUpdate);
                    sendCommand(device, command.toBytes());
                }
            }
        } else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_FIRM_UPDATE_STATUS) {
            // Status notifications come both from the forced update and from an update started
            // above; IS_DONE equal to 1 ends with the success message, and anything else shows the
            // percentage.
            final long percent = response.getValue(PacketBuilder.Tag.TAG_PERCENT);
            final long done = response.getValue(PacketBuilder.Tag.IS_DONE);
            final boolean isUpdateDone = (done == 1);
            if (isUpdateDone) {
                showResultMessage("Device updated successfully!");
            } else {
                setProgressValue((int) percent);
                setProgressMessage("Installing...");
            }
        }
        // The base class is called last, after this fragment has read the decoded response.
        super.onResponseReceived(device);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registered here and unregistered in onDestroy, so DFU events can arrive while no dialog
        // exists; the null-guarded setters make those calls do nothing.
        DfuServiceListenerHelper.registerProgressListener(getMainActivity(), progressListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        showBackHeader();
        setHeaderTitle(getString(R.string.firmware_update).toUpperCase());
        showHeader();
        rootView = inflater.inflate(R.layout.fragment_firmware_update, parent, false);
        // Hidden until showDeviceList reveals it, so in force and target modes only the progress
        // dialog is ever seen.
        rootView.setVisibility(View.GONE);
        if (MyApp.getInstance().checkAllReady()) {

            // Force mode skips the server check entirely; progress arrives later as
            // NOTIFICATION_FIRM_UPDATE_STATUS through onResponseReceived.
            if (forceUpdate) {
                showProgressDialog();
                setProgressMessage("Please wait...");
                PacketBuilder command = new PacketBuilder(PacketBuilder.Command.COMMAND_DoSTMUpdate);
                sendCommand(commandDevice, command.toBytes());

            } else {
                getMainActivity().setLoading(true);
                // The slide device's name prefix picks the firmware channel: a name starting with
                // "CAPSULESLIDERV2" queries "sliderv2", and a null device or any other name
                // queries "capsule".
                if (MyApp.getInstance().slideDevice != null && MyApp.getInstance().slideDevice.getName() != null && (MyApp.getInstance().slideDevice.getName().startsWith("CAPSULESLIDERV2") || MyApp.getInstance().slideDevice.getName().startsWith("TELVOTRO SLIDERV2 UPGRADE")))
                    versionCall = ApiClient.getService().getFirmwareInfo("checkFirmware", "sliderv2");
                else
                    versionCall = ApiClient.getService().getFirmwareInfo("checkFirmware", "capsule");

                versionCall.enqueue(new Callback<DataFU>() {
                    @Override
                    public void onResponse(final Call<DataFU> call, final Response<DataFU> response) {
                        // The result is posted to handler, and the isAdded check drops it if the
                        // fragment has already been detached, so no views are touched after that.
                        handler.post(() -> {
                            if (!isAdded())
                                return;
                            versionCall = null;
                            final DataFU data = response.body();
                            // A failed or empty response shows a message and then leaves through
                            // onShown, which also clears the loading indicator.
                            if (!response.isSuccessful() || data == null) {
                                showMessageRes(R.string.error_occurred_reading_new_version);
                                onShown();
                                return;
                            }
                            Log.i(TAG, data.toString());
                            // getNewVersion is compared with null, so it is a reference type; this
                            // check prevents the unboxing in the comparison below from failing.
                            if (data.getNewVersion() == null) {
                                showMessageRes(R.string.error_occurred_reading_new_version);
                                onShown();
                                return;
                            }
                            getMainActivity().setLoading(false);

                            firmwareInfo = data;

                            if (getApp().getDevices() != null)
                                for (CapsuleBleDevice d : getApp().getDevices()) {
                                    if (d.getUserData() != null) {
                                        // For example, a device whose version parses to 100
                                        // against a server version of 102 sets hasUpdates; devices
                                        // without user data are skipped.
                                        int currentVersionCode = ByteUtils.parseVersionCode(d.getUserData().version);
                                        if (currentVersionCode < data.getNewVersion())
                                            hasUpdates = true; //device with old version exist
                                    }
                                }

                            // Target mode passes a null device on purpose, because startDfu and
                            // installFirmware take the address, name and registration from
                            // targetDevice when it is set.
                            if (targetDevice == null) {
                                showDeviceList();
                                if (!hasUpdates) {
                                    // Hides the update-all button and replaces the version texts
                                    // when no device is out of date.
                                    updateButton.setVisibility(View.GONE);
                                    availableVersionView.setText("All devices have last version!");
                                    newVersionDescriptionView.setText("");
                                }
                            } else startFirmwareDownload(null);
                        });
                    }

                    @Override
                    public void onFailure(final Call<DataFU> call, final Throwable t) {
                        t.printStackTrace();
                        // A call cancelled by onDestroy suppresses the internet error, but onShown
                        // still navigates away.
                        if (!call.isCanceled()) {
                            showInternetError();
                        }
                        onShown();
                    }
                });
            }
        } else {
            onShown();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Cleanup stops the download, deletes the temp zip so a stale file is not reused, and
        // cancels the pending version request.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), progressListener);
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (firmwareFile != null && firmwareFile.exists()) {
            firmwareFile.delete();
        }
        if (versionCall != null) {
            versionCall.cancel();
            versionCall = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses and resumes any running DFU together with the fragment's own lifecycle.
        if (dfuController != null) dfuController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (dfuController != null) dfuController.resume();
        super.onResume();
    }

    @Override
    public void onShown() {
        getMainActivity().setLoading(false);
        if (forceUpdate) {
            navigateTo(SearchDevicesFragment.newInstance());
        } else if (targetDevice != null) {
            if (secondaryDevice != null) secondaryDevice.disconnect().enqueue();
            navigateTo(SearchDevicesFragment.newInstance());
        } else {
            if (pendingDevice != null) {
                pendingDevice.reconnect(getMainActivity());
            }
            navigateTo(new SettingsFragment());
        }
    }

    /**
     * Turns DFU service stages into dialog messages. Only aborts and errors hop onto the UI thread
     * explicitly, because they reach showResultMessage.
     */
    private final DfuProgressListenerAdapter progressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            setProgressMessage("Connecting...");
        }


        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            setProgressMessage("Installing...");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            setProgressValue(percent);
            setProgressMessage("Installing...");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            setProgressMessage("Starting Bootloader...");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            setProgressMessage("Validating...");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            setProgressMessage("Device preparing...");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            setProgressMessage("Disconnected");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Counts down 30 s in 1 s ticks before leaving. Integer division truncates, so 29 500
            // ms left shows "29 seconds remaining". It then dismisses the dialog and opens device
            // search in every mode, without going through onShown or reconnecting pendingDevice.
            final long timeTillReconnect = 30 * 1000;
            new CountDownTimer(timeTillReconnect, 1000) {
                public void onTick(long millisUntilFinished) {
                    setProgressMessage(millisUntilFinished / 1000 + " seconds remaining. Please wait.");
                }

                public void onFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    navigateTo(SearchDevicesFragment.newInstance());
                }
            }.start();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResultMessage("Aborted");
                }
            });
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            setProgressMessage("Connected");
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // The library's message text is appended to the error line shown in the dialog.
            getMainActivity().runOnUiThread(() -> showError(message));
        }

        /**
         * Show error message
         *
         * @param message The error message to be shown
         */
        private void showError(final String message) {
            showResultMessage("An error occurred: " + message);
        }
    };


    /**
     * Builds a fresh dialog every time, replacing the field. A max of 100 matches the percentages
     * used everywhere, and the progress and message are reset only after the field is assigned, so
     * the null-guarded setters apply to this dialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getMainActivity());
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        setProgressValue(0);
        setProgressMessage("");
        progressDialog.setCancelable(false);


        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK in force or target mode leaves through onShown; in list mode it only closes
                // the dialog, so another device can be picked.
                if (forceUpdate) onShown();
                else if (targetDevice != null) onShown();
                else {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel stops both a running download and a running DFU before taking the same
                // exit as OK.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                if (dfuController != null) {
                    dfuController.abort();
                    dfuController = null;
                }
                if (forceUpdate) onShown();
                else if (targetDevice != null) onShown();
                else {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        progressDialog.show();
        // The buttons exist only after show(), so they are hidden here; showResultMessage later
        // reveals OK as the final state.
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }


    /**
     * Returns null on success or on cancellation, or an error text that onPostExecute shows; the
     * device is only passed on to startDfu.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private final CapsuleBleDevice device;
        private final File file;

        DownloadTask(final Context context, final File file, final CapsuleBleDevice device) {
            this.file = file;
            this.device = device;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            setProgressValue(progress[0]);
        }

        @Override
        protected String doInBackground(final String... urls) {
            OutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection = null;
            try {
                try {
                    // The output file is opened before any network call, so a file failure is
                    // reported as its own message.
                    output = new FileOutputStream(file);
                } catch (final Exception e) {
                    Log.e(TAG, "doInBackground: ", e);
                    return "Failed to create temp file";
                }

                final URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                final int responseCode = connection.getResponseCode();
                // Any status other than 200 stops the download with the server's code and reason
                // text.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // getContentLength gives -1 when the length is unknown, and then no progress is
                // published. With a known length, 2 048 of 8 192 bytes publishes 25; total is a
                // long, so total * 100 cannot overflow int.
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                firmwareDownloaded = true;
                Log.i(TAG, "downloaded file size: " + firmwareFile.length());
            } catch (final Exception e) {
                Log.e(TAG, "doInBackground: ", e);
                return "Download failed!";
            } finally {
                // Each stream is closed in its own try, so a failure closing the output still lets
                // the input close and the connection disconnect.
                try {
                    if (output != null)
                        output.close();
                } catch (final IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
                try {
                    if (input != null)
                        input.close();
                } catch (final IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            // Runs on the UI thread; clearing the field first keeps Cancel from acting on a task
            // that has finished.
            downloadTask = null;
            if (error != null) {
                showResultMessage(error);
                return;
            }
            // DFU is started through handler rather than directly from inside this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startDfu(firmwareFile, device);
                }
            });
        }
    }

    /**
     * Only three fixed slots exist, so devices past the third get no row and no button; each slot
     * shows name, address and current version, and its button starts the download for that device.
     */
    private void showDeviceList() {
        availableVersionView = (TextView) rootView.findViewById(R.id.tv_available_version);
        newVersionDescriptionView = (TextView) rootView.findViewById(R.id.tv_new_version_description);
        LinearLayout ll_item1 = (LinearLayout)rootView.findViewById(R.id.ll_item1);
        LinearLayout ll_item2 = (LinearLayout)rootView.findViewById(R.id.ll_item2);
        LinearLayout ll_item3 = (LinearLayout)rootView.findViewById(R.id.ll_item3);

        availableVersionView.setText(getString(R.string.available_firmware_version, AppUtils.formatVersion(firmwareInfo.getNewVersion())));
        newVersionDescriptionView.setText(getString(R.string._empty_, firmwareInfo.getDescription()));

        TextView device_name_1 = (TextView)ll_item1.findViewById(R.id.tv_title);
        TextView device_name_2 = (TextView)ll_item2.findViewById(R.id.tv_title);
        TextView device_name_3 = (TextView)ll_item3.findViewById(R.id.tv_title);
        TextView device_address_1 = (TextView)ll_item1.findViewById(R.id.tv_description);
        TextView device_address_2 = (TextView)ll_item2.findViewById(R.id.tv_description);
        TextView device_address_3 = (TextView)ll_item3.findViewById(R.id.tv_description);
        Button button1 = (Button) ll_item1.findViewById(R.id.btn_update);
        Button button2 = (Button) ll_item2.findViewById(R.id.btn_update);
        Button button3 = (Button) ll_item3.findViewById(R.id.btn_update);
        TextView tv_uptodata_1 = (TextView) ll_item1.findViewById(R.id.tv_uptodate);
        TextView tv_uptodata_2 = (TextView) ll_item2.findViewById(R.id.tv_uptodate);
        TextView tv_uptodata_3 = (TextView) ll_item3.findViewById(R.id.tv_uptodate);

        ll_item1.setVisibility(View.GONE);
        ll_item2.setVisibility(View.GONE);
        ll_item3.setVisibility(View.GONE);

        updateButton = (Button) rootView.findViewById(R.id.btn_update_process);

        int i = 1;
        for (CapsuleBleDevice device : getApp().getDevices()) {
            if (i == 1) {
                device_name_1.setText(device.getName());
                device_address_1.setText(device.getAddress()+" ("+device.getUserData().version+")");
                button1.setOnClickListener(v -> onFirstUpdateClick(ll_item1, device, v));
                updateButtons.add(button1);
                ll_item1.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                device_name_2.setText(device.getName());
                device_address_2.setText(device.getAddress()+" ("+device.getUserData().version+")");
                button2.setOnClickListener(v -> onSecondUpdateClick(ll_item2, device, v));
                updateButtons.add(button2);
                ll_item2.setVisibility(View.VISIBLE);
            } else if (i == 3) {
                device_name_3.setText(device.getName());
                device_address_3.setText(device.getAddress()+" ("+device.getUserData().version+")");
                button3.setOnClickListener(v -> onThirdUpdateClick(ll_item3, device, v));
                updateButtons.add(button3);
                ll_item3.setVisibility(View.VISIBLE);
            }
            i++;
        }

        // With no listed devices the update-all button is hidden, since it would have nothing to
        // press.
        if (updateButtons.isEmpty())
            updateButton.setVisibility(View.GONE);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press clicks the next device's button in order. For example, with two
                // devices the first press flashes the first device, the second press the second,
                // and later presses do nothing.
                if (updateButtons != null && nextButtonIndex < updateButtons.size()) {
                    updateButtons.get(nextButtonIndex).performClick();
                    nextButtonIndex++;
                }
            }
        });

        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * All three slot handlers ignore the layout and view arguments and only start the download for
     * their slot's device.
     */
    private void onFirstUpdateClick(LinearLayout ll_item, CapsuleBleDevice device, View view){
        startFirmwareDownload(device);
    }
    private void onSecondUpdateClick(LinearLayout ll_item, CapsuleBleDevice device, View view){
        startFirmwareDownload(device);
    }
    private void onThirdUpdateClick(LinearLayout ll_item, CapsuleBleDevice device, View view){
        startFirmwareDownload(device);
    }

    private void showResultMessage(final String message) {
        // Posted to handler so any thread may call it. Without a dialog it does nothing; otherwise
        // it shows the final text with only OK visible.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    return;
                }
                setProgressMessage(message);
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        });
    }

    private void startFirmwareDownload(final CapsuleBleDevice device) {
        // Any earlier dialog is dismissed before showProgressDialog replaces the field.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null URL, or one that Patterns.WEB_URL rejects, stops the update with a toast-style
        // message before any dialog appears.
        if (firmwareInfo.getDownloadZipURL() == null || !Patterns.WEB_URL.matcher(firmwareInfo.getDownloadZipURL()).matches()) {
            showMessageRes(R.string.download_url_is_not_valid);
            return;
        }

        showProgressDialog();

        // The file already downloaded is reused directly, which is how the second and third
        // devices skip the download.
        if (!firmwareDownloaded) {
            if (firmwareFile != null && firmwareFile.exists()) {
                firmwareFile.delete();
            }

            firmwareFile = AppUtils.createTempFileFromUri(getMainActivity(), "firmware.zip");
            if (firmwareFile == null) {
                // The dialog already exists here, so the result message stays visible with the OK
                // button.
                showResultMessage("Firmware file can't created");
                return;
            }
            setProgressMessage("Firmware downloading...");
            downloadTask = new DownloadTask(getMainActivity(), firmwareFile, device);
            downloadTask.execute(firmwareInfo.getDownloadZipURL());
        } else {
            startDfu(firmwareFile, device);
        }
    }

    private void startDfu(final File file, final CapsuleBleDevice device) {
        // In list mode the chosen device is recorded for reconnection and told to enter DFU
        // itself; target mode sends no command.
        setProgressMessage("Starting DFU mode...");
        setProgressValue(0);
        if (targetDevice == null) {
            pendingDevice = device;
            sendCommand(device, CapsuleCommands.buildEnterDfuCommand());
        }

        // installFirmware runs 3.5 s later on handler, whether or not the device has answered the
        // command.
        handler.postDelayed(() -> installFirmware(device, file), 3500);
    }

    private void installFirmware(final CapsuleBleDevice device, final File file) {
        // List mode flashes the address returned by offsetMacAddress(address, 1) under the
        // device's own name and drops the app's connection to it; target mode uses targetDevice's
        // address and name unchanged.
        setProgressMessage("Preparing to install...");
        setProgressValue(0);
        final String address;
        final String name;
        if (targetDevice == null) {
            address = AppUtils.offsetMacAddress(device.getAddress(), 1);
            name = device.getName();
            device.disconnect().enqueue();
        } else {
            address = targetDevice.getAddress();
            name = targetDevice.getName();
        }
        CapsuleBleDevice registerDevice = targetDevice == null ? device : targetDevice;
        // The stored version is set to the new firmware version and registered with
        // "firmwareUpgrade" before the DFU has run; the boolean tells the helper whether this is
        // target mode.
        registerDevice.getUserData().version = ByteUtils.formatVersion(firmwareInfo.getNewVersion());

        new RegisterDeviceHelper(
                getLifecycle(), ApiClient.getService(),
                Collections.singletonList(registerDevice),
                new SessionManager())
                .registerCurrentDevice("firmwareUpgrade", targetDevice != null);

        // A null name becomes an empty string, the zip is passed by absolute path, and the
        // controller returned by start is stored for pause, resume and abort.
        dfuController = new DfuServiceInitiator(address)
                .setDeviceName(name == null ? "" : name)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setForeground(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false)
                .setDisableNotification(false)
                .setZip(file.getAbsolutePath())
                .start(getMainActivity(), DfuService.class);
    }

    private void setProgressMessage(final String message) {
        // Both setters do nothing while no dialog exists, so callbacks that arrive after the
        // dialog is gone are harmless.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    private void setProgressValue(final int value) {
        if (progressDialog != null) {
            progressDialog.setProgress(value);
        }
    }
}
