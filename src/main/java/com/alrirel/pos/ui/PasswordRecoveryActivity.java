/*
 * Asks the backend to send a password recovery email to an address the user enters, optionally
 * prefilled from the "EMAIL_ADDRESS" extra. A tap on the send button runs
 * attemptSendRecoveryEmail, which checks the network, validates the address, swaps the controls
 * for a progress bar and calls BackendApi. onRecoverySendResult restores the controls, then either
 * shows the returned error text or a confirmation dialog whose dismissal closes the screen.
 */
package com.alrirel.pos.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordRecoveryActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordRecoveryActivity.class);

    private TextInputLayout emailContainer;
    private AppCompatEditText emailAddressText;
    private TextView errorText;

    private ProgressBar sendEmailProgress;
    private View sendEmailControls;

    /**
     * The address goes in as "EMAIL_ADDRESS"; onCreate fills the field only when it is non-empty.
     */
    public static Intent newIntent(Context context, String emailAddress) {
        Intent intent = new Intent(context, PasswordRecoveryActivity.class);
        intent.putExtra("EMAIL_ADDRESS", emailAddress);

        return intent;
    }

    private void onSendEmailClicked(View view) {
        attemptSendRecoveryEmail();
    }

    /**
     * Dismissing here fires the dialog's dismiss listener, which finishes the activity.
     */
    private static void onRecoveryDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onRecoveryDialogDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * An empty or null message means success. Any other text is shown in errorText, and the screen
     * stays open so the user can send again.
     */
    private void onRecoverySendResult(String errorMessage) {
        LOGGER.info("Password recovery mail send result received. error: {}", errorMessage);

        setSendingState(false);

        if (!TextUtils.isEmpty(errorMessage)) {
            showError(errorMessage);

            return;
        }

        // However the dialog closes, by OK or otherwise, it reaches onRecoveryDialogDismissed and
        // finishes the activity.
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.recovery_mail_sent)
                .setMessage(R.string.check_inbox_for_recovery_mail)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onRecoveryDialogOk(dialog, which))
                .setOnDismissListener(dialog -> onRecoveryDialogDismissed(dialog))
        );
    }

    private void attemptSendRecoveryEmail() {
        // The network is checked first, so a tap while offline shows only a toast and leaves
        // earlier field errors as they were.
        if (!ApplicationEx.isNetworkConnected()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show();

            return;
        }

        PosHelper.hideKeyboard(this);

        // Clearing first means only the errors from this attempt are shown.
        clearErrors();

        // The input is trimmed, so an address of only whitespace counts as empty.
        String emailAddress = PosHelper.toStringOrEmpty(emailAddressText.getText()).trim();

        boolean error = false;

        if (TextUtils.isEmpty(emailAddress)) {
            emailContainer.setErrorEnabled(true);
            emailContainer.setError(getString(R.string.enter_email_address));

            error = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            emailContainer.setErrorEnabled(true);
            emailContainer.setError(getString(R.string.email_invalid));

            error = true;
        }

        if (error) {
            emailAddressText.requestFocus();

            return;
        }

        // The controls are hidden only after validation passes; onRecoverySendResult shows them
        // again.
        setSendingState(true);

        LOGGER.info("Attempting to send password recovery email. email: {}", emailAddress);

        BackendApi.getInstance().sendPasswordRecoveryEmail(emailAddress,
                result -> onRecoverySendResult((String) result));
    }

    private void clearErrors() {
        emailAddressText.setError(null);
        emailContainer.setErrorEnabled(false);

        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * The controls become INVISIBLE rather than GONE, so the layout keeps their space while the
     * progress bar shows. The end listener sets the progress bar's final visibility again after
     * the alpha animation.
     */
    private void setSendingState(final boolean status) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        sendEmailControls.setVisibility(status ? View.INVISIBLE : View.VISIBLE);

        sendEmailProgress.setVisibility(status ? View.VISIBLE : View.GONE);

        sendEmailProgress.animate().setDuration(shortAnimTime).alpha(status ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sendEmailProgress.setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_password_recovery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        emailContainer = findViewById(R.id.emailContainer);

        emailAddressText = findViewById(R.id.emailAddressText);
        errorText = findViewById(R.id.errorText);

        sendEmailProgress = findViewById(R.id.sendEmailProgress);
        sendEmailControls = findViewById(R.id.sendEmailControlsLayout);

        findViewById(R.id.sendEmailButton).setOnClickListener(view -> onSendEmailClicked(view));

        String emailAddress = getIntent().getStringExtra("EMAIL_ADDRESS");
        if (!TextUtils.isEmpty(emailAddress))
            emailAddressText.setText(emailAddress);

        PosHelper.attachErrorClearer(emailAddressText, emailContainer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
