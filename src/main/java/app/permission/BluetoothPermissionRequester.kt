package app.permission

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.telvotro.capsule360.MyApp

/**
 * A helper class for requesting Bluetooth permissions on Android 12 (S) and above.
 *
 * It checks the necessary permissions (`BLUETOOTH_SCAN` and `BLUETOOTH_CONNECT`) and requests
 * them if needed. The result of the permission request is communicated back via the provided
 * [BluetoothPermissionCallback].
 */
class BluetoothPermissionRequester(
    private val callback: BluetoothPermissionCallback,
    activityResultCaller: ActivityResultCaller
) {

    /**
     * Callback interface for handling the result of Bluetooth permission requests.
     *
     * Implementations should define what actions to take when the permissions are granted or denied.
     */
    interface BluetoothPermissionCallback {

        /**
         * Called when both `BLUETOOTH_SCAN` and `BLUETOOTH_CONNECT` permissions have been granted.
         */
        fun onBluetoothPermissionsGranted()

        /**
         * Called when either `BLUETOOTH_SCAN` or `BLUETOOTH_CONNECT` permission has been denied.
         */
        fun onBluetoothPermissionsDenied()
    }

    /**
     * Application context used for checking permissions.
     */
    private val context: MyApp = MyApp.getInstance()


    /**
     * Launcher for requesting multiple permissions at once.
     *
     * The launcher will handle the permission request and provide the result via the callback.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activityResultCaller.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { map ->
            onPermissionResult(
                map
            )
        }

    /**
     * Checks whether both required Bluetooth permissions have already been granted.
     *
     * @return `true` below Android 12 or if both [permission.BLUETOOTH_SCAN] and
     * [permission.BLUETOOTH_CONNECT] are granted; `false` otherwise.
     */
    private fun hasBluetoothPermissions(): Boolean {
        // Since && binds tighter than ||, this reads as SDK < S || (SCAN && CONNECT). Below
        // Android 12 these runtime permissions do not exist, so the check passes without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                ||  ContextCompat.checkSelfPermission(context, permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Callback handler for the result of the permission request.
     *
     * @param map A map containing the result for each requested permission.
     * If both permissions are granted, [onBluetoothPermissionsGranted] is invoked.
     * If one or both are denied, [onBluetoothPermissionsDenied] is invoked.
     */
    private fun onPermissionResult(map: Map<String, Boolean>) {
        // If the request is cancelled, the result map can be empty. A missing key is not == true,
        // so it counts as a denial, and so does granting only one of the two.
        if (map[permission.BLUETOOTH_SCAN] == true && map[permission.BLUETOOTH_CONNECT] == true) {
            callback.onBluetoothPermissionsGranted()
        } else {
            callback.onBluetoothPermissionsDenied()
        }
    }

    /**
     * Initiates the Bluetooth permission request flow.
     *
     * If the permissions are already granted, [onBluetoothPermissionsGranted] is called.
     * If they are not, a request is made using the provided [permissionLauncher].
     */
    @SuppressLint("InlinedApi")
    fun requestBluetoothPermissions() {
        // When already granted, the callback runs at once, inside this call, before it returns.
        if (hasBluetoothPermissions()) {
            callback.onBluetoothPermissionsGranted()
        } else {
            // This is reached only on Android 12 and above, because hasBluetoothPermissions
            // returns true below that. That is why InlinedApi is suppressed for these newer
            // constants. The launcher was registered at construction, and ActivityResultCaller
            // requires that before the caller is started, so this object must be created early,
            // such as during onCreate.
            permissionLauncher.launch(
                arrayOf(
                    permission.BLUETOOTH_SCAN,
                    permission.BLUETOOTH_CONNECT
                )
            )
        }
    }
}
