/*
 * Lets staff settle a room's bill. It totals the room's receipts and lets the user pay by cash,
 * card or cheque, or split the bill across several payments. It then checks the input and asks the
 * backend to close the room. The amount shown in amountText is the shared value: updateAmount
 * writes it, adding the card excess fee where it applies; buildPayment copies it into a single
 * payment; and closeBill checks that the payments add up to it. An empty splitPayments means one
 * payment built from the form, and a non-empty one is sent as returned by the split screen.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Cheque;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.RoomReceipt;

import receipt.pricing.AmountCalculator;

import app.callback.BackendApi;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseRoomBillActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(CloseRoomBillActivity.class);
    private TextView balanceText;
    private Button splitBtn;
    private LinearLayout cardExtraDetailsLayout;
    private Spinner cardTypeSpinner;
    private EditText cardPaymentRefText;
    private ProgressDialog progressDialog;
    private Room room;
    private RadioButton cashRadio;
    private RadioButton cardRadio;
    private EditText paidCacheText;
    private EditText customerNameText;
    private TextView amountText;
    private Customer customer;
    private RadioGroup paymentTypeRadioGroup;
    private TextView paymentSplitDetailsText;
    private LinearLayout paymentAdditionalDetailsLayout;
    private LinearLayout cashExtraDetailsLayout;
    /**
     * Payments returned by the split screen, held as ReceiptPayment objects. While this list is
     * empty the activity works in single-payment mode, and onActivityResult clears it again when a
     * split comes back with only one payment.
     */
    private ArrayList splitPayments = new ArrayList();
    /**
     * Cheque details entered in the dialog, or rebuilt from a single cheque payment returned by
     * the split screen. closeBill needs it present with a non-zero chequeDate before it sends a
     * single cheque payment.
     */
    private Cheque cheque;
    private Button chequeEnterDetailsBtn;
    private View chequeDetailsLayout;
    private RadioButton chequeRadio;
    /**
     * Excess fee as a fraction (0.05, not 5) reported by the split screen. It is used instead of
     * the settings percentage whenever splitPayments is non-empty, and it defaults to 0 when the
     * result carries none.
     */
    private double effectiveCreditExcess = 0;
    private ProgressDialog pendingProgressDialog;

    public CloseRoomBillActivity() {
    }

    /**
     * Parses the amount currently shown and returns null when the text is empty or is not a valid
     * double. closeBill treats null as a mismatch, while buildPayment uses 0 instead.
     */
    private Double readAmount() {
        CharSequence amount = this.amountText.getText();
        if (!TextUtils.isEmpty(amount)) {
            try {
                return Double.parseDouble(amount.toString());
            } catch (Exception ignored) {

            }
        }
        return null;
    }

    /**
     * Adds up the net amount over all items of every receipt in the room. This is the base before
     * any card excess fee, and a room with no receipts gives 0.
     */
    private double getReceiptsTotal() {
        double total = 0;
        for (Receipt receipt : this.room.receipts) {
            total += receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);
        }
        return total;
    }

    /**
     * Backend callback for closeRoom. On success it hands the RoomReceipt back to the caller under
     * ROOM_RECEIPT with RESULT_OK and finishes. On failure the screen stays open with a toast
     * showing the error, so the user can try again.
     */
    private void onRoomBillClosed(RoomReceipt receipt, String error) {
        dismissProgressDialog();
        if (receipt != null) {
            logger.info("Room bill closed");
            Intent data = new Intent();
            data.putExtra("ROOM_RECEIPT", receipt);
            setResult(RESULT_OK, data);
            finish();
        } else {
            logger.warn("Failed to close room bill. Error: {}", error);
            Toast.makeText(this, getString(R.string.room_bll_close_failed) + ". " + error + ".", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the result only when the dialog hands back a Cheque, so any other value leaves the
     * earlier details in place. The null return only satisfies the then callback.
     */
    private Object onChequeSelected(Object result) {
        if (result instanceof Cheque) {
            this.cheque = (Cheque) result;
        }
        return null;
    }

    private void onChequeDetailsClicked(View view) {
        PosHelper.showChequeDetailsDialog(this, this.cheque)
                .then(this::onChequeSelected);
    }

    /**
     * Opens the split screen with request code 1, passing the receipts total and a starting list.
     * That list is the existing split if there is one, otherwise a single payment built from the
     * current form, so a first split starts from what the user already entered.
     */
    private void onSplitClicked(View view) {
        ArrayList payments = new ArrayList();
        if (this.splitPayments.isEmpty()) {
            payments.add(this.buildPayment());
        } else {
            payments.addAll(this.splitPayments);
        }
        String tags = this.getString(R.string.credit) + "|" + this.getString(R.string.room);
        Intent intent = PaymentSplitActivity.createIntent(this, this.getReceiptsTotal(), payments, tags, true);
        this.startActivityForResult(intent, 1);
    }

    private void onCloseClicked(View view) {
        this.closeBill();
    }

    /**
     * Each payment radio shows its own details panel while checked. INVISIBLE rather than GONE
     * keeps the panel's space reserved, so the layout does not shift.
     */
    private void onCardChecked(CompoundButton buttonView, boolean isChecked) {
        this.cardExtraDetailsLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    private void onChequeChecked(CompoundButton buttonView, boolean isChecked) {
        this.chequeDetailsLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    private void onCashChecked(CompoundButton buttonView, boolean isChecked) {
        this.cashExtraDetailsLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces onCardChecked when an excess fee is configured. It recomputes the amount so the fee
     * is added or removed, shows a notice when card is selected, and still toggles the card
     * details panel.
     */
    private void onExcessFeeToggled(CompoundButton buttonView, boolean isChecked) {
        this.updateAmount();
        if (isChecked) {
            PosHelper.showSnackbarResId(this, R.string.excess_fee_added, true);
        }
        this.cardExtraDetailsLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    private void onCustomerSearchClicked(View view) {
        // Request code 2. The chosen customer's name, or an empty string, is passed as the
        // starting search text.
        Intent intent = CustomerPickerActivity.newIntent(this, this.customer == null ? "" : this.customer.name);
        this.startActivityForResult(intent, 2);
    }

    /**
     * Once the customer is cleared, closeBill refuses any cheque payment until another customer is
     * picked.
     */
    private void onCustomerClearClicked(View view) {
        this.customerNameText.setText("");
        this.customer = null;
    }

    /**
     * Shows the change due while the paid cash is typed. Empty or unparseable text counts as 0,
     * and the figure is left blank while it is negative. For a total of 100, typing 120 shows 20
     * formatted, while typing 80 shows only the label.
     */
    private void addPaidAmountWatcher() {
        this.paidCacheText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                String amountString = paidCacheText.getText().toString();
                double amount = 0;
                try {
                    amount = Double.parseDouble(amountString);
                } catch (Exception ignored) {

                }
                double total = getReceiptsTotal();
                double balance = amount - total;
                balanceText.setText(getString(R.string.balance) + " " + (balance >= 0 ? PosHelper.formatPrice(balance) : ""));
            }
        });
    }

    /**
     * Writes the amount to charge. With no split, the settings percentage becomes a fraction that
     * is applied only while card is checked: a total of 100 with a 5 percent fee gives 0.05 and
     * shows 105. With a split, the fraction reported by the split screen is applied, whatever the
     * radios show.
     */
    private void updateAmount() {
        double amount = this.getReceiptsTotal();
        if (this.splitPayments.isEmpty()) {
            double excess = PosHelper.getCreditCardExcessFeePercent() / 100;
            if (excess > 0 && this.cardRadio.isChecked()) {
                amount *= (1 + excess);
            }
        } else if (this.effectiveCreditExcess > 0) {
            amount *= (1 + this.effectiveCreditExcess);
        }
        this.amountText.setText(PosHelper.formatPrice(amount));
    }

    /**
     * Checks the radio that matches a PaymentType name. An unknown name leaves the selection
     * unchanged.
     */
    private void selectPaymentType(String paymentType) {
        if (paymentType.equals(Receipt.PaymentType.CARD.name())) {
            this.cardRadio.setChecked(true);
        } else if (paymentType.equals(Receipt.PaymentType.CASH.name())) {
            this.cashRadio.setChecked(true);
        } else if (paymentType.equals(Receipt.PaymentType.CHEQUE.name())) {
            this.chequeRadio.setChecked(true);
        }
    }

    /**
     * Checks the form and submits the bill. Any failed check shows a toast and returns before the
     * progress dialog or the backend call, so the user can correct the form.
     */
    private void closeBill() {
        logger.info("Closing room bill {}. Amount: {}", this.room.roomNumber, this.amountText.getText());
        Receipt.PaymentType paymentType = Receipt.PaymentType.CASH;
        if (this.cardRadio.isChecked()) {
            paymentType = Receipt.PaymentType.CARD;
        } else if (this.chequeRadio.isChecked()) {
            paymentType = Receipt.PaymentType.CHEQUE;
        }
        // The fee fraction is always sent as excess. creditExcess is non-zero only for a single
        // card payment, or when the split screen reported a fee.
        double excess = PosHelper.getCreditCardExcessFeePercent() / 100;
        double creditExcess = paymentType == Receipt.PaymentType.CARD ? excess : 0;
        ReceiptPayment[] payments;
        boolean hasCheque = false;
        if (this.splitPayments.isEmpty()) {
            // A single cheque payment needs details with a non-zero date. Setting hasCheque means
            // a customer is required further down.
            if (this.chequeRadio.isChecked() && (this.cheque == null || this.cheque.chequeDate == 0)) {
                Toast.makeText(this, R.string.enter_cheque_details, Toast.LENGTH_LONG).show();
                return;
            } else if (this.chequeRadio.isChecked()) {
                hasCheque = true;
            }
            // Cash paid is optional, but when it is entered it must parse and must cover the
            // receipts total. For example, 90 against a total of 100 is rejected. The check uses
            // the total without any excess fee.
            if (this.cashRadio.isChecked()) {
                String amountString = this.paidCacheText.getText().toString();
                if (!amountString.isEmpty()) {
                    double amount;
                    try {
                        amount = Double.parseDouble(amountString);
                    } catch (Exception ignored) {
                        Toast.makeText(this, R.string.invalid_paid_amount, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (this.getReceiptsTotal() > amount) {
                        Toast.makeText(this, R.string.paid_amount_less, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            payments = new ReceiptPayment[]{this.buildPayment()};
        } else {
            // A split is sent exactly as returned, and any cheque in it still requires a customer.
            payments = (ReceiptPayment[]) this.splitPayments.toArray(new ReceiptPayment[0]);
            for (Object object : this.splitPayments) {
                ReceiptPayment payment = (ReceiptPayment) object;
                if (payment.type.equals(Receipt.PaymentType.CHEQUE.name())) {
                    hasCheque = true;
                }
            }
            creditExcess = this.effectiveCreditExcess;
        }
        if (hasCheque && this.customer == null) {
            Toast.makeText(this, R.string.specify_customer_for_cheque, Toast.LENGTH_LONG).show();
            return;
        }
        // The payments must add up to the amount shown, compared through doublesEqual rather than
        // ==. For a single payment this holds whenever the shown amount parses, because
        // buildPayment copies it. For a split, payments of 60 and 45 against a shown 105 pass.
        double payment = this.sumPayments(payments);
        Double amount = this.readAmount();
        if (amount == null || !PosHelper.doublesEqual(amount, payment)) {
            Toast.makeText(this, R.string.split_sum_not_equal_to_payment_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays up until onRoomBillClosed dismisses it, whether the call succeeds or
        // fails. The customer name is sent as null when no customer is chosen.
        this.progressDialog = PosHelper.showProgressDialog(this, this.getString(R.string.closing_room_bill), this.getString(R.string.please_wait), true);
        BackendApi.getInstance().closeRoom(this.room.roomNumber, this.room.currentBooking, this.customer != null ? this.customer.name : null, payments, creditExcess, excess,
                (receipt, error) -> this.onRoomBillClosed((RoomReceipt) receipt, (String) error));
    }

    /**
     * Builds the launch intent. onCreate reads the room back from the ROOM extra and needs it to
     * be present.
     */
    public static Intent createIntent(Context context, Room room) {
        Intent intent = new Intent(context, CloseRoomBillActivity.class);
        intent.putExtra("ROOM", room);
        return intent;
    }

    /**
     * Builds one payment from the form, using the shown amount (0 if it does not parse) and the
     * details for the checked type. A cash paid value that fails to parse is logged and left
     * unset. With cheque checked but no cheque entered, the null access is caught and logged and
     * the cheque fields stay unset. This happens when onSplitClicked starts the split screen
     * before any cheque details are entered.
     */
    private ReceiptPayment buildPayment() {
        ReceiptPayment payment = new ReceiptPayment();
        payment.type = this.currentPaymentType();
        Double amount = this.readAmount();
        payment.amount = amount != null ? amount : 0;
        if (this.cashRadio.isChecked()) {
            String paidCashString = this.paidCacheText.getText().toString();
            if (!TextUtils.isEmpty(paidCashString)) {
                try {
                    payment.cashPaid = Double.parseDouble(paidCashString);
                } catch (Exception e) {
                    logger.warn("Failed to parse double from paidCashString: " + paidCashString + ". Error: " + e.getLocalizedMessage(), e);
                }
            }
        } else if (this.chequeRadio.isChecked()) {
            try {
                payment.chequeDate = this.cheque.chequeDate;
                payment.chequeNumber = this.cheque.chequeNumber;
            } catch (Exception e) {
                logger.warn("Exception occurred. " + e.getLocalizedMessage(), e);
            }
        } else if (this.cardRadio.isChecked()) {
            Editable paymentRef = this.cardPaymentRefText.getText();
            payment.paymentRef = TextUtils.isEmpty(paymentRef) ? null : paymentRef.toString();
            Object cardType = this.cardTypeSpinner.getSelectedItem();
            payment.cardType = cardType != null ? cardType.toString() : null;

        }
        return payment;
    }

    /**
     * Dismisses the dialog and forgets it, so a later call, for example from onDestroy after the
     * callback, does nothing more.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            PosHelper.dismissDialogSafely(this.progressDialog);
            this.progressDialog = null;
        }
    }

    private void dismissPendingDialog() {
        if (this.pendingProgressDialog != null) {
            PosHelper.dismissDialogSafely(this.pendingProgressDialog);
            this.pendingProgressDialog = null;
        }
    }

    /**
     * Anything other than cash or card is reported as CHEQUE, including the case where no radio is
     * checked.
     */
    private String currentPaymentType() {
        if (this.cashRadio.isChecked()) {
            return Receipt.PaymentType.CASH.name();
        } else if (this.cardRadio.isChecked()) {
            return Receipt.PaymentType.CARD.name();
        } else {
            return Receipt.PaymentType.CHEQUE.name();
        }
    }

    private double sumPayments(ReceiptPayment[] payments) {
        double sum = 0;
        for (ReceiptPayment payment : payments) {
            sum += payment.amount;
        }
        return sum;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            this.customer = data.getParcelableExtra("CUSTOMER");
            this.customerNameText.setText(this.customer == null ? "" : this.customer.displayName);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList payments = data.getParcelableArrayListExtra("RECEIPT_PAYMENTS");
            int itemCount = payments.size();
            // A result with more than one payment hides the type radios and their details and
            // shows a read-only summary of the split.
            this.paymentTypeRadioGroup.setVisibility(itemCount > 1 ? View.GONE : View.VISIBLE);
            this.paymentAdditionalDetailsLayout.setVisibility(itemCount > 1 ? View.GONE : View.VISIBLE);
            this.paymentSplitDetailsText.setVisibility(itemCount > 1 ? View.VISIBLE : View.GONE);
            // A single returned payment is folded back into the form: its type is selected, a
            // cheque is rebuilt from its fields, and splitPayments is cleared so closeBill takes
            // the single-payment path.
            if (itemCount == 1) {
                ReceiptPayment payment = (ReceiptPayment) payments.get(0);
                this.selectPaymentType(payment.type);
                if (payment.type.equals(Receipt.PaymentType.CHEQUE.name())) {
                    this.cheque = new Cheque();
                    this.cheque.chequeDate = payment.chequeDate;
                    this.cheque.chequeNumber = payment.chequeNumber;
                }
                this.splitPayments.clear();
            } else {
                // Otherwise the list replaces splitPayments and is shown one payment per line, as
                // the type, a colon and the formatted amount. An empty list also lands here and
                // leaves split mode off.
                this.splitPayments = payments;
                ArrayList paymentStrings = new ArrayList();
                for (Object payment : payments) {
                    ReceiptPayment receiptPayment = (ReceiptPayment) payment;
                    paymentStrings.add(receiptPayment.type + ":" + PosHelper.formatPrice(receiptPayment.amount));
                }
                this.paymentSplitDetailsText.setText(TextUtils.join("\n", paymentStrings));
            }
            // The split screen's fee fraction is stored before updateAmount runs, so the new total
            // includes it.
            this.effectiveCreditExcess = data.getDoubleExtra("EFFECTIVE_CREDIT_CARD_EXCESS", 0);
            this.updateAmount();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.setOrientation(this, true);
        PosHelper.logOnCreate(this);
        this.setContentView(R.layout.activity_close_room_bill);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (null != toolbar) {
            this.setSupportActionBar(toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The ROOM extra must be present, because its room number is used for the title straight
        // away.
        this.room = this.getIntent().getParcelableExtra("ROOM");
        logger.info("CloseRoomBillActivity created:\n{}", this.room);
        this.setTitle(this.getString(R.string.room) + " " + this.room.roomNumber);
        this.customerNameText = this.findViewById(R.id.customerNameText);
        this.amountText = this.findViewById(R.id.amountText);
        this.paymentTypeRadioGroup = this.findViewById(R.id.paymentTypeRadioGroup);
        this.paymentSplitDetailsText = this.findViewById(R.id.paymentSplitDetailsText);
        this.paymentAdditionalDetailsLayout = this.findViewById(R.id.paymentAdditionalDetailsLayout);
        this.cashRadio = this.findViewById(R.id.cashRadio);
        this.cardRadio = this.findViewById(R.id.cardRadio);
        this.chequeRadio = this.findViewById(R.id.chequeRadio);
        this.chequeDetailsLayout = this.findViewById(R.id.chequeDetailsLayout);
        this.chequeEnterDetailsBtn = this.findViewById(R.id.chequeDetailsButton);
        this.paidCacheText = this.findViewById(R.id.paidCacheText);
        this.cardExtraDetailsLayout = this.findViewById(R.id.cardExtraInfoLayout);
        this.cardPaymentRefText = this.findViewById(R.id.cardPaymentRefText);
        this.cardTypeSpinner = this.findViewById(R.id.cardTypeSpinner);
        this.balanceText = this.findViewById(R.id.balanceText);
        this.splitBtn = this.findViewById(R.id.splitButton);
        this.cashExtraDetailsLayout = this.findViewById(R.id.cashExtraInfoLayout);
        View closeRoomBtn = this.findViewById(R.id.closeRoomButton);
        ImageButton customerSearchButton = this.findViewById(R.id.searchCustomerButton);
        ImageButton customerNameClearButton = this.findViewById(R.id.clearCustomerNameButton);
        // Shows the first amount before any listeners are attached, based on whichever radio the
        // layout checks by default.
        this.updateAmount();
        this.chequeEnterDetailsBtn.setOnClickListener(this::onChequeDetailsClicked);
        this.splitBtn.setOnClickListener(this::onSplitClicked);
        closeRoomBtn.setOnClickListener(this::onCloseClicked);
        this.addPaidAmountWatcher();
        ArrayAdapter cardTypeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.cardTypes, android.R.layout.simple_spinner_item);
        cardTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cardTypeSpinner.setAdapter(cardTypeSpinnerAdapter);
        // No listener is attached yet at this point, so the card panel's first visibility is set
        // here from the layout's default selection.
        this.cardExtraDetailsLayout.setVisibility(this.cardRadio.isChecked() ? View.VISIBLE : View.INVISIBLE);
        this.cardRadio.setOnCheckedChangeListener(this::onCardChecked);
        this.chequeRadio.setOnCheckedChangeListener(this::onChequeChecked);
        this.cashRadio.setOnCheckedChangeListener(this::onCashChecked);
        if (PosHelper.getCreditCardExcessFeePercent() > 0) {
            // Replaces the card listener so that the amount is updated with the excess fee
            this.cardRadio.setOnCheckedChangeListener(this::onExcessFeeToggled);
        }
        // Fills in the customer from the room's current customer name, but only when the local
        // database finds that customer. Otherwise the field stays empty, and a customer must be
        // picked before paying by cheque.
        String customerName = this.room.getCurrentCustomer();
        if (!TextUtils.isEmpty(customerName)) {
            Customer customer = ApplicationEx.getDatabase().getCustomer(customerName);
            if (customer != null) {
                this.customer = customer;
                this.customerNameText.setText(customer.displayName);
            }
        }
        View.OnClickListener customerNameClickListener = this::onCustomerSearchClicked;
        this.customerNameText.setOnClickListener(customerNameClickListener);
        customerSearchButton.setOnClickListener(customerNameClickListener);
        customerNameClearButton.setOnClickListener(this::onCustomerClearClicked);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before the activity goes away, so none is left attached to a
        // destroyed window.
        this.dismissProgressDialog();
        this.dismissPendingDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) { // Means, the up button was not pressed. Thus, send the event to the parent handler
            return super.onOptionsItemSelected(item);
        }
        // Up was pressed. Thus, we close this activity
        this.finish();
        return true;
    }

}
