/*
 * onResume calls loadShifts every time the screen comes forward, so the list picks up changes such
 * as cash movements made in the screen it opens. loadShifts first draws only the locally held
 * current shift, then redraws with the Firestore results. showShifts clears the cards each time,
 * so repeated calls never duplicate them. Ending a shift passes through a privilege check, an
 * elevation screen when needed, the cash dialog, a Firestore write and then a local save. Ending
 * and printing share one progressDialog field, which is always dismissed before it is replaced or
 * the activity is destroyed.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.cards.ShiftCard;
import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.DailySummary;
import com.alrirel.pos.data.Shift;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current shift and this terminal's past shifts from Firestore "shifts". Ended shifts print
 * their summary and card payment summary; the current one can be ended with its closing cash, and
 * its pay-ins and pay-outs are one tap away. With "Auto Logout At Shift End", ending the shift
 * returns NEED_SWITCH_USER so the caller locks the screen.
 */
public class ShiftActivity extends AppCompatActivity implements ShiftCard.ShiftListener {

    private static final Logger log = LoggerFactory.getLogger(ShiftActivity.class);

    /**
     * Request code for the elevation screen opened when the user lacks "Modify Shifts".
     */
    private static final int REQUEST_ELEVATION = 1;

    private CardsView cardsView;
    private View endShiftButton;
    private View cashMovementButton;
    /**
     * Holds at most one dialog; it is set to null once dismissed, so a second dismissal does
     * nothing.
     */
    private ProgressDialog progressDialog;

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Shows the current shift at once, then adds the ended shifts once Firestore answers.
     */
    private void loadShifts() {
        // Passing null draws only the current shift and the buttons while the query is still
        // running.
        showShifts(null);
        // Selects this terminal's shifts, newest first, up to 30 documents. Unended ones count
        // toward the 30 but are skipped later, so fewer than 30 cards can appear.
        PosHelper.getClientCollection("shifts")
                .whereEqualTo("terminalId", PosHelper.getDeviceSequenceNumber())
                .orderBy("startTime", Query.Direction.DESCENDING)
                .limit(30)
                .get()
                .addOnSuccessListener(this::showShifts)
                .addOnFailureListener(e -> {
                    log.warn("Failed to load shifts. {}", e.getLocalizedMessage(), e);
                    if (!PosHelper.isActivityGone(this)) {
                        Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showShifts(QuerySnapshot snapshots) {
        // The Firestore callback can arrive after the activity has gone, so nothing is drawn then.
        if (PosHelper.isActivityGone(this)) {
            return;
        }
        cardsView.clearCards();
        Shift currentShift = PosHelper.getCurrentShift();
        if (currentShift != null) {
            cardsView.addCard(new ShiftCard(currentShift, this), false);
        }
        // Ending the shift and opening cash movements are offered only while there is a current
        // shift.
        endShiftButton.setVisibility(currentShift != null ? View.VISIBLE : View.GONE);
        cashMovementButton.setVisibility(currentShift != null ? View.VISIBLE : View.GONE);

        if (snapshots != null) {
            for (QueryDocumentSnapshot doc : snapshots) {
                try {
                    Shift shift = doc.toObject(Shift.class);
                    // Only shifts with an end time above zero are listed here, so a current shift
                    // returned by the query is not shown a second time.
                    if (shift.endTime > 0) {
                        cardsView.addCard(new ShiftCard(shift, this), false);
                    }
                } catch (Exception e) {
                    log.warn("Failed to read shift {}. {}", doc.getId(), e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private void onEndShiftClicked(View view) {
        ApplicationEx.checkPrivilege("Modify Shifts", result -> {
            // The privilege callback delivers a Boolean. Without the privilege the elevation
            // screen opens, and its RESULT_OK reopens this dialog from onActivityResult.
            if ((Boolean) result) {
                showEndShiftDialog();
            } else {
                startActivityForResult(PermissionElevationActivity.createIntent(this,
                        "Modify Shifts", "End shift", null), REQUEST_ELEVATION);
            }
        });
    }

    private void showEndShiftDialog() {
        final EditText cashText = new EditText(this);
        cashText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        cashText.setHint(R.string.shift_ending_cash);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.shift_end)
                .setView(cashText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK listener is replaced only after the dialog is shown, so an invalid amount keeps
        // the dialog open. The builder's own listener would close it on any click.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Uses the same rules as starting a shift: empty means 0, and negative or unreadable
            // text gives null. For example, "-5" shows a toast and the dialog stays open.
            Double endingCash = ShiftStartFragment.parseCash(cashText);
            if (endingCash == null) {
                Toast.makeText(this, R.string.invalid_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            endShift(endingCash);
        }));
        PosHelper.showDialogSafely(dialog);
    }

    /**
     * Ending writes the shift back with its end time, user and closing cash; saving an ended shift
     * as the current one clears it.
     */
    private void endShift(double endingCash) {
        final Shift shift = PosHelper.getCurrentShift();
        // With no current shift nothing is written; the list is only redrawn.
        if (shift == null) {
            loadShifts();
            return;
        }
        shift.endTime = System.currentTimeMillis();
        shift.endedBy = ApplicationEx.getUserName();
        shift.endingCash = endingCash;

        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress),
                getString(R.string.please_wait), true);
        // The shift keeps the document id it was started under, so this write replaces that record
        // with the ended version.
        PosHelper.getClientCollection("shifts").document(shift.getDocId()).set(shift)
                .addOnCompleteListener(task -> {
                    dismissProgressDialog();
                    if (!task.isSuccessful()) {
                        log.warn("Failed to end shift. {}", task.getException() == null ? "unknown error" : task.getException().getLocalizedMessage(), task.getException());
                        if (!PosHelper.isActivityGone(this)) {
                            Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    log.info("Shift ended: {}", shift);
                    // The local current shift is updated only after Firestore confirms the write;
                    // a failure returns before this point.
                    PosHelper.saveCurrentShift(shift);
                    BackendApi.getInstance().addAuditRecord("end_shift", "Shift ended. Doc: " + shift.getDocId());
                    // The audit record is sent even if the screen has closed; only the screen
                    // updates below are skipped.
                    if (PosHelper.isActivityGone(this)) {
                        return;
                    }
                    Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
                    // With auto logout the caller gets NEED_SWITCH_USER and this screen closes;
                    // otherwise the list reloads without the current shift.
                    if (PosHelper.isAutoLogoutAtShiftEnd()) {
                        setResult(RESULT_OK, new Intent().putExtra("NEED_SWITCH_USER", true));
                        finish();
                    } else {
                        loadShifts();
                    }
                });
    }

    /**
     * The summary covers this terminal from the shift's start to its end, with the receipts that
     * both printouts list.
     */
    private void printSummary(Shift shift, boolean cardPayments) {
        // Any dialog still open is closed first so its reference is not overwritten and left on
        // screen.
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading),
                getString(R.string.please_wait), true);
        // The summary is requested with the shift's own start and end times and its terminal id,
        // not this device's.
        BackendApi.getInstance().getFullDaySummary(shift.startTime, shift.endTime, shift.terminalId,
                        true, PosHelper.includeSyncedOldReceipts())
                .then(result -> {
                    dismissProgressDialog();
                    if (PosHelper.isActivityGone(this)) {
                        return null;
                    }
                    DailySummary summary = (DailySummary) result;
                    // The cashier shown on the printout is the user who started the shift, not the
                    // one who ended it.
                    summary.shift = shift;
                    summary.cashier = shift.startedBy;
                    if (cardPayments) {
                        summary.printCardPaymentSummary(this);
                    } else {
                        summary.print(this);
                    }
                    return null;
                })
                .fail(error -> {
                    dismissProgressDialog();
                    if (!PosHelper.isActivityGone(this)) {
                        // A String error is shown as it is; any other error shows the generic
                        // retry message.
                        Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onPrintSummary(ShiftCard shiftCard) {
        printSummary(shiftCard.getShift(), false);
    }

    @Override
    public void onPrintCardPaymentSummary(ShiftCard shiftCard) {
        printSummary(shiftCard.getShift(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The end dialog opens only if the elevation screen returned RESULT_OK and this activity
        // is still alive.
        if (requestCode == REQUEST_ELEVATION && resultCode == Activity.RESULT_OK && !PosHelper.isActivityGone(this)) {
            showEndShiftDialog();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_shift);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.shift);

        cardsView = findViewById(R.id.shiftCardsView);
        cardsView.setEmptyLabel(getString(R.string.shift_none));
        // Swiping is disabled so shift cards cannot be removed from the list.
        cardsView.setSwipeDismissEnabled(false);

        endShiftButton = findViewById(R.id.endShiftButton);
        endShiftButton.setOnClickListener(this::onEndShiftClicked);
        cashMovementButton = findViewById(R.id.cashMovementButton);
        cashMovementButton.setOnClickListener(v -> startActivity(new Intent(this, CashMovementActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so onCreate itself does
        // not load shifts.
        loadShifts();
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity's window goes away.
        dismissProgressDialog();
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
