/*
 * Finds which location service family the phone carries and checks the location switch, reporting
 * the outcome through one of three listener callbacks. Detection asks the package manager about
 * known service packages. Both resolver classes share one check against the system
 * LocationManager.
 */
package app.permission

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.telvotro.capsule360.MyApp

/** The location service family present on the phone. */
enum class MapServiceType { GOOGLE, HUAWEI, NONE }

/** Tells which location service family the phone has, by its installed service package. */
object LocationServiceDetector {
    @JvmStatic
    fun detect(): MapServiceType {
        val pm = MyApp.getInstance().packageManager
        return when {
            // Checked first, so a phone with both packages counts as GOOGLE.
            isInstalled(pm, "com.google.android.gms") -> MapServiceType.GOOGLE
            isInstalled(pm, "com.huawei.hwid") -> MapServiceType.HUAWEI
            else -> MapServiceType.NONE
        }
    }

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that becomes false.
        pm.getPackageInfo(pkg, 0); true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** A location-settings problem the user can fix on the screen its resolution opens. */
class LocationResolvable(private val resolution: PendingIntent?) {
    fun getResolution(): PendingIntent? = resolution
}

/**
 * Each start call invokes exactly one of these three methods, synchronously on the calling thread.
 */
interface LocationResolutionListener {
    fun resolve(resolvable: LocationResolvable)
    fun onResolutionFailed()
    fun onResolutionSucceeded()
}

/**
 * Checks that location is switched on: on → succeeded; off → a resolution that opens the
 * location settings; no location service at all → failed.
 */
open class GoogleLocationResolver {
    fun start(listener: LocationResolutionListener) {
        val context: Context = MyApp.getInstance()
        // The nullable cast lets a missing location service reach the failed callback instead of
        // throwing.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        when {
            manager == null -> listener.onResolutionFailed()
            LocationManagerCompat.isLocationEnabled(manager) -> listener.onResolutionSucceeded()
            else -> listener.resolve(LocationResolvable(PendingIntent.getActivity(context, 0,
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)))
        }
    }
}

/** Huawei phones keep the same location switch; the check is the same. */
class HuaweiLocationResolver : GoogleLocationResolver()
