/*
 * Lets the user split a total across several payments and returns the split to the calling
 * activity. Each row is a PaymentCard kept in paymentRows in the same order as its view in
 * splitContainer. Cards report edits through onChanged and onRemove, which refill the last row and
 * refresh the shortfall or excess banner through updateTotals. When the card surcharge applies,
 * card amounts are treated as already including a fee at getCreditCardExcessFeePercent, so the
 * amount to be paid becomes the total plus those fee portions. confirmPayments refuses while the
 * banner is showing, and otherwise returns the non-zero payments and the effective excess ratio.
 */
package com.alrirel.pos.ui;

import app.cards.PaymentCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentSplitActivity extends AppCompatActivity implements PaymentCard.PaymentListener {

    private static final Logger logger = LoggerFactory.getLogger(PaymentSplitActivity.class);

    private LinearLayout splitContainer;
    private LinearLayout incorrectSumLayout;
    private TextView incorrectSumText;
    private TextView totalText;
    private TextView creditCardExcessText;
    private double total;
    private String excludedPaymentTypes;
    /**
     * A raw list of PaymentCard in on-screen order. Its last entry is the row that onChanged fills
     * automatically.
     */
    private List paymentRows = new ArrayList<>();
    private boolean applyCreditCardExcess;

    /**
     * paymentArray is read back as ReceiptPayment parcelables. The exclusions extra is only added
     * when non-null.
     */
    public static Intent createIntent(Context context, double total, ArrayList paymentArray,
                                      String excludedPaymentTypes, boolean applyCreditCardExcess) {
        Intent intent = new Intent(context, PaymentSplitActivity.class);
        intent.putExtra("RECEIPT_PAYMENTS", paymentArray);
        intent.putExtra("TOTAL", total);
        if (excludedPaymentTypes != null) {
            intent.putExtra("EXCLUDED_PAYMENT_TYPES", excludedPaymentTypes);
        }
        intent.putExtra("APPLY_CREDIT_CARD_EXCESS", applyCreditCardExcess);
        return intent;
    }

    /**
     * Checks the type's label against excludedPaymentTypes by substring. An empty label counts as
     * excluded whenever any exclusions exist, because every string contains the empty string.
     */
    private boolean isPaymentTypeAllowed(String paymentType) {
        String label = PosHelper.toPaymentTypeLabel(paymentType);
        if (!TextUtils.isEmpty(excludedPaymentTypes)) {
            if (excludedPaymentTypes.contains(TextUtils.isEmpty(label) ? "" : label)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_payment_split);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Rows from saved state take priority over the intent, so edits survive recreation. The
        // total, exclusions and surcharge flag always come from the intent.
        ArrayList paymentArray = savedInstanceState != null
                ? savedInstanceState.getParcelableArrayList("RECEIPT_PAYMENTS") : null;
        if (paymentArray == null) {
            paymentArray = getIntent().getParcelableArrayListExtra("RECEIPT_PAYMENTS");
        }
        total = getIntent().getDoubleExtra("TOTAL", 0.0);
        excludedPaymentTypes = getIntent().getStringExtra("EXCLUDED_PAYMENT_TYPES");
        applyCreditCardExcess = getIntent().getBooleanExtra("APPLY_CREDIT_CARD_EXCESS", true);

        splitContainer = findViewById(R.id.splitCardContainer);
        ImageButton addPaymentButton = findViewById(R.id.addPaymentButton);
        totalText = findViewById(R.id.totalAmountText);
        creditCardExcessText = findViewById(R.id.creditCardExcessText);
        incorrectSumLayout = findViewById(R.id.incorrectSumLayout);
        incorrectSumText = findViewById(R.id.incorrectSumTextView);
        View okButton = findViewById(R.id.okButton);

        totalText.setText(PosHelper.formatPrice(total));
        addPaymentButton.setOnClickListener(this::onAddPaymentClick);
        okButton.setOnClickListener(this::onOkClick);

        populateRows(paymentArray);
        updateTotals();
    }

    private void populateRows(ArrayList paymentArray) {
        // Clearing the views and the list together keeps them index-aligned.
        splitContainer.removeAllViews();
        paymentRows.clear();

        // With no payments given, a single cash row starts at the full total.
        if (paymentArray != null && !paymentArray.isEmpty()) {
            for (Object payment : paymentArray) {
                addPaymentRow(new PaymentCard((ReceiptPayment) payment, excludedPaymentTypes, this));
            }
        } else {
            ReceiptPayment payment = new ReceiptPayment();
            payment.type = Receipt.PaymentType.CASH.name();
            payment.amount = total;
            addPaymentRow(new PaymentCard(payment, excludedPaymentTypes, this));
        }

        // Always offer at least a second, empty payment row of the first allowed non-cash type
        if (paymentRows.size() <= 1) {
            ReceiptPayment payment = new ReceiptPayment();
            // The order of preference is CREDIT, then CARD, then CHEQUE. CASH is used as the
            // fallback even when it is itself excluded.
            if (isPaymentTypeAllowed(Receipt.PaymentType.CREDIT.name())) {
                payment.type = Receipt.PaymentType.CREDIT.name();
            } else if (isPaymentTypeAllowed(Receipt.PaymentType.CARD.name())) {
                payment.type = Receipt.PaymentType.CARD.name();
            } else if (isPaymentTypeAllowed(Receipt.PaymentType.CHEQUE.name())) {
                payment.type = Receipt.PaymentType.CHEQUE.name();
            } else {
                payment.type = Receipt.PaymentType.CASH.name();
            }
            payment.amount = 0;
            addPaymentRow(new PaymentCard(payment, excludedPaymentTypes, this));
        }
    }

    private void addPaymentRow(PaymentCard paymentCard) {
        // Index -1 appends the view at the end, matching the list append below, with a fixed row
        // height taken from a dimension resource.
        View cardView = paymentCard.getView(splitContainer, null);
        splitContainer.addView(cardView,
                -1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.split_payment_card_height)));
        paymentRows.add(paymentCard);
    }

    private void onAddPaymentClick(View view) {
        // The new cash row keeps ReceiptPayment's default amount. onChanged refills only the last
        // row, and only after an earlier row or a type changes.
        ReceiptPayment payment = new ReceiptPayment();
        payment.type = Receipt.PaymentType.CASH.name();
        addPaymentRow(new PaymentCard(payment, excludedPaymentTypes, this));
        updateTotals();
    }

    private void onOkClick(View view) {
        confirmPayments();
    }

    private void confirmPayments() {
        // This relies on updateTotals having run after the last edit. The banner is visible only
        // when the mismatch is 0.005 or more.
        if (incorrectSumLayout.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, R.string.sum_does_not_match_total, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList payments = new ArrayList<>();
        for (Object paymentRow : paymentRows) {
            ReceiptPayment payment = ((PaymentCard) paymentRow).getPayment();
            // Rows with zero or negative amounts are left out. A cheque without a positive
            // chequeDate blocks confirmation.
            if (payment.amount > 0) {
                if (payment.type.equals(Receipt.PaymentType.CHEQUE.name()) && payment.chequeDate <= 0) {
                    Toast.makeText(this, R.string.enter_cheque_details, Toast.LENGTH_SHORT).show();
                    return;
                }
                payments.add(payment);
            }
        }

        double totalPayment = 0.0;
        for (int i = 0; i < paymentRows.size(); i++) {
            totalPayment += ((PaymentCard) paymentRows.get(i)).getPayment().amount;
        }

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("RECEIPT_PAYMENTS", payments);
        // Example: a total of 100 paid with 102 gives 102 / 100 - 1 = 0.02. Equal sums give 0.
        intent.putExtra("EFFECTIVE_CREDIT_CARD_EXCESS",
                PosHelper.doublesEqual(total, totalPayment) ? 0.0 : (totalPayment / total - 1.0));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateTotals() {
        // Example: a 2 percent setting becomes 0.02, and a card row of 102.00 then carries 102 ×
        // 0.02 / 1.02 = 2.00 of fee.
        double creditCardExcessFeePercent = PosHelper.getCreditCardExcessFeePercent() / 100.0;
        double excessSum = 0.0, paidTotal = 0.0, creditCardExcessAmount = 0.0;

        for (Object paymentRow : paymentRows) {
            ReceiptPayment payment = ((PaymentCard) paymentRow).getPayment();
            // Card amounts already include the fee; extract the fee portion
            if (applyCreditCardExcess && payment.type.equals(Receipt.PaymentType.CARD.name())) {
                excessSum += (payment.amount * creditCardExcessFeePercent) / (1.0 + creditCardExcessFeePercent);
            }
            paidTotal += payment.amount;
        }
        creditCardExcessAmount = excessSum;

        // A positive extra is a short payment and a negative one is an excess. Example: a total of
        // 100 with a single card row of 102 at 2 percent gives 102 - 102 = 0, so the banner is
        // hidden. A single cash row of 90 gives 10 short.
        double extra = (total + excessSum) - paidTotal;
        incorrectSumText.setText(PosHelper.formatPrice(Math.abs(extra)) + " "
                + getString(extra > 0 ? R.string.short_pay : R.string.excess));
        incorrectSumLayout.setVisibility(Math.abs(extra) < 0.005 ? View.GONE : View.VISIBLE);
        // The displayed total includes the card fee.
        totalText.setText(PosHelper.formatPrice(total + creditCardExcessAmount));
        creditCardExcessText.setText(getString(R.string.including_credit_card_fee)
                + PosHelper.formatPrice(creditCardExcessAmount));
        creditCardExcessText.setVisibility(
                !PosHelper.doublesEqual(creditCardExcessAmount, 0.0) ? View.VISIBLE : View.GONE);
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

    @Override
    public void onRemove(PaymentCard card) {
        // The view and the list entry are removed together to keep the two aligned.
        splitContainer.removeView(card.getCurrentView());
        paymentRows.remove(card);
        updateTotals();
    }

    @Override
    public void onChanged(PaymentCard card, boolean isTypeChanged) {
        int cardIndex = paymentRows.indexOf(card);
        // Fill the last row with whatever remains unpaid by the rows above it
        if ((cardIndex >= 0 && cardIndex < paymentRows.size() - 1) || isTypeChanged) {
            double creditCardExcessFeePercent = PosHelper.getCreditCardExcessFeePercent() / 100.0;
            double totalPayments = 0.0, excessSum = 0.0;

            for (int i = 0; i < paymentRows.size() - 1; i++) {
                ReceiptPayment payment = ((PaymentCard) paymentRows.get(i)).getPayment();
                totalPayments += payment.amount;
                if (applyCreditCardExcess && payment.type.equals(Receipt.PaymentType.CARD.name())) {
                    excessSum += (payment.amount * creditCardExcessFeePercent) / (1.0 + creditCardExcessFeePercent);
                }
            }
            double creditCardExcessTotal = excessSum;

            // Only the rows above the last count here. Example: a total of 100 with cash 40 above
            // a last card row at 2 percent gives extra 60, so the card is set to 61.20. When extra
            // is not positive, the last row is left alone.
            double extra = (total + creditCardExcessTotal) - totalPayments;
            if (extra > 0) {
                PaymentCard lastCard = (PaymentCard) paymentRows.get(paymentRows.size() - 1);
                if (lastCard.getPayment().type.equals(Receipt.PaymentType.CARD.name()) && applyCreditCardExcess) {
                    lastCard.setAmount(extra * ((creditCardExcessFeePercent + 1.0)));
                } else {
                    lastCard.setAmount(extra);
                }
            }
        }
        updateTotals();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every row is saved, including zero-amount ones, under the key onCreate reads first.
        ArrayList paymentList = new ArrayList<>();
        for (Object paymentRow : paymentRows) {
            paymentList.add(((PaymentCard) paymentRow).getPayment());
        }
        outState.putParcelableArrayList("RECEIPT_PAYMENTS", paymentList);
    }
}
