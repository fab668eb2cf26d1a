/*
 * Small helpers for the soft keyboard, the app version name, the country from the locale or SIM,
 * delayed scrolling, and a three-button alert dialog whose buttons and actions are each optional.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

public class UiUtils {

    public static boolean hideKeyboard(Activity activity) {
        // Stays false when nothing has focus or no input method manager exists. Otherwise it holds
        // the manager's own answer.
        boolean result = false;
        final View view = activity.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return result;
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        // Focus is requested first so the input method has a focused view to attach to.
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getAppVersionName(Context context) {
        // Returned as "" when the package lookup fails.
        String version = "";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getCountryCode(Context context) {
        String locale;
        // API 24 and later read the first locale in the list, and older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            locale = context.getResources().getConfiguration().locale.getCountry();
        }
        // Falls back to the SIM country and then to an empty string, so a returned value is never
        // null.
        if(locale == null) {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            locale = tm.getSimCountryIso();
        }
        if(locale == null) {
            locale = "";
        }
        return locale;
    }

    public static String getCountryName(Context context) {
        String locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
        } else {
            locale = context.getResources().getConfiguration().locale.getDisplayCountry();
        }
        if(locale == null) {
            locale = "";
        }
        return locale;
    }

    public static boolean isKeyboardAccepting(Context context){
        final boolean result;
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm == null)
            result = false;
        else
            result = imm.isAcceptingText();
        return result;
    }

    public static void scrollToDelayed(final ScrollView scrollView, final int y, long delayMillis) {
        // The scroll runs on the view's message queue after delayMillis, always to x 0.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, y);
            }
        }, delayMillis);
    }

    /**
     * Each button is added only when its label is non-null, and a null title or message is simply
     * left out. cancelable decides whether the dialog can be cancelled with the back key.
     */
    public static Dialog showAlertDialog(Context context, String title, String message, String positiveString, String neutralString, String negativeString, final Runnable positiveAction, final Runnable neutralAction, final Runnable negativeAction, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null)
            builder.setTitle(title);
        if(message != null)
            builder.setMessage(message);
        if(positiveString != null)
            builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveAction != null)
                        positiveAction.run();
                }
            });
        if(neutralString != null)
            builder.setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no action set, the neutral and negative buttons dismiss the dialog
                    // themselves.
                    if (neutralAction != null)
                        neutralAction.run();
                    else
                        dialog.dismiss();
                }
            });
        if(negativeString != null)
            builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeAction != null)
                        negativeAction.run();
                    else
                        dialog.dismiss();
                }
            });
        builder.setCancelable(cancelable);
        // show builds the dialog, displays it and returns it so the caller can dismiss it later.
        return builder.show();
    }
}
