/*
 * Builds the sign-in screen, wires its fields and buttons, and sends the trimmed email and
 * password to the service's login call. The login button and the Done or Enter key on the password
 * field both run one stored submit runnable that calls attemptLogin. A reply with response id 1
 * leads to completeLogin. That method stores the email, logs analytics and starts a device
 * registration helper, whose callback clears loading and opens the settings screen. If an email is
 * already stored when the view is created, the form is skipped and the same completion path runs
 * at once.
 */
package app.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.analytics.AnalyticsEvent;

import com.telvotro.capsule360.R;
import com.telvotro.capsule360.api.ResponseData;
import com.telvotro.capsule360.util.RegisterDeviceHelper;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import network.ApiClient;

import app.ui2.BaseFragment;
import app.ui2.SettingsFragment;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.SessionManager;
import app.ui.UiUtils;

public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Null until onCreateView assigns it. The editor and button listeners that run it are attached
     * only after it is set, so they never see null.
     */
    private Runnable submitAction;

    /**
     * Scrolls to half the field's height above its top, after a 300 ms delay. For example, top 400
     * and height 60 give a scroll target of 370, leaving 30 px of space above the field.
     */
    private static void scrollToField(ScrollView scrollView, EditText field) {
        UiUtils.scrollToDelayed(scrollView, field.getTop()-field.getHeight()/2, 300L);
    }

    /**
     * An HTTP error or a network failure turns loading off and shows the internet error. A body
     * with any id other than 1 is treated as a rejection. Id 1 hands the email on to completeLogin
     * with loading still on.
     */
    private void attemptLogin(EditText emailField, EditText passwordField, Runnable checkScrollAction) {
        if(UiUtils.isKeyboardAccepting(getMainActivity())) UiUtils.hideKeyboard(getMainActivity());

        // The email is captured here, so edits to the field made while the request is in flight do
        // not change the account that gets stored.
        final String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // Loading stays on through completeLogin; navigateToHome clears it once device checks
        // finish, and an error or a rejection clears it.
        getMainActivity().setLoading(true);
        ApiClient.getService().login("login", email, password).enqueue(new Callback<ResponseData>() {
            @Override
            public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                Log.i(TAG, "login onResponse() response.isSuccessful(): " + response.isSuccessful() + ", response.code(): " + response.code());
                if (!response.isSuccessful()) {
                    getMainActivity().setLoading(false);
                    showInternetError();

                } else {
                    ResponseData data = response.body();
                    Log.i(TAG, data.toString());

                    String message = data.getResponseString();
                    showMessage(message);

                    // The server's message text picks which field to reopen. The check is
                    // case-sensitive and tests "Email" first, then "Password"; if neither word
                    // appears, focus is left alone.
                    if (data.getResponseId() != 1) {
                        getMainActivity().setLoading(false);
                        if(message.contains("Email")) {
                            UiUtils.showKeyboard(getMainActivity(), emailField);
                        } else if(message.contains("Password")) {
                            UiUtils.showKeyboard(getMainActivity(), passwordField);
                        }
                        // After a rejection, the form is scrolled back using the same action that
                        // field clicks and focus changes use.
                        checkScrollAction.run();

                    } else {
                        completeLogin(email);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseData> call, Throwable t) {
                Log.i(TAG, "login error: " + t.getMessage());
                getMainActivity().setLoading(false);
                showInternetError();
            }
        });
    }

    /**
     * Submits on a hardware Enter key event or on the IME Done action. Returning false leaves the
     * event unconsumed, so the framework still applies its default handling.
     */
    private boolean onEditorSubmit(TextView v, int actionId, KeyEvent event) {
        if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            submitAction.run();
        }
        return false;
    }

    private void onLoginClicked(View v) {
        submitAction.run();
    }

    private void openAccountSite(View v) {
        AppUtils.openUrl(getMainActivity(), "https://www.vendor.example/my-account/");
    }

    /**
     * The trimmed email is handed over before navigating, so the register form opens with it
     * filled in. An empty field passes an empty string, not null.
     */
    private void openRegistration(EditText email, View v) {
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.setPrefilledEmail(email.getText().toString().trim());
        navigateTo(registerFragment);
    }

    private static void onEmailClicked(Runnable checkScrollAction, View v) {
        checkScrollAction.run();
    }

    private static void onPasswordClicked(Runnable checkScrollAction, View v) {
        checkScrollAction.run();
    }

    /**
     * Only gaining focus scrolls the form; losing focus does nothing.
     */
    private static void onEmailFocus(Runnable checkScrollAction, View v, boolean hasFocus) {
        if (hasFocus) checkScrollAction.run();
    }

    private static void onPasswordFocus(Runnable checkScrollAction, View v, boolean hasFocus) {
        if (hasFocus) checkScrollAction.run();
    }

    /**
     * Returns Kotlin's Unit because it is passed as a function-type callback to the device helper.
     * It clears the loading state that was left on after a successful login.
     */
    private Unit navigateToHome() {
        getMainActivity().setLoading(false);
        navigateTo(new SettingsFragment());
        return Unit.INSTANCE;
    }

    /**
     * Stores the email under both LOGGED_IN_AS and LOGGED_IN_AS_TEMP, sets it as the analytics
     * user id and logs the LOGIN event. It then builds a device helper tied to this fragment's
     * lifecycle.
     */
    private void completeLogin(String email) {
        getApp().settingsStore.setString("LOGGED_IN_AS", email);
        getApp().settingsStore.setString("LOGGED_IN_AS_TEMP", email);
        AnalyticsHelper.setUserId(email);
        getApp().logEvent(AnalyticsEvent.LOGIN, email);

        getApp().requestSetUserAndDevice();

        // Register currently attached device
        RegisterDeviceHelper registerDeviceHelper = new RegisterDeviceHelper(getLifecycle(), ApiClient.getService(),
                getApp().getDevices(), new SessionManager());
        // The callback is attached before the check starts. Navigation to settings happens only
        // through this callback, never directly from here.
        registerDeviceHelper.setOnAllDevicesChecked(this::navigateToHome);
        registerDeviceHelper.checkCurrentDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showBackHeader();
        showHeader();

        // Check for previously logged in user
        String loggedInAs = getApp().settingsStore.getString("LOGGED_IN_AS", null);
        // A stored email triggers completion during view creation, before the form is even
        // inflated. The form is still built and returned afterwards.
        if(loggedInAs != null){
            completeLogin(loggedInAs);
        }

        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ScrollView scrollview = (ScrollView) view.findViewById(R.id.scrollview1);
        EditText emailField = (EditText) view.findViewById(R.id.edittext_email);
        EditText passwordField = (EditText) view.findViewById(R.id.edittext_password);
        Button loginButton = (Button) view.findViewById(R.id.btn_login);
        TextView resetPasswordText = (TextView) view.findViewById(R.id.textview_reset_password);
        TextView registrationText = (TextView) view.findViewById(R.id.textview_registration);

        // Every field click, focus gain and rejection scrolls to the email field, whichever field
        // raised it.
        Runnable checkScrollAction = () -> scrollToField(scrollview, emailField);
        emailField.setOnClickListener((v) -> onEmailClicked(checkScrollAction, v));
        passwordField.setOnClickListener((v) -> onPasswordClicked(checkScrollAction, v));
        emailField.setOnFocusChangeListener((v, hasFocus) -> onEmailFocus(checkScrollAction, v, hasFocus));
        passwordField.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocus(checkScrollAction, v, hasFocus));

        // Captures the inflated fields, which is why it can only be created here and not in a
        // field initializer.
        submitAction = () -> attemptLogin(emailField, passwordField, checkScrollAction);
        passwordField.setOnEditorActionListener((v, actionId, event) -> onEditorSubmit(v, actionId, event));
        loginButton.setOnClickListener((v) -> onLoginClicked(v));
        resetPasswordText.setOnClickListener((v) -> openAccountSite(v));
        registrationText.setOnClickListener((v) -> openRegistration(emailField, v));

        return view;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Unless a request is loading, this screen is replaced by the settings screen.
        if(getMainActivity().isLoading()){
            return;
        }
        navigateTo(new SettingsFragment());
    }
}
