/*
 * Runs when the preset-name dialog appears and puts a PresetSaveButtonListener on its Save button
 * in place of the default handler. A rejected name therefore leaves the dialog open, and only a
 * successful save dismisses it.
 */
package app.modes.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class PresetDialogShowListener implements DialogInterface.OnShowListener {
    final PresetSaveClickListener clickListener;
    final AlertDialog dialog;
    final EditText nameInput;
    PresetDialogShowListener(PresetSaveClickListener clickListener, AlertDialog dialog, EditText nameInput) {
        this.clickListener=clickListener;
        this.dialog = dialog;
        this.nameInput = nameInput;
    }

    @Override
    public void onShow(DialogInterface dialog_interface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PresetSaveButtonListener(this));
    }
}
