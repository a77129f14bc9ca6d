/*
 * Collects an owner's email, password, business name, business type and country, checks them
 * locally, and then creates the account through BackendApi. Control passes from
 * attemptRegistration to handleRegistrationResult. If the reply already holds a token,
 * signInWithToken signs in to Firebase directly. Otherwise requestAuthToken fetches a token and
 * handleTokenResponse passes it to the same sign-in. Success sets RESULT_OK and finishes the
 * activity. Screen orientation is locked while requests are in flight and unlocked on each error
 * path that shows a message. Network replies arrive through callbacks carrying an error string and
 * a JSON result, which are cast to their types before handling.
 */
package com.alrirel.pos.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.CountryCodes;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrirel.pos.core.ApplicationEx;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationActivity.class);

    private FirebaseAuth firebaseAuth;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private ProgressBar progressBar;
    private View controlsLayout;
    private TextView errorText;
    private TextInputLayout businessNameLayout;
    private AppCompatEditText businessNameEditText;
    private AppCompatAutoCompleteTextView businessTypeEditText;
    private TextInputLayout businessTypeLayout;
    private AppCompatAutoCompleteTextView countryEditText;
    private CheckBox termsCheckBox;

    /**
     * Turns the localized label chosen in the dropdown into the backend code by comparing it with
     * each string resource in turn. Any label that matches none of them maps to "OTHER". A warning
     * is logged unless the label was the explicit "other" entry. For example, the bar label gives
     * "BAR", and a mistyped free-text value gives "OTHER" plus a warning.
     */
    private String toBusinessTypeCode(String businessType) {
        if (getString(R.string.business_type_restaurant).equals(businessType)) {
            return "RESTAURANT";
        } else if (getString(R.string.business_type_fast_food).equals(businessType)) {
            return "FAST_FOOD";
        } else if (getString(R.string.business_type_bar).equals(businessType)) {
            return "BAR";
        } else if (getString(R.string.business_type_coffee_shop).equals(businessType)) {
            return "COFFEE_SHOP";
        } else if (getString(R.string.business_type_liquor_store).equals(businessType)) {
            return "LIQUOR_STORE";
        } else if (getString(R.string.business_type_grocery_store).equals(businessType)) {
            return "GROCERY_STORE";
        } else if (getString(R.string.business_type_retail_shop).equals(businessType)) {
            return "RETAIL_SHOP";
        } else if (getString(R.string.business_type_clothing_store).equals(businessType)) {
            return "CLOTHING_STORE";
        } else if (getString(R.string.business_type_pharmacy).equals(businessType)) {
            return "PHARMACY";
        } else if (getString(R.string.business_type_hardware_store).equals(businessType)) {
            return "HARDWARE_STORE";
        } else if (getString(R.string.business_type_bookshop).equals(businessType)) {
            return "BOOKSHOP";
        } else if (getString(R.string.business_type_salon).equals(businessType)) {
            return "SALON";
        } else if (getString(R.string.business_type_distributor).equals(businessType)) {
            return "DISTRIBUTOR";
        } else {
            if (!getString(R.string.business_type_other).equals(businessType)) {
                logger.warn("Unknown business type {}", businessType);
            }
            return "OTHER";
        }
    }

    /**
     * Reports through callback in three ways. A 400 reply gives (false, server description or a
     * generic message). Unparsable JSON gives (true, a try-again message). Otherwise Firebase
     * sign-in starts, and its outcome arrives later in onSignInResult.
     */
    private void signInWithToken(JSONObject result, String uid, BackendApi.PairCallback callback) {
        String token = null;
        String firebaseToken = null;
        JSONObject info = null;
        try {
            // isNull is true for a missing or JSON-null field, so a reply without "code" skips
            // this check. Codes other than 400 fall through to reading the token fields.
            if (!result.isNull("code")) {
                int code = result.getInt("code");
                if (code == 400) {
                    logger.warn("Failed to get auth token after registration. reply: {}", result);
                    String errorMessage = getString(R.string.unknown_error);
                    if (!result.isNull("error_description")) {
                        errorMessage = result.getString("error_description");
                    }
                    callback.accept(false, errorMessage);
                    return;
                }
            }

            // getString and getJSONObject throw JSONException when a field is absent, so a reply
            // without "token", "firebaseToken" or "info" ends in the catch block below.
            token = result.getString("token");
            firebaseToken = result.getString("firebaseToken");
            info = result.getJSONObject("info");

        } catch (JSONException e) {
            logger.warn("Failed to parse token fetch result. {}", e.getLocalizedMessage(), e);
            callback.accept(true, getString(R.string.error_occurred_try_again));
            return;
        }

        // Signs in with the "Owner" role. The result is an error string, where empty means
        // success.
        PosHelper.signInWithCustomToken(firebaseAuth, this, token, firebaseToken, uid, "Owner", info, signInError ->
                onSignInResult(callback, (String) signInError));
    }

    /**
     * On success the callback is not invoked; the activity finishes with RESULT_OK instead. On
     * failure the error is passed to the callback with a false flag, so the caller decides whether
     * to retry or to show it.
     */
    private void onSignInResult(BackendApi.PairCallback callback, String signInError) {
        if (TextUtils.isEmpty(signInError)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            callback.accept(false, signInError);
        }
    }

    private void onTermsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Clears the banner only while it still shows the terms message, so a server error
            // stays visible when the box is ticked. Unticking the box changes nothing.
            if (TextUtils.equals(errorText.getText(), getString(R.string.agree_to_terms_and_conditions))) {
                errorText.setText("");
                errorText.setVisibility(View.GONE);
            }
        }

    }

    private void onSignUpClicked(View v) {
        attemptRegistration();
    }

    /**
     * Serves as the callback after signing in from the registration reply. It ignores the success
     * flag: any non-empty error, from a 400 reply or from a parse failure, triggers one token
     * request with the same credentials. That request ends in handleTokenFailure rather than in
     * another call to this method.
     */
    private void retryTokenFetch(String uid, String password, Boolean result, String error) {
        if (!TextUtils.isEmpty(error)) {
            logger.info("Failed to parse registration response. Trying to get token again.");
            requestAuthToken(uid, password);
        }
    }

    /**
     * A non-null token takes priority even when error is also set. Without a token, an error is
     * shown and the form is unlocked. If there is neither a token nor an error, the account
     * exists, so a token is requested separately.
     */
    private void handleRegistrationResult(String username, String uid, String password, String error, JSONObject result) {
        logger.info("Registration response received. error: {}", error);
        boolean tokenBlank = true;
        if (result != null) {
            if (!result.isNull("token")) {
                tokenBlank = false;
            }
        }

        if (!tokenBlank) {
            // Analytics logs the sign-up event only on this path, using the email restored from
            // the safe key.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, PosHelper.unescapeFirebaseKey(username));
            FirebaseAnalytics.getInstance(RegistrationActivity.this).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
            //Token received
            signInWithToken(result, uid, (tokenSuccess, tokenError) ->
                    retryTokenFetch(uid, password, (Boolean) tokenSuccess, (String) tokenError));
            return;
        }

        if (!TextUtils.isEmpty(error)) {
            showProgress(false);
            showError(error);
            PosHelper.setOrientation(this, false);
        } else {
            //Account was created successfully but token was not received.
            //Try to get token again.
            logger.info("Registration successful but no auth token received. Trying to get token again.");
            requestAuthToken(uid, password);
        }
    }

    /**
     * The final failure handler on the token path. It restores the form and orientation and shows
     * the error if there is one, with no further retry.
     */
    private void handleTokenFailure(Boolean success, String error) {
        showProgress(false);
        if (!TextUtils.isEmpty(error)) {
            showError(error);
        }
        PosHelper.setOrientation(this, false);
    }

    private void handleTokenResponse(String uid, String error, JSONObject result) {
        logger.info("Token response received. error: {}", error);
        // A transport error stops the flow here. Otherwise the result goes to signInWithToken,
        // whose failures end in handleTokenFailure.
        if (!TextUtils.isEmpty(error)) {
            showProgress(false);
            showError(error);
            PosHelper.setOrientation(this, false);
        } else {
            signInWithToken(result, uid, (tokenSuccess, tokenError) ->
                    handleTokenFailure((Boolean) tokenSuccess, (String) tokenError));
        }
    }

    private void attemptRegistration() {
        // Checks connectivity before clearing the old errors, so with no network the form keeps
        // its previous messages and only a toast appears.
        if (!ApplicationEx.isNetworkConnected()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
            return;
        }

        PosHelper.hideKeyboard(this);

        // Reset errors.
        clearErrors();

        // Every field is trimmed, so whitespace-only input counts as empty. The trimmed password
        // is the one used for both registration and the later token request.
        String username = PosHelper.toStringOrEmpty(emailEditText.getText()).trim();
        String password = PosHelper.toStringOrEmpty(passwordEditText.getText()).trim();
        String businessName = PosHelper.toStringOrEmpty(businessNameEditText.getText()).trim();
        String businessType = PosHelper.toStringOrEmpty(businessTypeEditText.getText()).trim();
        String country = PosHelper.toStringOrEmpty(countryEditText.getText()).trim();
        // Stays null when the country field is empty or its name is not a key in
        // CountryCodes.codesByName, and is then sent as null.
        String countryCode = null;
        if (!TextUtils.isEmpty(country)) {
            countryCode = (String) CountryCodes.codesByName.get(country);
        }

        View focusView = null;
        boolean cancel = false;

        // All checks run and each failing one shows its error. focusView is overwritten as the
        // checks go, so the last failing check wins focus: terms, then email, password, business
        // name, business type. For example, an empty password plus an invalid email focuses the
        // email field. Every check that sets cancel also sets focusView, so requestFocus always
        // has a target.
        if (TextUtils.isEmpty(businessType)) {
            cancel = true;
            businessTypeLayout.setErrorEnabled(true);
            businessTypeLayout.setError(getString(R.string.enter_business_type));
            focusView = businessTypeEditText;
        }

        // Check for a valid business name.
        if (TextUtils.isEmpty(businessName)) {
            cancel = true;
            businessNameLayout.setErrorEnabled(true);
            businessNameLayout.setError(getString(R.string.enter_business_name));
            focusView = businessNameEditText;
        }

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            cancel = true;
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.enter_password));
            focusView = passwordEditText;
        }

        // Check for a valid email address.
        boolean usernameError = false;
        if (TextUtils.isEmpty(username)) {
            usernameError = true;
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.enter_email_address));
            focusView = emailEditText;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            usernameError = true;
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.email_invalid));
            focusView = emailEditText;
        }
        if (usernameError) {
            cancel = true;
        }

        if (!termsCheckBox.isChecked()) {
            cancel = true;
            focusView = termsCheckBox;
            showError(getString(R.string.agree_to_terms_and_conditions));
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Locks orientation for the duration of the request. Each error path in the result
            // handlers calls setOrientation(this, false) to release it.
            PosHelper.setOrientation(this, true);
            // Show a progress spinner and send the registration request.
            showProgress(true);
            // The backend request and the logs use this key form of the email. The analytics event
            // converts it back with unescapeFirebaseKey.
            String uid = PosHelper.toSafeKey(username);

            logger.info("Attempting to register. email: {}, business: {}, business type: {}, country code: {}",
                    uid, businessName, businessType, countryCode);
            BackendApi.getInstance().createClient(uid, password, businessName, toBusinessTypeCode(businessType),
                    PosHelper.getDeviceId(), countryCode, (error, result) ->
                            handleRegistrationResult(username, uid, password, (String) error, (JSONObject) result));
        }
    }

    /**
     * Resets both the field-level and the layout-level errors, because validation sets errors on
     * the layouts and the fields may carry errors of their own.
     */
    private void clearErrors() {
        emailEditText.setError(null);
        passwordEditText.setError(null);
        businessNameEditText.setError(null);
        businessTypeEditText.setError(null);

        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        businessNameLayout.setErrorEnabled(false);
        businessTypeLayout.setErrorEnabled(false);

        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    private void requestAuthToken(String uid, String password) {
        // Requests the token as "Owner" with the device id. Its reply always goes to
        // handleTokenResponse, never back to the registration handler.
        BackendApi.getInstance().getAuthToken("Owner", password, uid, PosHelper.getDeviceId(),
                (error, result) -> handleTokenResponse(uid, (String) error, (JSONObject) result));
    }

    private void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    private void showProgress(final boolean show) {
        // Controls become INVISIBLE rather than GONE, so the form keeps its space while the
        // spinner shows. The progress bar's final visibility is applied both before the fade and
        // again when the animation ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        controlsLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_registration);

        firebaseAuth = FirebaseAuth.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        emailLayout = findViewById(R.id.emailContainer);
        passwordLayout = findViewById(R.id.passwordContainer);
        businessNameLayout = findViewById(R.id.businessNameContainer);
        businessTypeLayout = findViewById(R.id.businessTypeContainer);

        emailEditText = findViewById(R.id.emailAddressText);
        passwordEditText = findViewById(R.id.passwordText);
        businessNameEditText = findViewById(R.id.businessNameText);
        businessTypeEditText = findViewById(R.id.businessTypeText);

        progressBar = findViewById(R.id.registrationProgress);
        controlsLayout = findViewById(R.id.registrationControlsLayout);
        errorText = findViewById(R.id.errorText);
        countryEditText = findViewById(R.id.countryText);
        termsCheckBox = findViewById(R.id.termsAndConditionsCheckbox);
        View signUpButton = findViewById(R.id.signUpButton);

        termsCheckBox.setText(Html.fromHtml("I agree to TillPoint <a href='https://tillpoint.example/terms_and_conditions.html' >Terms and Conditions</a>"));
        // LinkMovementMethod makes the HTML link in the checkbox label respond to taps.
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setOnCheckedChangeListener(this::onTermsCheckedChanged);

        // The dropdown labels come from R.array.businessTypes. toBusinessTypeCode recognises only
        // labels equal to its string resources; any other label is sent as "OTHER".
        ArrayAdapter<String> businessTypeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.businessTypes));
        businessTypeEditText.setAdapter(businessTypeAdapter);
        businessTypeAdapter.notifyDataSetChanged();
        PosHelper.setupDropdownField(businessTypeEditText);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, CountryCodes.getCountryNames());

        // Pre-fills the country from the device's country code when a name is known for it.
        // Otherwise a warning is logged and the field is left for the user to fill in.
        String countryCode = PosHelper.getCountryCode(this);
        if (!TextUtils.isEmpty(countryCode)) {
            String countryName = (String) CountryCodes.namesByCode.get(countryCode);
            if (!TextUtils.isEmpty(countryName)) {
                countryEditText.setText(countryName);
            } else {
                logger.warn("Failed to find country name by country code {}", countryCode);
            }
        } else {
            logger.warn("Failed to get country code");
        }
        countryEditText.setAdapter(countryAdapter);
        PosHelper.setupDropdownField(countryEditText);

        //Clear errors as user is typing
        PosHelper.attachErrorClearer(emailEditText, emailLayout);
        PosHelper.attachErrorClearer(passwordEditText, passwordLayout);
        PosHelper.attachErrorClearer(businessNameEditText, businessNameLayout);
        PosHelper.attachErrorClearer(businessTypeEditText, businessTypeLayout);

        signUpButton.setOnClickListener(this::onSignUpClicked);

        FirebaseCrashlytics.getInstance().setUserId("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes the form without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
