/*
 * Wraps one private SharedPreferences file named after the app package. The typed getters return
 * the default when a key is absent, and each setter writes one change with apply.
 * clearScheduleSettings removes the stored schedule times of several capture modes in one call.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public Boolean getBoolean(String key, Boolean defValue) {
        // A null defValue throws NullPointerException when it is unboxed for the underlying call.
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }


    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setInt(String key, int value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setLong(String key, long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void setString(String key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void removeKey(String key) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    public void clearScheduleSettings() {
        // Removes seven keys, each in its own edit and apply.
        removeKey("BASIC_TIMELAPSE_SCHEDULE_MILLIS");
        removeKey("LONG_EXPOSURE_TIMELAPSE_SCHEDULE_MILLIS");
        removeKey("BULB_RAMPING_TIMELAPSE_SCHEDULE_MILLIS");
        removeKey("INTERVAL_RAMPING_TIMELAPSE_SCHEDULE_MILLIS");
        removeKey("HDR_TIMELAPSE_SCHEDULE_MILLIS");
        removeKey("BASIC_VIDEO_SCHEDULE_MILLIS");
        removeKey("PANORAMA_SCHEDULE_MILLIS");
    }

}
