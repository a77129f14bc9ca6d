/*
 * Lets the user pay off the credit owed on a set of receipts, which are handed over through static
 * fields set by newIntent rather than through intent extras. onCreate sums each receipt's credit
 * amount into creditTotal, shows one summary card per receipt, pre-fills the amount field with
 * that total and limits the payment-type picker to types other than credit, room, complementary
 * and custom ones. Settling checks the typed amount against the picker's split payments and the
 * credit total, then calls the backend. On success it stores the returned settlement, switches the
 * settle button to close and prints. The settlement survives recreation through the saved instance
 * state and goes back to the caller as the activity result.
 */
package com.alrirel.pos.ui;

import app.cards.ReceiptCreditSummaryCard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;
import app.util.RangeInputFilter;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.alrirel.pos.data.CreditSettlement;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.ui.widget.PaymentTypePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditSettleActivity extends AppCompatActivity implements PaymentTypePicker.PaymentCallback {
    private static final Logger logger = LoggerFactory.getLogger(CreditSettleActivity.class);
    private static final String EXTRA_CREDIT_SETTLEMENT = "CREDIT_SETTLEMENT";

    /**
     * Set only by newIntent and read by onCreate, which finishes at once if it is still null;
     * being static, it is shared by every instance.
     */
    private static List receipts;
    /**
     * Emptied by newIntent and replaced with the receipts the backend returns on a successful
     * settle, so a caller can read it after this activity ends.
     */
    public static List settledReceipts;
    /**
     * Sum of every receipt's credit amount, and the upper limit for the settled amount.
     */
    private double creditTotal;

    /**
     * Null until a settle succeeds; refreshButtons and finishWithResult both branch on it.
     */
    private CreditSettlement settlement;
    private PaymentTypePicker paymentTypePicker;
    private TextInputEditText amountInput;
    private View printButton;
    private TextView settleButtonLabel;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;

    /**
     * @param receipts list of {@link Receipt} objects
     * @return new {@link Intent} required to launch this activity
     */
    public static Intent newIntent(Context context, List receipts) {
        // The intent itself carries no extras, so a launch that skips this method would pick up
        // whatever list an earlier call left in the static fields.
        Intent intent = new Intent(context, CreditSettleActivity.class);
        CreditSettleActivity.receipts = receipts;
        CreditSettleActivity.settledReceipts = new ArrayList<>();
        return intent;
    }

    private void dismissProgressDialog()
    {
        // The null check and reset make repeated calls harmless, for example from both
        // onSettleResult and onDestroy.
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void finishWithResult() {
        // Without a settlement no result is set, so the caller receives the default cancelled
        // result.
        if (settlement != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CREDIT_SETTLEMENT, settlement);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private double sumPayments(ReceiptPayment[] payments)
    {
        double s = 0.0;

        // An empty array gives 0.0.
        for (ReceiptPayment payment : payments) {
            s += payment.amount;
        }

        return s;
    }

    /**
     * Returns null both for blank text and for text that does not parse, for example "12.5" gives
     * 12.5 while "" and "abc" both give null.
     */
    private Double parseAmountInput()
    {
        String amountStr = PosHelper.toStringOrEmpty(amountInput.getText());
        if (!TextUtils.isEmpty(amountStr)) {
            try {
                return Double.parseDouble(amountStr);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The picker balances its payments against what the user typed rather than against
     * creditTotal; isCash is ignored, and blank or invalid input counts as 0.0.
     */
    @Override
    public double getAmountDue(boolean isCash) {
        final Double value;
        value = parseAmountInput();
        return (value != null ? value : 0.0);
    }

    /**
     * No customer is chosen on this screen, so the picker always treats one as selected.
     */
    @Override
    public boolean isCustomerSelected() {
        return true;
    }

    @Override
    public void onPaymentTypeChanged(String paymentType) {

    }

    @Override
    public void onCreditCardExcess(double value) {

    }

    /**
     * Back returns the settlement in the same way as the home button and the close button.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.setOrientation(this, true);
        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_credit_settle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (receipts == null) {
            // receipts must be set through newIntent()
            finish();
            return;
        }

        // The receipts are serialized only for the log; toString(2) can throw JSONException, in
        // which case the compact form is logged instead.
        JSONArray jsonArray = new JSONArray();
        for (Receipt receipt : (List<Receipt>) receipts) {
            jsonArray.put(receipt.toJson());
        }

        try {
            logger.info("CreditSettleActivity created. receipts:\n{}", jsonArray.toString(2));
        } catch (JSONException ex) {
            logger.info("CreditSettleActivity created. receipts:\n{}", jsonArray.toString());
        }

        // Restoring the settlement keeps a recreated screen in close-and-print mode once
        // refreshButtons runs at the end of onCreate.
        if (savedInstanceState != null) {
            settlement = savedInstanceState.getParcelable(EXTRA_CREDIT_SETTLEMENT);
        }

        amountInput = findViewById(R.id.paymentAmountText);

        View settleButton = findViewById(R.id.settleButton);
        settleButtonLabel = findViewById(R.id.settleButtonText);
        printButton = findViewById(R.id.printReceiptButton);

        scrollView = findViewById(R.id.scrollView);

        // requireNonNull makes the activity fail at once if the layout has no picker fragment,
        // instead of failing later on first use.
        paymentTypePicker = Objects.requireNonNull((PaymentTypePicker)getSupportFragmentManager().findFragmentById(R.id.paymentTypePicker));
        paymentTypePicker.setCallback(this);
        // Excluded payment types are joined with "|" into a single string, with any custom payment
        // types appended to the end.
        String excludedPaymentTypes = getString(R.string.credit) + "|" +
                getString(R.string.room) + "|" +
                getString(R.string.complementary);

        List customPaymentTypes = PosHelper.getCustomPaymentTypes();
        if (!customPaymentTypes.isEmpty()) {
            excludedPaymentTypes += "|" + TextUtils.join("|", customPaymentTypes);
        }

        paymentTypePicker.setExcludedPaymentTypes(excludedPaymentTypes);
        // Card excess handling is switched off, which matches the empty onCreditCardExcess.
        paymentTypePicker.setApplyCreditCardExcess(false);

        // receipts list
        LinearLayout receiptSummaryContainer = findViewById(R.id.receiptSummaryContainer);

        // Each receipt both adds its card to the container and adds its credit to the total in the
        // same pass.
        creditTotal = 0.0;
        for (Receipt receipt : (List<Receipt>) receipts) {
            receiptSummaryContainer.addView(new ReceiptCreditSummaryCard(receipt)
                    .getView(receiptSummaryContainer, null));

            creditTotal += receipt.getCreditAmount();
        }

        // populate amount
        amountInput.setText(PosHelper.formatPrice(creditTotal));
        amountInput.setFilters(new InputFilter[]{new RangeInputFilter.MinValueFilter(1e-07)});
        // Every edit makes the picker recompute its balance, and the picker reads the new amount
        // back through getAmountDue.
        amountInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                paymentTypePicker.updateBalance();
            }
        });

        // setup listeners
        settleButton.setOnClickListener(this::onSettleClicked);
        printButton.setOnClickListener(this::onPrintClicked);

        ArrayAdapter.createFromResource(this, R.array.cardTypes,
                android.R.layout.simple_spinner_item).setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        // This must run after the settlement is restored so that input stays locked after a
        // recreation.
        refreshButtons();
    }

    private void onSettleClicked(View v)
    {
        // The same button settles first and then, once a settlement exists, closes the screen.
        if (settlement == null) {
            settle();
        } else {
            finishWithResult();
        }
    }

    private void onPrintClicked(View v)
    {
        printReceipt();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog still open, for instance if the activity is destroyed
        // while a settle request is pending.
        dismissProgressDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null settlement is stored as null and restored as null.
        outState.putParcelable(EXTRA_CREDIT_SETTLEMENT, settlement);
    }

    private void scrollToBottomAndPrint()
    {
        scrollView.fullScroll(View.FOCUS_DOWN);
        printReceipt();
    }

    /**
     * amount is the value captured in settle, after any rounding to creditTotal; result.first
     * holds the CreditSettlement and result.second the settled receipts as an array.
     */
    private void onSettleResult(Double amount, Pair result, String errorMessage)
    {
        dismissProgressDialog();

        // On error the settlement stays null and the inputs stay enabled, so the user can try
        // again.
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // The audit entry takes the customer name from the first receipt, so the list must not be
        // empty here.
        BackendApi.getInstance().addAuditRecord("settle_customer_credit", "Customer credit settled. Customer: "
                + ((Receipt)receipts.get(0)).customerDisplayName
                + ", amount: " + PosHelper.formatPrice(amount));

        settlement = (CreditSettlement) result.first;
        settledReceipts = new ArrayList<>(Arrays.asList((Receipt[]) result.second));
        refreshButtons();
        Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
        // Posting with a short delay lets the screen apply the button and visibility changes
        // first; it then scrolls to the bottom and prints.
        scrollView.postDelayed(this::scrollToBottomAndPrint, 100);
    }

    /**
     * Requires a non-null settlement; the print button that leads here is visible only after
     * refreshButtons has seen one.
     */
    private void printReceipt() {
        settlement.printCustomerReceipt(this, PosHelper.isReceiptTrueCopy());
    }

    private void settle() {
        // The checks run in order: amount not blank, picker input valid, split sum equal to the
        // amount, amount not above the credit. Each failure shows a toast and sends no request.
        final String amountStr = PosHelper.toStringOrEmpty(amountInput.getText());

        if (TextUtils.isEmpty(amountStr)) {
            Toast.makeText(this, R.string.enter_payment_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!paymentTypePicker.validateInput()) {
            return;
        }

        Double amount = parseAmountInput();
        ReceiptPayment[] payments = paymentTypePicker.getReceiptPayments();
        double splitTotal = sumPayments(payments);

        // The typed amount must equal the sum of the split payments as judged by doublesEqual;
        // unparsable text fails here as null.
        if (amount == null || !PosHelper.doublesEqual(amount, splitTotal)) {
            Toast.makeText(this, R.string.split_sum_not_equal_to_payment_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: with creditTotal 100.00, a typed 100.004 differs by 0.004, which is below
        // 0.005, so the amount becomes exactly 100.00. The payments are not changed.
        if (Math.abs(amount - creditTotal) < 0.005) {
            // if settle amount is close to credit total, treat as perfect settlement
            amount = creditTotal;
        }

        // Partial settlement below the total is allowed. Example: 100.01 against 100.00 differs by
        // 0.01, so it is not rounded and is rejected here.
        if (amount > creditTotal) {
            Toast.makeText(this, R.string.payment_higher_than_credit, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = PosHelper.showProgressDialog(this,
                getString(R.string.processing_receipts),
                getString(R.string.please_wait),
                true);

        // The backend receives each receipt's reference number as a string.
        final ArrayList<String> refNumbers = new ArrayList<>();
        for (Receipt receipt : (List<Receipt>) receipts) {
            refNumbers.add(String.valueOf(receipt.refNumber));
        }

        // The lambda needs an effectively final copy, because amount may have been reassigned
        // above.
        final Double finalAmount = amount;

        BackendApi.getInstance().settleCredit(refNumbers, payments,
                (result, errorMessage) -> onSettleResult(finalAmount, (Pair)result, (String)errorMessage));
    }

    /**
     * Before a settlement the button reads settle and the inputs are editable; afterwards it reads
     * close, print is shown and the amount field and picker are disabled.
     */
    private void refreshButtons() {
        settleButtonLabel.setText((settlement == null ? R.string.settle : R.string.close));
        printButton.setVisibility((settlement == null ? View.GONE : View.VISIBLE));
        amountInput.setEnabled(settlement == null);
        // The fragment's view can be null if it has not been created yet, so the picker is skipped
        // in that case.
        View view = paymentTypePicker.getView();
        if (view != null) {
            PosHelper.setEnabledRecursive(view, settlement == null);
        }
    }
}
