/*
 * Shows one item being returned, with name, quantity, unit price, net total and a checkbox for
 * whether inventory is credited, and passes edits to a ReturnItemListener. setupView fills a new
 * or recycled row, caches its child views in fields and wires the controls. bindItem copies the
 * item into those fields, and setItem calls it too. Set quantity, set price and remove reach the
 * listener with this card, remove only after a confirmation dialog, while the checkbox writes
 * straight into the item. With a null listener the checkbox is disabled and the row opens no menu.
 */
package app.cards;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.PosHelper;

import com.daimajia.swipe.SwipeLayout;
import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.ReturnItem;

public class ReturnItemCard implements AbstractCard {
    protected ReturnItem item;
    protected View cardView;

    protected TextView itemNameText;
    protected TextView quantityText;
    protected TextView priceText;
    protected TextView totalText;
    protected View setQuantityButton;
    protected View deleteButton;
    protected LinearLayout container;
    protected CheckBox creditCheckbox;

    /**
     * May be null; every callback path checks it before use.
     */
    protected ReturnItemListener listener;

    public ReturnItemCard(ReturnItem item, ReturnItemListener listener) {
        this.item = item;
        this.listener = listener;
    }

    private View setupView(ViewGroup parent, View convertView) {
        // Replaces a recycled view that lacks itemNameText, since it came from another layout.
        if (convertView == null || (convertView != null && convertView.findViewById(R.id.itemNameText) == null))
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_return_item, parent, false);

        // Swiping is turned on only when the root is a SwipeLayout, so layouts without one work
        // too.
        if (convertView instanceof SwipeLayout)
            ((SwipeLayout) convertView).setSwipeEnabled(true);

        container = (LinearLayout) convertView.findViewById(R.id.container);
        itemNameText = (TextView) convertView.findViewById(R.id.itemNameText);
        quantityText = (TextView) convertView.findViewById(R.id.quantityText);
        priceText = (TextView) convertView.findViewById(R.id.itemPriceText);
        totalText = (TextView) convertView.findViewById(R.id.totalAmountText);
        setQuantityButton = convertView.findViewById(R.id.setQuantityButton);
        deleteButton = convertView.findViewById(R.id.deleteButton);
        creditCheckbox = (CheckBox) convertView.findViewById(R.id.creditInventoryCheckbox);

        // Must come after the lookups, because bindItem skips all binding while itemNameText is
        // null.
        bindItem();

        setQuantityButton.setOnClickListener(this::onSetQuantityClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        // A click listener, not a checked-change one: bindItem's setChecked must not write back.
        creditCheckbox.setOnClickListener(v -> item.creditInventory = creditCheckbox.isChecked());

        // The row opens the popup menu only when a listener can receive the chosen action.
        if (listener != null)
            convertView.findViewById(R.id.frameLayout).setOnClickListener(this::onCardClick);

        return convertView;
    }

    private void onSetQuantityClick(View view) {
        requestSetQuantity();
    }

    private void onDeleteClick(View view) {
        confirmRemove();
    }

    /**
     * Runs only on the positive button; the dialog and button arguments are not used.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onRemove(this);
    }

    /**
     * Returns true for the three handled ids so the popup treats the click as consumed; other ids
     * return false.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSetPrice:
                requestSetPrice();
                return true;
            case R.id.actionSetQuantity:
                requestSetQuantity();
                return true;
            case R.id.actionRemove:
                confirmRemove();
                return true;
        }

        return false;
    }

    private void confirmRemove() {
        // The dialog takes its context from getCurrentView, which getView sets before any of this
        // card's click handlers can run.
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(getCurrentView().getContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_remove_item)
                .setMessage(R.string.confirm_remove_question)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.yes, this::onRemoveConfirmed)
                .setNegativeButton(android.R.string.no, null));
    }

    private void requestSetPrice() {
        if (listener != null)
            listener.onSetPrice(this);
    }

    private void requestSetQuantity() {
        if (listener != null)
            listener.onSetQuantity(this);
    }

    private void onCardClick(View view) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.return_item_menu, popupMenu.getMenu());

        // The item listener is attached only when showPopupSafely reports true.
        if (PosHelper.showPopupSafely(popupMenu))
            popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    /**
     * Does nothing before the view exists, since quantityText is still null.
     */
    public void animateQuantity() {
        if (quantityText != null)
            quantityText.startAnimation(AnimationUtils.loadAnimation(quantityText.getContext(), R.anim.grow_and_shirnk));
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        return cardView = setupView(parent, convertView);
    }

    public ReturnItem getItem() {
        return item;
    }

    public void setItem(ReturnItem item) {
        this.item = item;
        bindItem();
    }

    public void bindItem() {
        // Checking itemNameText covers all cached views: null means setupView has not run, so
        // setItem before getView only stores the item.
        if (itemNameText != null) {
            itemNameText.setText(item.itemDisplayName);
            quantityText.setText("X " + PosHelper.formatDecimal(item.quantity));
            priceText.setText(PosHelper.formatPrice(item.itemPrice));
            totalText.setText(PosHelper.formatPrice(item.getNetAmount()));
            // Hidden when the quantity equals 1.0 by doublesEqual, so a single item shows no
            // multiplier, while 2.5 shows "X " followed by the formatted decimal.
            quantityText.setVisibility(PosHelper.doublesEqual(item.quantity, 1.0) ? View.GONE : View.VISIBLE);
            creditCheckbox.setChecked(item.creditInventory);
            // The inventory flag can be changed only when a listener exists.
            creditCheckbox.setEnabled(listener != null);
        }
    }

    public interface ReturnItemListener {
        void onRemove(ReturnItemCard returnItemCard);
        void onSetQuantity(ReturnItemCard returnItemCard);
        void onSetPrice(ReturnItemCard returnItemCard);
    }
}
