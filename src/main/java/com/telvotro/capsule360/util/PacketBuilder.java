/*
 * Builds command packets for a device and parses its chunked responses, using a tag, length, value
 * layout in which any field longer than one byte is preceded by 0x80 plus its byte count. A
 * PacketBuilder collects tagged values in parallel lists, and toBytes turns them into one frame.
 * The frame is a size byte, then the command, the tag fields and an XOR checksum. That frame is
 * then cut into 19-byte chunks, each led by its index. ResponseObject does the reverse: it is fed
 * one chunk at a time through parse, rebuilds the hex text of a frame from chunk 0 onward, and
 * once the expected size is reached decodes the tags and runs its callback.
 */
package com.telvotro.capsule360.util;

import android.util.Log;

import app.ui.ByteUtils;
import app.ui.TimeUtils;

import java.util.ArrayList;

public class PacketBuilder {
    /**
     * Log tag shared by both enums and ResponseObject for every lookup and parse error.
     */
    private static final String TAG = "a";

    /**
     * Command code written at the front of the frame by toBytes; fixed for the builder's lifetime.
     */
    private final Command command;

    /**
     * Wire ids for tag fields. Declaration order is not numeric order (for example 68 and 69 are
     * declared last), so code must look tags up by value, never by ordinal.
     */
    public enum Tag {
        INDEX_NUMBER(0), DIRECTION(1),
        INITIAL_SPEED(2), FINAL_SPEED(3),
        EASY_IO(4), WAY_INFO(5),
        NUMBER_OF_STEPS(6), MAX_NUMBER_OF_STEPS(7),
        COMMAND_TRIGGER_TIME(8),
        MOBILE_APP_COMMAND_ID(9), FPS(10),
        MOVEINFO(11), GROUP_ID(12),
        GROUP_MEMBER_ID(13), FRAME_COUNT(14),
        PLAY_TIME(15), INITIAL_EXPOSURE(16),
        FINAL_EXPOSURE(17), INITIAL_INTERVAL(18),
        FINAL_INTERVAL(19), INTERVALS(20),
        EXPOSURES(21), CURRENT(22),
        ANGLE(23), STEP(24),
        STATUS_ID(25), STARTRACKING_MOD(26),
        COLOR(27), MOBILE_APP_TIME(28),
        RESPONSE_TAKEN_TIME(29), LED_EFFECT_TYPE(30),
        GLOW_START_VALUE(31), GLOW_DIRECTION(32),
        GLOW_REPEAT_COUNT(33), GLOW_SUB_EFFECT_TYPE(34),
        TOTAL_FRAME(35), CURRENT_FRAME(36),
        VERTICAL_CROP_SENSOR(37), HORIZONTAL_CROP_SENSOR(38),
        FOCAL_LENGTH(39), ORIENTATION(40),
        OVERLAP_PERCENT(41), HORIZONTAL_ANGLE(42),
        VERTICAL_ANGLE(43), IS_PANORAMA_LINE(44),
        OPERATION_STEP_NUMBER(45), TIMELAPSE_MODE(46),
        CHANGE_DIRECTION_FRAMES(47), TIMEWARP_CHANGE_RATES(48),
        TIMEWARP_CHANGE_FRAMES(49), MOTIONWARP_CHANGE_FRAMES(50),
        MOTIONWARP_CHANGE_RATES(51), REQUESTED_PACKAGE_INDEX(52),
        CAPSULE_TIME(53), LATENCY(54),
        TOTAL_STEP(55), CURRENT_STEP(56),
        IS_DONE(57), BATTERY_LEVEL(58),
        VERSION(59), ERROR_CODE(60),
        REMAINING_TIME(61), TOTAL_TIME(62),
        JOB_INDEX(63), TOTAL_JOB(64),
        CURRENT_JOB(65), TAG_PERCENT(66),
        TAG_IS_STM_UP_TO_DATE(67), TAG_ASPECT_RATIO(70),
        PANORAMA_VERTICAL_STEP(71), PANORAMA_HORIZONTAL_STEP(72),
        IS_CHARGING(76), SLIDER_LENGTH(74),
        SLIDER_CURRENT_POSITION(75), LENGTH(69),
        STEP_TO_STOP(68), TAG_GEAR_BACKLASH_STEP_COUNT(77),
        END(-1);

        private final long value;

        Tag(long value) {
            this.value = value;
        }

        /**
         * Linear search over all constants; an unknown id is logged and gives null, which
         * ResponseObject then stores as the tag.
         */
        public static Tag fromValue(long value) {
            for (Tag tag : Tag.values()) {
                if (tag.value == value) {
                    return tag;
                }
            }
            Log.e(TAG, "TAG getByValue: value: " + value + " not found!");
            return null;
        }
    }

    /**
     * Codes 0x00 to 0x1E are commands the app sends, and codes from 0x50 are responses and
     * notifications read back by ResponseObject.crn; a few test and slider codes sit outside both
     * ranges.
     */
    public enum Command {
        COMMAND_ManuelMode(0x00),
        COMMAND_VideoMode(0x01),
        COMMAND_TimeLapse(0x02),
        COMMAND_HDRMode(0x03),
        COMMAND_RGBMode(0x04),
        COMMAND_SetLEDCurrent(0x05),
        COMMAND_TurnTableMode(0x06),
        COMMAND_LedToggle(0x07),
        COMMAND_CapsuleMoveToStep(0x08),
        COMMAND_AutoSetup(0x09),
        COMMAND_StarTracking(0x0A),
        COMMAND_StopAllJobs(0x0B),
        COMMAND_SetMotorCurrent(0x0C),
        COMMAND_GetCurrentJobInfo(0x0D),
        COMMAND_GetCurrentAngle(0x0E),
        COMMAND_GetCurrentStep(0x0F),
        COMMAND_SyncTime(0x10),
        COMMAND_ShutDown(0x11),
        COMMAND_RFU(0x12),
        COMMAND_DeviceYawSetup(0x13),
        COMMAND_DeviceLatitudeSetup(0x14),
        COMMAND_LedEffect(0x15),
        COMMAND_EnterDFU(0x16),
        COMMAND_StepShooting(0x17),
        COMMAND_MultirowPanorama(0x18),
        COMMAND_MultiTimeMotionWarper(0x19),
        COMMAND_GetNextResponsePackage(0x1A),
        COMMAND_DeviceInfo(0x1B),
        COMMAND_DoSTMUpdate(0x1C),
        COMMAND_Reboot(0x1D),
        COMMAND_HeartBeat(0x1E),

        RESPONSE_MESSAGE_ACK(0x50),
        RESPONSE_SYNC_TIME(0x51),
        RESPONSE_DEVICE_INFO(0x52),
        RESPONSE_CURRENT_JOB_INFO(0x53),
        RESPONSE_GET_CURRENT_STEP(0x54),
        RESPONSE_GET_CURRENT_ANGLE(0x55),
        RESPONSE_DEVICE_ORIENTATION(0x56),
        NOTIFICATION_DEVICE_CURRENT_LATITUDE(0x57),
        NOTIFICATION_DEVICE_CURRENT_YAW(0x58),
        NOTIFICATION_CURRENT_JOB_COMPLETED(0x59),
        NOTIFICATION_UPDATE_JOB_PROGRESS(0x5B),
        COMMAND_EncoderTestLength(0x21),
        COMMAND_TestCurrentPosition(0x2D),
        COMMAND_SliderCurrentPosition(0x2C),
        NOTIFICATION_FIRM_UPDATE_STATUS(0x5C);


        private final long value;
        Command(long value) {
            this.value = value;
        }

        /**
         * Same lookup as Tag.fromValue: first constant with an equal code, else a logged null.
         */
        public static Command fromValue(long value) {
            for (Command crn : Command.values()) {
                if (crn.value == value) {
                    return crn;
                }
            }
            Log.e(TAG, "CRN getByValue: value: " + value + " not found!");
            return null;
        }
    }

    /**
     * The three lists are indexed together. A scalar entry has its number in values and null in
     * valueBytes, while an array entry has null in values and its pre-encoded bytes in valueBytes;
     * toBytes picks the branch by which list holds null.
     */
    private final ArrayList<Tag> tags = new ArrayList<>();
    private final ArrayList<Long> values = new ArrayList<>();
    private final ArrayList<byte[]> valueBytes = new ArrayList<>();

    public PacketBuilder(Command command) {
        this.command = command;
    }

    // Minimal bytes of the value, prefixed with (0x80 | byte count) when longer than one byte.
    private static byte[] encodeLength(long length) {
        // For example 300 has minimal bytes 01 2C, so it is sent as 82 01 2C, while a value whose
        // minimal form is one byte is sent as that byte alone.
        byte[] minimal = TimeUtils.toMinimalBytes(length);
        if (minimal.length > 1) {
            return ByteUtils.concatBytes(new byte[]{(byte) (0x80 | minimal.length)}, minimal);
        }
        return minimal;
    }

    /**
     * Entries keep insertion order and duplicates of a tag are kept; a value of 0 is accepted here
     * but dropped from the frame by toBytes.
     */
    public void addValue(Tag tag, long value) {
        tags.add(tag);
        values.add(value);
        valueBytes.add(null);
    }

    /**
     * Each element gets its own length field, so the receiver can split the blob. For example {5,
     * 300} becomes 01 05 02 01 2C, and toBytes later adds the tag and a blob length of 5.
     */
    public void addValues(Tag tag, long[] values) {
        ArrayList<Byte> arrList = new ArrayList<>();
        for (long data : values) {
            byte[] ar = TimeUtils.toMinimalBytes(data);
            byte[] ln = encodeLength(ar.length);
            for (byte b : ln) arrList.add(b);
            for (byte b : ar) arrList.add(b);
        }

        tags.add(tag);
        // Null in values is what marks this entry as pre-encoded in toBytes.
        this.values.add(null);
        valueBytes.add(TimeUtils.toByteArray(arrList));
    }

    /**
     * Example, assuming 25 and 10 each have one-byte minimal forms: command 0x02 with FPS = 25.
     * The tag field is 0A 01 19, the command goes in front giving 02 0A 01 19, and the XOR is
     * 02^0A^01^19 = 0x10. The size is 5, giving 05 02 0A 01 19 10, which fits in one chunk after
     * the index-0 prefix.
     */
    public byte[] toBytes() {
        ArrayList<Byte> arrList = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            if (values.get(i) != null) {
                long value = values.get(i);
                // A zero scalar produces no tag at all, so the receiver sees the tag as absent
                // rather than as zero.
                if (value != 0) {
                    byte[] tagBytes = encodeLength(tag.value);
                    for (byte b : tagBytes) arrList.add(b);
                    byte[] valueBytes = TimeUtils.toMinimalBytes(value);
                    byte[] length = encodeLength(valueBytes.length);
                    for (byte b : length) arrList.add(b);
                    for (byte b : valueBytes) arrList.add(b);
                }
            } else {
                // Array entries are always written, even when the array was empty and the blob has
                // length 0.
                byte[] tagBytes = encodeLength(tag.value);
                for (byte b : tagBytes) arrList.add(b);
                byte[] valueBytes = this.valueBytes.get(i);
                byte[] length = encodeLength(valueBytes.length);
                for (byte b : length) arrList.add(b);
                for (byte b : valueBytes) arrList.add(b);
            }
        }

        byte[] commandBytes = encodeLength(command.value);
        // Inserting at index i, not 0, keeps multi-byte command codes in their original order at
        // the front.
        for (int i = 0; i < commandBytes.length; i++) arrList.add(i, commandBytes[i]);
        // XOR checksum over command and tag bytes
        Byte calcCrc = null;
        for (byte b : arrList) {
            if (calcCrc == null) {
                calcCrc = b;
            } else {
                calcCrc = (byte) (calcCrc ^ b);
            }
        }

        // The checksum is appended after the loop, so it covers the command and tag bytes but not
        // itself or the size byte.
        arrList.add(calcCrc);
        // The size counts the command, tag and checksum bytes but not itself, and is narrowed to
        // one byte; ResponseObject reads it back as expectedLength.
        arrList.add(0, (byte) arrList.size());

        byte[] value = TimeUtils.toByteArray(arrList);

        // Split into 19-byte chunks, each prefixed with its index
        ArrayList<byte[]> chunks = ByteUtils.chunkBytes(19, value);
        ArrayList<byte[]> chunkBytes = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            // Indexes use the same short or long form as other fields; parse reads this prefix to
            // tell chunk 0, which starts a frame, from continuations.
            chunkBytes.add(ByteUtils.concatBytes(encodeLength(i), chunks.get(i)));
        }

        byte[] joinedBytes = new byte[0];
        for (byte[] subBytes : chunkBytes) {
            joinedBytes = ByteUtils.concatBytes(joinedBytes, subBytes);
        }

        return joinedBytes;
    }

    /**
     * Receiver state for one frame at a time; chunk 0 clears it, later chunks extend it, and
     * completion is signalled through onParsed.
     */
    public static class ResponseObject {
        /**
         * Byte count from the frame's size byte, which covers command, tags and checksum; it is
         * compared against hex received so far to detect the last chunk.
         */
        private long expectedLength = 0;

        private Command crn;
        private final ArrayList<Tag> tags = new ArrayList<>();
        /**
         * Parallel to tags and values; both hold null for a tag whose value length was zero.
         */
        private final ArrayList<String> valueHexes = new ArrayList<>();
        private final ArrayList<Long> values = new ArrayList<>();

        /**
         * Checksum byte left after the last tag, kept for toString.
         */
        private int crc;

        private boolean complete;

        /**
         * Hex text after the command field, made up of tag fields and the trailing checksum, built
         * up across chunks.
         */
        private String hex;

        private final Runnable onParsed;

        /**
         * Called when chunk 0 arrives, so a new frame never inherits tags from the previous one.
         */
        public void reset() {
            hex = null;
            complete = false;
            expectedLength = 0;
            crn = null;
            tags.clear();
            valueHexes.clear();
            values.clear();
            crc = 0;
        }

        public Command getCrn() {
            return crn;
        }

        /**
         * Returns the first match only; null means either the tag is absent or it arrived with a
         * zero-length value.
         */
        public Long getValue(Tag tag) {
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i) == tag) {
                    return values.get(i);
                }
            }

            Log.e(TAG, "ResponseObject getValueByTAG: tag: " + tag + " not found!");
            return null;
        }

        public boolean isComplete() {
            return complete;
        }

        @Override
        public String toString() {
            return "ResponseObject{" +
                    "l=" + expectedLength +
                    ", crn=" + crn +
                    ", tags=" + tags +
                    ", valueHexes=" + valueHexes +
                    ", values=" + values +
                    ", crc=" + crc +
                    '}';
        }


        public ResponseObject(Runnable onParsed) {
            this.onParsed = onParsed;
        }

        /**
         * Example: chunk 00 05 02 0A 01 19 10 gives index 0, expectedLength 5, command 0x02 and
         * hex 0A011910. The size check is 2 + 8 = 10, which equals 5 * 2, so parseResponse runs.
         */
        public void parse(byte[] data) {
            if (data != null && data.length > 0) {
                String hexString = ByteUtils.toHex(data);
                if (hexString.isEmpty()) {
                    Log.e(TAG, "hexString is: " + hexString);
                    return;
                }

                long indexInfo;
                String tempHex;
                long allLength;
                // The first byte is either the chunk index itself or, from 0x80 up, the byte count
                // of a long-form index.
                long indexCount = TimeUtils.parseHexLong(hexString.substring(0, 2));
                if (indexCount >= 0x80) {
                    if (!hasHexRange(hexString, 2 + (indexCount - 0x80) * 2)) {
                        Log.e(TAG, "parse() index length out of range. hexString: " + hexString);
                        return;
                    }
                    indexInfo = TimeUtils.parseHexLong(hexString.substring(2, (int) ((2 + (indexCount - 0x80) * 2))));
                    tempHex = hexString.substring((int) (2 + (indexCount - 0x80) * 2));
                } else {
                    indexInfo = TimeUtils.parseHexLong(hexString.substring(0, 2));
                    tempHex = hexString.substring(2);
                }

                // Index 0 starts a new frame; its header carries the size byte and then the
                // command field.
                if (indexInfo == 0) {
                    reset();
                    // At least four hex characters are needed for the size byte plus the first
                    // command byte.
                    if (tempHex.length() < 4) {
                        Log.e(TAG, "parse() header too short. tempHex: " + tempHex);
                        return;
                    }
                    expectedLength = TimeUtils.parseHexLong(tempHex.substring(0, 2));
                    tempHex = tempHex.substring(2);
                    allLength = TimeUtils.parseHexLong(tempHex.substring(0, 2));

                    // Long-form command: the first byte gives the count of command bytes that
                    // follow.
                    if (allLength >= 0x80) {
                        if (!hasHexRange(tempHex, 2 + (allLength - 0x80) * 2)) {
                            Log.e(TAG, "parse() command length out of range. tempHex: " + tempHex);
                            return;
                        }
                        crn = Command.fromValue(TimeUtils.parseHexLong(tempHex.substring(2, (int) (2 + (allLength - 0x80) * 2))));
                        tempHex = tempHex.substring((int) (2 + (allLength - 0x80) * 2));
                    } else {
                        crn = Command.fromValue(TimeUtils.parseHexLong(tempHex.substring(0, 2)));
                        tempHex = tempHex.substring(2);
                    }

                    this.hex = tempHex;
                } else {
                    // Continuation chunks are appended in arrival order, so they must arrive after
                    // their chunk 0 and in sequence.
                    this.hex = this.hex + tempHex;
                }

                // A null command means either chunk 0 has not been seen or its code was unknown;
                // in both cases nothing is decoded.
                if (crn == null) {
                    Log.e(TAG, "parseResponse() crn is null, passed. tempHex: " + tempHex);
                    return;
                }

                // Hex characters received so far, counting the command and its 0x8N prefix when it
                // is long-form. For example, command 0x50 plus 10 hex characters gives 12, which
                // completes when expectedLength is 6.
                long imSize = ByteUtils.toHex(TimeUtils.toMinimalBytes(crn.value)).length() + this.hex.length() + (crn.value >= 128 ? 2 : 0);

                // Only an exact match triggers parsing. A packet that overshoots expectedLength never completes
                // until the next chunk 0.
                if ((expectedLength * 2) == imSize) {
                    parseResponse();
                }
            } else {
                Log.e(TAG, "data is null!");
            }
        }

        // True when the prefixed field ending at end (exclusive) has at least one byte and lies within hex.
        private static boolean hasHexRange(String hex, long end) {
            // Example: prefix 0x82 gives end 2 + 2 * 2 = 6, which needs six hex characters; a bare
            // 0x80 gives end 2 and is rejected.
            return end > 2 && end <= hex.length();
        }

        /**
         * Walks hex one tag field at a time, appending to tags, valueHexes and values. For the hex
         * 0A011910, tag 0A is FPS, length 01 gives one byte 19, which is value 25, and the
         * remaining 10 is the checksum.
         */
        private void parseResponse() {
            String currentHex = hex;
            // Stopping at two characters or fewer leaves the final byte for the checksum.
            while (currentHex.length() > 2) {
                Tag tag;
                long tagHex;
                long valueLength;
                long valueHex;
                tagHex = TimeUtils.parseHexLong(currentHex.substring(0, 2));
                if (tagHex >= 0x80) {
                    if (!hasHexRange(currentHex, 2 + (tagHex - 0x80) * 2)) {
                        Log.e(TAG, "parseResponse() tag length out of range. currentHex: " + currentHex);
                        return;
                    }
                    tag = Tag.fromValue(TimeUtils.parseHexLong(currentHex.substring(2, (int) (2 + (tagHex - 0x80) * 2))));
                    currentHex = currentHex.substring((int) (2 + (tagHex - 0x80) * 2));
                } else {
                    // Short-form ids are below 0x80, so parsing them as a signed byte cannot
                    // overflow.
                    tag = Tag.fromValue(Byte.parseByte(currentHex.substring(0, 2), 16));
                    currentHex = currentHex.substring(2);
                }

                if (currentHex.length() < 2) {
                    Log.e(TAG, "parseResponse() missing value length. tag: " + tag);
                    return;
                }
                valueLength = TimeUtils.parseHexLong(currentHex.substring(0, 2));
                if (valueLength >= 0x80) {
                    if (!hasHexRange(currentHex, 2 + (valueLength - 0x80) * 2)) {
                        Log.e(TAG, "parseResponse() value length out of range. currentHex: " + currentHex);
                        return;
                    }
                    // Despite its name, valueHex holds the value's byte count, not the value.
                    valueHex = TimeUtils.parseHexLong(currentHex.substring(2, (int) (2 + (valueLength - 0x80) * 2)));
                    currentHex = currentHex.substring((int) (2 + (valueLength - 0x80) * 2));
                } else {
                    valueHex = Byte.parseByte(currentHex.substring(0, 2), 16);
                    currentHex = currentHex.substring(2);
                }

                String strHex;
                Long value;
                // A zero length consumes no characters and records null for both the hex and the
                // number.
                if (valueHex == 0) {
                    strHex = null;
                    value = null;
                } else {
                    // The length must fit in what is left, counting two hex characters per byte.
                    if (valueHex < 0 || valueHex > currentHex.length() / 2) {
                        Log.e(TAG, "parseResponse() value out of range. currentHex: " + currentHex);
                        return;
                    }
                    strHex = currentHex.substring(0, (int) (valueHex * 2));
                    value = TimeUtils.parseHexLong(strHex);
                    currentHex = currentHex.substring((int) (valueHex * 2));
                }

                tags.add(tag);
                valueHexes.add(strHex);
                values.add(value);
            }

            if (currentHex.length() < 2) {
                Log.e(TAG, "parseResponse() missing crc. currentHex: " + currentHex);
                return;
            }
            this.crc = Integer.parseInt(currentHex.substring(0, 2), 16);
            // The callback runs before complete is set, so isComplete() still returns false inside
            // it; a return on any earlier error leaves both unset.
            if (onParsed != null) {
                onParsed.run();
            }
            complete = true;
        }
    }
}
