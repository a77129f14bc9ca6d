/*
 * A dialog-style form for changing the signed-in user's password. The OK button runs
 * attemptChangePassword, which requires a network connection, clears earlier errors and validates
 * the three fields. When a check fails, it focuses the field whose check ran last. Otherwise it
 * sends the current and new passwords through BackendApi behind a progress dialog. onChangeResult
 * then either finishes with RESULT_OK or shows the returned message and keeps the form open for
 * another try.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(ChangePasswordActivity.class);

    private TextInputLayout passwordContainer;
    private TextInputLayout newPasswordContainer;
    private TextInputLayout confirmPasswordContainer;
    private TextView errorText;
    private EditText passwordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;

    /**
     * On success, callers learn of the change through RESULT_OK; on failure, the backend's message
     * is shown inline.
     */
    private void onChangeResult(ProgressDialog progressDialog, Boolean result, String message) {

        PosHelper.dismissDialogSafely(progressDialog);

        if (result) {
            Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            log.warn("Failed to change password. " + message);
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onOkClicked(View view) {

        attemptChangePassword();
    }

    /**
     * Resets both the field errors and the container error states, so messages from a previous
     * attempt do not remain.
     */
    private void clearErrors() {

        errorText.setVisibility(View.GONE);
        passwordText.setError(null);
        newPasswordText.setError(null);
        confirmPasswordText.setError(null);

        passwordContainer.setErrorEnabled(false);
        newPasswordContainer.setErrorEnabled(false);
        confirmPasswordContainer.setErrorEnabled(false);
    }

    public void attemptChangePassword() {

        // Returns before any validation, so without a network no field errors appear.
        if (!ApplicationEx.isNetworkConnected()) {
            Toast.makeText(ChangePasswordActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
            return;
        }

        PosHelper.hideKeyboard(ChangePasswordActivity.this);

        // clear errors
        clearErrors();

        String password = passwordText.getText().toString();
        String newPassword = newPasswordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();

        // Each failing check overwrites focusView, so focus goes to the last failure in this
        // order: confirmation, new password, mismatch, current password. For example, if both the
        // new password and the confirmation are empty, the new-password field gets focus.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordContainer.setErrorEnabled(true);
            confirmPasswordContainer.setError(getString(R.string.enter_password_confirmation));
            cancel = true;
            focusView = confirmPasswordText;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordContainer.setErrorEnabled(true);
            newPasswordContainer.setError(getString(R.string.enter_new_password));
            cancel = true;
            focusView = newPasswordText;
        }

        // The mismatch check runs only when both fields are filled, so the empty error and the
        // mismatch error never land on the confirmation together.
        if (!TextUtils.isEmpty(newPassword)
                && !TextUtils.isEmpty(confirmPassword)) {

            if (!newPassword.equals(confirmPassword)) {
                confirmPasswordContainer.setErrorEnabled(true);
                confirmPasswordContainer.setError(getString(R.string.confirm_password_wrong));
                cancel = true;
                focusView = confirmPasswordText;
            }
        }

        if (TextUtils.isEmpty(password)) {
            passwordContainer.setErrorEnabled(true);
            passwordContainer.setError(getString(R.string.enter_password));
            cancel = true;
            focusView = passwordText;
        }

        // Every check that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            // sanity check failed
            focusView.requestFocus();

        } else {

            // progress dialog
            ProgressDialog progressDialog = PosHelper.showProgressDialog(ChangePasswordActivity.this, getString(R.string.changing_password), getString(R.string.please_wait), true);

            // The password change applies to the user name held by ApplicationEx; the callback's
            // untyped result and message are cast before use.
            BackendApi.getInstance().changePassword(ApplicationEx.getUserName(), password, newPassword,
                    (result, message) -> onChangeResult(progressDialog, (Boolean) result, (String) message));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_change_password);

        // Touching outside the dialog does not dismiss it, so a half-typed form is not lost.
        setFinishOnTouchOutside(false);

        passwordContainer = findViewById(R.id.passwordContainer);
        newPasswordContainer = findViewById(R.id.newPasswordContainer);
        confirmPasswordContainer = findViewById(R.id.confirmPasswordContainer);
        errorText = findViewById(R.id.errorText);
        passwordText = findViewById(R.id.passwordText);
        newPasswordText = findViewById(R.id.newPasswordText);
        confirmPasswordText = findViewById(R.id.confirmPasswordText);

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);

        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        okButton.setOnClickListener(view -> onOkClicked(view));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }
}
