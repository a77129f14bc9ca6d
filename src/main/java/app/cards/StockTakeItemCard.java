/*
 * Renders one counted line of a stock take and forwards quantity changes and removals to a
 * listener. getView obtains the view through createView, stores it, then calls bindData to fill
 * it. bindData does nothing before the first getView and can be called later to redraw the same
 * view. The options button opens a popup menu whose choices reach the listener; removal asks for
 * confirmation first.
 */
package app.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.StockTakeItem;

public class StockTakeItemCard implements AbstractCard {

    protected StockTakeItem stockTakeItem;

    /**
     * May be null; the options button is then hidden, so no menu action can be chosen.
     */
    protected StockTakeItemCardListener listener;

    protected View cardView;


    public StockTakeItemCard(StockTakeItem stockTakeItem, StockTakeItemCardListener listener) {
        this.stockTakeItem = stockTakeItem;
        this.listener = listener;
    }

    /**
     * Only inflates or reuses the view; filling it is left to bindData, so data can be redrawn
     * without inflating again.
     */
    private View createView(ViewGroup parent, View convertView) {
        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.card_stock_take_item, parent, false);
        }

        return convertView;
    }

    /**
     * Called by the dialog's yes button; with no listener, confirming has no effect.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRemoveRequested(this);
        }
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.actionSetQuantity:
                setQuantity();
                return true;
            case R.id.actionRemove:
                confirmRemove();
                return true;
            default:
                return false;
        }
    }

    /**
     * The dialog takes its context from the view stored by getView, so getView must have run
     * first.
     */
    private void confirmRemove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentView().getContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_remove_item)
                .setMessage(R.string.confirm_remove_question)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> StockTakeItemCard.this.onRemoveConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null);

        PosHelper.showBuilderDialogSafely(builder);
    }

    private void setQuantity() {
        if (listener != null) {
            listener.onSetQuantityRequested(this);
        }
    }

    private void showMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.stock_take_item_menu, popupMenu.getMenu());

        // The click handler is attached only when the popup was actually shown.
        if (PosHelper.showPopupSafely(popupMenu))
            popupMenu.setOnMenuItemClickListener(menuItem -> StockTakeItemCard.this.onMenuItemSelected(menuItem));
    }


    //region Getters & Setters
    public StockTakeItem getStockTakeItem() {
        return stockTakeItem;
    }
    //endregion

    //region AbstractCard implementation
    @Override
    public View getCurrentView() {
        return this.cardView;
    }

    @Override
    public View getView(ViewGroup parent, View view) {
        // cardView must be assigned before bindData, which reads it.
        cardView = createView(parent, view);
        bindData();

        View moreOptionsButton = cardView.findViewById(R.id.moreOptionsButton);
        moreOptionsButton.setOnClickListener(v -> showMenu(v));

        // The handler is set even without a listener, but the button is then hidden.
        moreOptionsButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);

        return cardView;
    }
    //endregion

    public void bindData() {
        if (cardView != null) {
            TextView itemNameText = (TextView) cardView.findViewById(R.id.itemNameText);
            TextView currentQuantityText = (TextView) cardView.findViewById(R.id.currentQuantityText);
            TextView varianceText = (TextView) cardView.findViewById(R.id.varianceText);
            TextView newQuantityText = (TextView) cardView.findViewById(R.id.newQuantityText);

            // The name comes first from the catalogue item found by itemName, then from the stored
            // display name, then from the raw item name. A missing catalogue item therefore still
            // gets a label.
            Item item = ApplicationEx.getDatabase().getItem(stockTakeItem.itemName);
            String itemDisplayName = item != null ? item.displayName : (this.stockTakeItem.itemDisplayName != null ? this.stockTakeItem.itemDisplayName : this.stockTakeItem.itemName);
            itemNameText.setText(itemDisplayName);
            currentQuantityText.setText(PosHelper.formatDecimal(this.stockTakeItem.currentQuantity));

            // Variance is the new quantity minus the current one: current 10 and new 7 gives -3 in
            // red, while zero or a gain is green. valueVariance is shown as stored, not
            // recomputed.
            double quantityVariance = this.stockTakeItem.newQuantity - this.stockTakeItem.currentQuantity;
            varianceText.setText(PosHelper.formatDecimal(quantityVariance) + " (" + PosHelper.formatPrice(this.stockTakeItem.valueVariance) + ")");

            varianceText.setTextColor(cardView.getContext().getResources().getColor(quantityVariance >= 0 ? R.color.green : R.color.red));

            newQuantityText.setText(PosHelper.formatDecimal(this.stockTakeItem.newQuantity));
        }
    }


    //region Listener interfaces
    public  interface StockTakeItemCardListener {
        void onRemoveRequested(StockTakeItemCard source);
        void onSetQuantityRequested(StockTakeItemCard source);
    }
    //endregion
}
