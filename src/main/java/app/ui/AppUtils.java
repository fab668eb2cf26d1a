/*
 * Static UI helpers for locale and language tags, the device name, temp files, headset detection,
 * MAC address arithmetic, version text and angle differences. Most of the code turns an EditText
 * into a hidden keypad. bindKeypadInput routes each typed character or delete key through
 * updateKeypadText or updateTimeDigits into a TextView, then clears the EditText again. The
 * watchers map is the only shared state, and it keeps a single TextWatcher per EditText across
 * repeated bindings.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvotro.capsule360.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public class AppUtils {

    /**
     * One watcher per EditText, so binding a field again replaces its watcher instead of handling
     * every keystroke twice. Both are held weakly, so the fields of a destroyed screen are let go.
     */
    private static final WeakHashMap<EditText, WeakReference<TextWatcher>> watchers =
            new WeakHashMap<>();

    /**
     * Appends one typed character to the display, or removes the last one when value is null. The
     * display never goes blank: deleting the last digit leaves "0", and the first typed digit
     * replaces a lone "0". For example, "0" plus "7" gives "7", and deleting from "12" gives "1".
     */
    private static void updateKeypadText(TextView display, String value) {
        // e.clear() in the watcher fires afterTextChanged a second time with empty text, and
        // returning here keeps that call from changing the display.
        if (value != null && value.isEmpty()) {
            return;
        }

        String current = display.getText().toString();

        if (value == null) {
            // deleting a digit
            String newText = "0";
            if (current.length() > 1) {
                newText = current.substring(0, current.length() - 1);
            }
            display.setText(newText);
        } else {
            // adding a digit
            if (current.equals("0")) {
                current = "";
            }

            String newText = current + value;
            display.setText(newText);
        }
    }

    /**
     * Keeps the display as eight digits in the fixed shape DD:DD:DD.DD and shifts new digits in
     * from the right. The separators are stripped, one digit is added or removed, and the string
     * is rebuilt. Typing 1 then 2 on "00:00:00.00" gives "00:00:00.01" and then "00:00:00.12". A
     * ninth digit falls off the left. An empty value rebuilds the same text unchanged.
     */
    private static void updateTimeDigits(TextView display, String value) {
        String current = display.getText().toString().replace(":", "").replace(".", "");

        String newText;
        if (value == null) {
            // deleting a digit
            newText = current.substring(0, current.length() - 1);
        } else {
            // adding a digit
            current += value;
            newText = current;
        }

        String reversed = new StringBuilder(newText).reverse().toString();
        StringBuilder sb = new StringBuilder();
        // indexOffset counts the separators still to the left, so subtracting it maps an output
        // position to a digit in the reversed string. Position 10 reads digit 7, position 7 reads
        // digit 5, and position 0 reads digit 0, the last one typed.
        int indexOffset = 3;
        for (int i = 10; i >= 0; i--) {
            if (i == 8 || i == 5) {
                sb.append(":");
                indexOffset--;
                continue;
            }

            if (i == 2) {
                sb.append(".");
                indexOffset--;
                continue;
            }

            // Positions past the available digits become 0, so after a delete leaves seven digits
            // the string is still right-aligned and padded on the left.
            try {
                sb.append(reversed.charAt(i - indexOffset));
            } catch (IndexOutOfBoundsException e) {
                sb.append("0");
            }
        }

        display.setText(sb.toString());
    }
    /**
     * Uppercases the first letter at the start and after any whitespace, and leaves every other
     * character as it is. "acme one" gives "Acme One" and "ab-c1" gives "Ab-c1". Leading
     * non-letters keep the capital pending, so "1st" gives "1St". Null or empty input is returned
     * unchanged.
     */
    private static String capitalizeWords(String str){
        if (TextUtils.isEmpty(str)) return str;
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c: chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Changes the locale of the context's resource configuration in place, so resources loaded
     * through it afterwards use the new language. The whole string goes to the one-argument Locale
     * constructor, which treats it as a language code rather than parsing a full tag.
     */
    public static void setLocale(Context context, String languageTag) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Configuration conf = context.getResources().getConfiguration();
        conf.locale = new Locale(languageTag);
        context.getResources().updateConfiguration(conf, dm);
    }

    /**
     * Linear search for the first element equal to str, or -1. equals is called on each element,
     * so the array must hold no nulls.
     */
    public static int indexOfString(String[] arr, String str) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(str))
                return i;
        }

        return -1;
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Maker "acme" with model
     * "acme one" gives "Acme One", and maker "acme" with model "X100" gives "Acme X100". The
     * prefix check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Creates an empty file in the cache directory whose name starts with the URI's last path
     * segment; no content is copied from the URI. An IOException is printed and gives null. A
     * segment shorter than three characters, or a null one, makes File.createTempFile throw
     * instead.
     */
    public static File createTempFileFromUri(Context context, String uri) {
        File tempFile = null;
        try {
            tempFile =
                    File.createTempFile(
                            Uri.parse(uri).getLastPathSegment(), null, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempFile;
    }


    /**
     * Turns editText into the input source for the display text. Modes 1 and 3 are plain digit
     * entry capped at 5 and 6 characters, and mode 2 uses the fixed-width format of
     * updateTimeDigits. Binding clears editText and resets the display in modes 1 and 2. onChanged
     * runs after each accepted digit, each delete and each touch reset.
     */
    public static void bindKeypadInput(EditText editText, TextView text,
                                       int mode, Runnable onChanged) {
        editText.setText("");
        if (mode == 1) {
            text.setText("0");
        } else if (mode == 2){
            text.setText(R.string._zerotime_);
        }

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field restarts entry from the mode's starting value. Returning
                // false leaves the event unconsumed, so the EditText's own touch handling still
                // runs.
                if (mode == 1) {
                    text.setText("0");
                } else if (mode == 2){
                    text.setText(R.string._zerotime_);
                } else if (mode == 3) {
                    text.setText("0");
                }

                if (onChanged != null) {
                    onChanged.run();
                }
                return false;
            }
        });

        // Every character typed into the EditText is passed on to "text" and the EditText is
        // cleared again; input beyond the allowed length is dropped.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                if (mode == 1) {
                    // The cap is checked before appending, so "1234" plus "5" is accepted, but
                    // once the display reads "12345" further digits are dropped.
                    if (text.getText().toString().length() < 5) {
                        updateKeypadText(text, e.toString());
                        // The empty check skips the second afterTextChanged call caused by
                        // e.clear() below.
                        if (onChanged!=null && !e.toString().isEmpty()) {
                            onChanged.run();
                        }
                    }
                } else if (mode == 2){
                    updateTimeDigits(text, e.toString());
                    if (onChanged != null && !e.toString().isEmpty()) {
                        onChanged.run();
                    }
                } else if (mode == 3) {
                    if (text.getText().toString().length() < 6) {
                        updateKeypadText(text, e.toString());
                        if (onChanged != null && !e.toString().isEmpty()) {
                            onChanged.run();
                        }
                    }
                }
                // Clearing keeps the field empty, so each keystroke arrives as a single new
                // character. The clear re-enters afterTextChanged with empty text, which changes
                // nothing in either helper.
                e.clear();
            }
        };

        // Removing the earlier watcher first means a rebound field does not feed each keystroke
        // through two watchers.
        WeakReference<TextWatcher> prev = watchers.get(editText);
        if (prev != null) {
            editText.removeTextChangedListener(prev.get());
        }
        watchers.put(editText, new WeakReference<>(watcher));
        editText.addTextChangedListener(watcher);

        // Deletion is taken from key events because deleting in an empty EditText changes no text
        // for the watcher to see. Only ACTION_DOWN is handled, so one press deletes one digit.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent != null) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            // delete one value
                            if (mode == 1 || mode == 3) {
                                updateKeypadText(text, null);
                                if (onChanged != null) {
                                    onChanged.run();
                                }
                            } else if (mode == 2){
                                updateTimeDigits(text, null);
                                if (onChanged != null) {
                                    onChanged.run();
                                }
                            }
                        }
                    }}
                return false;
            }
        });
    }

  /**
   * Below API 23 the answer comes from the wired, SCO and A2DP route flags. From API 23 on, it
   * comes from a scan of the current output devices. A missing audio service gives false.
   */
  public static boolean isHeadsetConnected(Context context){
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean connected = false;
        if(manager == null){
            return connected;
        }
        if(Build.VERSION.SDK_INT< 23)
            connected = manager.isWiredHeadsetOn() || manager.isBluetoothScoOn() || manager.isBluetoothA2dpOn();
        else{
            final AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for(int i = 0; i < devices.length; i++){
                AudioDeviceInfo device = devices[i];
                // Only wired and USB output types count on this branch.
                if(device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || device.getType() ==  AudioDeviceInfo.TYPE_USB_DEVICE || device.getType() ==  AudioDeviceInfo.TYPE_USB_ACCESSORY)
                    connected = true;
            }
        }
        return connected;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * For example, "00:1A:2B:3C:4D:FF" with offset 1 gives 001A2B3C4E00 after padding, which is
     * returned as "00:1A:2B:3C:4E:00".
     */
    public static String offsetMacAddress(String currMac, int offset) {
        // Converts the mac-address into a long number, adds the offset and converts it back to colon-separated hex
        String currHex = currMac.replace(":","");
        String offsetMac = Long.toHexString((Long.parseLong(currHex,16)) + offset).toUpperCase();
        // keep the leading zeros of the original address
        while (offsetMac.length() < currHex.length()) {
            offsetMac = "0" + offsetMac;
        }
        char[] tmp = offsetMac.toCharArray();
        StringBuilder result = new StringBuilder();

        // A colon follows every second hex digit, which leaves one trailing colon that the
        // substring then drops.
        for (int i = 0; i < tmp.length; i++) {
            result.append(tmp[i]);
            if ((i + 1) % 2 == 0) {
                result.append(":");
            }
        }
        offsetMac = result.toString();
        offsetMac = offsetMac.substring(0, offsetMac.length() - 1);

        return offsetMac;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. If no app can, startActivity throws
     * ActivityNotFoundException, and nothing here catches it.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * From Lollipop on, the standard language tag is used with its hyphens turned into
     * underscores, so "en-US" gives "en_US" and a script part is kept too. Older versions rebuild
     * language, country and variant by hand in the same underscore form.
     */
    public static String getLocaleTag(Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag().replace("-", "_");
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        if (language.equals("no") && country.equals("NO") && variant.equals("NY")) {
            // Valid language code, but deprecated.
            language = "nn";
            country = "NO";
            variant = "";
        }

        // A language that is empty or not 2 to 8 letters becomes "und", and deprecated codes are
        // mapped to current ones. For example, language "iw" with country "IL" gives "he_IL".
        if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
            language = "und";
        } else if (language.equals("iw")) {
            language = "he";    // correct deprecated "Hebrew"
        } else if (language.equals("in")) {
            language = "id";    // correct deprecated "Indonesian"
        } else if (language.equals("ji")) {
            language = "yi";    // correct deprecated "Yiddish"
        }

        // Country must be two letters or three digits, such as "419"; anything else is dropped.
        if (!country.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
            country = "";
        }

        // "POSIX" is kept as a five-character variant, while a two-letter variant such as "AB" is
        // dropped.
        if (!variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
            variant = "";
        }

        StringBuilder ret = new StringBuilder(language);

        if (!country.isEmpty()) {
            ret.append('_');
            ret.append(country);
        }

        if (!variant.isEmpty()) {
            ret.append('_');
            ret.append(variant);
        }
        return ret.toString();
    }

    /**
     * Only the first three decimal digits are read, so 123 and 1234 both give "v1.23". Fewer than
     * three digits throw ArrayIndexOutOfBoundsException.
     */
    public static String formatVersion(int version) {
        char[] v = (version + "").toCharArray();
        return "v" + v[0] + "." + v[1] + v[2];
    }

    /**
     * With trackSmallerAngle set, returns how far end lies past start; otherwise returns how far
     * start lies past end. A full turn is added when the raw difference is negative, and the
     * result is truncated to int. Start 350 and end 10 with true gives 370 - 350 = 20. Start 10
     * and end 9.8 gives 359.8, which is past 359.5 and so is reported as 360.
     */
    public static int angleDifference(float start, float end, boolean trackSmallerAngle) {
        // the difference wraps around a full turn of 360 degrees
        if (trackSmallerAngle) {
            if (end < start) {
                end += 360;
                if (end - start > 359.5) {
                    return 360;
                }
            }
            return (int) (end - start);
        }
        if (start < end) {
            start += 360;
            if (start - end > 359.5) {
                return 360;
            }
        }
        return (int) (start - end);
    }
}
