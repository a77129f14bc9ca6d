/*
 * Shows the finished payment for a receipt passed in the intent, offers reprint, kitchen-order,
 * cash-drawer, email and SMS actions, and runs automatic printing once per activity instance.
 * onCreate reads the parcelled receipt, fills in the total, the tip breakdown and the payment
 * lines, wires the buttons, then calls printInitialReceipts unless saved state shows it already
 * ran. When the kitchen order is auto-printed, the customer receipt waits until
 * PrintKitchenOrderActivity returns under request code 1 and is printed in onActivityResult from
 * the receipt it hands back. Back, up and OK all go through confirmClose, which may show a warning
 * before the activity finishes.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import app.customerdisplay.CustomerDisplayDispatcher;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;

import receipt.pricing.AmountCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentCompleteActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(PaymentCompleteActivity.class);

    private ProgressDialog progressDialog;
    private Receipt receipt;
    private Button emailButton;
    private Button smsButton;

    /**
     * The receipt is stored under "RECEIPT", the same key onCreate reads back, so the two must
     * stay in step.
     */
    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, PaymentCompleteActivity.class);
        intent.putExtra("RECEIPT", receipt);
        return intent;
    }

    /**
     * Defaults to false. Both printInitialReceipts and onActivityResult check it, so it also
     * controls the customer receipt printed after an automatic kitchen order.
     */
    private boolean isAutoPrintReceiptEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.auto_print_receipt_on_payment_complete), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        PosHelper.setOrientation(this, true);
        setContentView(R.layout.activity_payment_complete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageView imageView = findViewById(R.id.checkImageView);
        TextView amountText = findViewById(R.id.amountText);
        TextView tipBreakdownText = findViewById(R.id.tipBreakdownText);
        TextView paymentsText = findViewById(R.id.paymentsText);

        Button printKitchenOrderButton = findViewById(R.id.printKitchenOrderButton);
        // Outside restaurant mode only the label changes to a job ticket; the click still goes to
        // printKitchenOrder.
        if (!ApplicationEx.isRestaurant()) {
            printKitchenOrderButton.setText(R.string.print_job_ticket);
        }
        Button printSeparateKitchenBarReceiptsButton = findViewById(R.id.printSeparateKitchenBarReceiptsButton);
        Button openCashDrawerButton = findViewById(R.id.openCashDrawerButton);
        Button printReceiptButton = findViewById(R.id.printReceiptButton);
        Button a4ReceiptButton = findViewById(R.id.printA4ReceiptButton);
        emailButton = findViewById(R.id.emailReceiptButton);
        smsButton = findViewById(R.id.smsReceiptButton);
        smsButton.setVisibility(ApplicationEx.hasDialogSms() ? View.VISIBLE : View.GONE);
        View okButton = findViewById(R.id.okButton);

        // Both preferences default to false, so the kitchen-order and cash-drawer buttons stay
        // hidden until they are turned on.
        boolean showPrintKitchenOrder = PreferenceManager.getDefaultSharedPreferences(PaymentCompleteActivity.this)
                .getBoolean(getString(R.string.show_print_kitchen_order_on_payment_complete), false);

        boolean showOpenCashDrawer = PreferenceManager.getDefaultSharedPreferences(PaymentCompleteActivity.this)
                .getBoolean(getString(R.string.show_open_cash_drawer_on_payment_complete), false);

        printKitchenOrderButton.setVisibility(showPrintKitchenOrder ? View.VISIBLE : View.GONE);
        openCashDrawerButton.setVisibility(showOpenCashDrawer ? View.VISIBLE : View.GONE);

        printSeparateKitchenBarReceiptsButton.setVisibility(
                PosHelper.allowSeparateKitchenBarReceipts() ? View.VISIBLE : View.GONE);
        a4ReceiptButton.setVisibility(PosHelper.isA4ReceiptEnabled() ? View.VISIBLE : View.GONE);

        // A receipt is required: the log call on the next line dereferences it, so starting the
        // activity without the "RECEIPT" extra fails here.
        receipt = getIntent().getParcelableExtra("RECEIPT");

        logger.info("Payment complete activity opened for {}", receipt.clientRef);
        CustomerDisplayDispatcher.show(receipt, true);

        // Example: a net of 40.00 and a tip of 5.00 show 45.00, with "(40.00 + 5.00 Tip)" beneath.
        // The breakdown is hidden when the tip is zero or negative.
        amountText.setText(PosHelper.formatPrice(getTotalAmount()));
        tipBreakdownText.setText("(" + PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS))
                + " + " + PosHelper.formatPrice(receipt.tip) + " Tip)");
        tipBreakdownText.setVisibility(receipt.tip > 0 ? View.VISIBLE : View.GONE);

        // With several payments, each gets its own "type: amount" line. With no payments,
        // paymentsText keeps whatever the layout gives it.
        if (receipt.payments.length > 1) {
            List<String> lines = new ArrayList<>();
            for (ReceiptPayment payment : receipt.payments) {
                lines.add(payment.type + ": " + PosHelper.formatPrice(payment.amount));
            }
            paymentsText.setText(TextUtils.join("\n", lines));
        } else if (receipt.payments.length == 1) {
            ReceiptPayment payment = receipt.payments[0];
            // For a single cash payment, show the cash handed over and the balance returned
            if (payment.type.equals(Receipt.PaymentType.CASH.name()) && payment.cashPaid > 0) {
                paymentsText.setText(Receipt.PaymentType.CASH + ": " + PosHelper.formatPrice(payment.cashPaid)
                        + "  " + getString(R.string.balance) + " " + PosHelper.formatPrice(payment.cashPaid - payment.amount));
            } else {
                paymentsText.setText(payment.type + ": " + PosHelper.formatPrice(payment.amount));
            }
        }

        imageView.setColorFilter(getResources().getColor(R.color.receipt_button_background));

        okButton.setOnClickListener(this::onOkClick);
        printKitchenOrderButton.setOnClickListener(this::printKitchenOrder);
        printReceiptButton.setOnClickListener(this::printReceiptClick);
        a4ReceiptButton.setOnClickListener(this::printA4Receipt);
        emailButton.setOnClickListener(this::emailReceipt);
        smsButton.setOnClickListener(this::sendSms);
        printSeparateKitchenBarReceiptsButton.setOnClickListener(this::printKitchenBarReceipts);
        openCashDrawerButton.setOnClickListener(this::openCashDrawer);

        try {
            // Index 2 of the compound drawables is the right-hand one. Any exception here is
            // logged and does not stop onCreate.
            Drawable wrappedDrawable = DrawableCompat.wrap(printReceiptButton.getCompoundDrawables()[2]);
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(android.R.color.black));
        } catch (Exception e) {
            logger.warn("Exception occurred whe setting tint of print receipt button. " + e.getLocalizedMessage(), e);
        }

        // The flag is written by onSaveInstanceState, so a recreated activity does not repeat the
        // automatic printing.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("INITIAL_PRINT_DONE", false)) {
            printInitialReceipts();
        }
    }

    private void printInitialReceipts() {
        boolean autoPrintKitchenOrder = PreferenceManager.getDefaultSharedPreferences(PaymentCompleteActivity.this)
                .getBoolean(getString(R.string.auto_print_kot_bot_on_payment_complete), false);

        // Printing here and from every print button uses the receipt from
        // PosHelper.getCachedReceipt, not the parcelled copy held in the field.
        Receipt printedReceipt = PosHelper.getCachedReceipt(receipt);

        // The kitchen order is skipped when the receipt already has printed items. When
        // createIntent returns null, control falls through to the customer receipt.
        if (autoPrintKitchenOrder && !printedReceipt.hasPrintedItems()) {
            Intent intent = PrintKitchenOrderActivity.createIntent(this, printedReceipt, null, true);
            if (intent != null) {
                // The customer receipt is printed from onActivityResult once the kitchen order is done
                startActivityForResult(intent, 1);
                // Returning here keeps the customer receipt from printing twice, because
                // onActivityResult prints it later.
                return;
            }
        }

        if (isAutoPrintReceiptEnabled()) {
            printCustomerReceipt(printedReceipt);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true: any saved state comes after onCreate has already run, or deliberately
        // skipped, the initial printing.
        outState.putBoolean("INITIAL_PRINT_DONE", true);
    }

    /**
     * Clearing the field after dismissal makes repeated calls, including the one in onDestroy, do
     * nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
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
            confirmClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    private void confirmClose() {
        // When the first value of the overdue pair is above 10, a warning with the open-receipt
        // limit is shown, and pressing OK still closes through onCloseConfirmed. Otherwise the
        // activity closes at once. Both paths set clearSearchOnResume before finish.
        if (((Integer) PosHelper.getClientBillOverdue().first) > 10) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.bill_not_settled)
                    .setMessage(String.format(getString(R.string.bill_count_limited), PosHelper.getMaxOpenReceipts()))
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onCloseConfirmed(dialog, which))
                    .show();
        } else {
            MainActivity.clearSearchOnResume = true;
            finish();
        }
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        MainActivity.clearSearchOnResume = true;
        finish();
    }

    /**
     * This is the same net-plus-tip sum that amountText displays.
     */
    private double getTotalAmount() {
        return receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS) + receipt.tip;
    }

    private void onOkClick(View view) {
        confirmClose();
    }

    private void printKitchenOrder(View view) {
        // A null intent is ignored, so the button then does nothing.
        Intent intent = PrintKitchenOrderActivity.createIntent(this, PosHelper.getCachedReceipt(receipt), null, false);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void printKitchenBarReceipts(View view) {
        // Differs from printReceiptClick only in passing true as the second argument.
        PosHelper.getCachedReceipt(receipt).printCustomerReceipt(this, true, PosHelper.isReceiptTrueCopy());
    }

    private void openCashDrawer(View view) {
        PosHelper.openCashDrawer(this);
    }

    private void printReceiptClick(View view) {
        PosHelper.getCachedReceipt(receipt).printCustomerReceipt(this, false, PosHelper.isReceiptTrueCopy());
    }

    private void printA4Receipt(View view) {
        PosHelper.getCachedReceipt(receipt).printA4Receipt(this);
    }

    private void emailReceipt(View view) {
        // Email and SMS use the parcelled receipt in the field, not the cached one that the print
        // actions use.
        PosHelper.showEmailReceiptDialog(receipt, this);
    }

    private void sendSms(View view) {
        // When the receipt has a non-blank telephone number, only a snackbar appears saying an SMS
        // is sent automatically. Otherwise the SMS receipt dialog opens.
        if (!TextUtils.isEmpty(PosHelper.toStringOrEmpty(receipt.customerTelephone).trim())) {
            PosHelper.showSnackbar(this, getString(R.string.an_sms_will_be_automatically_sent_to_the_customer), true);
        } else {
            PosHelper.showSmsReceiptDialog(receipt, this);
        }
    }

    /**
     * The parameter shadows the field. It is either the cached receipt or the one returned by the
     * kitchen-order activity.
     */
    private void printCustomerReceipt(Receipt receipt) {
        receipt.printCustomerReceipt(this, false, PosHelper.isReceiptTrueCopy());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the activity is gone, no printing is attempted.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Request code 1 matches printInitialReceipts, and resultCode is not checked. The returned
        // "RECEIPT" extra must be present, or requireNonNull throws.
        if (requestCode == 1 && data != null && isAutoPrintReceiptEnabled()) {
            printCustomerReceipt(Objects.requireNonNull((Receipt) data.getParcelableExtra("RECEIPT")));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
