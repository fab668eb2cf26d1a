/*
 * Shows at most one titleless, non-cancelable progress dialog with a transparent background for
 * each helper, and dismisses it. show does nothing while a dialog is held.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.telvotro.capsule360.R

/**
 * Encapsulates display functions for a progress dialog's visibility.
 */
class ProgressDialogHelper {
    private var dialog: Dialog? = null

    fun dismiss(activity: Activity) {
        val tempDialog: Dialog? = dialog
        // Only a showing dialog of a live activity is dismissed, and an IllegalArgumentException
        // from that call is ignored. The reference is cleared in every case, so the next show
        // builds a new dialog.
        if (!activity.isDestroyed && !activity.isFinishing && tempDialog != null && tempDialog.isShowing) {
            try {
                dialog?.dismiss()
            } catch (ignored: IllegalArgumentException) {
            }
        }
        dialog = null
    }

    fun show(activity: Activity) {
        if (dialog != null) {
            return
        }
        dialog = Dialog(activity)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCancelable(false)
        dialog!!.setContentView(R.layout.dialog_progress)
        dialog!!.show()
    }
}
