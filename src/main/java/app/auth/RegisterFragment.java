/*
 * Builds the sign-up form and preselects the device's country, which the user can change in a
 * picker dialog. On submit it posts name, surname, email, password, country name, locale tag and
 * "mobile" to the register call. A reply with response id 1 logs a sign-up event with the form
 * values and runs completeRegistration. That method stores the email, requests the user and
 * device, and runs the device helper in registering mode; the helper's callback clears loading and
 * opens settings. The login screen can set a prefilled email before this view is created.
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
import android.widget.TextView;

import app.analytics.AnalyticsEvent;

import com.telvotro.capsule360.R;
import com.telvotro.capsule360.api.ResponseData;
import com.telvotro.capsule360.util.RegisterDeviceHelper;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.Country;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

import network.ApiClient;

import app.ui2.BaseFragment;
import app.ui2.SettingsFragment;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.SessionManager;
import app.ui.UiUtils;

public class RegisterFragment extends BaseFragment {

    private static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Built in onCreateView before the country text gets its click listener, so onCountryClick
     * never runs while this is null.
     */
    private CountryPicker countryPicker;
    /**
     * The full country name that is sent to the server, while the label shows only the code. It is
     * updated by showCountry both from the device defaults and from picker selections.
     */
    private String countryName;
    /**
     * Read once in onCreateView, so it must be set before the view is created. Null leaves the
     * field as the layout defines it.
     */
    private String prefilledEmail = null;

    private void onCountrySelected(TextView countryText, Country country) {
        showCountry(countryText, country.getCode(), country.getName());
    }

    private void onCountryClick(View v) {
        countryPicker.showDialog(getMainActivity());
    }

    /**
     * Passed as a Kotlin function-type callback, hence the Unit return. It clears the loading
     * state that submit turned on.
     */
    private Unit navigateToHome() {
        getMainActivity().setLoading(false);
        navigateTo(new SettingsFragment());
        return Unit.INSTANCE;
    }

    /**
     * The label is the country string resource, then ": ", then the code. For example, code "FR"
     * gives the label followed by ": FR", while the name itself is only remembered for the
     * request.
     */
    private void showCountry(TextView countryText, String countryCode, String countryName) {
        this.countryName = countryName;
        countryText.setText(getString(R.string.country) + ": " + countryCode);
    }

    /**
     * Differs from the login path in two ways: no LOGIN event is logged here, because the caller
     * has already logged SIGN_UP, and the helper is switched into registering mode.
     */
    private void completeRegistration(String email) {
        getApp().settingsStore.setString("LOGGED_IN_AS", email);
        getApp().settingsStore.setString("LOGGED_IN_AS_TEMP", email);
        AnalyticsHelper.setUserId(email);

        getApp().requestSetUserAndDevice();

        // Register currently attached device
        RegisterDeviceHelper registerDeviceHelper = new RegisterDeviceHelper(getLifecycle(), ApiClient.getService(),
                getApp().getDevices(), new SessionManager());
        registerDeviceHelper.setRegistering(true);
        registerDeviceHelper.setOnAllDevicesChecked(this::navigateToHome);
        registerDeviceHelper.checkCurrentDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showBackHeader();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_register, container, false);
        EditText nameField = (EditText) view.findViewById(R.id.edittext_name);
        EditText surnameField = (EditText) view.findViewById(R.id.edittext_surname);
        EditText emailField = (EditText) view.findViewById(R.id.edittext_email);
        EditText passwordField = (EditText) view.findViewById(R.id.edittext_password);
        TextView countryText = (TextView) view.findViewById(R.id.textview_country);
        Button registerButton = (Button) view.findViewById(R.id.btn_register);
        TextView loginText = (TextView) view.findViewById(R.id.textview_login);

        if (prefilledEmail != null) {
            emailField.setText(prefilledEmail);
        }

        // The selection listener captures countryText, so one pick updates both the visible label
        // and countryName.
        countryPicker = new CountryPicker.Builder().with(requireContext()).listener((country) -> onCountrySelected(countryText, country))
                .style(R.style.CountryPickerStyle).build();

        // Device defaults are shown first; if the picker is never used, these are the values that
        // get submitted.
        showCountry(countryText, UiUtils.getCountryCode(getMainActivity()), UiUtils.getCountryName(getMainActivity()));

        countryText.setOnClickListener((v) -> onCountryClick(v));

        // Shared by the register button and the password field's Done or Enter key. It reads every
        // field at the moment it runs, not when the view was created.
        final Runnable submit = new Runnable() {
            @Override
            public void run() {

                if (UiUtils.isKeyboardAccepting(getMainActivity())) UiUtils.hideKeyboard(getMainActivity());

                // Loading is cleared by navigateToHome after success, or on an error or a rejection.
                getMainActivity().setLoading(true);

                final String name = nameField.getText().toString().trim();
                final String surname = surnameField.getText().toString().trim();
                final String email = emailField.getText().toString().trim();
                // If no country name has been set, an empty string is sent in its place.
                final String country = countryName != null ? countryName : "";

                Call<ResponseData> call = ApiClient.getService().register("register",
                        name,
                        surname,
                        email,
                        passwordField.getText().toString().trim(),
                        country,
                        AppUtils.getLocaleTag(Locale.getDefault()),
                        "mobile");

                call.enqueue(new Callback<ResponseData>() {
                    @Override
                    public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                        Log.i(TAG, "register onResponse() response.isSuccessful(): " + response.isSuccessful() + ", response.code(): " + response.code());
                        if (!response.isSuccessful()) {
                            getMainActivity().setLoading(false);
                            showInternetError();

                        } else {
                            ResponseData data = response.body();
                            Log.i(TAG, data.toString());

                            String message = data.getResponseString();
                            showMessage(message);

                            // Any id other than 1 is a rejection. The message is checked in the
                            // order "Surname", "Name", "Email", "Password", and only the first
                            // match gets the keyboard. Unlike login, this screen does not scroll
                            // afterwards.
                            if (data.getResponseId() != 1) {
                                getMainActivity().setLoading(false);
                                if(message.contains("Surname")) {
                                    UiUtils.showKeyboard(getMainActivity(), surnameField);
                                } else if(message.contains("Name")) {
                                    UiUtils.showKeyboard(getMainActivity(), nameField);
                                } else if(message.contains("Email")) {
                                    UiUtils.showKeyboard(getMainActivity(), emailField);
                                } else if(message.contains("Password")) {
                                    UiUtils.showKeyboard(getMainActivity(), passwordField);
                                }

                            } else {

                                // Send sign up analytics
                                Bundle bundle = new Bundle();
                                bundle.putString("name", name);
                                bundle.putString("surname", surname);
                                bundle.putString("email", email);
                                bundle.putString("country", country);

                                AnalyticsHelper.logEventWithParams(AnalyticsEvent.SIGN_UP, bundle);

                                completeRegistration(email);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseData> call, Throwable t) {
                        Log.i(TAG, "register error: " + t.getMessage());
                        showInternetError();
                        getMainActivity().setLoading(false);
                    }
                });

            }
        };

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The same trigger rule as the login screen: a hardware Enter event or IME Done.
                // Returning false lets default handling continue.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    submit.run();
                }
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit.run();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new LoginFragment instead of returning to an earlier one.
                RegisterFragment.this.navigateTo(new LoginFragment());
            }
        });

        return view;
    }

    @Override
    public void onShown() {
        super.onShown();
        // While a request is loading, this screen stays in place; otherwise it is replaced by the
        // settings screen.
        if(getMainActivity().isLoading()){
            return;
        }
        navigateTo(new SettingsFragment());
    }

    /**
     * Takes effect only if called before onCreateView, which copies the value into the email
     * field.
     */
    public void setPrefilledEmail(String email) {
        prefilledEmail = email;
    }
}
