/*
 * Drives the sign-in screen, which shows either a choice between login and sign-up or a form for
 * company, an optional employee username and a password. attemptLogin checks the fields and trades
 * the credentials for tokens through BackendApi. handleTokenResponse passes those tokens to
 * PosHelper.signInWithCustomToken, and its result reaches handleLoginResult, which records the
 * login and finishes with RESULT_OK. Owner versus employee mode is held only by whether
 * usernameAnimateLayout is expanded, while loginControlsVisible tracks which layout is shown and
 * survives recreation through the saved instance state. Sign-up runs registration and then
 * onboarding as chained activity results.
 */
package com.alrirel.pos.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrirel.pos.core.ApplicationEx;

import java.util.ArrayList;
import java.util.Set;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(LoginActivity.class);

    private EditText companyText;
    private AppCompatAutoCompleteTextView usernameText;
    private EditText passwordText;
    private TextInputLayout companyContainer;
    private TextInputLayout usernameContainer;
    private TextInputLayout passwordContainer;
    private ProgressBar loginProgress;
    private View loginSignupChoiceLayout;
    private View loginControlsLayout;
    private View loginAsOwnerButton;
    private View loginAsEmployeeButton;
    private TextView loginAsOwnerText;
    private TextView loginAsEmployeeText;
    private ExpandableLayout usernameAnimateLayout;

    private FirebaseAuth auth;
    /**
     * True while the login form, not the login/sign-up choice, is shown. It is saved and restored
     * under LOGIN_CONTROLS_VISIBLE and read by onBackPressed.
     */
    private boolean loginControlsVisible = false;

    private void openPasswordRecovery() {

        // Pre-fills the recovery screen with whatever trimmed company text has been typed so far.
        String company = PosHelper.toStringOrEmpty(companyText.getText())
                .trim();
        startActivity(PasswordRecoveryActivity.newIntent(this, company));
    }

    private void openRegistration() {

        // Request code 1: registration, 2: onboarding
        Intent intent = new Intent(this, RegistrationActivity.class);
        // The result comes back in onActivityResult, which moves on to onboarding only when
        // registration returns RESULT_OK.
        startActivityForResult(intent, 1);
    }

    private void authenticateWithFirebase(
        String accessToken,
        String firebaseToken,
        String company,
        String username,
        JSONObject info) {

        // The company passed here is the safe key built in attemptLogin. handleLoginResult treats
        // an empty or null message from the callback as success.
        PosHelper.signInWithCustomToken(
            auth,
            this,
            accessToken,
            firebaseToken,
            company,
            username,
            info,
            errorMessage -> handleLoginResult(
                username,
                company,
                (String) errorMessage));
    }

    /**
     * Clears both the field errors and the container errors, so a new attempt starts without stale
     * messages from the last one.
     */
    private void clearErrors() {

        companyText.setError(null);
        usernameText.setError(null);
        passwordText.setError(null);

        companyContainer.setErrorEnabled(false);
        usernameContainer.setErrorEnabled(false);
        passwordContainer.setErrorEnabled(false);
    }

    private void showProgress(final boolean show) {

        // The fade length comes from the platform's short animation time.
        int shortAnimTime = getResources()
            .getInteger(android.R.integer.config_shortAnimTime);

        // INVISIBLE rather than GONE keeps the form's space in the layout while the spinner shows.
        loginControlsLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate()
            .setDuration(shortAnimTime)
            .alpha(show ? 1 : 0)
            .setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    // Applies the visibility again once the fade ends, so the final state holds
                    // after the alpha change.
                    loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
    }

    private void setLoginControlsVisible(boolean visible) {

        // Exactly one of the two layouts is visible: the form or the choice screen.
        loginControlsVisible = visible;
        loginControlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        loginSignupChoiceLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void setLoginMode(boolean loginAsOwner, boolean animate) {

        loginAsOwnerButton.setBackgroundColor(
            loginAsOwner ?
                getResources().getColor(R.color.theme_primary_light) :
                getResources().getColor(android.R.color.background_light));

        loginAsEmployeeButton.setBackgroundColor(
            loginAsOwner ?
                getResources().getColor(android.R.color.background_light) :
                getResources().getColor(R.color.theme_primary_light));

        loginAsOwnerText.setTextColor(
            loginAsOwner ?
                getResources().getColor(android.R.color.background_light) :
                getResources().getColor(android.R.color.background_dark));

        loginAsEmployeeText.setTextColor(
            loginAsOwner ?
                getResources().getColor(android.R.color.background_dark) :
                getResources().getColor(android.R.color.background_light));

        // Owner mode hides the username field. attemptLogin reads this expanded state back to pick
        // the mode, so the layout itself holds the mode.
        if (loginAsOwner) {

            usernameAnimateLayout
                .collapse(animate);
        }
        else {

            usernameAnimateLayout
                .expand(animate);
        }
    }

    /**
     * Runs on every resume. If the device clock reads earlier than the fixed build timestamp, it
     * logs both values and shows the time-incorrect dialog.
     */
    private void verifyClockNotBehindBuild() {

        // 1730211199006L is the APK build time in epoch milliseconds
        if (System.currentTimeMillis() < 1730211199006L)
        {
            logger.info("System time is less than APK build time. " +
                    "system: {}, apk: {}",
                System.currentTimeMillis(),
                1730211199006L);

            PosHelper.showTimeIncorrectDialog(this);
        }
    }

    private void onLoginSwitchClicked(View view) {

        setLoginControlsVisible(true);
    }

    private void onSignUpSwitchClicked(View view) {

        openRegistration();
    }

    private boolean onPasswordEditorAction(TextView textView, int action, KeyEvent keyEvent) {

        // Accepts the custom login IME action and IME_NULL, which a hardware Enter key sends.
        // Returning true consumes the event.
        if (action == R.id.login || action == EditorInfo.IME_NULL) {

            attemptLogin();
            return true;
        }

        return false;
    }

    private void onLoginAsOwnerClicked(View view) {

        setLoginMode(true, true);
    }

    private void onLoginAsEmployeeClicked(View view) {

        setLoginMode(false, true);
    }

    private void onLoginButtonClicked(View view) {

        attemptLogin();
    }

    private void onForgotPasswordClicked(View view) {

        openPasswordRecovery();
    }

    private void onSignUpClicked(View view) {

        openRegistration();
    }

    /**
     * There are three outcomes. A non-empty errorMessage means the request itself failed. A body
     * with code 400 means the backend rejected the login, and its error_description is shown, or a
     * generic message if it has none. Anything else must carry token, firebaseToken and info. A
     * missing key throws JSONException, which is caught, logged and shown as a generic message.
     */
    private void handleTokenResponse(
        String company,
        String username,
        String errorMessage,
        JSONObject result) {

        logger.info("Backend token response received. " +
            "errorMessage: {}",
            errorMessage);

        if (!TextUtils.isEmpty(errorMessage)) {

            PosHelper.showSnackbar(this, errorMessage, true);
            showProgress(false);
            return;
        }

        try {

            // isNull is checked first because getInt throws on a missing key. A body with no code
            // goes to the token branch.
            if (!result.isNull("code") && result.getInt("code") == 400) {

                logger.warn("Failed to get auth token");

                String unknownError = getString(R.string.unknown_error);

                // For example, a body with code 400 and an error_description shows that
                // description, while a body with code 400 alone shows unknown_error.
                errorMessage =
                    !result.isNull("error_description") ?
                        result.getString("error_description") :
                        unknownError;

                PosHelper.showSnackbar(this, errorMessage, true);
                showProgress(false);
            }
            else {

                // The company handed on here is the safe key, not the name as typed.
                authenticateWithFirebase(
                    result.getString("token"),
                    result.getString("firebaseToken"),
                    company,
                    username,
                    result.getJSONObject("info"));
            }
        }
        catch (JSONException e) {

            logger.warn("Failed to parse getAuthToken result. {}",
                e.getLocalizedMessage(),
                e);

            PosHelper.showSnackbar(this, getString(R.string.unknown_error), true);
            showProgress(false);
        }
    }

    private void handleLoginResult(
        String username,
        String company,
        String errorMessage) {

        if (!TextUtils.isEmpty(errorMessage)) {

            PosHelper.showSnackbar(this, errorMessage, true);
            showProgress(false);
        }
        else {

            // Runs only after sign-in succeeds: it adds an audit record, logs the analytics LOGIN
            // event with the unescaped company as ITEM_ID, then returns RESULT_OK to the caller.
            BackendApi.getInstance()
                .addAuditRecord("login", "User logged in: " + username);

            Bundle params = new Bundle();
            params.putString(
                FirebaseAnalytics.Param.ITEM_ID,
                PosHelper.unescapeFirebaseKey(company));

            FirebaseAnalytics.getInstance(this)
                .logEvent(FirebaseAnalytics.Event.LOGIN, params);

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Called by the login button and by the password IME action. With no network it shows only a
     * toast and leaves the form and its errors as they are.
     */
    public void attemptLogin() {

        if (!ApplicationEx.isNetworkConnected()) {

            Toast.makeText(
                this,
                getString(R.string.no_network),
                Toast.LENGTH_LONG).show();

            return;
        }

        PosHelper.hideKeyboard(this);

        clearErrors();

        View focusView = null;
        boolean cancel = false;

        // A collapsed username layout means owner mode, which sends the fixed username Owner and
        // skips the username check.
        boolean loginAsOwner = !usernameAnimateLayout.isExpanded();
        String company = companyText.getText().toString().trim();
        String username = loginAsOwner ?
            "Owner" :
            usernameText.getText()
                .toString()
                .trim();
        String password = passwordText.getText()
            .toString()
            .trim();

        // Each later failing check overwrites focusView, so company takes focus over username and
        // username over password.
        if (TextUtils.isEmpty(password)) {

            passwordContainer.setErrorEnabled(true);
            passwordContainer.setError(getString(R.string.enter_password));
            focusView = passwordText;
            cancel = true;
        }

        if (!loginAsOwner && TextUtils.isEmpty(username)) {

            usernameContainer.setErrorEnabled(true);
            usernameContainer.setError(getString(R.string.enter_username));
            focusView = usernameText;
            cancel = true;
        }

        if (TextUtils.isEmpty(company)) {

            companyContainer.setErrorEnabled(true);
            companyContainer.setError(getString(R.string.enter_company));
            focusView = companyText;
            cancel = true;
        }

        // Built before the cancel check but used only when sending the request. The key, not the
        // raw name, is logged and sent to the backend.
        String companyKey = PosHelper.toSafeKey(company);

        if (cancel) {

            focusView.requestFocus();
        }
        else {

            // The progress stays up until handleTokenResponse or handleLoginResult reports an
            // error, or until the activity finishes on success.
            showProgress(true);

            logger.info("Attempting to get backend token. User: {}, company: {}",
                username,
                companyKey);

            // The device ID goes with the credentials, and the callback's untyped results are cast
            // to String and JSONObject.
            BackendApi.getInstance().getAuthToken(
                username,
                password,
                companyKey,
                PosHelper.getDeviceId(),
                (errorMessage, result) -> handleTokenResponse(
                    companyKey,
                    username,
                    (String) errorMessage,
                    (JSONObject) result));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When PosHelper reports the activity as gone, only the superclass handles the result and
        // nothing else is launched.
        if (PosHelper.isActivityGone(this)) {

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // A successful registration chains into onboarding under request 2. Any return from
        // onboarding, whatever its result code, finishes this screen with RESULT_OK.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivityForResult(intent, 2);
        }
        else if (requestCode == 2) {

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // Back returns from the form to the choice screen only when no user is remembered.
        // Otherwise finishAffinity closes this activity and those below it in the task.
        if (loginControlsVisible && TextUtils.isEmpty(ApplicationEx.getLastLoggedInUserName())) {

            setLoginControlsVisible(false);
        }
        else {

            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_login);

        auth = FirebaseAuth.getInstance();

        companyText = findViewById(R.id.companyText);
        usernameText = findViewById(R.id.usernameText);
        passwordText = findViewById(R.id.passwordText);
        companyContainer = findViewById(R.id.companyContainer);
        usernameContainer = findViewById(R.id.usernameContainer);
        passwordContainer = findViewById(R.id.passwordContainer);
        loginProgress = findViewById(R.id.loginProgress);
        loginSignupChoiceLayout = findViewById(R.id.loginSignupChoiceLayout);
        loginControlsLayout = findViewById(R.id.loginControlsLayout);
        loginAsOwnerButton = findViewById(R.id.loginAsOwnerButton);
        loginAsEmployeeButton = findViewById(R.id.loginAsEmployeeButton);
        loginAsOwnerText = findViewById(R.id.loginAsOwnerText);
        loginAsEmployeeText = findViewById(R.id.loginAsEmployeeText);
        usernameAnimateLayout = findViewById(R.id.usernameAnimateLayout);
        View loginButton = findViewById(R.id.loginButton);
        View signUpTextView = findViewById(R.id.signUpTextView);
        View loginSwitchButton = findViewById(R.id.loginSwitchButton);
        View signUpSwitchButton = findViewById(R.id.signUpSwitchButton);
        View forgotPasswordTextView = findViewById(R.id.forgotPasswordTextView);
        TextView versionLabel = findViewById(R.id.appVersionLabel);

        versionLabel.setText("Version " + ApplicationEx.getAppVersion());

        // Restores whether the form was open before recreation, defaulting to false.
        if (savedInstanceState != null) {

            loginControlsVisible = savedInstanceState
                .getBoolean("LOGIN_CONTROLS_VISIBLE", false);
        }

        String lastLoggedInUserName = ApplicationEx.getLastLoggedInUserName();
        // A remembered user always opens straight onto the form.
        setLoginControlsVisible(
            !TextUtils.isEmpty(lastLoggedInUserName) || loginControlsVisible);

        loginSwitchButton.setOnClickListener(this::onLoginSwitchClicked);
        signUpSwitchButton.setOnClickListener(this::onSignUpSwitchClicked);
        passwordText.setOnEditorActionListener(this::onPasswordEditorAction);
        loginAsOwnerButton.setOnClickListener(this::onLoginAsOwnerClicked);
        loginAsEmployeeButton.setOnClickListener(this::onLoginAsEmployeeClicked);
        loginButton.setOnClickListener(this::onLoginButtonClicked);
        forgotPasswordTextView.setOnClickListener(this::onForgotPasswordClicked);
        signUpTextView.setOnClickListener(this::onSignUpClicked);

        PosHelper.attachErrorClearer(companyText, companyContainer);
        PosHelper.attachErrorClearer(usernameText, usernameContainer);
        PosHelper.attachErrorClearer(passwordText, passwordContainer);

        // The stored company name is passed through unescapeFirebaseKey before it is shown,
        // matching the unescape used for analytics in handleLoginResult.
        String lastLoggedInCompanyName = ApplicationEx.getCompanyName();

        if (!TextUtils.isEmpty(lastLoggedInCompanyName)) {

            companyText.setText(PosHelper.unescapeFirebaseKey(lastLoggedInCompanyName));
        }

        Set<String> previousLoginUsernames = ApplicationEx.getPreviousLoginUsernames();

        if (previousLoginUsernames != null) {

            // Earlier usernames feed the autocomplete dropdown. The set is copied into a list for
            // ArrayAdapter, so the order follows the set's iteration.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(previousLoginUsernames));

            usernameText.setAdapter(arrayAdapter);
        }

        // Suggestions appear after a single typed character.
        usernameText.setThreshold(1);

        if (!TextUtils.isEmpty(lastLoggedInUserName)) {

            usernameText.setText(lastLoggedInUserName);
        }

        // Starts in owner mode when no user is remembered or the last one was Owner. animate is
        // false, so the first layout is set with no transition.
        setLoginMode(
            TextUtils.isEmpty(lastLoggedInUserName) ||
                "Owner".equals(lastLoggedInUserName),
            false);

        FirebaseCrashlytics.getInstance().setUserId("");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // A stored username means a session already exists (e.g. signed in by registration, with
        // onboarding just started), so this screen closes itself on resume as a successful login.
        if (!TextUtils.isEmpty(ApplicationEx.getUserName())) {

            setResult(RESULT_OK);
            finish();
        }

        verifyClockNotBehindBuild();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the form/choice flag that onCreate reads back after recreation.
        outState.putBoolean("LOGIN_CONTROLS_VISIBLE", loginControlsVisible);
        super.onSaveInstanceState(outState);
    }
}
