/*
 * Shows the deposits of one customer at the current branch, keeps a live total of the deposits
 * that have not been refunded, and lets the user add, refund or print deposits. onCreate reads the
 * customer name from the intent, starts a Firestore snapshot query whose results rebuild the card
 * list and the total, and checks the deposit-management privilege; if that is refused, it opens an
 * elevation screen and finishes when elevation is not granted. Adding a deposit goes from the
 * amount dialog to createDeposit, then to a query for the branch's highest refNumber, then to a
 * transaction that writes the deposit under the key branch name plus the next number. A refund
 * overwrites the existing deposit document with its refund fields filled in. All three flows share
 * the single loadingDialog field, and the callback that finishes a flow dismisses it.
 */
package com.alrirel.pos.ui;

import app.cards.DepositCard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;
import app.util.RangeInputFilter;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Deposit;
import com.alrirel.pos.data.Receipt;

import app.callback.BackendApi;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes itself to each DepositCard it creates, so the refund and print actions on a card call
 * back into onRefund and onPrint.
 */
public class DepositsActivity extends AppCompatActivity implements DepositCard.DepositListener {

    private static final Logger LOG = LoggerFactory.getLogger(DepositsActivity.class);

    /**
     * Key under which createIntent stores the customer name and onCreate reads it back.
     */
    private static final String EXTRA_CUSTOMER_NAME = "CUSTOMER_NAME";
    private TextView totalText;
    /**
     * Filters the live query and is copied onto every new deposit, so the two must match for new
     * deposits to appear in this list.
     */
    private String customerName;
    private CardsView cardsView;
    private FirebaseFirestore firestore;
    /**
     * Removed in onDestroy so snapshot callbacks stop touching views after the activity is gone.
     */
    private ListenerRegistration depositsListener;
    /**
     * Used by loading, refund saving and deposit creation; only one reference is held, so a new
     * flow replaces the previous reference.
     */
    private ProgressDialog loadingDialog;

    private static final int REQ_PERMISSION = 1;
    private ProgressDialog permissionDialog;
    /**
     * Set only when the elevation screen returns RESULT_OK, and carried through
     * onSaveInstanceState so a recreated activity does not ask again.
     */
    private boolean permissionElevated = false;

    public static Intent createIntent(Context context, String customerName) {
        Intent intent = new Intent(context, DepositsActivity.class);
        intent.putExtra(EXTRA_CUSTOMER_NAME, customerName);
        return intent;
    }

    /**
     * Nulls the field after dismissing, so a second call (for example from onDestroy after a
     * callback has already closed the dialog) does nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            PosHelper.dismissDialogSafely(loadingDialog);
            loadingDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            PosHelper.dismissDialogSafely(permissionDialog);
            permissionDialog = null;
        }
    }

    /**
     * The dialog opens only when ApplicationEx reports a network connection; otherwise a short
     * toast is shown and nothing else happens.
     */
    private void onAddDepositClicked(View view) {
        if (ApplicationEx.isNetworkConnected()) showAddDepositDialog();
        else
            Toast.makeText(DepositsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the amount dialog, with a cash/card choice, an optional card reference field and,
     * when a card fee applies, a live preview of the payable amount; a valid amount leads to
     * createDeposit.
     */
    private void showAddDepositDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_add_deposit, null, false);

        EditText numberText = view.findViewById(R.id.numberText);
        RadioButton cashRadio = view.findViewById(R.id.cashRadio);
        RadioButton cardRadio = view.findViewById(R.id.cardRadio);
        TextView payableAmountText = view.findViewById(R.id.payableAmountText);
        EditText cardPaymentRefText = view.findViewById(R.id.cardPaymentRefText);

        numberText.setFilters(new InputFilter[]{new RangeInputFilter.MinValueFilter(0.01)});

        // Not cancelable, so back presses and outside touches are ignored and only the two buttons
        // close it; the OK listener is null here and replaced once the dialog is shown.
        AlertDialog numberDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle(R.string.deposit_amount)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false)
            .create();

        PosHelper.showKeyboardOnFocusDialog(numberText, numberDialog);

        // Read once when the dialog is built, and the preview listener exists only when the
        // percent is positive. Example: amount 100 with 2.5 percent gives 100 * 1.025 = 102.5
        // payable.
        double creditCardExcessFeePercent = PosHelper.getCreditCardExcessFeePercent();
        if (creditCardExcessFeePercent > 0) {
            numberText.addTextChangedListener(new TextChangeListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Editable editable = numberText.getText();
                    if (!TextUtils.isEmpty(editable)) {
                        try {
                            // Text that does not parse, such as a lone ".", falls to the catch
                            // below and shows a payable amount of 0 instead of throwing.
                            double amount = Double.parseDouble(editable.toString());
                            double payableAmount = amount * (1 + (creditCardExcessFeePercent / 100d));
                            payableAmountText.setText(getString(R.string.payable) +
                                ": " + PosHelper.formatPrice(payableAmount));
                        } catch (Exception e) {
                            payableAmountText.setText(getString(R.string.payable) +
                                ": " + PosHelper.formatPrice(0));
                        }
                    } else {
                        payableAmountText.setText(getString(R.string.payable) +
                            ": " + PosHelper.formatPrice(0));
                    }
                    // The preview shows only for card payments with some amount typed; with cash
                    // selected it is computed but stays hidden.
                    payableAmountText.setVisibility(cardRadio.isChecked() &&
                        !TextUtils.isEmpty(editable) ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Matches the reference field to the radio state at inflation time, because the change
        // listener below fires only on later changes.
        cardPaymentRefText.setVisibility(cardRadio.isChecked() ? View.VISIBLE : View.GONE);
        // Runs whenever the card radio changes state, so moving to cash hides both the reference
        // field and the payable preview.
        cardRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            payableAmountText.setVisibility(isChecked && creditCardExcessFeePercent > 0 &&
                !TextUtils.isEmpty(numberText.getText()) ? View.VISIBLE : View.GONE);
            cardPaymentRefText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // Validate the amount before letting the dialog close
        numberDialog.setOnShowListener(di -> {
            // Replacing the positive button's click listener after show bypasses AlertDialog's
            // automatic dismiss, so the early returns below keep the dialog open for correction.
            Button button = ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String quantityString = numberText.getText().toString();
                if (TextUtils.isEmpty(quantityString)) {
                    Toast.makeText(DepositsActivity.this,
                        getString(R.string.enter_deposit_amount), Toast.LENGTH_SHORT).show();
                    return;
                }
                double amount = 0;
                try {
                    amount = Double.parseDouble(quantityString);
                } catch (Exception e) {
                    Toast.makeText(DepositsActivity.this,
                        getString(R.string.invalid_amount), Toast.LENGTH_SHORT).show();
                    LOG.warn("Failed to parse quantity string " + quantityString +
                        ". " + e.getLocalizedMessage(), e);
                    return;
                }

                // The dialog is dismissed only once a number has parsed, so the typed value is not
                // lost on bad input.
                di.dismiss();

                Receipt.PaymentType paymentType;
                // Any state other than cash being checked counts as card, including when neither
                // radio is checked.
                if (cashRadio.isChecked()) paymentType = Receipt.PaymentType.CASH;
                else paymentType = Receipt.PaymentType.CARD;

                // The reference text is always passed, but createDeposit stores it only for CARD
                // payments.
                createDeposit(amount, paymentType, cardPaymentRefText.getText().toString());
            });
        });

        // The dialog is shown through PosHelper.showDialogSafely after the show listener above
        // is attached, so the button override is in place when it first appears.
        PosHelper.showDialogSafely(numberDialog);
    }

    /**
     * Asks for confirmation first; only the positive button reaches performRefund, with the
     * deposit held by the tapped card.
     */
    @Override
    public void onRefund(DepositCard card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle(getString(R.string.confirm_action))
            .setMessage(getString(R.string.confirm_deposit_refund))
            .setPositiveButton(android.R.string.yes, (di, btn) -> {
                performRefund(card.getDeposit());
            })
            .setNegativeButton(android.R.string.cancel, null);
        PosHelper.showBuilderDialogSafely(builder);
    }

    @Override
    public void onPrint(DepositCard card) {
        card.getDeposit().printCustomerReceipt(this,
            PosHelper.isReceiptTrueCopy(), true, null);
    }

    /**
     * Fills in the refund time, user and terminal on the deposit, then overwrites its whole
     * document with set() under its document key. The live query then delivers the changed
     * document, and its positive refundTime removes it from the total.
     */
    private void performRefund(Deposit deposit) {
        deposit.refundTime = System.currentTimeMillis();
        deposit.refundUser = ApplicationEx.getUserName();
        deposit.refundTerminalId = PosHelper.getDeviceSequenceNumber();

        loadingDialog = PosHelper.showProgressDialog(this,
            getString(R.string.loading), getString(R.string.please_wait), true);

        CollectionReference collectionRef = PosHelper.getClientCollection("deposits");

        collectionRef.document(deposit.getDocumentKey()).set(deposit)
            .addOnCompleteListener(this::onSaveComplete);
    }

    /**
     * Closes the shared loading dialog and reports success or failure of the refund save with a
     * toast.
     */
    private void onSaveComplete(Task<Void> task) {
        dismissLoadingDialog();

        int msgRes = R.string.error_occurred_try_again;
        if (task.isSuccessful()) msgRes = R.string.action_successful;

        Toast.makeText(DepositsActivity.this, msgRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * The deposits listener starts before the privilege check, so the list loads while that check
     * is still pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_deposits);

        firestore = FirebaseFirestore.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        customerName = intent.getStringExtra(EXTRA_CUSTOMER_NAME);

        // Falls back to the raw customer name in the title when the local database has no matching
        // customer.
        Customer customer = ApplicationEx.getDatabase().getCustomer(customerName);
        setTitle(getString(R.string.deposits) + " (" +
            (customer != null ? customer.displayName : customerName) + ")");

        totalText = findViewById(R.id.totalText);

        cardsView = findViewById(R.id.cardsView);
        cardsView.setEmptyLabel(getString(R.string.no_deposits_found));

        cardsView.setInstructionLabel("");
        // Swipe dismissal is off, so deposits can leave the list only through changes in the query
        // results.
        cardsView.setSwipeDismissEnabled(false);

        listenForDeposits();

        FloatingActionButton addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(this::onAddDepositClicked);

        // A restored true flag skips the privilege check after recreation, for example on
        // rotation.
        if (savedInstanceState != null)
            permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");

        if (!permissionElevated) checkElevatedPermission();
    }


    /**
     * Shows a progress dialog, replacing any earlier one, and asks ApplicationEx whether the
     * current user holds the deposit-management privilege; the answer arrives in
     * onPermissionChecked.
     */
    private void checkElevatedPermission() {
        dismissPermissionDialog();
        permissionDialog = PosHelper.showProgressDialog(this,
            getString(R.string.gathering_information),
            getString(R.string.please_wait), true);
        ApplicationEx.checkPrivilege("Manage Customer Deposits",
            authorized -> onPermissionChecked((Boolean) authorized));
    }

    private void onPermissionChecked(Boolean authorized) {
        dismissPermissionDialog();
        // An unauthorized user is sent to the elevation screen, whose result comes back to
        // onActivityResult under REQ_PERMISSION; when authorized, nothing more happens here.
        if (!authorized) {
            Intent intent = PermissionElevationActivity.createIntent(this,
                "Manage Customer Deposits", "Manage deposits", null);
            startActivityForResult(intent, REQ_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the activity is already finishing or gone, the result is handed to super and not
        // acted on.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch(requestCode) {
            case REQ_PERMISSION:
                // Any result other than RESULT_OK, including the user backing out, closes this
                // screen.
                if(resultCode != RESULT_OK) {
                    finish();
                } else permissionElevated = true;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Queries deposits of the current branch (an empty name when no branch is set) for this
     * customer, newest first. The listener fires once with the initial results and again on every
     * change, including this activity's own writes.
     */
    private void listenForDeposits() {
        loadingDialog = PosHelper.showProgressDialog(this,
            getString(R.string.loading), getString(R.string.please_wait), true);
        Branch branch = ApplicationEx.getBranch();
        CollectionReference collectionRef = PosHelper.getClientCollection("deposits");
        depositsListener = collectionRef
            .whereEqualTo("branch", branch == null ? "" : branch.name)
            .whereEqualTo("customer", customerName)
            .orderBy("time", Query.Direction.DESCENDING)
            .addSnapshotListener(this::onDepositsLoaded);
    }

    /**
     * Each delivery dismisses the loading dialog. On error, the cards already shown stay in place.
     * Otherwise every card is rebuilt from the full snapshot, and documents that fail to map are
     * logged and skipped. Example: deposits of 50, 30 (refunded) and 20 give a total of 70.
     */
    private void onDepositsLoaded(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
        dismissLoadingDialog();

        if (e != null) {
            LOG.warn("Exception occurred. " + e.getLocalizedMessage(), e);
            Toast.makeText(DepositsActivity.this, R.string.error_occurred_try_again,
                Toast.LENGTH_SHORT).show();
            return;
        }

        cardsView.clearCards();
        double total = 0;
        if (querySnapshot != null) {
            for (QueryDocumentSnapshot document : querySnapshot) {
                try {
                    Deposit deposit = document.toObject(Deposit.class);
                    cardsView.addCard(new DepositCard(deposit, this),
                        false);
                    if (deposit.refundTime <= 0) total += deposit.amount;
                } catch (Exception e2) {
                    LOG.warn("Exception occurred. " + e2.getLocalizedMessage(), e2);
                }
            }
        }

        totalText.setText(PosHelper.formatPrice(total));
        // A zero total is shown in green; red appears only for a negative sum.
        totalText.setTextColor(getResources().getColor(total >= 0 ? R.color.green : R.color.red));
    }


    /**
     * Builds the deposit without a refNumber, which is assigned only inside the transaction. The
     * card fee percent and reference are stored only for card payments, using the percent in force
     * at creation time.
     */
    private void createDeposit(double amount, Receipt.PaymentType paymentType,
                              String creditCardPaymentRef) {
        loadingDialog = PosHelper.showProgressDialog(this,
            getString(R.string.loading), getString(R.string.please_wait), true);
        CollectionReference collectionRef = PosHelper.getClientCollection("deposits");
        Branch branch = ApplicationEx.getBranch();
        String branchName = branch == null ? "" : branch.name;
        Deposit deposit = new Deposit();
        deposit.customer = customerName;
        deposit.cashier = ApplicationEx.getUserName();
        deposit.terminalId = PosHelper.getDeviceSequenceNumber();
        deposit.branch = branchName;
        deposit.time = System.currentTimeMillis();
        deposit.amount = amount;
        deposit.paymentType = paymentType;
        if (paymentType == Receipt.PaymentType.CARD) {
            deposit.creditCardExcess = PosHelper.getCreditCardExcessFeePercent();
            deposit.creditCardPaymentRef = creditCardPaymentRef;
        }

        // Fetches only the branch's deposit with the highest refNumber, to derive the next number
        // in onHighestRefLoaded.
        collectionRef.whereEqualTo("branch", branchName)
            .orderBy("refNumber", Query.Direction.DESCENDING)
            .limit(1)
            .get()
            .addOnCompleteListener(task -> onHighestRefLoaded(collectionRef, branchName, deposit, task));
    }

    // Returns true when a deposit with this reference number already exists
    private static Boolean addDepositTransaction(long refNumber, DocumentReference docRef,
                                                 Deposit deposit, Transaction transaction)
        throws FirebaseFirestoreException {
        LOG.info("Add deposit transaction handler. ref: {}", refNumber);

        // Reading the document inside the transaction means a concurrent write to the same key
        // makes Firestore rerun this function, which then finds the document and returns true
        // instead of overwriting it.
        DocumentSnapshot snapshot = transaction.get(docRef);
        if (snapshot.exists()) {
            LOG.info("Deposit already exists with ref: {}", refNumber);
            return true;
        }

        // Sets the number on the same Deposit instance that onTransactionComplete later passes on,
        // so the completion screen receives the assigned number.
        deposit.refNumber = refNumber;
        transaction.set(docRef, deposit);
        LOG.info("Completing add deposit transaction. ref: {}", refNumber);
        return false;
    }

    /**
     * Any transaction failure ends the add flow with a logged warning, a closed loading dialog and
     * an error toast; nothing is retried.
     */
    private void onTransactionFailed(Exception e) {
        LOG.warn("Exception occurred. " + e.getLocalizedMessage(), e);
        dismissLoadingDialog();
        Toast.makeText(DepositsActivity.this,
            getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes the activity.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses both dialogs and detaches the snapshot listener before the activity's views go
     * away.
     */
    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        dismissPermissionDialog();

        if (depositsListener != null) {
            depositsListener.remove();
            depositsListener = null;
        }
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PERMISSION_ELEVATED", permissionElevated);
    }

    /**
     * A number that is already taken ends the flow with an error toast and no retry with a new
     * number; otherwise the completion screen opens for the saved deposit.
     */
    private void onTransactionComplete(Deposit deposit, Boolean alreadyExists) {
        LOG.info("Add deposit transaction complete");
        dismissLoadingDialog();
        if (alreadyExists) {
            Toast.makeText(DepositsActivity.this,
                getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = DepositCompleteActivity.createIntent(DepositsActivity.this,
                deposit);
            startActivity(intent);
        }
    }

    /**
     * The next number is the highest stored refNumber plus one, or 1 when the branch has no
     * deposits or the field is missing. Example: highest 41 at branch "B1" gives 42 and document
     * id "B1_42".
     */
    private void onHighestRefLoaded(CollectionReference collectionRef, String branchName,
                                    Deposit deposit, Task<QuerySnapshot> task) {
        boolean success = task.isSuccessful();
        LOG.info("Get highest ref task complete. successful: {}", success);

        QuerySnapshot snapshot = success ? task.getResult() : null;
        if (success && snapshot != null) {
            List<DocumentSnapshot> snapshots = snapshot.getDocuments();
            long maxRef = 1;
            if (!snapshots.isEmpty()) {
                Long value = snapshots.get(0).getLong("refNumber");
                if (value != null) maxRef = value + 1;
                // The fetch is reported to BackendApi only when the result came from the server,
                // not from the local cache.
                if (!snapshot.getMetadata().isFromCache() && !snapshots.isEmpty())
                    BackendApi.getInstance().logFirestoreFetch("deposits", snapshots.size());
            }
            final long refNumber = maxRef;
            DocumentReference docRef = collectionRef.document(branchName + "_" + refNumber);

            LOG.info("Executing add deposit transaction");
            firestore.runTransaction(t -> addDepositTransaction(refNumber, docRef, deposit, t))
                .addOnSuccessListener(alreadyExists -> onTransactionComplete(deposit, alreadyExists))
                .addOnFailureListener(this::onTransactionFailed);
        } else {
            // A failed query, or one with a null result, writes no deposit and shows an error
            // toast after closing the loading dialog.
            Exception e = task.getException();
            if (e != null) LOG.warn("Get highest ref task failed. " + e.getLocalizedMessage(), e);
            dismissLoadingDialog();
            Toast.makeText(DepositsActivity.this,
                getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
        }
    }
}
