/*
 * Maps a capture mode's screen class to the names of its stored travel and direction settings. The
 * constructor picks a prefix by exact class identity, so a subclass of a listed fragment gets no
 * keys, and then appends fixed suffixes. Smartphone variants share the prefix of their camera
 * counterpart, so both read and write the same stored values.
 */
package app.modes.ui;

import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.LongExposureTimelapseFragment;
import app.ui2.FreeModeFragment;

/**
 * Settings keys of the axis travel (pan and tilt angle, slide length) and directions for one mode,
 * the keys learn motion writes and the presets copy. A key is null when the mode has no such value;
 * turntable, panorama, star tracker and multi-row panorama have none.
 */
public class PresetKeys {
    public String panKey;
    public String tiltKey;
    public String slideKey;
    public String panDirectionKey;
    public String tiltDirectionKey;
    public String slideDirectionKey;

    /**
     * Every key starts null. An unlisted class leaves all six null, and focus stacking sets only
     * the two slide keys, leaving pan and tilt null.
     */
    public PresetKeys(Class modeClass) {
        String prefix = null;
        if (modeClass == BasicTimelapseFragment.class || modeClass == BasicTimelapseSmartphoneFragment.class) {
            prefix = "BASIC_TIMELAPSE";
        } else if (modeClass == LongExposureTimelapseFragment.class) {
            prefix = "LONG_EXPOSURE_TIMELAPSE";
        } else if (modeClass == BulbRampingTimelapseFragment.class) {
            prefix = "BULB_RAMPING_TIMELAPSE";
        } else if (modeClass == IntervalRampingTimelapseFragment.class || modeClass == IntervalRampingTimelapseSmartphoneFragment.class) {
            prefix = "INTERVAL_RAMPING_TIMELAPSE";
        } else if (modeClass == FragmentHdrTimeLapse.class) {
            prefix = "HDR_TIMELAPSE";
        } else if (modeClass == BasicVideoFragment.class || modeClass == BasicVideoSmartphoneFragment.class) {
            prefix = "BASIC_VIDEO";
        } else if (modeClass == FreeModeFragment.class) {
            prefix = "FREE_MODE";
        } else if (modeClass == FocusStackingFragment.class) {
            // Focus stacking drives the slide only.
            slideKey = "FOCUS_STACKING_SLIDE_LENGTH";
            slideDirectionKey = "FOCUS_STACKING_SLIDE_IS_RIGHT";
        }
        // Focus stacking leaves prefix null, so this block does not overwrite its slide keys.
        if (prefix != null) {
            // Example: BasicVideoSmartphoneFragment gives the prefix BASIC_VIDEO, so panKey
            // becomes BASIC_VIDEO_PAN_ANGLE and slideDirectionKey becomes
            // BASIC_VIDEO_SLIDE_IS_RIGHT.
            panKey = prefix + "_PAN_ANGLE";
            tiltKey = prefix + "_TILT_ANGLE";
            slideKey = prefix + "_SLIDE_LENGTH";
            panDirectionKey = prefix + "_PAN_IS_CW";
            tiltDirectionKey = prefix + "_TILT_IS_UP";
            slideDirectionKey = prefix + "_SLIDE_IS_RIGHT";
        }
    }
}
