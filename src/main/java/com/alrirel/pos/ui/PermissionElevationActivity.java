/*
 * Asks a second user for a username and password to authorise a named privilege, and returns the
 * result to the caller. createIntent packs the privilege, an action label and any Parcelable.
 * onCreate reads them back and shows the privilege, and attemptElevation checks the fields before
 * calling BackendApi.authorizeUser, whose callback lands in onAuthenticationResult. On success the
 * privilege, the Parcelable, the username and the password go back in the result, an audit record
 * is sent and the activity finishes. On failure the message is shown and the form stays open for
 * another try.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionElevationActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(PermissionElevationActivity.class);

    private String privilege;
    private String action;
    private Parcelable parcelable;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private TextView errorText;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    public static Intent createIntent(Context context, String privilege, String action, Parcelable parcelable) {
        logger.info("Permission elevation request for {} from {}", privilege, context.getClass().getSimpleName());
        Intent intent = new Intent(context, PermissionElevationActivity.class);
        intent.putExtra("PRIVILEGE", privilege);
        intent.putExtra("ACTION", action);
        intent.putExtra("PARCELABLE", parcelable);
        return intent;
    }

    /**
     * The progress dialog is dismissed on both outcomes. The audit text names both the logged-in
     * requesting user and the user who entered credentials.
     */
    private void onAuthenticationResult(ProgressDialog progressDialog, String enteredUsername,
                                        String password, Boolean success, String errorMessage) {
        PosHelper.dismissDialogSafely(progressDialog);

        if (success) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("PRIVILEGE", privilege);
            resultIntent.putExtra("PARCELABLE", parcelable);
            resultIntent.putExtra("USERNAME", enteredUsername);
            resultIntent.putExtra("PASSWORD", password);
            setResult(RESULT_OK, resultIntent);

            String auditDescription = "Permission elevated. "
                    + "Requesting user: " + ApplicationEx.getUserName() + ", "
                    + "authorizing user: " + enteredUsername + ", "
                    + "privilege: " + privilege + ", "
                    + "action: " + action;

            BackendApi.getInstance().addAuditRecord("elevate_permission", auditDescription);
            logger.info("Permission {} elevated. Action: {}, user: {}", privilege, action, enteredUsername);
            finish();
        } else {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onOkClick(View view) {
        attemptElevation();
    }

    private void attemptElevation() {
        PosHelper.hideKeyboard(this);
        clearErrors();

        String enteredUsername = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The password is checked before the username, so when both are empty the username field
        // gets the focus.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.enter_password));
            focusView = passwordEdit;
            cancel = true;
        }

        if (TextUtils.isEmpty(enteredUsername)) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.enter_username));
            focusView = usernameEdit;
            cancel = true;
        }

        if (cancel) {
            // focusView is always set whenever cancel is true, since each branch that sets cancel
            // also sets it.
            focusView.requestFocus();
        } else {
            // The dialog is not kept in a field. It is passed into the callback, which dismisses
            // it.
            ProgressDialog progressDialog = PosHelper.showProgressDialog(
                    this, getString(R.string.authenticating), getString(R.string.please_wait), true);
            BackendApi.getInstance().authorizeUser(enteredUsername, password, privilege,
                    (success, message) -> onAuthenticationResult(progressDialog, enteredUsername, password,
                            (Boolean) success, (String) message));
        }
    }

    /**
     * Both the EditText errors and the layout errors are cleared, so no message from an earlier
     * attempt lingers.
     */
    private void clearErrors() {
        errorText.setVisibility(View.GONE);
        usernameEdit.setError(null);
        passwordEdit.setError(null);
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, which is why it comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_permission_elevation);
        // Touches outside the window do not close it, so only Cancel, a successful OK or back can
        // end the activity.
        setFinishOnTouchOutside(false);
        privilege = getIntent().getStringExtra("PRIVILEGE");
        action = getIntent().getStringExtra("ACTION");
        logger.info("PermissionElevationActivity created. privilege: {}, action: {}", privilege, action);
        parcelable = getIntent().getParcelableExtra("PARCELABLE");

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);
        usernameEdit = (AppCompatEditText) findViewById(R.id.usernameText);
        passwordEdit = (AppCompatEditText) findViewById(R.id.passwordText);
        errorText = findViewById(R.id.errorText);
        usernameLayout = findViewById(R.id.usernameContainer);
        passwordLayout = findViewById(R.id.passwordContainer);
        ((TextView) findViewById(R.id.requiredPrivilegeText)).setText(privilege);

        PosHelper.attachErrorClearer(usernameEdit, usernameLayout);
        PosHelper.attachErrorClearer(passwordEdit, passwordLayout);

        cancelButton.setOnClickListener(this::onCancelClick);
        okButton.setOnClickListener(this::onOkClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
}
