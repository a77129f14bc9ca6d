/*
 * Holds the refund quantity for one receipt item and shows it with add and remove buttons. Views
 * are found and wired in createView. updateViews then redraws the available quantity, the refund
 * quantity and the enabled state of both buttons from maxQuantity and quantity. Every button press
 * changes quantity, redraws and reports the new value to the QuantityListener. setQuantity lets
 * the owner push a value in without notifying the listener.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import static app.util.PosHelper.formatDecimal;
import static app.util.PosHelper.formatPrice;

/**
 * Lets the user choose how much of one receipt item to refund. Add and remove keep the quantity
 * between 0 and maxQuantity.
 */
public class RefundItemCard implements AbstractCard {

    /**
     * Called after every add or remove press with the new quantity.
     */
    public interface QuantityListener {
        void onQuantityChanged(RefundItemCard card, double quantity);
    }

    protected ReceiptItem item;
    protected View cardView;

    protected TextView availableQuantityText;
    protected View addButton;
    protected View removeButton;
    protected TextView refundQuantityText;

    /**
     * Called without a null check on each press, so it must not be null.
     */
    protected QuantityListener listener;

    /**
     * maxQuantity is the upper bound for add, and quantity is the amount currently chosen to
     * refund. Their difference is shown as the available quantity.
     */
    protected double maxQuantity;
    protected double quantity;
    protected Receipt receipt;

    public RefundItemCard(ReceiptItem item, Receipt receipt, double maxQuantity, double quantity, QuantityListener listener) {
        this.item = item;
        this.receipt = receipt;
        this.maxQuantity = maxQuantity;
        this.quantity = quantity;
        this.listener = listener;
    }

    private View createView(ViewGroup parent, View convertView) {
        // A recycled view is rebound and the view fields are reassigned, so button clicks and
        // updates go to the most recently bound view.
        View result = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.card_refund_item, parent, false);

        TextView itemNameText = (TextView) result.findViewById(R.id.itemNameText);
        TextView additionsTextView = (TextView) result.findViewById(R.id.additionsTextView);
        TextView itemPriceText = (TextView) result.findViewById(R.id.itemPriceText);
        availableQuantityText = (TextView) result.findViewById(R.id.availableQuantityText);
        refundQuantityText = (TextView) result.findViewById(R.id.refundQuantityText);

        itemNameText.setText(item.itemDisplayName);

        String additionsString = item.getAdditionsString();

        // The additions line is hidden when the item has no additions, so a recycled view never
        // shows another item's additions.
        if (!TextUtils.isEmpty(additionsString)) {
            additionsTextView.setText(additionsString);
            additionsTextView.setVisibility(View.VISIBLE);
        } else {
            additionsTextView.setVisibility(View.GONE);
        }

        itemPriceText.setText(formatPrice(item.itemPrice));

        addButton = result.findViewById(R.id.addButton);
        removeButton = result.findViewById(R.id.removeButton);

        addButton.setOnClickListener(this::onAddClicked);
        removeButton.setOnClickListener(this::onRemoveClicked);

        // Called last, once the buttons are set, so the guard in updateViews lets it draw.
        updateViews();

        return result;
    }

    private void onAddClicked(View v) {
        increment();
    }

    private void onRemoveClicked(View v) {
        decrement();
    }

    private void increment() {
        // The step is 1, or less when fewer than 1 remains available. With maxQuantity 2.5 and
        // quantity 2, add leads to quantity 2.5 with available 0.
        quantity = Math.min(quantity + 1, maxQuantity);
        updateViews();
        listener.onQuantityChanged(this, quantity);
    }

    /**
     * Steps down by 1 and stops at 0, so quantity 0.5 becomes 0.
     */
    private void decrement() {
        quantity = Math.max(quantity - 1, 0);
        updateViews();
        listener.onQuantityChanged(this, quantity);
    }

    private void updateViews() {
        // The buttons are only set in createView. Calls made through setQuantity before getView
        // just store the value, and it is shown once the view is built.
        if (addButton == null) return;

        double availableQuantity = maxQuantity - quantity;
        availableQuantityText.setText(formatDecimal(availableQuantity));
        refundQuantityText.setText(formatDecimal(quantity));

        // Disabling add at zero available and remove at zero quantity stops presses that would not
        // change the value.
        addButton.setEnabled(availableQuantity > 0);
        removeButton.setEnabled(quantity > 0);
    }

    public ReceiptItem getItem() {
        return item;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        cardView = createView(parent, convertView);
        return cardView;
    }

    /**
     * Stores the value as given without clamping and without calling the listener, so the owner
     * must stay within 0 to maxQuantity itself.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
        updateViews();
    }
}
