/*
 * Displays a deposit handed in through the DEPOSIT extra, showing its amount and a details line
 * built from its reference number, customer and creation time. The customer receipt prints by
 * itself only on a fresh start, and the print button calls the same method for reprints. The OK
 * and up buttons only finish the screen.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Deposit;

/**
 * Confirmation screen shown after a deposit is added. It prints the customer receipt once, when
 * first created, and reprints from the print button.
 */
public class DepositCompleteActivity extends AppCompatActivity {

    private Deposit deposit;

    public static Intent createIntent(Context context, Deposit deposit) {
        Intent intent = new Intent(context, DepositCompleteActivity.class);
        intent.putExtra("DEPOSIT", deposit);
        return intent;
    }

    private void printReceipt() {
        // Every print, automatic or from the button, reads the current true-copy setting from
        // PosHelper at that moment.
        deposit.printCustomerReceipt(this, PosHelper.isReceiptTrueCopy());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_deposit_complete);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The deposit's fields are read right away without a null check, so the launching intent
        // must carry the extra, as createIntent does.
        deposit = getIntent().getParcelableExtra("DEPOSIT");

        ((TextView) findViewById(R.id.amountText)).setText(PosHelper.formatPrice(deposit.amount));
        ((TextView) findViewById(R.id.detailsText)).setText(
                getString(R.string.deposit_complete_details, deposit.refNumber, PosHelper.toStringOrEmpty(deposit.customer), deposit.getCreatedTime()));
        findViewById(R.id.printReceiptButton).setOnClickListener(v -> printReceipt());
        // OK only closes the screen and returns no result.
        findViewById(R.id.okButton).setOnClickListener(v -> finish());

        // A recreated screen has printed already.
        if (savedInstanceState == null) {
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
