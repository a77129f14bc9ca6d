/*
 * Form for adding a cash pay-in or pay-out, or editing an existing one. onCreate reads the
 * optional movement from the intent and fills the fields from it only on the first creation.
 * onSaveClicked checks the amount and reason and builds the movement to store. It writes that
 * movement with set() while a progress dialog is shown, and closes the screen only when the write
 * succeeds.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.CashMovement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a pay-in or pay-out for this terminal, or edits one, in Firestore "cash_movement" under
 * the movement's terminal and creation time.
 */
public class AddCashMovementActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(AddCashMovementActivity.class);

    /**
     * Null when adding. Edits build on new CashMovement(cashMovement) instead of setting fields on
     * this object.
     */
    private CashMovement cashMovement;
    private RadioButton cashInRadio;
    private EditText amountText;
    private EditText reasonText;
    private EditText externalRefText;
    private ProgressDialog savingDialog;

    /** A null movement adds a new one. */
    public static Intent newIntent(Context context, CashMovement cashMovement) {
        Intent intent = new Intent(context, AddCashMovementActivity.class);
        intent.putExtra("CASH_MOVEMENT", cashMovement);
        return intent;
    }

    private void onSaveClicked() {
        Double amount = null;
        try {
            // Empty text, "12,5" or any other unparseable input leaves amount null and fails the
            // check below; "1e3" parses to 1000.
            amount = Double.parseDouble(PosHelper.toStringOrEmpty(amountText.getText()).trim());
        } catch (Exception ignored) {
        }
        String reason = PosHelper.toStringOrEmpty(reasonText.getText()).trim();
        if (amount == null || amount <= 0) {
            Toast.makeText(this, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(this, R.string.enter_reason, Toast.LENGTH_SHORT).show();
            return;
        }

        // For an edit, the creation time, terminal, branch and user stay as in the copy. The
        // document id is derived from these, so set() overwrites the same document instead of
        // creating a new one.
        CashMovement movement = cashMovement == null ? new CashMovement() : new CashMovement(cashMovement);
        if (cashMovement == null) {
            Branch branch = ApplicationEx.getBranch();
            movement.setCreatedTime(System.currentTimeMillis());
            movement.setTerminalId(PosHelper.getDeviceSequenceNumber());
            movement.setBranch(branch == null ? null : branch.name);
            movement.setUser(ApplicationEx.getUserName());
        }
        // Only cashInRadio is read; anything else is stored as cash out.
        movement.setType(cashInRadio.isChecked() ? CashMovement.CashMovementType.CASH_IN : CashMovement.CashMovementType.CASH_OUT);
        movement.setAmount(amount);
        movement.setReason(reason);
        String externalRef = PosHelper.toStringOrEmpty(externalRefText.getText()).trim();
        // A blank external reference is stored as null, not as empty text.
        movement.setExternalRef(TextUtils.isEmpty(externalRef) ? null : externalRef);

        // Both completion outcomes dismiss this dialog before doing anything else.
        savingDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        PosHelper.getClientCollection("cash_movement").document(movement.getDocId()).set(movement)
                .addOnCompleteListener(task -> {
                    dismissSavingDialog();
                    // Once isActivityGone reports the screen gone, neither the toast nor finish()
                    // runs.
                    if (PosHelper.isActivityGone(this)) return;
                    if (task.isSuccessful()) {
                        Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
                        // Finishes only on success; after a failure the form keeps its input so
                        // the user can retry.
                        finish();
                    } else {
                        Exception e = task.getException();
                        log.warn("Failed to save cash movement. {}", e == null ? "unknown error" : e.getLocalizedMessage(), e);
                        Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void dismissSavingDialog() {
        if (savingDialog != null) {
            PosHelper.dismissDialogSafely(savingDialog);
            savingDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_add_cash_movement);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cashInRadio = findViewById(R.id.cashInRadio);
        RadioButton cashOutRadio = findViewById(R.id.cashOutRadio);
        amountText = findViewById(R.id.amountText);
        reasonText = findViewById(R.id.reasonText);
        externalRefText = findViewById(R.id.externalRefText);
        findViewById(R.id.saveButton).setOnClickListener(v -> onSaveClicked());

        cashMovement = getIntent().getParcelableExtra("CASH_MOVEMENT");
        // Skipped after a recreation, because the views' restored state holds what the user
        // already changed and refilling would overwrite it.
        if (cashMovement != null && savedInstanceState == null) {
            cashInRadio.setChecked(cashMovement.getType() == CashMovement.CashMovementType.CASH_IN);
            // Both radios are set explicitly; any type other than CASH_IN shows as cash out.
            cashOutRadio.setChecked(cashMovement.getType() != CashMovement.CashMovementType.CASH_IN);
            amountText.setText(PosHelper.formatDecimalNoTrailing(cashMovement.getAmount()));
            reasonText.setText(cashMovement.getReason());
            externalRefText.setText(cashMovement.getExternalRef());
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the field, so the dismiss call in a completion listener that arrives late finds
        // nothing to dismiss.
        dismissSavingDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes the screen; nothing is saved.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
