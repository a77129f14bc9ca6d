/*
 * Dialog-style screen that edits a receipt-level discount as either a percentage or an amount and
 * hands the entered value back to the caller. createIntent preloads the current discount, and
 * onCreate fills the text field and radio buttons from it. Unless an earlier elevation survived in
 * saved state, onCreate then asks ApplicationEx.checkPrivilege for the "Discount" privilege. A
 * denied check opens PermissionElevationActivity, and any non-OK result from that screen closes
 * this one. OK parses the text and returns the discount and the percentage flag under the same
 * extra keys used for input.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptDiscountActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(ReceiptDiscountActivity.class);

    /**
     * These two keys are read from the launch intent and also written to the result intent in
     * onOkClicked.
     */
    private static final String EXTRA_DISCOUNT = "DISCOUNT";
    private static final String EXTRA_IS_PERCENTAGE = "IS_PERCENTAGE";

    /**
     * A discount of zero or below counts as no discount in onCreate, which then preselects
     * percentage.
     */
    public static Intent createIntent(Context context, double discount, boolean isPercentage) {
        Intent intent = new Intent(context, ReceiptDiscountActivity.class);
        intent.putExtra(EXTRA_DISCOUNT, discount);
        intent.putExtra(EXTRA_IS_PERCENTAGE, isPercentage);
        return intent;
    }

    private static final String SAVED_PERMISSION_ELEVATED = "PERMISSION_ELEVATED";

    private static final int ACTIVITY_REQ_PERMISSION_ELEVATION = 1;

    /**
     * Becomes true only after PermissionElevationActivity returns OK. It is saved across
     * recreation so that the privilege check is not run again.
     */
    private boolean permissionElevated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_receipt_discount);

        // Touching outside the window finishes the screen without setting a result, so the caller
        // gets no discount back.
        setFinishOnTouchOutside(true);

        RadioButton percentageRadio = findViewById(R.id.radioPercentage);
        RadioButton amountRadio = findViewById(R.id.radioAmount);
        AppCompatEditText discountText = findViewById(R.id.discountEditText);

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);

        // Amount discounts are hidden when separate kitchen/bar receipt printing is allowed
        amountRadio.setVisibility(
                PosHelper.allowSeparateKitchenBarReceipts() ? View.GONE : View.VISIBLE);

        // The default 0 sends a missing extra into the else branch, which selects percentage.
        double discount = getIntent().getDoubleExtra(EXTRA_DISCOUNT, 0);
        if (discount > 0) {
            discountText.setText(PosHelper.formatDecimal(discount));

            // A missing flag defaults to percentage.
            boolean isPercentageDiscount = getIntent().getBooleanExtra(EXTRA_IS_PERCENTAGE, true);
            percentageRadio.setChecked(isPercentageDiscount);

            // An existing amount discount brings the amount option back even when the setting
            // hides it, so the loaded value keeps its own radio button.
            if (!isPercentageDiscount && PosHelper.allowSeparateKitchenBarReceipts()) {
                logger.warn("An amount discount is already given when separate kitchen/bar receipt printing is allowed");

                amountRadio.setVisibility(View.VISIBLE);
            }

        } else {
            percentageRadio.setChecked(true);
        }

        // The amount radio is checked exactly when percentage is not, so one of the two is always
        // selected.
        amountRadio.setChecked(!percentageRadio.isChecked());

        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(discountText, percentageRadio, v));

        // The saved flag is restored before the privilege check below, so a recreated screen that
        // was already elevated skips the check.
        if (savedInstanceState != null) {
            permissionElevated = savedInstanceState.getBoolean(SAVED_PERMISSION_ELEVATED);
        }

        if (!permissionElevated) {
            // This dialog is handed to onPermissionChecked, which dismisses it when the check
            // answers.
            ProgressDialog progressDialog = PosHelper.showProgressDialog(this, getString(R.string.gathering_information),
                    getString(R.string.please_wait), true);

            ApplicationEx.checkPrivilege("Discount",
                    (allowed) -> onPermissionChecked(progressDialog, (Boolean) allowed));
        }

        PosHelper.showKeyboardOnFocus(discountText, this);

        discountText.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onOkClicked(AppCompatEditText discountText, RadioButton percentageRadio, View view) {
        Intent intent = new Intent();
        double discount = 0;
        try {
            // Any parse failure, including empty text or "abc", is caught and yields a discount of
            // 0, which is still returned with whichever radio is checked.
            discount = Double.parseDouble(discountText.getText().toString());
        } catch (Exception e) {
            discount = 0;
        }

        intent.putExtra(EXTRA_DISCOUNT, discount);
        intent.putExtra(EXTRA_IS_PERCENTAGE, percentageRadio.isChecked());

        setResult(RESULT_OK, intent);

        finish();
    }

    private void onPermissionChecked(ProgressDialog progressDialog, Boolean permissionGranted) {
        PosHelper.dismissDialogSafely(progressDialog);

        // When the privilege is denied, elevation is requested, and its answer comes back through
        // onActivityResult under ACTIVITY_REQ_PERMISSION_ELEVATION.
        if (!permissionGranted) {
            startActivityForResult(
                    PermissionElevationActivity.createIntent(this, "Discount", "Receipt level discount", null),
                    ACTIVITY_REQ_PERMISSION_ELEVATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When PosHelper.isActivityGone reports the activity gone, the result is only forwarded to
        // the superclass.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == ACTIVITY_REQ_PERMISSION_ELEVATION) {
            if (resultCode == RESULT_OK) {
                permissionElevated = true;
            } else {
                // A cancelled or failed elevation closes the screen without a result.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The elevation flag is kept with the state so it is read again in onCreate after
        // recreation.
        outState.putBoolean(SAVED_PERMISSION_ELEVATED, permissionElevated);
    }
}
