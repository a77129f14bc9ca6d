/*
 * Lets the user move chosen quantities of an open receipt's items into a new receipt, then saves
 * both receipts. Each item card reports quantity changes through onQuantityChanged into
 * splitQuantities, keyed by PosHelper.buildItemKey, and refreshSplitView rebuilds splitReceipt's
 * items from that map. Tapping split checks that something is chosen and that the original keeps
 * at least one item, then opens ReceiptAdditionalDetailsActivity. Its result drives finishSplit,
 * which derives the remaining receipt, links both receipts through splitParent, saves them and
 * uploads pending receipts. The upload callback returns the split receipt to the caller and closes
 * the screen.
 */
package com.alrirel.pos.ui;

import app.cards.RefundItemCard;
import app.util.DebouncedClickListener;
import app.util.PosHelper;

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

import com.flexi.pos.steward.R;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.Refund;

import receipt.pricing.AmountCalculator;
import receipt.upload.ReceiptUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderSplitActivity extends AppCompatActivity implements RefundItemCard.QuantityListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderSplitActivity.class);

    /**
     * Request code that onActivityResult matches to the details screen opened from onSplitClicked.
     */
    private static final int REQUEST_RECEIPT_DETAILS = 1;

    /**
     * Receipt passed in under "RECEIPT"; the split and remaining receipts are both built from
     * copies of it.
     */
    private Receipt originalReceipt;
    /**
     * Receipt being built: a copy of the original with its own clientRef and no payments, prints
     * or refunds, whose items are replaced on every refreshSplitView.
     */
    private Receipt splitReceipt;

    /**
     * Quantity chosen for the split per item key, stored as Double; an absent key means zero. It
     * survives activity recreation through the "REFUND_AMOUNTS" state entry.
     */
    private HashMap splitQuantities = new HashMap();

    private CardsView cardsView;
    private TextView splitButtonText;

    /**
     * Set only while the upload started by finishSplit runs, and cleared by dismissProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * The receipt goes in as the "RECEIPT" extra that onCreate reads; without it onCreate finishes
     * the activity at once.
     */
    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, OrderSplitActivity.class);
        intent.putExtra("RECEIPT", receipt);

        return intent;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Quantity already chosen for this item, or 0 when the map has no entry; used to set each
     * card's starting amount.
     */
    private double getAssignedAmount(ReceiptItem item) {
        Double amount = (Double) splitQuantities.get(PosHelper.buildItemKey(item));
        return amount == null ? 0 : amount;
    }

    /**
     * Derives what stays on the original receipt after the split: starts from a copy of the
     * original, subtracts each split item's quantity from the item with the same key, and keeps
     * only items left with a positive quantity.
     */
    private Receipt buildRemainingReceipt() {
        Receipt receipt = new Receipt(originalReceipt);

        List receiptItemsList;
        for (ReceiptItem splitItem : splitReceipt.items) {
            for (ReceiptItem remainingItem : receipt.items) {
                if (PosHelper.buildItemKey(splitItem).equals(PosHelper.buildItemKey(remainingItem))) {
                    // Only the first remaining item whose key matches takes the whole split
                    // quantity, because the inner loop breaks after it.
                    remainingItem.quantity -= splitItem.quantity;

                    // Printed quantity that no longer fits in the remaining item moves to the split item
                    splitItem.printedQuantity = Math.max(remainingItem.printedQuantity - remainingItem.quantity, 0);
                    // Example: an item of quantity 5 with 4 printed and 2 split leaves 3; the
                    // split item gets max(4 - 3, 0) = 1 printed and the remaining item keeps
                    // min(3, 4) = 3.
                    remainingItem.printedQuantity = Math.min(remainingItem.quantity, remainingItem.printedQuantity);

                    break;
                }
            }
        }

        // Items moved whole into the split end at quantity 0 and are dropped here, so the
        // remaining receipt holds no zero-quantity lines.
        receiptItemsList = new ArrayList();
        for (ReceiptItem remainingItem : receipt.items)
            if (remainingItem.quantity > 0)
                receiptItemsList.add(remainingItem);

        receipt.items = (ReceiptItem[]) receiptItemsList.toArray(new ReceiptItem[0]);

        return receipt;
    }

    /**
     * Quantity still available to split: the item's quantity minus every refunded quantity with
     * the same key across all refunds. Example: 5 ordered with refunds of 2 and 1 gives 2; with no
     * refunds array the full quantity is returned.
     */
    private double getRemainingQuantity(ReceiptItem item) {
        Refund[] refunds = originalReceipt.refunds;
        if (refunds == null)
            return item.quantity;

        double total = 0;
        for (Refund refund : refunds) {
            for (ReceiptItem refundItem : refund.items)
                if (TextUtils.equals(PosHelper.buildItemKey(refundItem), PosHelper.buildItemKey(item)))
                    total += refundItem.quantity;
        }

        return (item.quantity - total);
    }

    /**
     * Upload callback. It runs the same steps on success and failure, because both receipts were
     * saved in finishSplit before the upload started. The split receipt goes back to the caller
     * under "RECEIPT" with RESULT_OK.
     */
    private void onSplitComplete(Boolean result) {
        dismissProgress();

        if (!result)
            LOGGER.info("Failed to add split orders. Uploaded will be re-attempted when re-connected to backend.");

        LOGGER.info("Order split complete. receipt:\n{}, split receipt:\n{}", originalReceipt.toFormattedJsonString(), splitReceipt.toFormattedJsonString());

        Toast.makeText(this, getString(R.string.order_split_complete), Toast.LENGTH_SHORT).show();

        Intent data = new Intent();
        data.putExtra("RECEIPT", splitReceipt);

        setResult(RESULT_OK, data);
        finish();
    }

    private void onAddAllClicked(View view) {
        addAllItems();
    }

    private void onRemoveAllClicked(View view) {
        removeAllItems();
    }

    /**
     * Moves each card's whole remaining quantity into the split. The map is cleared first, so only
     * the cards now shown keep entries.
     */
    private void addAllItems() {
        int cardCount = cardsView.getCardCount();

        RefundItemCard card;
        ReceiptItem item;
        double quantity;

        splitQuantities.clear();

        for (int i = 0; i < cardCount; i++) {
            card = (RefundItemCard) cardsView.getCard(i);

            item = card.getItem();
            quantity = getRemainingQuantity(item);

            card.setQuantity(quantity);
            splitQuantities.put(PosHelper.buildItemKey(item), quantity);
        }

        refreshSplitView();
    }

    /**
     * Commits the split with the details returned by ReceiptAdditionalDetailsActivity. The
     * remaining receipt is derived again here from the current split items; then both receipts are
     * saved and pending receipts uploaded, and onSplitComplete closes the screen when the upload
     * reports back.
     */
    private void finishSplit(int tableNumber, int roomNumber, String customerName, String tags,
                             String deliveryType, double serviceCharge, String steward) {
        splitReceipt.createdTimestamp = System.currentTimeMillis();
        splitReceipt.openedTimestamp = splitReceipt.createdTimestamp;

        Receipt remainingReceipt = buildRemainingReceipt();

        // Both receipts share one splitParent: the original's existing splitParent if it already
        // came from a split, otherwise the original's clientRef. Repeated splits therefore stay
        // grouped under the same first receipt.
        splitReceipt.splitParent = remainingReceipt.splitParent == null ? String.valueOf(remainingReceipt.clientRef) : remainingReceipt.splitParent;
        remainingReceipt.splitParent = splitReceipt.splitParent;

        splitReceipt.tableNumber = tableNumber;
        splitReceipt.roomNumber = roomNumber;
        splitReceipt.customerName = customerName;

        // The display name is set only when the name matches a stored customer; otherwise the
        // value copied from the original stays.
        Customer customer = ApplicationEx.getDatabase().getCustomer(customerName);
        if (customer != null)
            splitReceipt.customerDisplayName = customer.displayName;

        splitReceipt.tags = tags;
        splitReceipt.deliveryType = deliveryType;
        splitReceipt.serviceCharge = serviceCharge;
        // An empty steward from the details screen falls back to ApplicationEx.getUserName().
        splitReceipt.steward = TextUtils.isEmpty(steward) ? ApplicationEx.getUserName() : steward;

        PosHelper.saveReceiptAndSync(remainingReceipt, false);
        PosHelper.saveReceiptAndSync(splitReceipt, false);

        // The dialog stays up until onSplitComplete or onDestroy dismisses it.
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        ReceiptUploader.uploadPendingReceipts(result -> onSplitComplete((Boolean) result));
    }

    /**
     * Sets every card to 0 and empties the map, so refreshSplitView leaves the split receipt with
     * no items.
     */
    private void removeAllItems() {
        int cardCount = cardsView.getCardCount();

        RefundItemCard card;

        splitQuantities.clear();

        for (int i = 0; i < cardCount; i++) {
            card = (RefundItemCard) cardsView.getCard(i);
            card.setQuantity(0);
        }

        refreshSplitView();
    }

    /**
     * Debounced handler for the split button. reset() is called on each early return in
     * onSplitClicked and whenever the details screen returns.
     */
    private DebouncedClickListener splitListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            onSplitClicked();
        }
    };

    /**
     * Validates before asking for details. At least one chosen quantity must be above 0, and the
     * split must leave the original with at least one item. Example: a receipt with one item of
     * quantity 2, with all 2 chosen, leaves no remaining items and is refused.
     */
    private void onSplitClicked() {
        boolean hasItemsToAdd = false;

        for (Object amount : splitQuantities.values()) {
            if ((Double) amount > 0) {
                hasItemsToAdd = true;

                break;
            }
        }

        if (!hasItemsToAdd) {
            splitListener.reset();

            Toast.makeText(this, getString(R.string.select_split_items), Toast.LENGTH_SHORT).show();

            return;
        }

        Receipt remainingReceipt = buildRemainingReceipt();
        if (remainingReceipt.items.length == 0) {
            splitListener.reset();

            Toast.makeText(this, getString(R.string.original_order_doesnt_have_items), Toast.LENGTH_SHORT).show();

            return;
        }

        // The details screen is prefilled from the split receipt's fields, which start as copies
        // of the original's.
        Intent intent = ReceiptAdditionalDetailsActivity.createIntent(this, null,
                splitReceipt.tableNumber, splitReceipt.roomNumber, splitReceipt.customerName,
                splitReceipt.tags, splitReceipt.deliveryType, splitReceipt.serviceCharge,
                splitReceipt.steward, !PosHelper.allowSavingWithoutTable(), false, true,
                false, getString(R.string.split_oder_details), true);
        startActivityForResult(intent, REQUEST_RECEIPT_DETAILS);
    }

    /**
     * Rebuilds the split items in the original receipt's order from splitQuantities, skipping
     * missing or zero amounts. The button label shows the resulting net amount.
     */
    private void refreshSplitView() {
        List splitItems = new ArrayList();

        Double amount;
        ReceiptItem splitItem;

        for (ReceiptItem originalItem : originalReceipt.items) {
            amount = (Double) splitQuantities.get(PosHelper.buildItemKey(originalItem));
            if ((amount != null) && (amount > 0)) {
                splitItem = new ReceiptItem(originalItem);
                splitItem.quantity = amount;

                splitItems.add(splitItem);
            }
        }

        splitReceipt.items = (ReceiptItem[]) splitItems.toArray(new ReceiptItem[]{});

        // The label shows the split's net amount over all items, formatted by
        // PosHelper.formatPrice.
        splitButtonText.setText(getString(R.string.split) + " (" + PosHelper.formatPrice(splitReceipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)) + ")");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the activity is already gone, the result goes only to super and no split is made.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);

            return;
        }

        switch (requestCode) {
            case REQUEST_RECEIPT_DETAILS:
                // Reset happens for both OK and cancelled results; on cancel the chosen quantities
                // stay, so split can be tapped again.
                splitListener.reset();

                if (resultCode == RESULT_OK) {
                    // Missing extras default to -1 for table and room and to 0 for the service
                    // charge.
                    finishSplit(
                            data.getIntExtra("TABLE_NUMBER", -1),
                            data.getIntExtra("ROOM_NUMBER", -1),
                            data.getStringExtra("CUSTOMER_NAME"),
                            data.getStringExtra("TAGS"),
                            data.getStringExtra("DELIVERY_TYPE"),
                            data.getDoubleExtra("SERVICE_CHARGE", 0),
                            data.getStringExtra("STEWARD"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_order_split);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        originalReceipt = getIntent().getParcelableExtra("RECEIPT");

        if (originalReceipt == null) {
            LOGGER.info("Receipt null. finishing.");

            finish();

            return;
        }

        LOGGER.info("Order split activity created. receipt:\n{}", originalReceipt.toFormattedJsonString());

        // The split starts as a copy of the original, then gets zeroed ref numbers, a new
        // clientRef from the current time, the original's steward or the current user, and no
        // payments, prints or refunds.
        splitReceipt = new Receipt(originalReceipt);
        splitReceipt.refNumber = 0;
        splitReceipt.displayRefNumber = 0;
        splitReceipt.clientRef = String.valueOf(System.currentTimeMillis());
        splitReceipt.steward = TextUtils.isEmpty(originalReceipt.steward) ? ApplicationEx.getUserName() : originalReceipt.steward;
        splitReceipt.payments = null;
        splitReceipt.originalPayments = null;
        splitReceipt.receiptPrints = null;
        splitReceipt.refunds = null;
        // A percentage discount is carried over to the split; a fixed discount amount is set to 0
        // on it.
        if (!originalReceipt.isPercentageDiscount)
            splitReceipt.discount = 0;

        setTitle(getString(R.string.split) + " " + getString(R.string.ongoing_receipt) + " #" + originalReceipt.clientRef);

        // Restored before the cards are created, so getAssignedAmount returns the amounts chosen
        // before recreation.
        if (savedInstanceState != null) {
            splitQuantities = (HashMap) savedInstanceState.getSerializable("REFUND_AMOUNTS");
        }

        cardsView = findViewById(R.id.itemCardsView);

        splitButtonText = findViewById(R.id.splitButtonText);
        findViewById(R.id.addAllButton).setOnClickListener(view -> onAddAllClicked(view));
        findViewById(R.id.removeAllButton).setOnClickListener(view -> onRemoveAllClicked(view));
        findViewById(R.id.splitButton).setOnClickListener(splitListener);

        cardsView.setEmptyLabel(getString(R.string.no_items_in_receipt));
        cardsView.setInstructionLabel("");

        RefundItemCard card;

        // One card per original item, in receipt order, given its remaining quantity and its
        // current chosen amount; each card reports changes back through onQuantityChanged.
        for (ReceiptItem receiptItem : originalReceipt.items) {
            card = new RefundItemCard(receiptItem, originalReceipt, getRemainingQuantity(receiptItem),
                    getAssignedAmount(receiptItem), this);

            cardsView.addCard(card, false);
        }

        // Fills splitReceipt.items and the button label from the restored or empty map.
        refreshSplitView();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so the dialog does not outlive the activity while an
        // upload is still running.
        dismissProgress();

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

        outState.putSerializable("REFUND_AMOUNTS", splitQuantities);
    }

    /**
     * Card callback: records the new amount under the item's key, replacing any earlier entry,
     * then rebuilds the split.
     */
    @Override
    public void onQuantityChanged(RefundItemCard itemCard, double amount) {
        splitQuantities.put(PosHelper.buildItemKey(itemCard.getItem()), amount);

        refreshSplitView();
    }

}
