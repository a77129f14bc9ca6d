/*
 * Shows the result of a completed refund for a Receipt passed in the launching Intent.
 * createIntent stores the receipt under the "RECEIPT" extra, and onCreate reads it back before any
 * amount or print call uses it. onCreate displays the net refund amount and prints the customer
 * receipt automatically on first creation. A saved-state flag stops that print from repeating when
 * the activity is recreated. The screen also offers a reprint button, an optional cash-drawer
 * button controlled by a preference, and OK and up actions that close the screen.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Receipt;

import receipt.pricing.AmountCalculator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefundCompleteActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(RefundCompleteActivity.class);

    /**
     * Callers should launch the screen through this method so the receipt sits under the same
     * "RECEIPT" key that onCreate reads; without it, receipt stays null and onCreate fails at the
     * amount lookup.
     */
    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, RefundCompleteActivity.class);
        intent.putExtra("RECEIPT", receipt);
        return intent;
    }

    private Receipt receipt;

    /**
     * Uses the ALL_ITEMS price type, so the shown refund is the receipt's net amount over every
     * item. Only valid after onCreate has assigned receipt.
     */
    private double getRefundAmount() {
        return receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);
    }

    /**
     * Reads the true-copy setting from PosHelper at each call, so a change to that setting affects
     * the next print.
     */
    private void printReceipt() {
        receipt.printCustomerReceipt(this, false, PosHelper.isReceiptTrueCopy());
    }

    private void onOkClicked(View v) {
        finish();
    }

    private void onPrintClicked(View v) {
        receipt.printCustomerReceipt(this, false, PosHelper.isReceiptTrueCopy());
    }

    private void onOpenCashDrawerClicked(View v) {
        PosHelper.openCashDrawer(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        PosHelper.setOrientation(this, true);
        setContentView(R.layout.activity_refund_complete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageView checkImageView = findViewById(R.id.checkImageView);
        TextView amountText = findViewById(R.id.amountText);
        Button openCashDrawerButton = findViewById(R.id.openCashDrawerButton);
        Button printReceiptButton = findViewById(R.id.printReceiptButton);
        View okButton = findViewById(R.id.okButton);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The button appears only when the preference named by this string resource is true. A
        // missing preference reads as false, so the button is hidden by default and takes no
        // layout space (GONE).
        openCashDrawerButton.setVisibility(preferences.getBoolean(getString(R.string.show_open_cash_drawer_on_payment_complete), false)
                ? View.VISIBLE : View.GONE);

        // Must run before getRefundAmount on the next step, which dereferences receipt.
        receipt = getIntent().getParcelableExtra("RECEIPT");

        amountText.setText(PosHelper.formatPrice(getRefundAmount()));
        checkImageView.setColorFilter(getResources().getColor(R.color.receipt_button_background));

        okButton.setOnClickListener(this::onOkClicked);
        printReceiptButton.setOnClickListener(this::onPrintClicked);
        openCashDrawerButton.setOnClickListener(this::onOpenCashDrawerClicked);

        try {
            // getCompoundDrawables returns left, top, right and bottom drawables, so index 2 is
            // the right-hand icon. Any exception while tinting it is logged and ignored, so an
            // icon problem never stops the screen from opening.
            Drawable printImage = printReceiptButton.getCompoundDrawables()[2];
            DrawableCompat.setTint(DrawableCompat.wrap(printImage), getResources().getColor(android.R.color.black));
        } catch (Exception ex) {
            logger.warn("Exception occurred whe setting tint of print receipt button. " + ex.getLocalizedMessage(), ex);
        }

        // A first launch has a null bundle, so the flag stays false and the receipt prints once. A
        // recreated activity gets true from onSaveInstanceState and skips the print.
        boolean initialPrintDone = false;
        if (savedInstanceState != null) {
            initialPrintDone = savedInstanceState.getBoolean("INITIAL_PRINT_DONE", false);
        }

        if (!initialPrintDone) {
            printReceipt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes the
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as true without checking anything, because onCreate has already attempted the
        // automatic print by the time state is saved.
        outState.putBoolean("INITIAL_PRINT_DONE", true);
    }
}
