/*
 * Converts between millisecond times, timecode strings of the form HH:MM:SS.cc, hex strings and
 * byte arrays, and formats durations, dates and angles. It also computes panorama frame values
 * from stored settings. formatTimecodeOptional builds the timecodes, and splitTimestamp takes them
 * apart for parseTimestamp and formatShortTimecode.
 */
package app.ui;

import android.util.Log;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {
    public static long parseTimestamp(String input) {
        final String[] parts = splitTimestamp(input);
        // The fourth field holds hundredths, hence the times 10: "01:02:03.45" gives 1, 2, 3 and
        // 450, so 3723450 ms.
        return DurationConverter.toMillis(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])*10);
    }

    public static byte[] toByteArray(ArrayList<Byte> array) {
        final byte[] result = new byte[array.size()];
        int i =0;
        // Each Byte is unboxed, so a null element throws NullPointerException.
        for(byte b: array) {
            result[i] = b;
            i++;
        }
        return result;
    }

    public static byte[] toMinimalBytes(long n) {
        byte[] arr = longToBytes(n);
        // count drops by one for each leading zero byte of the big-endian form. 0x0102 gives {1,
        // 2}, and a negative value keeps all eight bytes. For 0 no bytes remain, so it is replaced
        // by {0}.
        int count = 8;
        for(byte b: arr) {
            if(b != 0)
                break;
            count --;
        }
        arr = Arrays.copyOfRange(arr, 8-count, 8);
        if(arr.length == 0)
            arr = new byte[] {0};
        return arr;
    }

    public static long parseHexLong(String str) {
        // longValue keeps only the low 64 bits, so "FFFFFFFFFFFFFFFF" gives -1.
        return new BigInteger(str, 16).longValue();
    }

    public static String toHexString(long value) {
        byte[] bytes = longToBytes(value);
        // Turns the eight big-endian bytes into an eight-char string with one char per byte, so 65
        // gives seven '\0' chars followed by 'A'.
        return ByteUtils.hexToString(ByteUtils.toHex(bytes));
    }

    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // ByteBuffer is big-endian by default, so the most significant byte comes first.
        buffer.putLong(x);
        return buffer.array();
    }

    public static String formatDuration(long millis) {
        // Each field is taken from the remainder left by the larger unit, so 90061000 ms gives "1d
        // 1h 1m 1s".
        final long days = millis/(24*60*60*1000);
        final long hours = (millis%(24*60*60*1000))/(60*60*1000);
        final long mins = ((millis%(24*60*60*1000))%(60*60*1000))/(60*1000);
        final long secs = (((millis%(24*60*60*1000))%(60*60*1000))%(60*1000))/1000;
        return String.format(Locale.US, "%dd %dh %dm %ds", days, hours, mins, secs);
    }

    public static String formatDateTime(long millis) {
        return formatDate(millis, "yyyy/MM/dd HH:mm:ss");
    }

    public static String formatDate(long millis, String format) {
        // Calendar.getInstance uses the device time zone, so the same millis show as different
        // wall times in different zones. Locale.US fixes the digits and the names.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return dateFormat.format(cal.getTime());
    }

    public static String formatTimecode(long millis) {
        return formatTimecodeOptional(millis, true);
    }

    public static String formatTimecodeOptional(long millis, boolean showMillis) {
        // Hours are not wrapped at 24, so 90000000 ms shows as 25:00:00.00.
        final int hours = (int) ((millis / (1000*60*60)));
        final int min = (int) (millis / (1000 * 60) % 60);
        final int sec = (int) (millis / 1000) % 60;
        final int milli = (int) (millis % 1000);
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%02d", hours));
        sb.append(":");
        sb.append(String.format(Locale.US, "%02d", min));
        sb.append(":");
        sb.append(String.format(Locale.US, "%02d", sec));
        if(showMillis) {
            sb.append(".");
            // Millis are rounded to hundredths. From 995 upward the rounding would give 100, so
            // the value is held at 99. For example 3723456 ms gives 01:02:03.46, and 999 ms gives
            // 00:00:00.99.
            sb.append(String.format(Locale.US, "%02d", milli >= 995 ? 99 : Math.round(milli / 10f)));
        }
        return sb.toString();
    }

    public static String formatShortTimecode(long millis) {
        final String timecode = formatTimecode(millis);
        final StringBuilder sb = new StringBuilder();
        final String[] split = splitTimestamp(timecode);
        // Leading zero fields are dropped: 00:02:03.46 becomes 02:03.46 and 00:00:03.46 becomes
        // 03.46. A non-zero hour keeps every field.
        if(!split[0].equals("00")) {
            sb.append(split[0]);
            sb.append(":");
            sb.append(split[1]);
            sb.append(":");
            sb.append(split[2]);
            sb.append(".");
            sb.append(split[3]);
        } else if(!split[1].equals("00")) {
            sb.append(split[1]);
            sb.append(":");
            sb.append(split[2]);
            sb.append(".");
            sb.append(split[3]);
        } else {
            sb.append(split[2]);
            sb.append(".");
            sb.append(split[3]);
        }
        return sb.toString();
    }

    public static String formatSeconds(long millis) {
        // Only the seconds within the minute are shown, so 125000 ms gives "05".
        final int sec = (int) (millis / 1000) % 60;
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%02d", sec));
        return sb.toString();
    }

    public static float parseRatio(String ratioStr) {
        float layoutAspectRatio = 0;
        // "16/9" divides to about 1.778, and "1.5" is parsed directly. A zero denominator gives
        // Infinity, since the division is in float.
        if(ratioStr.contains("/")) {
            String[] ratioStrArr = ratioStr.split("/");
            layoutAspectRatio = Float.parseFloat(ratioStrArr[0]) / Float.parseFloat(ratioStrArr[1]);
        } else {
            layoutAspectRatio = Float.parseFloat(ratioStr);
        }
        return layoutAspectRatio;
    }

    public static float normalizeAngle(float angle) {
        // Adds 360 until the angle is non-negative, then reduces it modulo 360, except that
        // exactly 360 stays 360. So -30 gives 330 and 720 gives 0.
        while (angle < 0) {
            angle += 360;
        }
        if(angle == 360)
            return angle;
        else
            return angle%360;
    }

    public static String[] splitTimestamp(String timestamp) {
        final String[] result = new String[4];
        // The input needs two colons and a dot in its third part, or an array index goes out of
        // bounds. "01:02:03.45" gives "01", "02", "03" and "45".
        final String[] parts1 = timestamp.split(":");
        result[0] = parts1[0];
        result[1] = parts1[1];
        final String[] parts2 = parts1[2].split("\\.");
        result[2] = parts2[0];
        result[3] = parts2[1];
        return result;
    }

    /**
     * paramType picks the result. 0 gives horizontalStep times verticalStep, and 1 gives
     * horizontalStep alone. Any other value gives the horizontal angle of view times 1280.
     */
    public static int panoramaFrameValue(int paramType) { //0=frame counter , 1=min delay,  2=horizontal size
        //Get panorama parameters
        int angleOfViewHorizontal = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90);
        int angleOfViewVertical = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90);
        int overlap = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50);
        int exposureTime = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250);
        int framePause = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000);
        int focalPoint = MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 100);
        long overlapCode = CapsuleCommands.getOverlapOption(MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long focalLengthCode = CapsuleCommands.getFocalLengthOption(MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long cameraLayoutCode = CapsuleCommands.getAspectRatioCode(MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        long cameraBodyCode = CapsuleCommands.getSensorSizeOption(MyApp.getInstance().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        //Calculating panorama frame area (full field of view angles in degrees)
        float horizontalFOV = (float) (Math.atan(focalLengthCode / 100.0 / (focalPoint * 2.0)) * 114.59155915710458);
        float verticalFOV = (float) (Math.atan(overlapCode / 100.0 / (focalPoint * 2.0)) * 114.59155915710458);
        if (cameraBodyCode != 72) {
            float sTemp = horizontalFOV;
            horizontalFOV = verticalFOV;
            verticalFOV = sTemp;
        }
        // The quotient plus 1 is truncated to an int. A 90 degree view with a 30 degree frame and
        // 50 percent overlap gives 9000 / 1500 + 1 = 7.
        int horizontalStep = (int) (angleOfViewHorizontal * 100 / (horizontalFOV * (100 - overlap)) + 1.0);
        int verticalStep = 1;
        // verticalStep stays 1 when the vertical angle of view is 0, which gives a single row.
        if(horizontalStep != 0) {
            if(angleOfViewVertical != 0) {
                verticalStep = (int) (angleOfViewVertical * 100 / (verticalFOV * (100 - overlap)) + 1.0);
            }
        }

        int panoramaFrameCount = horizontalStep * verticalStep;
        int panoramaInMinDelay = horizontalStep;
        Log.d("PANORAMA_FRAME_COUNT::", Integer.toString(panoramaFrameCount));
        Log.d("PANORAMA_MIN_DELAY::", Integer.toString(panoramaInMinDelay));
        if(paramType == 0) { //frame counter
            return panoramaFrameCount;
        }else if(paramType == 1) { //min delay
            return panoramaInMinDelay;
        } else { //horizontal size
            int panoramaHorizontalSize = (int)(angleOfViewHorizontal * ((50 * 25.6))) ;
            return panoramaHorizontalSize;
        }
    }
}
