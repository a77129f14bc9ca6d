/*
 * Shows a dialog that confirms a refund for one receipt, with its reference and its net amount
 * over all items, and reports the user's choice to the caller. OK sets RESULT_OK with a
 * CREDIT_INVENTORY boolean taken from the checkbox. The checkbox is shown only when the inventory
 * feature is on. Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;

import receipt.pricing.AmountCalculator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleteRefundActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(CompleteRefundActivity.class);
    private CheckBox creditInventoryCheckBox;

    public CompleteRefundActivity() {
    }

    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, CompleteRefundActivity.class);
        intent.putExtra("RECEIPT", receipt);
        return intent;
    }

    private void onCancelClicked(@SuppressWarnings("unused") View view) {
        this.finish();
    }

    private void onOkClicked(@SuppressWarnings("unused") View view) {
        this.confirmRefund();
    }

    private void confirmRefund() {
        Intent intent = new Intent();
        // The checkbox state is returned even when the box is hidden because the inventory feature
        // is off.
        intent.putExtra("CREDIT_INVENTORY", this.creditInventoryCheckBox.isChecked());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, since Android requires window features
        // to be requested before the content is set.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        PosHelper.logOnCreate(this);
        this.setContentView(R.layout.activity_complete_refund);
        // Touching outside the dialog does not close it, so the user has to choose with the
        // buttons or Back.
        this.setFinishOnTouchOutside(false);
        // The RECEIPT extra from createIntent must be present, because it is logged and read
        // straight away.
        Receipt receipt = this.getIntent().getParcelableExtra("RECEIPT");
        logger.info("CompleteRefundActivity created:\n{}", receipt.toFormattedJsonString());
        TextView receiptRefText = this.findViewById(R.id.receiptRefText);
        TextView amountText = this.findViewById(R.id.amountText);
        receiptRefText.setText(this.getString(R.string.refund) + " " + this.getString(R.string.receipt) + " #" + receipt.clientRef);
        amountText.setText(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));
        this.creditInventoryCheckBox = this.findViewById(R.id.creditInventoryCheckbox);
        this.creditInventoryCheckBox.setVisibility(!ApplicationEx.hasInventoryFeature() ? View.GONE : View.VISIBLE);
        Button okButton = this.findViewById(R.id.okButton);
        Button cancelButton = this.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
}
