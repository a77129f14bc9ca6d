/*
 * Displays one customer passed in the launching intent and fetches two receipt lists for them from
 * the backend. Credit receipts are summed into the credit total and decide whether the settle
 * button is enabled, while recent receipts are shown as plain cards. onCreate wires the views and
 * calls loadReceipts, and each fetch callback refills only its own cards view. The settle screen
 * is opened for a result, and a successful result reruns loadReceipts so the list and total show
 * the settlement. The progress dialog field is shared by loadReceipts, the credit callback and
 * onDestroy.
 */
package com.alrirel.pos.ui;

import app.cards.ReceiptCard;
import app.cards.ReceiptCreditSummaryCard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Receipt;

import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a customer's contact details, outstanding credit receipts and recent receipts, with the
 * way to settle the credit and to the customer's deposits.
 */
public class CustomerDetailsActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(CustomerDetailsActivity.class);

    /**
     * Request code for the settle screen; onActivityResult reloads only when the returned request
     * matches it.
     */
    private static final int REQ_SETTLE = 1;

    private Customer customer;
    private CardsView creditCardsView;
    private CardsView receiptCardsView;
    private TextView creditText;
    private Button settleButton;
    /**
     * Receipts from the last successful credit fetch, handed whole to the settle screen; null
     * until that fetch succeeds, which is why the settle button starts disabled.
     */
    private List creditReceipts;
    private ProgressDialog progressDialog;

    /**
     * The customer travels as a parcelable extra under CUSTOMER, the key onCreate reads back, and
     * onCreate reads its fields without a null check.
     */
    public static Intent createIntent(Context context, Customer customer) {
        Intent intent = new Intent(context, CustomerDetailsActivity.class);
        intent.putExtra("CUSTOMER", customer);
        return intent;
    }

    /**
     * Any earlier dialog is closed first, so a reload after settling does not leave a second one
     * behind. Both requests use the same customer name and differ only in the flag; the true
     * request is routed to the credit handler.
     */
    private void loadReceipts() {
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        BackendApi.getInstance().getCustomerReceipts(customer.name, true, (arr, error) -> onCreditReceipts((JSONArray) arr, (String) error));
        BackendApi.getInstance().getCustomerReceipts(customer.name, false, (arr, error) -> onRecentReceipts((JSONArray) arr, (String) error));
    }

    /**
     * Only this handler closes the progress dialog, so the spinner ends when the credit list
     * arrives whatever happens to the recent list. The dialog is closed before the activity check
     * so it is not left open on a finishing screen.
     */
    private void onCreditReceipts(JSONArray arr, String error) {
        dismissProgressDialog();
        if (PosHelper.isActivityGone(this)) return;
        if (error != null) {
            log.warn("Failed to fetch credit receipts of {}. {}", customer.name, error);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        creditReceipts = PosHelper.parseReceipts(arr, true);
        // Cleared before refilling, so each reload replaces the cards instead of adding
        // duplicates.
        creditCardsView.clearCards();
        // Receipts owing 12.50 and 7.50 give a credit of 20.00 before formatting; an empty list
        // gives 0 and keeps the settle button disabled.
        double credit = 0;
        for (Receipt receipt : (List<Receipt>) creditReceipts) {
            credit += receipt.getCreditAmount();
            creditCardsView.addCard(new ReceiptCreditSummaryCard(receipt), false);
        }
        creditText.setText(getString(R.string.credit) + ": " + PosHelper.formatPrice(credit));
        settleButton.setEnabled(!creditReceipts.isEmpty());
    }

    private void onRecentReceipts(JSONArray arr, String error) {
        // Failures here are only logged, with no toast, and the previous recent cards stay in
        // place.
        if (PosHelper.isActivityGone(this)) return;
        if (error != null) {
            log.warn("Failed to fetch recent receipts of {}. {}", customer.name, error);
            return;
        }
        receiptCardsView.clearCards();
        for (Receipt receipt : (List<Receipt>) PosHelper.parseReceipts(arr, true)) {
            receiptCardsView.addCard(new ReceiptCard(receipt), false);
        }
    }

    private void onSettleClicked(View view) {
        // The button is enabled only after a credit fetch with at least one receipt, so
        // creditReceipts is set when this runs.
        startActivityForResult(CreditSettleActivity.newIntent(this, creditReceipts), REQ_SETTLE);
    }

    private void onDepositsClicked(View view) {
        // Deposits are looked up by the customer's name, not the display name.
        startActivity(DepositsActivity.createIntent(this, customer.name));
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only after a successful settlement while the activity is alive; every other
        // result goes to the superclass.
        if (!PosHelper.isActivityGone(this) && requestCode == REQ_SETTLE && resultCode == RESULT_OK) {
            loadReceipts();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_customer_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        customer = getIntent().getParcelableExtra("CUSTOMER");
        // The title falls back to the name when the display name is empty.
        setTitle(PosHelper.ifEmptyUse(customer.displayName, customer.name));

        ((TextView) findViewById(R.id.contactNumberText)).setText(PosHelper.toStringOrEmpty(customer.contactNumber));
        ((TextView) findViewById(R.id.emailAddressText)).setText(PosHelper.toStringOrEmpty(customer.email));
        creditText = findViewById(R.id.creditText);
        settleButton = findViewById(R.id.settleButton);
        // Stays disabled until a credit fetch returns at least one receipt.
        settleButton.setEnabled(false);
        settleButton.setOnClickListener(this::onSettleClicked);
        findViewById(R.id.depositsButton).setOnClickListener(this::onDepositsClicked);

        creditCardsView = findViewById(R.id.creditCardsView);
        creditCardsView.setEmptyLabel(getString(R.string.customer_details_no_credit));
        // Both lists are read-only here: no instruction text and no swipe to dismiss.
        creditCardsView.setInstructionLabel("");
        creditCardsView.setSwipeDismissEnabled(false);
        receiptCardsView = findViewById(R.id.receiptCardsView);
        receiptCardsView.setEmptyLabel(getString(R.string.customer_details_no_receipts));
        receiptCardsView.setInstructionLabel("");
        receiptCardsView.setSwipeDismissEnabled(false);

        loadReceipts();
    }

    @Override
    protected void onDestroy() {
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
