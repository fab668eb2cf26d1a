/*
 * Handles the save-preset button. Unless the current screen has navigation locked, it shows a
 * dialog with a single-line name field and Save and Cancel buttons. Save gets no listener here:
 * PresetDialogShowListener attaches a PresetSaveButtonListener when the dialog is shown, and that
 * listener reads app and modeClass from this object.
 */
package app.modes.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

class PresetSaveClickListener implements View.OnClickListener {
    final MainActivity activity;
    final MyApp app;
    final Class modeClass;

    PresetSaveClickListener(MainActivity activity,  MyApp app,  Class modeClass){
        this.activity = activity;
        this.app = app;
        this.modeClass = modeClass;
    }
    @Override
    public void onClick(View v) {
        if (MyApp.getInstance().mainActivity.fragmentStack.getCurrentFragment().isNavigationLocked()) return;
        EditText name_edit = new EditText(activity);
        name_edit.setSingleLine();
        name_edit.setHint(R.string.my_preset);
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(name_edit)
                .setMessage(R.string.enter_your_preset_name)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dlg.setOnShowListener(new PresetDialogShowListener(this, dlg, name_edit));

        dlg.show();

    }
}
