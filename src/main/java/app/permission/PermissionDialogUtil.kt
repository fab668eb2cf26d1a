/*
 * Shows dialogs that send the user to a system settings page for Bluetooth, this app's details or
 * location sources. Each public function waits for the activity to be resumed, then passes a
 * title, a message and a settings intent to showSettingsAlert. That dialog's only button starts
 * the intent through openSettings, where a failure to open the screen is reported with a toast
 * instead of crashing.
 */
package app.permission

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.telvotro.capsule360.R

object PermissionDialogUtil {

    /**
     * Only a positive button is set, so the user leaves the dialog without acting by pressing back
     * or touching outside it.
     */
    private fun showSettingsAlert(
        activity: Activity,
        titleRes: Int,
        messageRes: Int,
        intent: Intent
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(R.string.settings) { di, which -> openSettings(activity, intent, di, which) }
            .create()
        dialog.show()
    }

    private fun openSettings(activity: Activity, intent: Intent, di: DialogInterface, which: Int) {
        try {
            // Any Throwable is caught, such as ActivityNotFoundException when no activity on the
            // device handles the settings action.
            activity.startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(activity, "Cannot access to Settings", Toast.LENGTH_LONG).show()
        }
    }

    fun showBluetoothAlertDialog(activity: ComponentActivity)
    {
        // launchWhenResumed suspends the block until the activity is at least RESUMED, so no
        // dialog is attached to a paused or stopped window; the block is cancelled if the
        // lifecycle is destroyed first.
        activity.lifecycleScope.launchWhenResumed {
            showSettingsAlert(
                activity,
                R.string.bluetooth_alert_title,
                R.string.bluetooth_alert_message,
                Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
            )
        }
    }

    fun showBluetoothPermissionAlertDialog(activity: ComponentActivity)
    {
        activity.lifecycleScope.launchWhenResumed {
            // The "package" URI built from this app's package name opens its app details screen,
            // where Bluetooth permissions denied earlier can be granted by hand.
            showSettingsAlert(
                activity,
                R.string.bluetooth_permission_alert_title,
                R.string.bluetooth_permission_alert_message,
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)
                )
            )
        }
    }

    fun showLocationAlertDialog(activity: ComponentActivity)
    {
        activity.lifecycleScope.launchWhenResumed {
            // Same app details target as the Bluetooth permission dialog, paired with the location
            // permission strings.
            showSettingsAlert(
                activity,
                R.string.location_alert_title,
                R.string.location_alert_message,
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)
                )
            )
        }
    }

    /**
     * Displays a dialog prompting the user to enable location settings on their device.
     *
     * If the user accepts, the dialog redirects to the device's location source settings.
     */
    fun showLocationSettingsAlertDialog(activity: ComponentActivity)
    {
        activity.lifecycleScope.launchWhenResumed {
            showSettingsAlert(
                activity,
                R.string.location_settings_alert_title,
                R.string.location_settings_alert_message,
                Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        }
    }
}
