/*
 * Builds and immediately shows AppCompat alert dialogs from string resource ids. There is a
 * one-button alert and two confirm dialogs that differ only in whether the message is a resource
 * id or a ready-made string. The caller's listeners handle the confirm buttons, and a null
 * listener just closes the dialog when its button is pressed.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telvotro.capsule360.R;

public class DialogHelper {
    /**
     * The neutral close button has no listener, so pressing it only dismisses the dialog.
     */
    public static void showAlert(Context context, int title, int content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNeutralButton(R.string.close, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    public static void showConfirmDialog(Context context, int title, int content,
                                         int positiveBtn, int negativeBtn,
                                         DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(positiveBtn, onPositiveClick)
                .setNegativeButton(negativeBtn, onNegativeClick);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Takes the message as a String, for text built at run time, while the title and buttons
     * remain resource ids.
     */
    public static void showConfirmDialogMessage(Context context, int title, String content,
                                         int positiveBtn, int negativeBtn,
                                         DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(positiveBtn, onPositiveClick)
                .setNegativeButton(negativeBtn, onNegativeClick);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

}
