/*
 * Full-screen editor for choosing how much of each receipt item to refund, then submitting the
 * refund to the backend. The incoming receipt is copied into refundReceipt without its payments,
 * prints or refunds. Each item gets a RefundItemCard capped at the quantity not yet refunded, and
 * each card's choice is recorded in refundAmounts under PosHelper.buildItemKey. updateRefundTotal
 * rebuilds refundReceipt.items from that map and shows its net amount on the refund button. Refund
 * opens CompleteRefundActivity, whose OK result triggers BackendApi.refundReceipt. Success opens
 * RefundCompleteActivity and returns the updated receipt. Access needs the "Refund" privilege or
 * an elevation, and the elevation is kept across recreation along with refundAmounts.
 */
package com.alrirel.pos.ui;

import app.cards.RefundItemCard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.Refund;

import receipt.pricing.AmountCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefundActivity extends AppCompatActivity
        implements RefundItemCard.QuantityListener {

    private static final Logger logger = LoggerFactory.getLogger(RefundActivity.class);

    /**
     * Contains {@link com.alrirel.pos.data.ReceiptItem ReceiptItems}
     */
    private CardsView itemCardsView;

    private TextView refundButtonText;

    /**
     * The receipt as passed in. No code here assigns to it; it supplies the items, the refund
     * history and the backend reference number.
     */
    private Receipt receipt;

    /**
     * Quantities selected for refund, keyed by item key.
     */
    private HashMap<String, Double> refundAmounts = new HashMap<>();

    /**
     * The working receipt sent to CompleteRefundActivity and RefundCompleteActivity. Its items
     * hold only the selected quantities.
     */
    private Receipt refundReceipt;

    private static final String EXTRA_RECEIPT = "RECEIPT";

    private static final String SAVED_REFUND_AMOUNTS = "REFUND_AMOUNTS";
    private static final String SAVED_PERMISSION_ELEVATED = "PERMISSION_ELEVATED";

    /**
     * Request codes that tell apart the completion screen result and the elevation result in
     * onActivityResult.
     */
    private static final int ACTIVITY_REQ_COMPLETE_REFUND = 1;
    private static final int ACTIVITY_REQ_CHECK_PRIVILEGE = 2;

    private ProgressDialog refundProgressDialog;

    private ProgressDialog gatheringDialog;

    private boolean permissionElevated = false;

    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, RefundActivity.class);
        intent.putExtra(EXTRA_RECEIPT, receipt);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_refund);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        receipt = getIntent().getParcelableExtra(EXTRA_RECEIPT);

        // The copy keeps the receipt's other data but not its payments, prints or earlier refunds,
        // so it describes only this refund.
        refundReceipt = new Receipt(receipt);
        refundReceipt.payments = null;
        refundReceipt.receiptPrints = null;
        refundReceipt.refunds = null;

        // An amount discount is not carried over when the receipt already has refunds
        if (!receipt.isPercentageDiscount) {
            // The discount is zeroed only for an amount discount on a receipt that already has at
            // least one refund. A percentage discount is always kept.
            if (receipt.refunds != null && receipt.refunds.length > 0) {
                refundReceipt.discount = 0;
            }
        }

        setTitle(getString(R.string.refund) + " " + getString(R.string.receipt) + " #" + receipt.clientRef);

        if (savedInstanceState != null) {
            // Selections are restored before the cards are built, so each card starts at its
            // previously chosen quantity through getRefundedAmount.
            refundAmounts = (HashMap<String, Double>) savedInstanceState.getSerializable(SAVED_REFUND_AMOUNTS);
            permissionElevated = savedInstanceState.getBoolean(SAVED_PERMISSION_ELEVATED);
        }

        itemCardsView = findViewById(R.id.itemCardsView);
        refundButtonText = findViewById(R.id.refundButtonText);

        findViewById(R.id.addAllButton).setOnClickListener(v -> onAddAllClicked(v));
        findViewById(R.id.removeAllButton).setOnClickListener(v -> onRemoveAllClicked(v));
        findViewById(R.id.refundButton).setOnClickListener(v -> onRefundClicked(v));

        itemCardsView.setEmptyLabel(getString(R.string.no_items_in_receipt));
        itemCardsView.setInstructionLabel("");

        // Each card gets this activity as its QuantityListener, so quantity edits come back
        // through onQuantityChanged.
        for (ReceiptItem item : receipt.items) {
            itemCardsView.addCard(
                    new RefundItemCard(item,
                            receipt,
                            getRefundableQuantity(item),
                            getRefundedAmount(item),
                            this),
                    false);
        }

        if (!permissionElevated) {
            // Any earlier gathering dialog is closed before the field is replaced, so no dialog is
            // left without a reference.
            dismissGatheringDialog();

            gatheringDialog = PosHelper.showProgressDialog(this, getString(R.string.gathering_information),
                    getString(R.string.please_wait), true);

            ApplicationEx.checkPrivilege("Refund", (allowed) -> onPermissionChecked((Boolean) allowed));
        }

        // The total is computed after restoring the state, so a recreated screen shows the right
        // amount at once.
        updateRefundTotal();
    }

    @Override
    protected void onDestroy() {
        dismissRefundDialog();
        dismissGatheringDialog();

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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(SAVED_REFUND_AMOUNTS, refundAmounts);

        outState.putBoolean(SAVED_PERMISSION_ELEVATED, permissionElevated);
    }

    @Override
    public void onQuantityChanged(RefundItemCard itemCard, double quantity) {
        // Items sharing a build key share one entry, and the latest quantity overwrites the
        // earlier one.
        refundAmounts.put(PosHelper.buildItemKey(itemCard.getItem()), quantity);

        updateRefundTotal();
    }

    /**
     * Sums the quantities of matching items across all earlier refunds and subtracts that from the
     * sold quantity. For example, 5 sold with refunds of 2 and then 1 leaves 2. Without refund
     * history, the full quantity is refundable.
     */
    private double getRefundableQuantity(ReceiptItem item) {
        if (receipt.refunds == null) {
            return item.quantity;
        }

        double refundedQuantity = 0;
        for (Refund refund : receipt.refunds) {
            for (ReceiptItem refundedItem : refund.items) {
                if (TextUtils.equals(PosHelper.buildItemKey(refundedItem),
                        PosHelper.buildItemKey(item))) {

                    refundedQuantity += refundedItem.quantity;
                }
            }
        }

        return item.quantity - refundedQuantity;
    }

    /**
     * Returns the quantity currently selected for this item in refundAmounts, or 0 when it has no
     * entry.
     */
    private double getRefundedAmount(ReceiptItem item) {
        Double refundedAmount = refundAmounts.get(PosHelper.buildItemKey(item));

        return refundedAmount == null ? 0 : refundedAmount;
    }

    private void updateRefundTotal() {
        List<ReceiptItem> items = new ArrayList<>();

        // Walking receipt.items keeps the refund items in receipt order and skips quantities of
        // zero or below.
        for (ReceiptItem item : receipt.items) {
            Double refundedQuantity = refundAmounts.get(PosHelper.buildItemKey(item));
            if (refundedQuantity != null && refundedQuantity > 0) {
                // A new ReceiptItem built from the sold item carries the selected quantity; for
                // example, 3 sold with 1 selected gives an item with quantity 1.
                ReceiptItem clonedItem = new ReceiptItem(item);
                clonedItem.quantity = refundedQuantity;

                items.add(clonedItem);
            }
        }

        refundReceipt.items = items.toArray(new ReceiptItem[0]);

        refundButtonText.setText(getString(R.string.refund)
                + " ("
                + PosHelper.formatPrice(refundReceipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS))
                + ")");
    }

    private void onAddAllClicked(View view) {
        addAllItems();
    }

    private void onRemoveAllClicked(View view) {
        removeAllItems();
    }

    private void onRefundClicked(View view) {
        proceedToComplete();
    }

    private void proceedToComplete() {

        boolean selectedItem = false;
        // At least one positive quantity is required; a map that is empty or holds only zeros
        // shows a toast instead.
        for (Double quantity : refundAmounts.values()) {
            if (quantity > 0) {
                selectedItem = true;
                break;
            }
        }

        if (!selectedItem) {
            Toast.makeText(this,
                    getString(R.string.select_refund_items),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // refundReceipt already reflects the latest selection, because every change to
        // refundAmounts calls updateRefundTotal.
        startActivityForResult(CompleteRefundActivity.createIntent(this, refundReceipt),
                ACTIVITY_REQ_COMPLETE_REFUND);
    }

    private void addAllItems() {
        int cardCount = itemCardsView.getCardCount();

        // The map is cleared first and then refilled with every card's full refundable quantity,
        // which may be 0 for items already refunded in full.
        refundAmounts.clear();

        for (int index = 0; index < cardCount; index++) {
            RefundItemCard itemCard = (RefundItemCard) itemCardsView.getCard(index);
            ReceiptItem item = itemCard.getItem();

            double refundableQuantity = getRefundableQuantity(item);
            itemCard.setQuantity(refundableQuantity);

            refundAmounts.put(PosHelper.buildItemKey(item), refundableQuantity);
        }

        updateRefundTotal();
    }

    private void removeAllItems() {
        int cardCount = itemCardsView.getCardCount();

        // An empty map means every item reads as 0 selected, so the total drops to zero.
        refundAmounts.clear();

        for (int index = 0; index < cardCount; index++) {
            RefundItemCard itemCard = (RefundItemCard) itemCardsView.getCard(index);
            itemCard.setQuantity(0);
        }

        updateRefundTotal();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == ACTIVITY_REQ_COMPLETE_REFUND) {
            if (resultCode == RESULT_OK) {
                // CompleteRefundActivity reports whether customer inventory is credited; a missing
                // extra means false.
                boolean creditCustomerInventory = data.getBooleanExtra("CREDIT_INVENTORY", false);

                performRefund(creditCustomerInventory);
            }

        } else if (requestCode == ACTIVITY_REQ_CHECK_PRIVILEGE) {
            if (resultCode == RESULT_OK) {
                permissionElevated = true;

            } else {
                // A failed or cancelled elevation closes the refund screen.
                finish();
            }
        }

        // The superclass receives every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void performRefund(boolean creditCustomerInventory) {
        refundProgressDialog = PosHelper.showProgressDialog(this,
                getString(R.string.loading), getString(R.string.please_wait), true);

        Refund refund = new Refund();
        // The same timestamp is stamped on the refund record and on refundReceipt, so both
        // describe one event.
        refund.timestamp = System.currentTimeMillis();
        refund.items = refundReceipt.items;

        refundReceipt.refundTimestamp = refund.timestamp;
        refundReceipt.refundUser = ApplicationEx.getUserName();

        // The backend refunds the receipt identified by refNumber. Its callback supplies either an
        // error description or the resulting receipt.
        BackendApi.getInstance().refundReceipt(receipt.refNumber, refund, creditCustomerInventory,
                (errorDescription, resultReceipt) -> onRefundCompleted(
                        (String) errorDescription,
                        (Receipt) resultReceipt
                )
        );
    }

    private void onRefundCompleted(String errorDescription, Receipt refundedReceipt) {
        dismissRefundDialog();

        // A non-empty error keeps the screen open with the selection intact, so the refund can be
        // retried.
        if (!TextUtils.isEmpty(errorDescription)) {
            logger.warn("Refund failed. reason: {}, receipt:\n{}",
                    errorDescription,
                    receipt.toFormattedJsonString());

            Toast.makeText(this, errorDescription, Toast.LENGTH_SHORT).show();
        } else {
            logger.info("Receipt refund successful. receipt: {}", refundedReceipt.clientRef);

            // RefundCompleteActivity shows the local refundReceipt, while the caller receives the
            // receipt returned by the backend.
            startActivity(RefundCompleteActivity.createIntent(this, refundReceipt));

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_RECEIPT, refundedReceipt);

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void dismissGatheringDialog() {
        if (gatheringDialog != null) {
            PosHelper.dismissDialogSafely(gatheringDialog);
            gatheringDialog = null;
        }
    }

    private void dismissRefundDialog() {
        if (refundProgressDialog != null) {
            PosHelper.dismissDialogSafely(refundProgressDialog);
            refundProgressDialog = null;
        }
    }

    /**
     * When the privilege is missing, elevation is requested, and its answer arrives under
     * ACTIVITY_REQ_CHECK_PRIVILEGE.
     */
    private void onPermissionChecked(Boolean permissionGranted) {
        dismissGatheringDialog();

        if (!permissionGranted) {
            startActivityForResult(
                    PermissionElevationActivity.createIntent(this, "Refund", "Refund receipt. Receipt: " + receipt.clientRef, null),
                    ACTIVITY_REQ_CHECK_PRIVILEGE);
        }
    }
}
