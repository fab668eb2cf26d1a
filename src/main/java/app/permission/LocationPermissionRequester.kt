package app.permission

import android.Manifest.permission
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.telvotro.capsule360.MyApp

/**
 * Class responsible for requesting location permissions and ensuring location services are enabled.
 *
 * It uses [ActivityResultLauncher] to request the appropriate permissions and system settings and provides callbacks
 * for permission and resolution results.
 *
 * @param callback [LocationPermissionCallback] to notify permission and service status.
 * @param activityResultCaller [ActivityResultCaller] to register result launchers.
 */
class LocationPermissionRequester(
    private val callback: LocationPermissionCallback,
    activityResultCaller: ActivityResultCaller
) : LocationResolutionListener {

    /**
     * Application context used for checking permissions.
     */
    private val context: MyApp = MyApp.getInstance()

    /**
     * Callback interface to notify the result of location permission and resolution requests.
     */
    interface LocationPermissionCallback {
        /**
         * Called when location resolution fails.
         */
        fun onLocationFailed()

        /**
         * Called when location resolution is successful.
         */
        fun onLocationResolved()

        /**
         * Called when location permissions are denied.
         */
        fun onLocationPermissionDenied()
    }

    /**
     * Launcher for requesting location permissions.
     */
    private val permissionLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionMap ->
        onPermissionResult(permissionMap)
    }

    /**
     * Launcher for starting the system activity to enable location services.
     */
    private val settingsLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result -> onResolutionResult(result) }

    /**
     * Checks if the app has the required location permissions.
     */
    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location is enough, so approximate-only access still counts as
        // permitted.
        return ContextCompat.checkSelfPermission(
            context,
            permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context, permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Handles the result of the permission request.
     */
    private fun onPermissionResult(permissionMap: Map<String, Boolean>) {
        // On Android 12 and above, the user may grant only approximate location, so coarse alone
        // also continues to the settings check. A cancelled request leaves both keys absent and
        // ends in a denial.
        if (permissionMap[permission.ACCESS_FINE_LOCATION] == true) {
            resolveLocationSettings()
        } else if (permissionMap[permission.ACCESS_COARSE_LOCATION] == true) {
            resolveLocationSettings()
        } else {
            callback.onLocationPermissionDenied()
        }
    }

    /**
     * Handles the result of the location settings resolution.
     */
    private fun onResolutionResult(result: ActivityResult) {
        // Only RESULT_OK from the settings dialog counts as resolved. Dismissing it or backing out
        // reports a failure.
        if (result.resultCode == Activity.RESULT_OK) {
            callback.onLocationResolved()
        } else {
            callback.onLocationFailed()
        }
    }

    // LocationResolutionListener implementation

    override fun resolve(resolvable: LocationResolvable) {
        // A resolvable without a resolution intent cannot be shown to the user, so it is reported
        // as a failure without launching anything.
        resolvable.getResolution()?.let {
            settingsLauncher.launch(IntentSenderRequest.Builder(it).build())
        } ?: callback.onLocationFailed() // fallback if no intent is provided
    }

    /**
     * Failures from the resolver and a declined settings dialog both end in onLocationFailed, so
     * callers get a single failure signal.
     */
    override fun onResolutionFailed() {
        callback.onLocationFailed()
    }

    override fun onResolutionSucceeded() {
        callback.onLocationResolved()
    }

    // Public entry point

    /**
     * Initiates the location permission request process.
     *
     * Checks if the required permissions are already granted.
     * If the permissions are granted, it goes on to resolve the location settings.
     * If not, it triggers the permission request flow.
     */
    fun requestLocationPermissions() {
        if (hasLocationPermission()) {
            resolveLocationSettings()
        } else {
            // Requesting both permissions together lets the system offer the
            // precise-or-approximate choice. The result then goes through onPermissionResult,
            // which accepts either grant.
            permissionLauncher.launch(
                arrayOf(
                    permission.ACCESS_FINE_LOCATION,
                    permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    /**
     * Checks if the location services are enabled on the device.
     *
     * Depending on the detected map service, it starts a resolver for Google or Huawei location settings;
     * if no supported service is detected, the failure is reported.
     */
    private fun resolveLocationSettings() {
        // The detected service decides which resolver runs. Any other value fails at once, so a
        // device with neither service never reaches onLocationResolved.
        val service = LocationServiceDetector.detect()
        when (service) {
            // A new resolver is created on every call, and this instance is given to it as the
            // LocationResolutionListener.
            MapServiceType.GOOGLE -> GoogleLocationResolver().start(this)
            MapServiceType.HUAWEI -> HuaweiLocationResolver().start(this)
            else -> callback.onLocationFailed()
        }
    }
}
