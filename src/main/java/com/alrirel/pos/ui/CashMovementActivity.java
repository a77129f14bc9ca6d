/*
 * Shows the cash-in and cash-out movements recorded on this terminal during the shift that is
 * still open, with their net total, and lets the user open one or add a new one. onCreate wires
 * the views, then starts a Firestore snapshot listener if there is an open shift; otherwise it
 * hides the add button. The listener feeds every update to onMovementsLoaded, which rebuilds the
 * cards and the total each time. Unless an earlier elevation was restored, onCreate also checks
 * the "Add Payin/Payout" privilege behind a progress dialog. A denial opens
 * PermissionElevationActivity, and any result other than OK closes the screen.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.cards.CashMovementCard;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.CashMovement;
import com.alrirel.pos.data.Shift;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashMovementActivity extends AppCompatActivity implements CardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(CashMovementActivity.class);

    /**
     * Request code that onActivityResult uses to recognise the PermissionElevationActivity result.
     */
    private static final int REQUEST_ELEVATION = 1;

    protected CardsView cardsView;
    protected TextView totalText;
    protected FloatingActionButton addButton;

    /**
     * Shown while the privilege check runs; it is nulled once dismissed.
     */
    private ProgressDialog gatheringDialog;
    /**
     * Shown until the first snapshot callback arrives; it is nulled once dismissed.
     */
    private ProgressDialog loadingDialog;
    /**
     * Kept so that onDestroy can stop further snapshot callbacks from reaching this activity's
     * views.
     */
    private ListenerRegistration movementListener;

    /**
     * Set once elevation returns OK and saved under PERMISSION_ELEVATED, so a recreated activity
     * skips the privilege check.
     */
    private boolean permissionElevated = false;

    /**
     * Nulling the field makes later calls do nothing, because the snapshot callback and onDestroy
     * can both reach this.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            PosHelper.dismissDialogSafely(loadingDialog);
            loadingDialog = null;
        }
    }

    /**
     * Nulls the field for the same reason, so onPermissionResult and onDestroy can both call it.
     */
    private void dismissGatheringDialog() {
        if (gatheringDialog != null) {
            PosHelper.dismissDialogSafely(gatheringDialog);
            gatheringDialog = null;
        }
    }

    private void onAddClicked(View view) {
        // A null movement asks AddCashMovementActivity for a new entry rather than an existing
        // one.
        startActivity(AddCashMovementActivity.newIntent(CashMovementActivity.this, null));
    }

    private void onPermissionResult(Boolean result) {

        dismissGatheringDialog();

        // A true result needs no action: the screen just stays open once the dialog is gone.
        if (!result) {
            // no permission
            startActivityForResult(PermissionElevationActivity.createIntent(CashMovementActivity.this,
                    "Add Payin/Payout", "Add Payin/Payout", null), REQUEST_ELEVATION);
        }
    }

    /**
     * Runs for every snapshot the listener delivers, not only the first, so the whole list and
     * total are rebuilt each time.
     */
    private void onMovementsLoaded(QuerySnapshot snapshots, FirebaseFirestoreException e) {

        dismissLoadingDialog();

        // On error the cards and total from the previous snapshot stay on screen unchanged.
        if (e != null) {
            log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            Toast.makeText(CashMovementActivity.this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared first so that repeated snapshots replace the cards instead of adding duplicates.
        cardsView.clearCards();

        // Starts at zero, so an empty or null result shows a zero total in green.
        double total = 0;
        if (snapshots != null) {
            for (QueryDocumentSnapshot doc : snapshots) {
                // A document that fails to map is logged and skipped; the remaining documents are
                // still shown and counted.
                try {
                    CashMovement cashMovement = doc.toObject(CashMovement.class);
                    cardsView.addCard(new CashMovementCard(cashMovement), false);

                    // Any type other than CASH_IN subtracts; for example, CASH_IN 50 plus another
                    // movement of 20 gives a total of 30.
                    total += cashMovement.getAmount() * (cashMovement.getType() == CashMovement.CashMovementType.CASH_IN ? 1 : -1);
                } catch (Exception ex) {
                    log.warn("Exception occurred. " + ex.getLocalizedMessage(), ex);
                }
            }
        }

        totalText.setText(PosHelper.formatPrice(total));
        // Zero counts as non-negative and is shown in green.
        totalText.setTextColor(getResources().getColor(total >= 0 ? R.color.green : R.color.red));
    }

    private void listenForMovements(Shift currentShift) {

        loadingDialog = PosHelper.showProgressDialog(CashMovementActivity.this,
                getString(R.string.loading), getString(R.string.please_wait), true);

        // Limits the results to documents created at or after the shift start that carry this
        // device's terminal id.
        movementListener = PosHelper.getClientCollection("cash_movement")
                .whereGreaterThanOrEqualTo("createdTime", currentShift.startTime)
                .whereEqualTo("terminalId", PosHelper.getDeviceSequenceNumber())
                .addSnapshotListener((snapshots, e) -> onMovementsLoaded(snapshots, e));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When PosHelper reports the activity as gone, the result is only passed to the superclass
        // and no state changes.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {

            case REQUEST_ELEVATION:

                // Cancelling or failing elevation finishes the screen, so a user without the
                // privilege cannot stay on it.
                if (resultCode == Activity.RESULT_OK) {
                    permissionElevated = true;
                } else {
                    finish();
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        startActivity(AddCashMovementActivity.newIntent(CashMovementActivity.this,
                ((CashMovementCard) card).getCashMovement()));
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {

    }

    @Override
    public void onCardDismissed(AbstractCard card) {

    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_cash_movement);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cardsView = findViewById(R.id.cashMovementCardsView);
        totalText = findViewById(R.id.totalText);
        cardsView.setEmptyLabel(getString(R.string.no_cash_in_out));
        cardsView.setInstructionLabel(getString(R.string.press_add_to_add_cash_in_out));
        cardsView.setSwipeDismissEnabled(false);
        cardsView.setActionListener(this);

        addButton = findViewById(R.id.addButton);

        Shift currentShift = PosHelper.getCurrentShift();
        // An endTime of 0 marks the shift as still open; with no shift or a closed one, no
        // listener starts and the list stays empty.
        if (currentShift != null
                && currentShift.endTime == 0) {
            // shift is ongoing
            listenForMovements(currentShift);
        } else {
            addButton.hide();
            log.warn("Payin payout activity opened without a shift");
        }
        // The listener is attached even when the button was hidden above.
        addButton.setOnClickListener(view -> onAddClicked(view));

        // Restored before the check below, so recreating the activity after elevation does not
        // prompt again.
        if (savedInstanceState != null) {
            permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");
        }

        if (!permissionElevated) {
            // Dismisses any dialog already held before the field is replaced.
            dismissGatheringDialog();
            gatheringDialog = PosHelper.showProgressDialog(CashMovementActivity.this,
                    getString(R.string.gathering_information), getString(R.string.please_wait), true);
            ApplicationEx.checkPrivilege("Add Payin/Payout", result -> onPermissionResult((Boolean) result));
        }

    }

    @Override
    protected void onDestroy() {

        dismissLoadingDialog();

        dismissGatheringDialog();

        // Removing the registration stops Firestore from delivering snapshots after the views are
        // gone.
        if (movementListener != null) {
            movementListener.remove();
            movementListener = null;
        }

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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putBoolean("PERMISSION_ELEVATED", permissionElevated);
    }
}
