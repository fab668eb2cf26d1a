/*
 * Reads the gear-backlash step count from the app's settings store and keeps two in-memory flags
 * beside it.
 */
package app.analytics

import com.telvotro.capsule360.MyApp

/**
 * Holds the gear-backlash state: the step count saved in settings (degrees x 1280, 0..30 degrees),
 * whether the star tracker has it switched on, and whether its prompt is still due.
 */
object Analytics {
    private const val GEAR_BACKLASH_STEP_KEY = "SETTINGS_GEAR_BACKLASH_STEP"

    var isEnabled = false

    var isPending = false

    fun isGearBacklashSupported(): Boolean = true

    /**
     * Any positive count means enabled; a missing key reads as 0, so it counts as disabled.
     */
    fun isGearBacklashEnabled(): Boolean = getGearBacklashStepCount() > 0

    fun getGearBacklashStepCount(): Long =
        MyApp.getInstance().settingsStore.getLong(GEAR_BACKLASH_STEP_KEY, 0L)
}
