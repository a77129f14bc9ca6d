/*
 * Confirms a completed return for a Return object passed in the launching Intent. createIntent
 * stores the object under the "RETURN" extra, and onCreate reads it back before showing its net
 * amount. The receipt is printed only when the print button is pressed. OK and the up arrow both
 * close the screen.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.alrirel.pos.data.Return;
import com.alrirel.pos.ui.widget.CardButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnCompleteActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(ReturnCompleteActivity.class);

    /**
     * Callers should use this method so the record sits under the "RETURN" key that onCreate
     * reads; otherwise returnRecord is null when the amount is computed.
     */
    public static Intent createIntent(Context context, Return returnRecord) {
        Intent intent = new Intent(context, ReturnCompleteActivity.class);
        intent.putExtra("RETURN", returnRecord);
        return intent;
    }

    private Return returnRecord;

    /**
     * Delegates to the record's own net amount. Only valid after onCreate has assigned
     * returnRecord.
     */
    private double getReturnAmount() {
        return returnRecord.getNetAmount();
    }

    private void onOkClicked(View v) {
        finish();
    }

    private void onPrintClicked(View v) {
        // Prints on demand only. The true-copy setting is read from PosHelper at each press.
        returnRecord.printCustomerReceipt(this, PosHelper.isReceiptTrueCopy());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        PosHelper.setOrientation(this, true);
        setContentView(R.layout.activity_return_complete);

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
        Button printReceiptButton = findViewById(R.id.printReceiptButton);
        CardButton okButton = findViewById(R.id.okButton);
        // The OK label is set in code from the platform's standard "OK" string.
        okButton.setText(getString(android.R.string.ok));

        // Must precede the amount display on the next step, which dereferences returnRecord.
        returnRecord = getIntent().getParcelableExtra("RETURN");

        amountText.setText(PosHelper.formatPrice(getReturnAmount()));
        checkImageView.setColorFilter(getResources().getColor(R.color.receipt_button_background));

        okButton.setOnClickListener(this::onOkClicked);
        printReceiptButton.setOnClickListener(this::onPrintClicked);

        try {
            // Index 2 is the right-hand compound drawable. Any exception while tinting it is
            // logged and ignored, so the screen still opens.
            Drawable printImage = printReceiptButton.getCompoundDrawables()[2];
            DrawableCompat.setTint(DrawableCompat.wrap(printImage), getResources().getColor(android.R.color.black));
        } catch (Exception ex) {
            logger.warn("Exception occurred whe setting tint of print return receipt button. " + ex.getLocalizedMessage(), ex);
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
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen,
        // like the OK button.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
