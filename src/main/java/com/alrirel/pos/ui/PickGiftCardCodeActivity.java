/*
 * Collects a gift card code for either a sale or a redemption, rejects empty codes and codes
 * already on the receipt, then asks the backend to validate the code asynchronously. The item, the
 * receipt and the mode arrive as intent extras built by createIntent and read in onCreate. The OK
 * button and the keyboard's Done or Enter action both lead into validateAndSubmit. On success the
 * activity returns RESULT_OK with the item, the code and, when redeeming, the card value; on
 * failure it shows the failure text and stays open. A progress dialog covers the pending
 * validation and is dismissed on either outcome or on destroy.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.alrirel.pos.data.GiftCardRedeem;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import app.callback.BackendApi;

import app.cache.PrintResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickGiftCardCodeActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(PickGiftCardCodeActivity.class);

    private TextInputEditText codeInput;
    private TextView errorText;
    private ProgressDialog progressDialog;
    private Item item;
    private Receipt receipt;
    private boolean redeem;

    /**
     * The extra keys here must match the ones read in onCreate, and redeem chooses between redeem
     * validation and sale validation.
     */
    public static Intent createIntent(Context context, Item item, Receipt receipt, boolean redeem) {
        Intent intent = new Intent(context, PickGiftCardCodeActivity.class);
        intent.putExtra("ITEM", item);
        intent.putExtra("RECEIPT", receipt);
        intent.putExtra("REDEEM", redeem);
        return intent;
    }

    /**
     * The null check and reset make repeated calls harmless, since both validation callbacks and
     * onDestroy call this.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onOkClicked(View view) {
        validateAndSubmit();
    }

    /**
     * A hardware Enter key event or the IME Done action triggers submission; returning false
     * leaves the event unconsumed, so the editor's default handling still runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            validateAndSubmit();
        }
        return false;
    }

    /**
     * Returns null only because the then callback needs a return value; value is cast to Double
     * only in redeem mode, so redeem validation has to resolve with a Double.
     */
    private Object onValidationSuccess(String code, Object value) {
        dismissProgress();

        Intent intent = new Intent();
        intent.putExtra("ITEM", item);
        intent.putExtra("GIFT_CARD_CODE", code);
        if (redeem) {
            intent.putExtra("VALUE", (Double) value);
        }
        setResult(RESULT_OK, intent);
        finish();
        return null;
    }

    /**
     * The failure value is cast to String and shown as the error message, so the validation call
     * has to fail with a String.
     */
    private void onValidationError(Object e) {
        logger.warn("Return code validation failed. {}", e);
        dismissProgress();
        showError(((String) e));
    }

    private void validateAndSubmit() {
        String code = PosHelper.toStringOrEmpty(codeInput.getText());

        if (TextUtils.isEmpty(code)) {
            showError(getString(R.string.enter_gift_card_code));
            return;
        }

        // A redeem code is checked against cards already applied to the receipt, and a sale code
        // against gift card codes on receipt items; a null array counts as empty.
        if (redeem) {
            GiftCardRedeem[] cards = receipt.giftCards != null ? receipt.giftCards : new GiftCardRedeem[0];
            for (GiftCardRedeem card : cards) {
                if (TextUtils.equals(card.code, code)) {
                    showError(getString(R.string.gift_card_code_already_added));
                    return;
                }
            }
        } else {
            ReceiptItem[] items = receipt.items != null ? receipt.items : new ReceiptItem[0];
            for (ReceiptItem receiptItem : items) {
                if (TextUtils.equals(receiptItem.giftCardCode, code)) {
                    showError(getString(R.string.gift_card_code_already_added));
                    return;
                }
            }
        }

        // Kept in the field so that dismissProgress can close it from either callback or from
        // onDestroy.
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.validating_code), getString(R.string.please_wait), true);

        // Sale validation also sends the item price from getPrice(true), converted to double;
        // redeem validation sends only the code.
        PrintResult validationFuture = redeem ?
                BackendApi.getInstance().validateGiftCardRedeem(code) :
                BackendApi.getInstance().validateGiftCardSale(code, item.getPrice(true).doubleValue());

        validationFuture
                .then(r -> onValidationSuccess(code, r))
                .fail(e -> onValidationError(e));
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pick_gift_card_code);

        item = getIntent().getParcelableExtra("ITEM");
        receipt = getIntent().getParcelableExtra("RECEIPT");
        redeem = getIntent().getBooleanExtra("REDEEM", false);

        codeInput = findViewById(R.id.giftCardCodeText);
        errorText = findViewById(R.id.errorText);

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);

        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);

        codeInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                hideError();
            }
        });

        codeInput.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
}
