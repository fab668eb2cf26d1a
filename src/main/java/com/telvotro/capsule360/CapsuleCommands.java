/*
 * Static helpers turn capture settings into command packets for a motion-control device and
 * provide the lookup tables that the UI screens share. Enums hold the codes for axes, directions,
 * way modes, speed levels, exposure modes, timelapse modes and LED colours, and they convert
 * between bit masks, ordinals and display labels. Mode screens are linked to numeric ids and new
 * instances through parallel if-chains. Each build* method fills a PacketBuilder with tagged
 * values and returns its bytes, and some attach a duration estimate from computeRemainingTime or
 * computeMoveTime. The static stepToStop field is written by computeRemainingTime and then read
 * and adjusted by buildVideoModeCommand, so those two calls must run in that order.
 */
package com.telvotro.capsule360;

import android.content.Context;
import android.util.Log;

import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FaceTrackingFragment;
import app.capture.FocusStackingFragment;
import app.capture.FollowObjectFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.PanoramaFragment;
import app.capture.RemoteControlFragment;
import app.capture.StarTrackerFragment;
import app.capture.TurntableFragment;
import app.modes.ui.TimeSync;
import app.ui.ByteUtils;
import app.ui2.BaseFragment;
import app.ui2.FreeModeFragment;
import app.ui2.MenuFragment;
import app.ui2.SearchDevicesFragment;
import app.ui2.SettingsFragment;
import com.telvotro.capsule360.util.PacketBuilder;
import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Holds no instance state: every member is static or a nested enum, and the mutable public static
 * fields are shared across all callers.
 */
public class CapsuleCommands {

    private static final String TAG = "a";

    static {
        new ArrayList<String>() {{
            add("D2:1E:8A:ED:58:1E");
            add("D2:1E:8A:ED:58:1F");
        }};
    }

    /**
     * All four UUIDs use 16-bit short ids on the standard Bluetooth base UUID; the write
     * characteristic sits under one service and the notify characteristic under a separate one.
     */
    public static final UUID capsuleServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharacteristicUuid = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyServiceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyCharacteristicUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * These defaults are read from the option lists when the class initialises: index 2 of the
     * interval list gives 250, index 3 of the exposure list gives 1000, and index 0 of the
     * language list gives "English".
     */
    public static final int defaultInterval = getIntervalOptions().get(2);
    public static final int defaultExposure = getExposureOptions().get(3);
    public static final String defaultLanguage = getLanguages().get(0);
    public static final int defaultExposureMode = CapsuleCommands.ExposureMode.AUTOMATIC.getValue();
    /**
     * Unlike defaultExposureMode, these defaults store enum ordinals and not the enum's value
     * field, so SHOOT_MOVE_SHOOT is stored as 0 here even though it is sent on the wire as 1.
     */
    public static final int defaultTimelapseMode = CapsuleCommands.TimelapseMode.SHOOT_MOVE_SHOOT.ordinal();
    public static final int defaultSpeedLevel = CapsuleCommands.SpeedLevel.LOW.ordinal();
    public static final int defaultWayMode = CapsuleCommands.WayMode.ONE_WAY.ordinal();
    public static final int defaultMotionMode = TurntableFragment.TurntableMode.MANUAL.ordinal();

    /**
     * Public mutable start positions per axis, shared by every caller of this class.
     */
    public static long panStartStep = 0l;
    public static long tiltStartStep = 0l;
    public static long slideStartStep = 0l;

    /**
     * Shared mutable counter; the build methods that take a sequenceNumber parameter use their own
     * argument and do not read this field.
     */
    public static int sequenceNumber = 37;

    /**
     * Written by computeRemainingTime for timelapse type 2 and then scaled or reset by
     * buildVideoModeCommand before it is sent as STEP_TO_STOP; the value from the latest call
     * stays here for the next one.
     */
    public static long stepToStop = 0;

    /**
     * Wire code for rotation direction: CW is 1 and CCW is 0, which matches the isCW ? 1 : 0 used
     * directly by several builders.
     */
    public enum RotationDirection {
        CW(1), CCW(0);

        private final long value;

        RotationDirection(long value) {
            this.value = value;
        }

        /**
         * Lets builders pass a boolean and still send the enum's numeric code.
         */
        public static long toDirectionValue(boolean isCW) {
            return isCW ? CW.value : CCW.value;
        }
    }

    /**
     * Each axis has its own bit (pan 0x01, tilt 0x02, slide 0x04, second-generation slide 0x08),
     * and every combined constant is the OR of its parts; for example, PAN_TILT_SLIDE is
     * 0x01|0x02|0x04 = 0x07.
     */
    public enum MotionAxis
    {
        PAN((byte) 0x01),
        TILT((byte) 0x02),
        SLIDE((byte) 0x04),
        SLIDEV2((byte) 0x08),
        PAN_TILT((byte) 0x03),
        PAN_SLIDE((byte) 0x05),
        TILT_SLIDE((byte) 0x06),
        PAN_SLIDEV2((byte) 0x09),
        TILT_SLIDEV2((byte) 0x0A),
        PAN_TILT_SLIDE((byte) 0x07),
        PAN_TILT_SLIDEV2((byte) 0x0B)
    ;

        private final byte mask;

        MotionAxis(byte mask) {
            this.mask = mask;
        }

        /**
         * Linear search over the constants for an exact mask match. Any mask with no constant,
         * such as 0x00 or 0x0C with both slide bits set, is logged and returns null, so callers
         * must handle null.
         */
        public static MotionAxis fromMask(byte data) {
            for (MotionAxis setup : values()) {
                if(setup.mask == data) {
                    return setup;
                }
            }
            Log.e(TAG, "DEVICE_SETUP getByData: data: "+data+" not found!");
            return null;
        }

        /**
         * Builds the mask bit by bit and resolves it through fromMask. For example, pan plus slide
         * on a slider whose name contains "CAPSULESLIDERV2" gives 0x01|0x08 = 0x09, which is
         * PAN_SLIDEV2. With all three flags false the mask is 0 and the result is null.
         */
        public static MotionAxis fromFlags(boolean hasPan, boolean hasTilt, boolean hasSlide) {
            byte code = 0x00;
            code |= hasPan ? (byte) 0x01 : 0;
            code |= hasTilt ? (byte) 0x02 : 0;
            // The slide device is only read when hasSlide is true, because the ternary
            // short-circuits; in that case MyApp's slideDevice and its name must be non-null.
            code |= hasSlide ? (MyApp.getInstance().slideDevice.getName().contains("CAPSULESLIDERV2") ? (byte) 0x08 : (byte) 0x04) : 0;
            return fromMask(code);
        }

        public byte getMask() {
            return mask;
        }

        /**
         * Only the three single-axis constants have labels; SLIDEV2 and every combined axis return
         * an empty string.
         */
        public String getDisplayName(Context context) {
            if ( this == PAN ) return context.getString(R.string.pan);
            if ( this == TILT ) return context.getString(R.string.tilt);
            if ( this == SLIDE ) return context.getString(R.string.slide);

            return "";
        }

        public boolean hasPan() { return (mask & 0x01) == 0x01; }
        public boolean hasTilt() { return (mask & 0x02) == 0x02; }
        /**
         * The slide check accepts either slide bit, so SLIDE and SLIDEV2 both count as having a
         * slide.
         */
        public boolean hasSlide() { return (mask & 0x04) == 0x04 || (mask & 0x08) == 0x08; }
    }

    /**
     * The value field (1..3) is separate from the ordinal (0..2); defaultWayMode and
     * getWayModeName both work with ordinals.
     */
    public enum WayMode {
        ONE_WAY(1),
        TWO_WAY(2),
        CONTINUOUS(3);

        public final int value;

        WayMode(int value){
            this.value = value;
        }

        /**
         * Cycles ONE_WAY to TWO_WAY to CONTINUOUS and back to ONE_WAY; only a null argument falls
         * through to return null.
         */
        public static WayMode getNext(WayMode wayMode){
            if (wayMode == ONE_WAY){
                return TWO_WAY;
            } else if (wayMode == TWO_WAY){
                return CONTINUOUS;
            } else if (wayMode == CONTINUOUS){
                return ONE_WAY;
            }
            return null;
        }
    }

    /**
     * The byte values 1, 2 and 4 are separate from the ordinals 0..2 that defaultSpeedLevel and
     * getSpeedLevelName use.
     */
    public enum SpeedLevel {
        LOW((byte) 1),
        MEDIUM((byte) 2),
        HIGH((byte) 4);

        public final byte value;

        SpeedLevel(byte value){
            this.value = value;
        }

        /**
         * Cycles LOW to MEDIUM to HIGH and back to LOW; a null argument returns null.
         */
        public static SpeedLevel getNext(SpeedLevel speedLevel){
            if (speedLevel == LOW){
                return MEDIUM;
            } else if (speedLevel == MEDIUM){
                return HIGH;
            } else if (speedLevel == HIGH){
                return LOW;
            }
            return null;
        }
    }

    /**
     * Estimates a move duration by deriving a step count and a ramp length and passing them to
     * computeMoveTime, which rounds up to a multiple of 10.
     */
    public static long calcStepInterval(double initialSpeed, double finalSpeed, double sliderLength, double speedStep, double isInfinity, double length) {

        // For example, sliderLength 3000 with isInfinity 1 gives an interval of 3. With length
        // 1000, steps becomes 1000 / (3 - 1) = 500. When interval is 1 or less, steps stays equal
        // to length, so the division by interval - 1 can never divide by zero or a negative.
        double interval = (sliderLength * isInfinity / 1000);
        double steps = length;
        if (interval > 1) {
            steps = length / (interval - 1);
        }

        // The speed difference is used as a step count for the ramp. With initial 1000 and final
        // 1400 it is 400; steps = 500 is not below 400 but is below 800, so the second branch
        // runs.
        double rampSteps = finalSpeed - initialSpeed;
        if(steps < rampSteps){
            // When the ramp needs more steps than the move has, half of the steps are used for the
            // ramp.
            rampSteps = steps / 2;
        }else if (steps < rampSteps * 2) {
            // This takes the smaller of rampSteps and length - rampSteps. In the example, length -
            // 400 = 600 is more than 400, so rampSteps stays 400.
            rampSteps = length - rampSteps > rampSteps ? rampSteps : length - rampSteps;
        }
        // Every input is truncated to long before the call, so any fractional steps or speeds are
        // dropped.
        return CapsuleCommands.computeMoveTime((long) rampSteps, (long) initialSpeed, (long) finalSpeed, (long) speedStep, (long) steps);
    }

    /********************************* Support fragment *****************************************/

    public static Class getClassById(int id){
        // Maps a numeric mode id to its screen class. Ids 0 and 10 both resolve to
        // MultiRowPanoramaFragment. Ids 7, 8 and 13 have no case, and any unknown id is logged and
        // returns null.
        switch (id) {
            case 0:  return MultiRowPanoramaFragment.class;
            case 1:  return BasicTimelapseFragment.class;
            case 2:  return LongExposureTimelapseFragment.class;
            case 3:  return BulbRampingTimelapseFragment.class;
            case 4:  return IntervalRampingTimelapseFragment.class;
            case 5:  return FragmentHdrTimeLapse.class;
            case 6:  return BasicVideoFragment.class;
            case 9:  return TurntableFragment.class;
            case 10: return MultiRowPanoramaFragment.class;
            case 11: return RemoteControlFragment.class;
            case 14: return StarTrackerFragment.class;
            case 15: return FocusStackingFragment.class;
            case 12: return BasicTimelapseSmartphoneFragment.class;
            case 16: return FreeModeFragment.class;
            default: Log.e(TAG, "getClassById: id: " + id + " not found!");
        }
        return null;
    }

    /**
     * Only three orientation codes map to an axis; any other code is logged and returns null.
     */
    public static CapsuleCommands.MotionAxis getMotionByOrientation(long orientation) {
        CapsuleCommands.MotionAxis motionAxis = null;

        if (orientation == 0x50) {
            motionAxis = CapsuleCommands.MotionAxis.PAN;
        } else if (orientation == 0x54) {
            motionAxis = CapsuleCommands.MotionAxis.TILT;
        } else if (orientation == 0x53) {
            motionAxis = CapsuleCommands.MotionAxis.SLIDE;
        } else Log.e(TAG, "getDeviceSetupByOrientation: not found orientation: " + orientation);

        return motionAxis;
    }

    public static String getSpeedLevelName(int speedLevel) {
        // The int is used as an ordinal index into values(), so 0..2 are the only valid inputs;
        // anything else throws ArrayIndexOutOfBoundsException.
        return getSpeedLevelLabel(CapsuleCommands.SpeedLevel.values()[speedLevel]);
    }

    public static String getSpeedLevelLabel(CapsuleCommands.SpeedLevel speed) {
        if (speed == CapsuleCommands.SpeedLevel.LOW) {
            return MyApp.getInstance().getString(R.string.low);
        } else if (speed == CapsuleCommands.SpeedLevel.MEDIUM) {
            return MyApp.getInstance().getString(R.string.medium);
        } else if (speed == CapsuleCommands.SpeedLevel.HIGH) {
            return MyApp.getInstance().getString(R.string.high);
        }
        return "";
    }

    /**
     * A new list is built on each call, so callers can change it without affecting later calls or
     * the defaults above.
     */
    public static ArrayList<Integer> getExposureOptions() {
        return new ArrayList<>(Arrays.asList(100, 250, 500, 1000));
    }

    /**
     * Reverse of getClassById. PanoramaFragment and MultiRowPanoramaFragment both give 10, and
     * getClassById(10) resolves to MultiRowPanoramaFragment. A class that is not listed gives 0.
     */
    public static byte getIdForClass(Class clazz) {
        if(clazz == BasicTimelapseFragment.class){return 1;}
        else if(clazz == LongExposureTimelapseFragment.class){return 2;}
        else if(clazz == BulbRampingTimelapseFragment.class){return 3;}
        else if(clazz == IntervalRampingTimelapseFragment.class){return 4;}
        else if(clazz == FragmentHdrTimeLapse.class){return 5;}
        else if(clazz == BasicVideoFragment.class){return 6;}
        else if(clazz == TurntableFragment.class){return 9;}
        else if(clazz == MultiRowPanoramaFragment.class){return 10;}
        else if(clazz == PanoramaFragment.class){return 10;}
        else if(clazz == RemoteControlFragment.class){return 11;}
        else if(clazz == BasicTimelapseSmartphoneFragment.class){return 12;}
        else if(clazz == StarTrackerFragment.class){return 14;}
        else if(clazz == FocusStackingFragment.class){return 15;}
        else if(clazz == FreeModeFragment.class){return 16;}
        // The fallback of 0 is also an id that getClassById maps to MultiRowPanoramaFragment.
        return 0;
    }

    /**
     * Like the other option lists, each call returns a new mutable list.
     */
    public static ArrayList<String> getLanguages() {
        return new ArrayList<>(Collections.singletonList("English"));
    }
    public static ArrayList<String> getOnOffOptions() {
        return new ArrayList<>(Arrays.asList("On", "Off"));
    }
    /**
     * Exact class comparison, so subclasses do not match. SearchDevicesFragment is created through
     * its factory method, and every other screen through its no-argument constructor.
     */
    public static BaseFragment newInstanceForClass(Class clazz){
        if(clazz == SearchDevicesFragment.class){return SearchDevicesFragment.newInstance();}
        else if(clazz == MenuFragment.class){return new MenuFragment();}
        else if(clazz == SettingsFragment.class){return new SettingsFragment();}
        else if(clazz == BasicTimelapseFragment.class){return new BasicTimelapseFragment();}
        else if(clazz == BasicTimelapseSmartphoneFragment.class){return new BasicTimelapseSmartphoneFragment();}
        else if(clazz == LongExposureTimelapseFragment.class){return new LongExposureTimelapseFragment();}
        else if(clazz == BulbRampingTimelapseFragment.class){return new BulbRampingTimelapseFragment();}
        else if(clazz == IntervalRampingTimelapseFragment.class){return new IntervalRampingTimelapseFragment();}
        else if(clazz == IntervalRampingTimelapseSmartphoneFragment.class){return new IntervalRampingTimelapseSmartphoneFragment();}
        else if(clazz == FragmentHdrTimeLapse.class){return new FragmentHdrTimeLapse();}
        else if(clazz == BasicVideoFragment.class){return new BasicVideoFragment();}
        else if(clazz == BasicVideoSmartphoneFragment.class){return new BasicVideoSmartphoneFragment();}
        else if(clazz == FaceTrackingFragment.class){return new FaceTrackingFragment();}
        else if(clazz == FollowObjectFragment.class){return new FollowObjectFragment();}
        else if(clazz == TurntableFragment.class){return new TurntableFragment();}
        else if(clazz == MultiRowPanoramaFragment.class){return new MultiRowPanoramaFragment();}
        else if(clazz == PanoramaFragment.class){return new PanoramaFragment();}
        else if(clazz == RemoteControlFragment.class){return new RemoteControlFragment();}
        else if(clazz == StarTrackerFragment.class){return new StarTrackerFragment();}
        else if(clazz == FocusStackingFragment.class){return new FocusStackingFragment();}
        else if (clazz == FreeModeFragment.class) {return new FreeModeFragment();}
        // Returned for any class not listed, so callers must handle null.
        return null;
    }
    /**
     * Several classes share a title: both interval-ramping screens, both video screens and both
     * follow screens. FreeModeFragment uses a fixed literal and not a string resource.
     */
    public static String getClassTitle(Context context, Class clazz){
        if(clazz == BasicTimelapseFragment.class){return context.getString(R.string.basic_timelapse);}
        else if(clazz == BasicTimelapseSmartphoneFragment.class){return context.getString(R.string.smartphone_timelapse);}
        else if(clazz == LongExposureTimelapseFragment.class){return context.getString(R.string.long_exposure_timelapse);}
        else if(clazz == BulbRampingTimelapseFragment.class){return context.getString(R.string.bulb_ramping_timelapse);}
        else if(clazz == IntervalRampingTimelapseFragment.class){return context.getString(R.string.interval_ramping_timelapse);}
        else if(clazz == IntervalRampingTimelapseSmartphoneFragment.class){return context.getString(R.string.interval_ramping_timelapse);}
        else if(clazz == FragmentHdrTimeLapse.class){return context.getString(R.string.hdr_timelapse);}
        else if(clazz == BasicVideoFragment.class){return context.getString(R.string.video);}
        else if(clazz == BasicVideoSmartphoneFragment.class){return context.getString(R.string.video);}
        else if(clazz == FaceTrackingFragment.class){return context.getString(R.string.follow_me);}
        else if(clazz == FollowObjectFragment.class){return context.getString(R.string.follow_me);}
        else if(clazz == TurntableFragment.class){return context.getString(R.string.turntable);}
        else if(clazz == PanoramaFragment.class){return context.getString(R.string.panorama);}
        else if(clazz == RemoteControlFragment.class){return  context.getString(R.string.remote_controlled_n_video);}
        else if(clazz == StarTrackerFragment.class){return  context.getString(R.string.star_tracker);}
        else if(clazz == FocusStackingFragment.class){return  context.getString(R.string.focus_stacking);}
        else if(clazz == MultiRowPanoramaFragment.class) {return  context.getString(R.string.multi_row_panorama);}
        else if(clazz == FreeModeFragment.class) {return  "FREE MODE";}
        // Unlisted classes get null, not an empty string.
        return null;
    }

    /**
     * Each colour holds 0-255 RGB components sent through buildLedColorCommand and a drawable used
     * to show that colour.
     */
    public enum LedColor{
        GREEN(0, 255, 0, R.drawable.device_top_green),
        BLUE(0, 0, 255, R.drawable.device_top_blue),
        RED(255, 0, 0, R.drawable.device_top_red),
        ORANGE(225, 58, 0, R.drawable.device_top_orange),
        PURPLE(146, 0, 207, R.drawable.device_top_purple);

        public final int red;
        public final int green;
        public final int blue;
        public final int iconResId;

        LedColor(int red, int green, int blue, int iconResId){
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.iconResId = iconResId;
        }
    }
    /**
     * Any ratio other than 0 is treated as 16:9.
     */
    public static long getAspectRatioCode(int ratio){
        String aspect = ratio == 0 ? "4:3" : "16:9";
        // The aspect string is converted to hex text by ByteUtils and parsed as a base-16 long; if
        // that text is not valid hex or is too long for a long, Long.parseLong throws
        // NumberFormatException.
        String hex = ByteUtils.toHexCodes(aspect);
        return Long.parseLong(hex, 16);
    }

    /**
     * getValue returns the wire value; here it equals the ordinal (MANUAL 0, AUTOMATIC 1).
     */
    public enum ExposureMode{
        MANUAL(0),
        AUTOMATIC(1);
        public final int value;

        ExposureMode(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * There is a single mode, with ordinal 0 and wire value 1; the builders send value, while
     * getLabelAt and defaultTimelapseMode use the ordinal.
     */
    public enum TimelapseMode{
        SHOOT_MOVE_SHOOT(1);

        public final int value;

        TimelapseMode(int value){
            this.value = value;
        }

        /**
         * The position is an ordinal index, so only 0 is valid; other values throw
         * ArrayIndexOutOfBoundsException.
         */
        public static String getLabelAt(int position, boolean getShort) {
            return getLabel(values()[position], getShort);
        }
        public static String getLabel(TimelapseMode timelapseMode, boolean getShort) {
            if (timelapseMode == SHOOT_MOVE_SHOOT) {
                return MyApp.getInstance().getString(getShort ? R.string.sms : R.string.shoot_move_shoot);
            }
            return "";
        }

        /**
         * The argument is ignored, and the result is always SHOOT_MOVE_SHOOT.
         */
        public static TimelapseMode getDefaultMode(TimelapseMode timelapseMode) {
            return SHOOT_MOVE_SHOOT;
        }
    }

    /**
     * Index lookup into fixed values; indexes outside 0..4 return 0.
     */
    public static long getFocalLengthOption(int index) {
        switch (index){
            case 0:return 3600;
            case 1:return 2300;
            case 2:return 2800;
            case 3:return 2200;
            case 4:return 1700;
        }
        return 0;
    }
    /**
     * Index 0 gives 72, and every other index, including negative ones, gives 86.
     */
    public static long getSensorSizeOption(int index) {
        switch (index){
            case 0:return 72;
        }
        return 86;
    }
    /**
     * Same shape as getFocalLengthOption: indexes 0..4 have values and any other index returns 0.
     */
    public static long getOverlapOption(int index) {
        switch (index){
            case 0:return 2400;
            case 1:return 1500;
            case 2:return 1900;
            case 3:return 1400;
            case 4:return 1300;
        }
        return 0;
    }

    /**
     * Index 2 (250) is defaultInterval, and the first entry is 33.
     */
    public static ArrayList<Integer> getIntervalOptions() {
        return new ArrayList<>(Arrays.asList(33, 125, 250, 500, 1000));
    }

    // Estimated move time in ms, rounded up to a multiple of 10.
    public static long computeMoveTime(long movingSteps, long initialSpeed, long finalSpeed, long speedOffset, long maxNumberOfSteps) {
        double time = 0;
        long number = maxNumberOfSteps;
        double speed = initialSpeed;
        double endSpeed = finalSpeed;
        double increment = speedOffset;
        // Ramp-up phase. Each step adds 1000/speed to the time and raises speed by the increment
        // until it reaches endSpeed. The loop stops early when the remaining count falls to
        // movingSteps, which keeps those steps for ramping down.
        while (number > 0) {
            number--;
            // Example: movingSteps 2, speeds 1000 to 3000, increment 1000, 10 steps. Steps cost 1,
            // 0.5 and 0.333, and the loop leaves at 3000 with number at 7.
            if (number <= movingSteps) {
                break;
            }
            time += 1000.0 / speed;
            if (speed < endSpeed) {
                speed += increment;
                continue;
            }
            break;
        }
        // Ramp-down phase, which runs for at most movingSteps - 1 steps. The pre-decrement means
        // movingSteps 1 or 0 skips it. In the example, one step adds 0.333 and number becomes 6.
        while ((--movingSteps > 0) && (number > 0)) {
            number--;
            time += 1000.0 / speed;
            // Speed only drops while it is above initialSpeed, so the ramp-down stops at the start
            // speed even if steps remain.
            if (speed > initialSpeed) {
                speed -= increment;
                continue;
            }
            break;
        }
        // Any steps left over are charged at the full end speed. In the example, 6 × 333.3/1000
        // adds 2, giving a total of about 4.17.
        if (number != 0) {
            time += number * (1000.0 / endSpeed);
        }
        // Rounds up to the next multiple of 10: 4.17 / 10 gives 0.417, the ceiling is 1, and the
        // result is 10. A zero speed would make 1000.0 / speed infinite and is not guarded.
        return ((long) Math.ceil((time / 10)) * 10);
    }

    /**
     * Like getSpeedLevelName, this indexes values() by ordinal, so only 0..2 are valid.
     */
    public static String getWayModeName(int wayMode) {
        return getWayModeLabel(CapsuleCommands.WayMode.values()[wayMode]);
    }

    public static String getWayModeLabel(CapsuleCommands.WayMode mode) {
        if (mode == CapsuleCommands.WayMode.ONE_WAY) {
            return MyApp.getInstance().getString(R.string.one_way);
        } else if (mode == CapsuleCommands.WayMode.TWO_WAY) {
            return MyApp.getInstance().getString(R.string.two_way);
        } else if (mode == CapsuleCommands.WayMode.CONTINUOUS) {
            return MyApp.getInstance().getString(R.string.continuous);
        }
        return "";
    }

    /**
     * Chooses the estimate by timelapseType: 1 is used by HDR, 2 by video, and any other value,
     * with 0 from timelapse, takes the final branch. Only type 2 reads the speed and step
     * arguments, and it also writes the shared stepToStop.
     */
    public static long computeRemainingTime(int timelapseType, long[] exposuresArr, long[] intervalsArr, long frameCount,
                                            long initialInterval, long finalInterval, long initialSpeed,
                                            long finalSpeed, long maxNumberOfSteps, long speedOffset,
                                            long initialExposure, long finalExposure) {
        long exposureSum = 0;
        // Both sums are 0 when the arrays are empty, as they are in the timelapse and video
        // builders.
        for (long exposure : exposuresArr) {
            exposureSum += exposure;
        }
        long intervalSum = 0;
        for (long interval : intervalsArr) {
            intervalSum += interval;
        }
        long totalAnticipatedTime;
        long singleIntervalTransitionEstimatedDuration;
        if (timelapseType == 1) {
            // Example: exposures [100, 200], intervals [50, 50] and 10 frames give (300 + 100) ×
            // 10 = 4000. Intervals 1000 and 2000 average 1500, and 1500 × 9 = 13500, for a total
            // of 17500.
            long totalExposureDuration = (exposureSum + intervalSum) * frameCount;
            long averageIntervalDuration = (initialInterval + finalInterval) / 2;
            long totalInterExposureDuration = averageIntervalDuration * (frameCount - 1);
            singleIntervalTransitionEstimatedDuration = totalInterExposureDuration;
            totalAnticipatedTime = totalExposureDuration + singleIntervalTransitionEstimatedDuration;
        } else if (timelapseType == 2) {
            // Ramp length in steps, derived from the speed difference. For example, with speeds
            // 1000 and 20000 and a maximum of 30000, the difference is 19000; 30000 is below
            // 38000, so the result is min(19000, 11000) = 11000.
            stepToStop = (finalSpeed - initialSpeed);
            if (maxNumberOfSteps < stepToStop) {
                // If the move is shorter than the ramp, no ramp-down steps are reserved.
                stepToStop = 0;
            } else if (maxNumberOfSteps < stepToStop * 2) {
                stepToStop = maxNumberOfSteps - stepToStop > stepToStop ? stepToStop : maxNumberOfSteps - stepToStop;
            }

            // Returns straight from here. The value stays in stepToStop for buildVideoModeCommand,
            // which calls this method just before it reads the field.
            return CapsuleCommands.computeMoveTime(stepToStop, initialSpeed, finalSpeed, speedOffset, maxNumberOfSteps);
        } else {
            // Example: exposures 100 to 300 average 200, and intervals 1000 to 3000 average 2000.
            // With 10 frames this gives 2200 × 9 + 200 = 20000. The averages use integer division,
            // so (1 + 2) / 2 gives 1.
            long averageExposureDuration = (initialExposure + finalExposure) / 2;
            long averageIntervalDuration = (initialInterval + finalInterval) / 2;
            long averageInterCapsuleDuration = exposureSum + intervalSum + (averageIntervalDuration + averageExposureDuration);
            long totalInterCapsuleDuration = averageInterCapsuleDuration * (frameCount - 1);
            totalAnticipatedTime = totalInterCapsuleDuration + averageExposureDuration;
        }

        return totalAnticipatedTime;
    }

    /********************************* Packet building functions *************************************/

    public static byte[] buildAutoSetupCommand() {
        Log.i(TAG, "COMMAND_AutoSetup()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_AutoSetup);
        return packetBuilder.toBytes();
    }

    /**
     * The target step is sent under the STEP tag and is not checked here.
     */
    public static byte[] buildCapsuleMoveToStepCommand(long step) {
        Log.i(TAG, "COMMAND_CapsuleMoveToStep: step: "+step);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_CapsuleMoveToStep);
        packetBuilder.addValue(PacketBuilder.Tag.STEP, step);
        return packetBuilder.toBytes();
    }

    public static byte[] buildDeviceInfoCommand() {
        Log.i(TAG, "COMMAND_DeviceInfo()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_DeviceInfo);
        return packetBuilder.toBytes();
    }

    public static byte[] buildDeviceLatitudeSetupCommand(long expectedDegree) {
        Log.i(TAG, "COMMAND_DeviceLatitudeSetup() expectedDegree: "+expectedDegree);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_DeviceLatitudeSetup);
        packetBuilder.addValue(PacketBuilder.Tag.ANGLE, expectedDegree);
        return packetBuilder.toBytes();
    }
    public static byte[] buildEncoderTestLengthCommand() {
        Log.i(TAG, "COMMAND_EncoderTestLength");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_EncoderTestLength);
        return packetBuilder.toBytes();
    }
    public static byte[] buildEnterDfuCommand() {
        Log.i(TAG, "COMMAND_EnterDFU()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_EnterDFU);
        return packetBuilder.toBytes();
    }
    public static byte[] buildCurrentJobInfoCommand() {
        Log.i(TAG, "COMMAND_GetCurrentJobInfo()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_GetCurrentJobInfo);
        return packetBuilder.toBytes();
    }
    /**
     * The parameter hides the static sequenceNumber field; only the argument goes into the packet.
     */
    public static byte[] buildCurrentStepCommand(long sequenceNumber) {
        Log.i(TAG, "COMMAND_GetCurrentStep: indexNumber: "+sequenceNumber);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_GetCurrentStep);
        packetBuilder.addValue(PacketBuilder.Tag.INDEX_NUMBER, sequenceNumber);
        return packetBuilder.toBytes();
    }
    public static byte[] buildHdrModeCommand(
        long mobileAppCommandId,
        long[] exposuresArr,
        long[] intervalsArr,
        long commandTriggerTime,
        int frameCount,
        boolean isCW,
        int initialInterval,
        int finalInterval,
        int interval,
        int finalSpeed,
        long speedOffset,
        long numberOfSteps,
        long maxNumberOfSteps,
        long fps, long moveInfo,
        byte groupId, byte groupMemberInfo
    ) {
        // Uses timelapse type 1, so only the exposure and interval sums, frameCount and the two
        // intervals affect the estimate.
        long remainingTime = computeRemainingTime(1, exposuresArr, intervalsArr, frameCount,
                initialInterval, finalInterval, 0, 0, 0, 0, 0, 0);
        Log.i(TAG, "COMMAND_HDRMode:\n" +
                "mobileAppCommandId: "+mobileAppCommandId+"\n" +
                "exposuresArr: "+Arrays.toString(exposuresArr)+"\n" +
                "intervalsArr: "+Arrays.toString(intervalsArr)+"\n" +
                "commandTriggerTime: "+commandTriggerTime+"\n" +
                "frameCount: "+frameCount+"\n" +
                "direction: "+isCW+"\n" +
                "initialInterval: "+initialInterval+"\n" +
                "finalInterval: "+finalInterval+"\n" +
                "initialSpeed: "+interval+"\n" +
                "finalSpeed: "+finalSpeed+"\n" +
                "easeInOut: "+speedOffset+"\n" +
                "stepCount: " + numberOfSteps+"\n" +
                "maxNumberOfSteps: "+maxNumberOfSteps+"\n" +
                "fps: "+fps+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberInfo: "+groupMemberInfo+"\n" +
                "remainingTime: "+remainingTime);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_HDRMode);
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID, mobileAppCommandId);
        packetBuilder.addValues(PacketBuilder.Tag.EXPOSURES, exposuresArr);
        packetBuilder.addValues(PacketBuilder.Tag.INTERVALS, intervalsArr);
        packetBuilder.addValue(PacketBuilder.Tag.COMMAND_TRIGGER_TIME, commandTriggerTime);
        packetBuilder.addValue(PacketBuilder.Tag.FRAME_COUNT, frameCount);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, isCW ? 1 : 0);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_INTERVAL, initialInterval);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_INTERVAL, finalInterval);
        // The parameter named interval is the value sent as INITIAL_SPEED, which matches the
        // initialSpeed label in the log above.
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, interval);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, finalSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, speedOffset);
        packetBuilder.addValue(PacketBuilder.Tag.NUMBER_OF_STEPS, numberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.MAX_NUMBER_OF_STEPS, maxNumberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.FPS, fps);
        packetBuilder.addValue(PacketBuilder.Tag.MOVEINFO, moveInfo);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_ID, groupId);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_MEMBER_ID, groupMemberInfo);
        packetBuilder.addValue(PacketBuilder.Tag.REMAINING_TIME, remainingTime);

        // The backlash step count is only added when Analytics has backlash enabled, so the packet
        // may or may not carry that tag.
        Analytics analytics = Analytics.INSTANCE;
        if (analytics.isGearBacklashEnabled()) {
            packetBuilder.addValue(PacketBuilder.Tag.TAG_GEAR_BACKLASH_STEP_COUNT, analytics.getGearBacklashStepCount());
        }

        return packetBuilder.toBytes();
    }

    public static byte[] buildHeartBeatCommand(long sequenceNumber) {
        Log.i(TAG, "COMMAND_HeartBeat() indexNumber: "+sequenceNumber);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_HeartBeat);
        packetBuilder.addValue(PacketBuilder.Tag.INDEX_NUMBER, sequenceNumber);
        return packetBuilder.toBytes();
    }

    public static byte[] buildLedEffectCommand(byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) {
        Log.i(TAG, "COMMAND_LedEffect()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_LedEffect);

        return packetBuilder.toBytes();
    }


    public static byte[] buildLedToggleCommand(long ledBlinkValue) {
        Log.i(TAG, "COMMAND_LedToggle:  ledBlinkValue: "+ledBlinkValue);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_LedToggle);
        packetBuilder.addValue(PacketBuilder.Tag.STATUS_ID, ledBlinkValue);
        return packetBuilder.toBytes();
    }

    /**
     * The cap at 20000 runs before the easing variant, which reads speed as a percentage and
     * applies its own cap to the computed speed.
     */
    public static byte[] buildManualModeCommand(boolean isCW, int speed) {
        Log.i(TAG, "COMMAND_ManuelMode() isCW: "+isCW+", speed: "+speed);
        if(speed > 20000)speed = 20000;
        // The easing byte is fixed at 0x50 for this entry point.
        return buildManualModeCommandWithEasing(isCW, speed, (byte) 0x50);
    }

    public static byte[] buildManualModeCommandWithEasing(boolean isCW, long speed, byte easing) {
        long startSpeed = 1000;
        // Maps 0..100 to a speed of 1000..20000. For example, speed 50 gives 0.5 × 19000 + 1000 =
        // 10500, and anything above 100 goes past 20000 and is capped below.
        long finalSpeed = (long) ((speed / 100d) * 19000 + 1000);
        if(finalSpeed > 20000)finalSpeed = 20000;
        Log.i(TAG, "COMMAND_ManuelMode: " +
                ", isCW: "+isCW+", speed: "+speed+", eio: "+easing+", initialSpeed: "+startSpeed+", finalSpeed: "+finalSpeed);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_ManuelMode);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, isCW ? 1 : 0);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, startSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, finalSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, easing);
        return packetBuilder.toBytes();
    }
    /**
     * Sends fixed values for direction, speeds and easing, with none of the scaling above.
     */
    public static byte[] buildDefaultManualModeCommand() {
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_ManuelMode);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, 1);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, 10);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, 0);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, 1);
        return packetBuilder.toBytes();
    }

    public static byte[] buildMultirowPanoramaCommand(
        long verticalCropSensor,
        long horizontalCropSensor,
        long aspectRatio,
        long focalLength,
        long orientation,
        long overlap,
        long initialExposure,
        long finalExposure,
        long horizontalAngle,
        long verticalAngle,
        boolean isCW,
        long initialInterval,
        long finalInterval,
        boolean isPanoramaLine,
        long jobIndex,
        long commandTriggerTime,
        long mobileAppCommandId,
        long fps, long moveInfo, long groupId, long groupMemberId, long sequenceNumber) {
        Log.i(TAG, "COMMAND_MultirowPanorama:\n" +
                "verticalCropSensor: "+verticalCropSensor+"\n" +
                "horizontalCropSensor: "+horizontalCropSensor+"\n" +
                "aspectRatio"+aspectRatio+"\n" +
                "focalLength: "+focalLength+"\n" +
                "orientation: "+orientation+"\n" +
                "overlapPercent: "+overlap+"\n" +
                "initialExposure: "+initialExposure+"\n" +
                "finalExposure: "+finalExposure+"\n" +
                "horizontalAngle: "+horizontalAngle+"\n" +
                "verticalAngle: "+verticalAngle+"\n" +
                "direction: "+isCW+"\n" +
                "initialInterval: "+initialInterval+"\n" +
                "finalInterval: "+finalInterval+"\n" +
                "isPanoramaLine: "+isPanoramaLine+"\n" +
                "jobIndex: "+jobIndex+"\n" +
                "commandTriggerTime: "+commandTriggerTime+"\n" +
                "mobileAppCommandId: "+mobileAppCommandId+"\n" +
                "fps: "+fps+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberId: "+groupMemberId+"\n" +
                "indexNumber "+sequenceNumber);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_MultirowPanorama);
        packetBuilder.addValue(PacketBuilder.Tag.VERTICAL_CROP_SENSOR, verticalCropSensor);
        packetBuilder.addValue(PacketBuilder.Tag.HORIZONTAL_CROP_SENSOR, horizontalCropSensor);
        packetBuilder.addValue(PacketBuilder.Tag.TAG_ASPECT_RATIO, aspectRatio);
        packetBuilder.addValue(PacketBuilder.Tag.FOCAL_LENGTH, focalLength);
        packetBuilder.addValue(PacketBuilder.Tag.ORIENTATION, orientation);
        packetBuilder.addValue(PacketBuilder.Tag.OVERLAP_PERCENT, overlap);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_EXPOSURE, initialExposure);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_EXPOSURE, finalExposure);
        packetBuilder.addValue(PacketBuilder.Tag.HORIZONTAL_ANGLE, horizontalAngle);
        packetBuilder.addValue(PacketBuilder.Tag.VERTICAL_ANGLE, verticalAngle);
        // Direction goes through RotationDirection here, while the HDR and manual builders send
        // isCW ? 1 : 0; both produce the same 1/0 codes.
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, RotationDirection.toDirectionValue(isCW));
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_INTERVAL, initialInterval);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_INTERVAL, finalInterval);
        // The boolean is sent as 1 or 0.
        packetBuilder.addValue(PacketBuilder.Tag.IS_PANORAMA_LINE, isPanoramaLine ? 1 : 0);
        packetBuilder.addValue(PacketBuilder.Tag.JOB_INDEX, jobIndex);
        packetBuilder.addValue(PacketBuilder.Tag.COMMAND_TRIGGER_TIME, commandTriggerTime);
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID, mobileAppCommandId);
        packetBuilder.addValue(PacketBuilder.Tag.FPS, fps);
        packetBuilder.addValue(PacketBuilder.Tag.MOVEINFO, moveInfo);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_ID, groupId);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_MEMBER_ID, groupMemberId);

        // This builder sends a sequence number as INDEX_NUMBER, taken from its parameter and not
        // from the static field.
        packetBuilder.addValue(PacketBuilder.Tag.INDEX_NUMBER, sequenceNumber);

        Analytics analytics = Analytics.INSTANCE;
        if (analytics.isGearBacklashEnabled()) {
            packetBuilder.addValue(PacketBuilder.Tag.TAG_GEAR_BACKLASH_STEP_COUNT, analytics.getGearBacklashStepCount());
        }

        return packetBuilder.toBytes();
    }

    /**
     * The three components are packed into one value by ByteUtils.packTriple and sent under the
     * COLOR tag.
     */
    public static byte[] buildRgbModeCommand(int r, int g, int b) {
        Log.i(TAG, "COMMAND_RGBMode() r: "+r+", g: "+g+", b: "+b );
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_RGBMode);
        packetBuilder.addValue(PacketBuilder.Tag.COLOR, ByteUtils.packTriple(r, g, b));
        return packetBuilder.toBytes();
    }

    /**
     * Sends only the colour's RGB components; iconResId is not used here.
     */
    public static byte[] buildLedColorCommand(LedColor color){
        return buildRgbModeCommand(color.red, color.green, color.blue);
    }

    /**
     * No estimate is computed; the remaining time sent is the total operating time that was passed
     * in.
     */
    public static byte[] buildStarTrackingCommand(long mobileAppCommandId, boolean isCWDirection,
                                                  StarTrackerFragment.TrackingMode trackingMode,
                                                  long totalTimeOfOperationMillis) {
        long remainingTime = totalTimeOfOperationMillis;
        Log.i(TAG, "COMMAND_StarTracking:\n" +
                "mobileAppCommandId: "+mobileAppCommandId+"\n" +
                "direction: "+isCWDirection+"\n" +
                "trackingMode.data: "+trackingMode.code+"\n" +
                "totalTimeOfOperationMillis: "+totalTimeOfOperationMillis+"\n" +
                "remainingTime: "+remainingTime);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_StarTracking);
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID, mobileAppCommandId);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, RotationDirection.toDirectionValue(isCWDirection));
        packetBuilder.addValue(PacketBuilder.Tag.STARTRACKING_MOD, trackingMode.code);
        packetBuilder.addValue(PacketBuilder.Tag.TOTAL_TIME, totalTimeOfOperationMillis);
        packetBuilder.addValue(PacketBuilder.Tag.REMAINING_TIME, remainingTime);

        // When backlash is enabled, this builder sends a fixed count of 1 instead of the count
        // from Analytics.
        if (Analytics.INSTANCE.isGearBacklashEnabled()) {
            packetBuilder.addValue(PacketBuilder.Tag.TAG_GEAR_BACKLASH_STEP_COUNT, 1L);
        }

        return packetBuilder.toBytes();
    }

    /**
     * Unlike the other job builders, this one sends no remaining-time estimate and no backlash
     * count.
     */
    public static byte[] buildStepShootingCommand(int frameCount, CapsuleCommands.TimelapseMode timelapseMode,
        int currentFrame, long direction, int numberOfSteps,
        int initialSpeed, int finalSpeed, byte easeInOut,
        int currentStep, long maxNumberOfSteps,
        byte id, byte fps, long moveInfo, byte groupId, byte groupMemberInfo) {
        Log.i(TAG, "COMMAND_StepShooting:\n" +
                "frameCount: "+frameCount+"\n" +
                "timelapseMode: "+timelapseMode+"\n" +
                "currentFrame: "+currentFrame+"\n" +
                "direction: "+direction+"\n" +
                "numberOfSteps: "+numberOfSteps+"\n" +
                "initialSpeed: "+initialSpeed+"\n" +
                "finalSpeed: "+finalSpeed+"\n" +
                "easeInOut: "+easeInOut+"\n" +
                "currentStep: "+currentStep+"\n" +
                "maxNumberOfSteps: "+maxNumberOfSteps+"\n" +
                "id: "+id+"\n" +
                "fps: "+fps+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberInfo: "+groupMemberInfo);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_StepShooting);
        packetBuilder.addValue(PacketBuilder.Tag.FRAME_COUNT, frameCount);
        // The enum's wire value goes in the packet, not its ordinal.
        packetBuilder.addValue(PacketBuilder.Tag.TIMELAPSE_MODE, timelapseMode.value);
        packetBuilder.addValue(PacketBuilder.Tag.CURRENT_FRAME, currentFrame);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, direction);
        packetBuilder.addValue(PacketBuilder.Tag.NUMBER_OF_STEPS, numberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, initialSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, finalSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, easeInOut);
        packetBuilder.addValue(PacketBuilder.Tag.CURRENT_STEP, currentStep);
        packetBuilder.addValue(PacketBuilder.Tag.MAX_NUMBER_OF_STEPS, maxNumberOfSteps);

        return packetBuilder.toBytes();
    }

    public static byte[] buildStopAllJobsCommand() {
        Log.i(TAG, "COMMAND_StopAllJobs()");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_StopAllJobs);
        return packetBuilder.toBytes();
    }

    public static byte[] buildSyncTimeCommand(TimeSync timeSync) {
        // Order matters. mobileAppTime is stamped with the current time first, roundTrip is measured
        // from that stamp, and the same stamp is sent as MOBILE_APP_TIME. roundTrip stays 0 until
        // lastReceiveTime is above 0. The passed TimeSync is modified.
        timeSync.mobileAppTime = System.currentTimeMillis();
        timeSync.roundTrip = timeSync.lastReceiveTime > 0 ? timeSync.mobileAppTime - timeSync.lastReceiveTime : 0;

        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_SyncTime);
        // The jobIndex tag carries the TimeSync index.
        packetBuilder.addValue(PacketBuilder.Tag.JOB_INDEX, timeSync.index);// jobIndex
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_TIME, timeSync.mobileAppTime);
        Log.i(TAG, "COMMAND_SyncTime: jobIndex: " + timeSync.index+", mobileAppTime: "+timeSync.mobileAppTime);

        return packetBuilder.toBytes();
    }

    public static byte[] buildTestCurrentPositionCommand() {
        Log.i(TAG, "COMMAND_TestCurrentPosition");
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_TestCurrentPosition);
        return packetBuilder.toBytes();
    }

    /**
     * Both arrays are passed empty and the type is 0, so computeRemainingTime takes its final
     * branch and estimates from the averaged exposure and interval only.
     */
    public static byte[] buildTimeLapseCommand(
            long mobileAppCommandId, long commandTriggerTime, int frameCount,
            TimelapseMode timelapseMode,
            int initialExposure, int finalExposure,
            int initialInterval, int finalInterval,
            int direction, long stepCount,
            int initialSpeed, int finalSpeed, byte speedOffset,
            long maxNumberOfSteps, byte fps, long moveInfo,
            byte groupId, byte groupMemberInfo) {
        long[] exposuresArr = new long[0];
        long[] intervalsArr = new long[0];

        long remainingTime = computeRemainingTime(0, exposuresArr, intervalsArr, frameCount,
                initialInterval, finalInterval, 0, 0, 0, 0, initialExposure, finalExposure);
        Log.i(TAG, "COMMAND_TimeLapse:\n" +
                "mobileAppCommandId: "+mobileAppCommandId+"\n" +
                "commandTriggerTime: "+commandTriggerTime+"\n" +
                "frameCount: "+frameCount+"\n" +
                "timelapseMode: "+timelapseMode+"\n" +
                "initialExposure: "+initialExposure+"\n" +
                "finalExposure: "+finalExposure+"\n" +
                "initialInterval: "+initialInterval+"\n" +
                "finalInterval: "+finalInterval+"\n" +
                "direction: "+direction+"\n" +
                "stepCount: "+stepCount+"\n" +
                "initialSpeed: "+initialSpeed+"\n" +
                "finalSpeed: "+finalSpeed+"\n" +
                "easeInOut: "+speedOffset+"\n" +
                "maxNumberOfSteps: "+maxNumberOfSteps+"\n" +
                "fps: "+fps+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberInfo: "+groupMemberInfo+"\n" +
                "remainingTime: "+remainingTime);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_TimeLapse);
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID, mobileAppCommandId);
        packetBuilder.addValue(PacketBuilder.Tag.COMMAND_TRIGGER_TIME, commandTriggerTime);
        packetBuilder.addValue(PacketBuilder.Tag.FRAME_COUNT, frameCount);
        packetBuilder.addValue(PacketBuilder.Tag.TIMELAPSE_MODE, timelapseMode.value);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_EXPOSURE, initialExposure);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_EXPOSURE, finalExposure);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_INTERVAL, initialInterval);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_INTERVAL, finalInterval);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, direction);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, initialSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, finalSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, speedOffset);
        packetBuilder.addValue(PacketBuilder.Tag.NUMBER_OF_STEPS, stepCount);
        packetBuilder.addValue(PacketBuilder.Tag.MAX_NUMBER_OF_STEPS, maxNumberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.FPS, fps);
        packetBuilder.addValue(PacketBuilder.Tag.MOVEINFO, moveInfo);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_ID, groupId);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_MEMBER_ID, groupMemberInfo);
        packetBuilder.addValue(PacketBuilder.Tag.REMAINING_TIME, remainingTime);

        Analytics analytics = Analytics.INSTANCE;
        if (analytics.isGearBacklashEnabled()) {
            packetBuilder.addValue(PacketBuilder.Tag.TAG_GEAR_BACKLASH_STEP_COUNT, analytics.getGearBacklashStepCount());
        }

        return packetBuilder.toBytes();
    }

    /**
     * Easing 1, initial speed 1000, final speed 20000 and way info 1 are fixed; fSpeed is sent
     * under the FPS tag.
     */
    public static byte[] buildTurnTableModeCommand(long maxNumberOfSteps, boolean isCW, int fSpeed,
        long numberOfSteps, long moveInfo, byte groupId, byte groupMemberInfo) {

        int ioSpeed = 1000;

        Log.i(TAG, "COMMAND_TurnTableMode:\n" +
                "easeInOut: 1\n" +
                "maxNumberOfSteps: "+maxNumberOfSteps+"\n" +
                "direction: "+isCW+"\n" +
                "stepCount: "+numberOfSteps+"\n" +
                "initialSpeed: "+ioSpeed+"\n" +
                "finalSpeed: "+20000+"\n" +
                "wayInfo: "+1+"\n" +
                "frame: "+fSpeed+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberInfo: "+groupMemberInfo);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_TurnTableMode);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, 1);
        packetBuilder.addValue(PacketBuilder.Tag.MAX_NUMBER_OF_STEPS, maxNumberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, isCW ? 1 : 0);
        packetBuilder.addValue(PacketBuilder.Tag.NUMBER_OF_STEPS, numberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, ioSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, 20000L);
        packetBuilder.addValue(PacketBuilder.Tag.WAY_INFO, 1);
        packetBuilder.addValue(PacketBuilder.Tag.FPS, fSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.MOVEINFO, moveInfo);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_ID, groupId);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_MEMBER_ID, groupMemberInfo);
        return packetBuilder.toBytes();
    }

    /**
     * Estimates the move time with computeRemainingTime type 2, which also sets stepToStop. It
     * then adjusts stepToStop for play mode and sends it under its own tag.
     */
    public static byte[] buildVideoModeCommand(
        long mobileAppCommandId,
        long commandTriggerTime,
        boolean direction,
        int wayInfo,
        long numberOfSteps,
        long initialSpeed,
        long finalSpeed,
        byte easeInOut,
        long maxNumberOfSteps,
        byte fps,
        long moveInfo,
        byte groupId, byte groupMemberInfo, boolean isPlay) {

        long[] exposuresArr = new long[0];
        long[] intervalsArr = new long[0];

        // This call has to come before the stepToStop adjustment below, because it writes the ramp
        // length that the adjustment scales.
        long remainingTime = computeRemainingTime(2, exposuresArr, intervalsArr, 0,
                0, 0, initialSpeed, finalSpeed, maxNumberOfSteps, easeInOut, 0, 0);
        Log.i(TAG, "COMMAND_VideoMode:\n" +
                "mobileAppCommandId: "+mobileAppCommandId+"\n" +
                "commandTriggerTime: "+commandTriggerTime+"\n" +
                "direction: "+direction+"\n" +
                "mode: "+wayInfo+"\n" +
                "stepCount: "+numberOfSteps+"\n" +
                "initialSpeed: "+initialSpeed+"\n" +
                "finalSpeed: "+finalSpeed+"\n" +
                "easeInOut: "+easeInOut+"\n" +
                "maxNumberOfSteps: "+maxNumberOfSteps+"\n" +
                "fps: "+fps+"\n" +
                "moveInfo: "+moveInfo+"\n" +
                "groupId: "+groupId+"\n" +
                "groupMemberInfo: "+groupMemberInfo+"\n" +
                "remainingTime: "+remainingTime);
        PacketBuilder packetBuilder = new PacketBuilder(PacketBuilder.Command.COMMAND_VideoMode);
        packetBuilder.addValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID, mobileAppCommandId);
        packetBuilder.addValue(PacketBuilder.Tag.COMMAND_TRIGGER_TIME, commandTriggerTime);
        packetBuilder.addValue(PacketBuilder.Tag.EASY_IO, easeInOut);
        packetBuilder.addValue(PacketBuilder.Tag.MAX_NUMBER_OF_STEPS, maxNumberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.DIRECTION, direction ? 1 : 0);
        packetBuilder.addValue(PacketBuilder.Tag.NUMBER_OF_STEPS, numberOfSteps);
        packetBuilder.addValue(PacketBuilder.Tag.INITIAL_SPEED, initialSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.FINAL_SPEED, finalSpeed);
        packetBuilder.addValue(PacketBuilder.Tag.WAY_INFO, wayInfo);
        packetBuilder.addValue(PacketBuilder.Tag.FPS, fps);
        packetBuilder.addValue(PacketBuilder.Tag.MOVEINFO, moveInfo);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_ID, groupId);
        packetBuilder.addValue(PacketBuilder.Tag.GROUP_MEMBER_ID, groupMemberInfo);
        packetBuilder.addValue(PacketBuilder.Tag.REMAINING_TIME, remainingTime);

        // In play mode with a partial move, the ramp is divided by the integer ratio of total to
        // requested steps. For example, 11000 with a maximum of 30000 and 10000 requested steps
        // gives a ratio of 3, so the result is 3666. If both step counts are equal, the value is
        // sent unchanged.
        if (isPlay && maxNumberOfSteps != numberOfSteps) {
            if(numberOfSteps != 0 && maxNumberOfSteps != 0)stepToStop = stepToStop / (maxNumberOfSteps / numberOfSteps);
        } else if (!isPlay) {
            // Outside play mode no ramp-down is sent, and the shared field is reset to 0 for later
            // calls.
            stepToStop = 0;
        }

        packetBuilder.addValue(PacketBuilder.Tag.STEP_TO_STOP, stepToStop);

        // The backlash tag is skipped when the command id equals the star tracker id (14); other
        // ids follow the Analytics setting.
        if (mobileAppCommandId != getIdForClass(StarTrackerFragment.class)) {
            Analytics analytics = Analytics.INSTANCE;
            if (analytics.isGearBacklashEnabled()) {
                packetBuilder.addValue(PacketBuilder.Tag.TAG_GEAR_BACKLASH_STEP_COUNT, analytics.getGearBacklashStepCount());
            }
        }

        return packetBuilder.toBytes();
    }
}
