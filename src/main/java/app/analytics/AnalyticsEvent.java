/*
 * Names each logged account action and capture mode as one constant.
 */
package app.analytics;

/**
 * The analytics events the app logs; the event name is the constant's name in lower case.
 */
public enum AnalyticsEvent {
    LOGIN, LOGOUT, SIGN_UP,
    BASIC_TIMELAPSE, LONG_EXPOSURE_TIMELAPSE, BULB_RAMPING_TIMELAPSE, INTERVAL_RAMPING_TIMELAPSE,
    HDR_TIMELAPSE, BASIC_VIDEO, FREE_MODE, FOCUS_STACKING, FOLLOW_ME, PANORAMA, REMOTE_CONTROLLER,
    STAR_TRACKER, TURN_TABLE;

    public String getEventName() {
        // Underscores are kept, so STAR_TRACKER logs as "star_tracker".
        return name().toLowerCase();
    }
}
