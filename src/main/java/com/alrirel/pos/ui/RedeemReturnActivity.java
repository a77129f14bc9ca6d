/*
 * The screen receives the receipt as a parcelable extra. submitReturnCode first checks the code
 * locally: it must be non-empty, decode through Return.decodeReturnCode, and not already be on the
 * receipt by client reference. Only then does it ask BackendApi to validate the code. Success
 * appends a ReceiptReturn built from the decoded reference and amount, then returns the receipt
 * under the same RECEIPT key. Failure shows the backend message inline. The progressDialog field
 * also marks a request in flight, so every completion path clears it through dismissProgress.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.callback.BackendApi;
import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptReturn;
import com.alrirel.pos.data.Return;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a return code and adds the return to the receipt.
 */
public class RedeemReturnActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(RedeemReturnActivity.class);

    /**
     * This key is used both for the incoming receipt and for the updated receipt in the result.
     */
    private static final String EXTRA_RECEIPT = "RECEIPT";
    private Receipt receipt;

    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, RedeemReturnActivity.class);
        intent.putExtra(EXTRA_RECEIPT, receipt);
        return intent;
    }

    private TextInputEditText returnCodeInput;

    /**
     * Non-null exactly while a backend validation is pending. submitReturnCode uses this to reject
     * repeated submits.
     */
    private ProgressDialog progressDialog;

    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_redeem_return);

        receipt = getIntent().getParcelableExtra(EXTRA_RECEIPT);

        returnCodeInput = findViewById(R.id.returnCodeText);
        errorText = findViewById(R.id.errorText);

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);

        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(v));

        // Any edit to the code clears a previous error, so a stale message does not stay next to
        // new input.
        returnCodeInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                hideError();
            }
        });

        returnCodeInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onOkClicked(View view) {
        submitReturnCode();
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // This handles a hardware Enter key, where an event is present, and the soft keyboard Done
        // action. Returning true consumes the event.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {

            submitReturnCode();
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // An open progress dialog is closed before the superclass tears the activity down.
        dismissProgress();

        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
    }

    private void dismissProgress() {
        // The null check and reset make this safe to call repeatedly, and they re-enable
        // submitting.
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void submitReturnCode() {
        // A validation is already pending; ignore repeated submits until it completes.
        if (progressDialog != null) {
            return;
        }

        String returnCode = PosHelper.toStringOrEmpty(returnCodeInput.getText());
        if (TextUtils.isEmpty(returnCode)) {
            showError(getString(R.string.enter_return_code));
            return;
        }

        // A null result means the code cannot be decoded. Otherwise first is the client reference
        // and second is the return amount, as used when building the ReceiptReturn.
        Pair<String, Double> values = Return.decodeReturnCode(returnCode);
        if (values == null) {
            showError(getString(R.string.invalid_return_code));
            return;
        }

        ReceiptReturn[] returns = receipt.returns;
        // A receipt with no returns is treated as an empty array, so both the duplicate loop and
        // the later append work.
        if (returns == null) {
            returns = new ReceiptReturn[0];
        }

        for (ReceiptReturn existingReturn : returns) {
            // A duplicate is a code whose decoded reference matches an existing clientRef, and
            // TextUtils.equals also counts two nulls as equal.
            if (TextUtils.equals(existingReturn.clientRef, values.first)) {
                showError(getString(R.string.return_code_already_added));
                return;
            }
        }

        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.validating_code),
                getString(R.string.please_wait), true);

        // The lambda needs an effectively final copy because returns may have been reassigned
        // above.
        ReceiptReturn[] finalRedeemedRetuns = returns;

        BackendApi
                .getInstance()
                .validateReturn(returnCode)
                .then(result -> onReturnCodeValidated(values, finalRedeemedRetuns, result))
                .fail(error -> onReturnCodeFailed(error));
    }

    private void onReturnCodeFailed(Object errorDescription) {
        logger.warn("Return code validation failed. {}", errorDescription);

        dismissProgress();

        // The cast expects the backend failure value to be a String message.
        showError((String) errorDescription);
    }

    private Object onReturnCodeValidated(Pair<String, Double> values,
                                         ReceiptReturn[] existingReturns, Object resultObject) {
        dismissProgress();

        ReceiptReturn receiptReturn = new ReceiptReturn();

        receiptReturn.clientRef = values.first;
        receiptReturn.amount = values.second;

        // The receipt's returns are replaced by the existing returns plus the new one; for
        // example, two earlier returns become three.
        receipt.returns = (ReceiptReturn[]) PosHelper.appendToArray(existingReturns, receiptReturn);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_RECEIPT, receipt);

        setResult(RESULT_OK, resultIntent);

        finish();

        return null;
    }
}
