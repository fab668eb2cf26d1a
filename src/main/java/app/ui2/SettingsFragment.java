/*
 * Builds the settings screen, where each row shows a stored preference and opens a picker dialog,
 * a number entry box, another screen or a web page. onCreateView inflates the layout and keeps the
 * value TextViews in fields. It hides rows by firmware support, gear backlash support and login
 * state, fills every value text and wires the click listeners. Each dialog writes the chosen value
 * to getApp().settingsStore and then calls the matching update*Text method, so those fields must
 * be set before any dialog can run. onShown leaves the screen again unless the activity is
 * loading.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.Analytics;
import app.auth.LoginFragment;
import app.analytics.AnalyticsEvent;
import app.ui.AppUtils;
import app.ui.LedUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SettingsFragment extends BaseFragment
{

    /**
     * Log tag for the Log.i calls in showFirmwareUpdate and showFeedbackScreen.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Static, so one value is shared by every SettingsFragment instance and outlives any single
     * screen; onShown passes it to CapsuleCommands.newInstanceForClass to choose where to go.
     */
    public static Class returnFragmentClass;

    @Override
    public void onShown()
    {
        // Unless the activity is busy loading, this screen navigates away at once. It goes
        // to the class in returnFragmentClass, or to MenuFragment when that is null or a class
        // newInstanceForClass cannot build (learn motion).
        if(getMainActivity().isLoading()==false)
        {
            BaseFragment returnFragment = CapsuleCommands.newInstanceForClass(returnFragmentClass);
            if(returnFragment != null)
                navigateTo(returnFragment);
            else
                navigateTo(new MenuFragment());
        }
    }

    private void onLanguageClicked(View view)
    {
        showLanguageDialog();
    }

    /**
     * Login state is judged only by whether LOGGED_IN_AS has a value in the settings store; a
     * missing key sends the user to LoginFragment instead of the firmware update screen.
     */
    private void onFirmwareUpdateClicked(View view)
    {
        String loggedInAs = getApp().settingsStore.getString("LOGGED_IN_AS", null);

        //Return to login if not logged in..
        if(loggedInAs == null)
        {
            navigateTo(new LoginFragment());
        }
        else
        {
            showFirmwareUpdate();
        }
    }

    private void onPulseLengthClicked(View view){
        showPulseLengthDialog();
    }

    private void onHdrClicked(View view){
            showHdrIntervalDialog();
    }

    private void onVideoQualityClicked(View view){
        showVideoQualityDialog();
    }

    private void onVideoFinishTypeClicked(View view){
        showVideoFinishTypeDialog();
    }

    private void onLedBlinkClicked(View view){
        showLedBlinkDialog();
    }

    private void onBuyNowClicked(View view){
        openShopWebsite();
    }

    private void onUserManualClicked(View view){
        openUserManual();
    }

    private void onFeedbackClicked(View view){
        showFeedbackScreen();
    }

    private void onGearBacklashClicked(View v){
        showGearBacklashDialog();
    }

    private void onLogoutClicked(View view){
        showLogoutDialog();
    }

    private void updatePulseLengthText()
    {
        // Appends the unit to the number from getPulseLengthMillis, so 250 is shown as 250ms.
        pulseLengthValue.setText(getPulseLengthMillis() + "ms");
    }

    private void showPulseLengthDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.pulse_length));

        // Final so the selection lambda can index it; adapter rows are added in the same order, so
        // a row position is also an index into this list.
        final ArrayList<Integer> pulseLengthEntries = CapsuleCommands.getIntervalOptions();
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        for ( Integer entry :  pulseLengthEntries)
            items.add(entry + "ms");
        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissPulseDialog(d, w));
        // indexOf marks the current value's row as checked; if the current value is not one of the
        // options it returns -1 and no row starts checked.
        dialog.setSingleChoiceItems(items, pulseLengthEntries.indexOf(getPulseLengthMillis()), (d, w) -> applyPulseLength(pulseLengthEntries, d, w));
        dialog.show();
    }

    private static void dismissPulseDialog(DialogInterface d, int whichButton)
    {
        d.dismiss();
    }

    private void applyPulseLength(ArrayList<Integer> pulseLengthEntries,DialogInterface d, int whichButton)
    {
        // whichButton is the tapped row position, so it maps straight back to an option, e.g.
        // tapping the second row stores pulseLengthEntries.get(1).
        getApp().settingsStore.setInt("SETTINGS_PULSE_LENGTH_MILLIS", pulseLengthEntries.get(whichButton));
        updatePulseLengthText();

        d.dismiss();
    }

    private void updateHdrText()
    {
        hdrValue.setText(getHdrIntervalMillis() + "ms");
    }

    private void showHdrIntervalDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.hdr_interval));
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        // getExposureOptions is called again for the preselection and in applyHdrInterval, so row
        // positions only match if it returns the same order on every call.
        for (Integer entry : CapsuleCommands.getExposureOptions()) {
            items.add(entry + "ms");
        }
        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissHdrDialog(d, w));
        dialog.setSingleChoiceItems(items, CapsuleCommands.getExposureOptions().indexOf(getHdrIntervalMillis()), (d, w) -> applyHdrInterval(d, w));
        dialog.show();
    }

    private static void dismissHdrDialog(DialogInterface d, int whichButton)
    {
        d.dismiss();
    }

    private void applyHdrInterval(DialogInterface d, int whichButton)
    {
        // Turns the tapped row position back into a millisecond value by indexing a fresh options
        // list.
        getApp().settingsStore.setInt("SETTINGS_HDR_INTERVAL_MILLIS", CapsuleCommands.getExposureOptions().get(whichButton));
        updateHdrText();
        d.dismiss();
    }


    private void updateVideoQualityText()
    {
        // The label comes from R.array.video_quality at getVideoQualityIndex(); an index outside
        // that array throws ArrayIndexOutOfBoundsException.
        videoRecordQualityValue.setText(getResources().getStringArray(R.array.video_quality)[getVideoQualityIndex()]);
    }
    private void updateVideoFinishText() {
        // getValue() is used as a position in R.array.manual_automatic_array, so the enum order
        // and the array order must agree.
        videoFinishTypeValue.setText(getResources().getStringArray(R.array.manual_automatic_array)[getVideoFinishType().getValue()]);
    }

    private void updateLedBlinkText()
    { ledBlinkValue.setText(getLedBlinkStatus()); }

    private void updateGearBacklashText()
    {
        // 0.00078125 is 1/1280, the inverse of the 1280 steps per degree used in
        // applyGearBacklash, e.g. 3200 steps shows as 2.5.
        float gearBacklashStep = Analytics.INSTANCE.getGearBacklashStepCount() * 0.00078125f;
        // The pattern keeps at most two decimals and drops trailing zeros: 1000 steps gives
        // 0.78125, shown as 0.78, and 1280 steps is shown as 1.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        gearBacklashStepValue.setText(decimalFormat.format(gearBacklashStep));
    }

    private void showVideoQualityDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.video_record_quality));
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        // Rows follow the array order, so the tapped position is what applyVideoQuality stores as
        // the quality index.
        String[] videoQualityItems = getResources().getStringArray(R.array.video_quality);
        for (String item : videoQualityItems)
            items.add(item);
        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissQualityDialog(d, w));
        // With nothing stored yet, index 1 (the second row) starts checked.
        dialog.setSingleChoiceItems(items, getApp().settingsStore.getInt("SETTINGS_VIDEO_QUALITY_INDEX_2", 1), (d, w) -> applyVideoQuality(d, w));
        dialog.show();
    }



    private void showLanguageDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.language));

        // Rows come from this list in order, and applyLanguage indexes getLanguages() with the row
        // position.
        final ArrayList<String> languages = CapsuleCommands.getLanguages();
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        for (String language : languages)
            items.add(language);

        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissLanguageDialog(d, w));
        // Looks up the stored ISO code, or defaultLanguage when none is stored; a code missing
        // from the list gives -1 and no checked row.
        dialog.setSingleChoiceItems(items, CapsuleCommands.getLanguages().indexOf(getApp().settingsStore.getString("SETTINGS_LANGUAGE_ISO2", CapsuleCommands.defaultLanguage)), (d, w) -> applyLanguage(d, w));
        dialog.show();
    }

    private static void dismissLanguageDialog(DialogInterface d, int whichButton)
    {
        d.dismiss();
    }

    private static void dismissQualityDialog(DialogInterface d, int whichButton)
    {
        d.dismiss();
    }

    private static void dismissLedDialog(DialogInterface d, int whichButton)
    {
        d.dismiss();
    }

    private void updateLanguageText()
    {
        // Shows the stored code itself, not a language name.
        languageValue.setText(getApp().settingsStore.getString("SETTINGS_LANGUAGE_ISO2", CapsuleCommands.defaultLanguage));
    }

    private void refreshLanguage()
    {
        // A null default means the locale is only changed once a language has been saved.
        String language = getApp().settingsStore.getString("SETTINGS_LANGUAGE_ISO2", null);
        if (language != null)
            AppUtils.setLocale(getMainActivity(), language);
    }

    /**
     * Saves the code, refreshes the row and closes the dialog, then applies the locale and leaves
     * this screen through the activity's back handling.
     */
    private void applyLanguage(DialogInterface d, int whichButton)
    {
        getApp().settingsStore.setString("SETTINGS_LANGUAGE_ISO2", CapsuleCommands.getLanguages().get(whichButton));
        updateLanguageText();

        d.dismiss();

        refreshLanguage();
        getMainActivity().onBackPressed();
    }

    private void applyVideoQuality(DialogInterface d, int whichButton)
    {
        // Stores the row position rather than the label, so reordering R.array.video_quality
        // changes what saved values mean.
        getApp().settingsStore.setInt("SETTINGS_VIDEO_QUALITY_INDEX_2", whichButton);
        updateVideoQualityText();

        d.dismiss();
    }

    private void showVideoFinishTypeDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.video_finish_type));
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        String[] videoFinishTypeItems = getResources().getStringArray(R.array.manual_automatic_array);
        for (String item : videoFinishTypeItems)
            items.add(item);
        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissFinishDialog(d, w));
        // The stored index, or CapsuleCommands.defaultExposureMode when unset, is used as the
        // checked row position.
        dialog.setSingleChoiceItems(items, getApp().settingsStore.getInt("SETTINGS_VIDEO_FINISH_TYPE_INDEX", CapsuleCommands.defaultExposureMode), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface d, int whichButton)
            {
                // Same save, refresh and dismiss steps as the lambda-based dialogs; the row
                // position itself is stored.
                getApp().settingsStore.setInt("SETTINGS_VIDEO_FINISH_TYPE_INDEX", whichButton);
                updateVideoFinishText();
                d.dismiss();
            }

        });
        dialog.show();
    }

    private static void dismissFinishDialog(DialogInterface d, int whichButton) {
        d.dismiss();
    }

    private void showFirmwareUpdate()
    {
        // The logged text names the click handler, not this method.
        Log.i(TAG, "onClickFirmwareUpdate()");

        navigateTo(FirmwareUpdateFragment.newInstance(null,false, null));
    }

    private void showFeedbackScreen()
    {
        Log.i(TAG, "onClickFeedback()");
        navigateTo(new FeedbackFragment());
    }

    private void showGearBacklashDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(R.string.gear_backlash_step);
        // A new empty box for each dialog; it is not filled with the current value.
        final EditText gearBacklashEditText = new EditText(requireContext());
        // Numeric keyboard with a decimal point; the signed flag is not set, and applyGearBacklash
        // still clamps values below zero.
        gearBacklashEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        gearBacklashEditText.setGravity(Gravity.CENTER);
        dialog.setView(gearBacklashEditText);

        // The lambda captures this EditText, so its text is read only when the positive button is
        // pressed.
        dialog.setPositiveButton(R.string.ok, (s, w) -> applyGearBacklash(gearBacklashEditText, s, w));
        dialog.setNegativeButton(R.string.cancel, (d, w)-> dismissGearDialog(d, w));
        dialog.show();
    }

    private void applyGearBacklash(EditText gearBacklashEditText, DialogInterface dialog, int whichButton){
        try{
            // Empty or non-numeric text throws NumberFormatException, which the catch below turns
            // into a toast; nothing is stored in that case.
            float gearBacklashInDegree = Float.parseFloat(gearBacklashEditText.getText().toString());
            // Clamp to 0..30 before storing as steps
            if(gearBacklashInDegree > 30f)
                gearBacklashInDegree = 30f;
            else if(gearBacklashInDegree < 0)
                gearBacklashInDegree = 0;
            // 1280 steps per degree, and the cast truncates: 2.5 becomes 3200, 30 becomes 38400,
            // 0.001 becomes 1.28 and then 1.
            long gearBacklashStep = (long) (gearBacklashInDegree*1280f);
            getApp().settingsStore.setLong("SETTINGS_GEAR_BACKLASH_STEP", gearBacklashStep);
            updateGearBacklashText();
            dialog.dismiss();
        } catch (Exception e){
            // The message is a fixed string, not a string resource, so it is not translated.
            Toast.makeText(requireContext(), "Enter between 0 and 30", Toast.LENGTH_SHORT).show();
        }
    }

    private static void dismissGearDialog(DialogInterface dialog, int whichButton){
        dialog.dismiss();
    }

    private void showLedBlinkDialog()
    {
        MyApp.getInstance().getSetupType();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        dialog.setTitle(getString(R.string.led_blink));

        // Options are strings, and the chosen string itself is stored; with nothing stored, the
        // row matching "On" starts checked, and a stored string not in the list gives -1.
        ArrayList<String> entries = CapsuleCommands.getOnOffOptions();
        ArrayAdapter<String> items = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        for (String entry : entries)
            items.add(entry);
        dialog.setNegativeButton(getString(R.string.cancel), (d, w) -> dismissLedDialog(d, w));
        dialog.setSingleChoiceItems(items, entries.indexOf(getApp().settingsStore.getString("SETTINGS_LED_BLINK_STATUS", "On")), (d, w) -> applyLedBlink(entries, d, w));
        dialog.show();
    }

    private void applyLedBlink(ArrayList<String> generalOnOffEntries, DialogInterface d, int whichButton)
    {
        getApp().settingsStore.setString("SETTINGS_LED_BLINK_STATUS", generalOnOffEntries.get(whichButton));
        updateLedBlinkText();

        // The LED command goes to the pan device only after the new status is stored and shown.
        sendCommand(MyApp.getInstance().panDevice, CapsuleCommands.buildLedToggleCommand(LedUtils.getLedBlinkValue()));
        d.dismiss();
    }

    private void openDebugScreen(View view)
    {
        navigateTo(new DebugFragment());
    }

    private void showLogoutDialog()
    {
        // Confirmation text is the logout question followed by the stored user name, or nothing
        // after it when no name is stored; the Runnable below holds the logout steps.
        UiUtils.showAlertDialog(getMainActivity(),
                getString(R.string.app_name),
                getString(R.string.are_you_sure_logout) + " " + getApp().settingsStore.getString("LOGGED_IN_AS", ""),
                getString(R.string.logout),
                null,
                getString(R.string.cancel),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Logged before removeKey so the user name can still be read.
                        getApp().logEvent(AnalyticsEvent.LOGOUT, getApp().settingsStore.getString("LOGGED_IN_AS", ""));
                        // Keep the last user name under a temporary key, then log out
                        getApp().settingsStore.setString("LOGGED_IN_AS_TEMP", getApp().settingsStore.getString("LOGGED_IN_AS", null));
                        // Once this key is gone, the firmware update row leads to login and the
                        // logout row is hidden.
                        getApp().settingsStore.removeKey("LOGGED_IN_AS");
                        // A fresh SettingsFragment rebuilds its rows through onCreateView, so the
                        // logout row disappears.
                        navigateTo(new SettingsFragment());
                    }
                },
                null,
                null, true);
    }

    private void openShopWebsite() {
        // ACTION_VIEW with a web URI hands the page to another app; startActivity throws
        // ActivityNotFoundException if no app can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/shop/"));
        startActivity(intent);
    }

    private void openUserManual() {
        // Same browser hand-off as openShopWebsite, with a different page.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/pages/user-manual"));
        startActivity(intent);
    }

    /**
     * Assigned in onCreateView and read by the update*Text methods; calling those before
     * onCreateView would throw NullPointerException.
     */
    private TextView pulseLengthValue, hdrValue, languageValue, videoRecordQualityValue, videoFinishTypeValue, ledBlinkValue, gearBacklashStepValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Lets this screen follow the device rotation rather than a fixed orientation.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        showBackHeader();
        setHeaderTitle(getString(R.string.settings).toUpperCase());
        showHeader();

        // attachToRoot is false; the container only supplies layout parameters and the fragment
        // attaches the returned view.
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        RelativeLayout pulseLengthRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_pulse_length);
        RelativeLayout hdrRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_hdr);
        RelativeLayout languageRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_language);
        RelativeLayout videoRecordQualityLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video_record_quality);
        RelativeLayout videoFinishTypeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video_finish_type);
        RelativeLayout ledBlinkRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_led_blink);
        RelativeLayout buyNowRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_buy_now);
        RelativeLayout debugRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_debug);
        RelativeLayout firmwareUpdateRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_firmware_update);
        RelativeLayout logoutRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_logout);
        RelativeLayout userManualRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_user_manual);
        RelativeLayout feedbackRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_feedback);
        RelativeLayout gearBacklashRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.gearBacklashStepRelativeLayout);

        View logoutLineView = rootView.findViewById(R.id.v_logout_line);

        View ledBlinkDivider = rootView.findViewById(R.id.ledBlinkDivider);
        View gearBacklashDivider = rootView.findViewById(R.id.gearBacklashStepDivider);

        pulseLengthValue = (TextView) rootView.findViewById(R.id.textviewPulseLengthValue);
        hdrValue = (TextView) rootView.findViewById(R.id.textviewHDRValue);
        languageValue = (TextView) rootView.findViewById(R.id.textviewLanguageValue);
        videoRecordQualityValue = (TextView) rootView.findViewById(R.id.tv_video_record_quality_value);
        videoFinishTypeValue = (TextView) rootView.findViewById(R.id.tv_video_finish_type_value);
        ledBlinkValue = (TextView) rootView.findViewById(R.id.textViewLedBlinkValue);
        gearBacklashStepValue = (TextView) rootView.findViewById(R.id.gearBacklashStepTextView);

        // Rows for unsupported features are hidden together with their dividers, but their click
        // listeners are still set below.
        if (!LedUtils.isFirmwareCompatible()){
            ledBlinkDivider.setVisibility(View.GONE);
            ledBlinkRelativeLayout.setVisibility(View.GONE);
        }

        if(!Analytics.INSTANCE.isGearBacklashSupported()){
            gearBacklashDivider.setVisibility(View.GONE);
            gearBacklashRelativeLayout.setVisibility(View.GONE);
        }

        // Each row starts with its stored value before any dialog changes it.
        updatePulseLengthText();
        updateHdrText();
        updateLanguageText();
        updateVideoQualityText();
        updateVideoFinishText();
        updateLedBlinkText();
        updateGearBacklashText();

        TextView title = (TextView) logoutRelativeLayout.findViewById(R.id.tv_logout_title);
        // The user name goes in parentheses; when no one is logged in the parentheses are empty,
        // but the row is hidden just below.
        title.setText(getString(R.string.logout) + " (" + getApp().settingsStore.getString("LOGGED_IN_AS", "") + ")");

        if (getApp().settingsStore.getString("LOGGED_IN_AS", null) == null)
        {
            logoutRelativeLayout.setVisibility(View.GONE);
            logoutLineView.setVisibility(View.GONE);
        }

        pulseLengthRelativeLayout.setOnClickListener(v -> onPulseLengthClicked(v));
        hdrRelativeLayout.setOnClickListener(v -> onHdrClicked(v));
        languageRelativeLayout.setOnClickListener(v -> onLanguageClicked(v));
        videoRecordQualityLayout.setOnClickListener(v -> onVideoQualityClicked(v));
        videoFinishTypeLayout.setOnClickListener(v -> onVideoFinishTypeClicked(v));
        ledBlinkRelativeLayout.setOnClickListener(v -> onLedBlinkClicked(v));
        buyNowRelativeLayout.setOnClickListener(v -> onBuyNowClicked(v));
        userManualRelativeLayout.setOnClickListener(v -> onUserManualClicked(v));
        feedbackRelativeLayout.setOnClickListener(v -> onFeedbackClicked(v));
        gearBacklashRelativeLayout.setOnClickListener(v -> onGearBacklashClicked(v));

        // The debug row is always hidden here, though its listener is attached.
        debugRelativeLayout.setVisibility(View.GONE);

        debugRelativeLayout.setOnClickListener(v -> openDebugScreen(v));

        firmwareUpdateRelativeLayout.setOnClickListener(v -> onFirmwareUpdateClicked(v));
        logoutRelativeLayout.setOnClickListener(v -> onLogoutClicked(v));

        TextView versionNameTextView = (TextView) rootView.findViewById(R.id.textview_version);
        // The app's version name fills the argument of the R.string.version format string.
        String versionName = UiUtils.getAppVersionName(getMainActivity());
        versionNameTextView.setText(getString(R.string.version, versionName));

        return rootView;
    }
}
