package app.permission

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.telvotro.capsule360.MyApp

/**
 * Helper class responsible for ensuring that Bluetooth is enabled on the device.
 *
 * It uses [ActivityResultLauncher] to request the system to enable Bluetooth if it's disabled,
 * and provides callbacks for enabled or unavailable Bluetooth states.
 *
 * @param callback [BluetoothEnableCallback] to notify the Bluetooth state.
 * @param activityResultCaller [ActivityResultCaller] used to register the result launcher.
 */
class BluetoothEnableRequester(
    private val callback: BluetoothEnableCallback,
    activityResultCaller: ActivityResultCaller
) {

    /**
     * The `BluetoothAdapter` instance used to check the Bluetooth state.
     *
     * This is initialized once and will be `null` if Bluetooth is not supported on the device.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        ContextCompat.getSystemService(
            MyApp.getInstance(),
            BluetoothManager::class.java
        )?.adapter

    /**
     * Callback interface to notify the result of Bluetooth enabling or unavailability.
     */
    interface BluetoothEnableCallback {
        /**
         * Called when Bluetooth is successfully enabled.
         */
        fun onBluetoothEnabled()

        /**
         * Called when Bluetooth is not available or could not be enabled.
         */
        fun onBluetoothUnavailable()
    }

    /**
     * Launcher for starting the activity that enables Bluetooth.
     */
    private val enableLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onEnableResult(result) }

    /**
     * Launches the system intent to request enabling Bluetooth.
     */
    private fun launchEnableIntent() {
        // On Android 12 and above, starting this intent requires BLUETOOTH_CONNECT, so the
        // permission flow should finish before ensureBluetoothEnabled is called.
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        enableLauncher.launch(intent)
    }

    /**
     * Handles the result of the Bluetooth enable request.
     *
     * If the user enables Bluetooth, [BluetoothEnableCallback.onBluetoothEnabled] is called;
     * otherwise, [BluetoothEnableCallback.onBluetoothUnavailable] is triggered.
     *
     * @param result The result of the Bluetooth enabling activity.
     */
    private fun onEnableResult(result: ActivityResult) {
        // Declining or dismissing the prompt yields a code other than RESULT_OK. It is reported
        // through the same callback as missing hardware, so callers cannot tell the two apart.
        if (result.resultCode == Activity.RESULT_OK) {
            callback.onBluetoothEnabled()
        } else {
            callback.onBluetoothUnavailable()
        }
    }

    /**
     * Entry point to ensure Bluetooth is enabled.
     *
     * If Bluetooth is supported but currently disabled, this will prompt the user to enable it.
     * If it is already enabled or unsupported, a respective callback is triggered immediately.
     */
    fun ensureBluetoothEnabled() {
        when {
            // A null adapter means the device has no Bluetooth support. It is reported as
            // unavailable and no prompt is shown.
            bluetoothAdapter == null -> {
                callback.onBluetoothUnavailable()
            }

            // The smart cast works because bluetoothAdapter is a private val. Only a disabled
            // adapter leads to the system prompt, and its outcome arrives later through
            // onEnableResult.
            !bluetoothAdapter.isEnabled -> {
                launchEnableIntent()
            }

            else -> {
                // When Bluetooth is already on, the callback fires synchronously inside
                // ensureBluetoothEnabled.
                callback.onBluetoothEnabled()
            }
        }
    }
}
