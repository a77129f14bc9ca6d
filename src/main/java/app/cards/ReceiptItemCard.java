/*
 * Renders one line of an order receipt, with swipe-revealed buttons and a popup menu. bindView
 * inflates or reuses the layout, caches its child views in fields, fills them through refresh and
 * wires the buttons. As a result, refresh, applyHighlight and playGrowAnimation act on the last
 * view bound and do nothing before the first bind. Quantity, price, discount, additions and
 * removal requests go to the listener with the card as source, and removal is confirmed in a
 * dialog first. Customer users see no price or discount controls.
 */
package app.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.PosHelper;

import com.daimajia.swipe.SwipeLayout;
import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.ReceiptItem;

public class ReceiptItemCard implements AbstractCard {

    protected ReceiptItem receiptItem;

    protected ReceiptItemCardListener listener;

    /**
     * Kept apart from the view so that each later bind applies the current value to a new or
     * recycled layout.
     */
    protected boolean swipeEnabled;

    /**
     * When true, the margin line stays hidden and the name keeps the layout's own text size
     * instead of the length-based size.
     */
    protected boolean readOnly;

    /**
     * Set through setHighlighted and drawn by applyHighlight as a tinted background plus the void
     * label.
     */
    protected boolean highlighted = false;

    /**
     * These view references are reassigned on every bind and stay null until getView first runs;
     * refresh and applyHighlight check for that.
     */
    protected View cardView;
    protected TextView voidText;
    protected TextView nameText;
    protected TextView giftCardCodeText;
    protected TextView quantityText;
    protected TextView priceText;
    protected TextView totalText;
    protected TextView marginText;
    protected TextView discountText;
    protected TextView promotionalDiscountText;
    protected TextView additionsText;
    protected TextView mealCourseText;
    protected View setQuantityButton;
    protected View setPriceButton;
    protected View discountButton;
    protected View deleteButton;
    protected LinearLayout container;

    public ReceiptItemCard(ReceiptItem receiptItem, ReceiptItemCardListener listener, boolean readOnly) {
        this.receiptItem = receiptItem;
        this.listener = listener;
        // Swiping starts enabled only when a listener exists. setSwipeEnabled can change this
        // later.
        this.swipeEnabled = listener != null;
        this.readOnly = readOnly;
    }

    private View bindView(ViewGroup parent, View convertView) {
        // A convertView without marginText is treated as a different layout and replaced with a
        // fresh inflation, so lookups below do not run against a view from another card type.
        boolean newViewRequired = (convertView == null) || (convertView.findViewById(R.id.marginText) == null);
        if (newViewRequired) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.card_receipt_item, parent, false);
        }

        // The swipe flag is applied only when the root is a SwipeLayout; other roots ignore it.
        if (convertView instanceof SwipeLayout)
            ((SwipeLayout) convertView).setSwipeEnabled(swipeEnabled);

        container = (LinearLayout) convertView.findViewById(R.id.container);
        voidText = (TextView) convertView.findViewById(R.id.voidText);
        nameText = (TextView) convertView.findViewById(R.id.itemNameText);
        giftCardCodeText = (TextView) convertView.findViewById(R.id.giftCardCodeText);
        quantityText = (TextView) convertView.findViewById(R.id.quantityText);
        priceText = (TextView) convertView.findViewById(R.id.itemPriceText);
        totalText = (TextView) convertView.findViewById(R.id.totalAmountText);
        marginText = (TextView) convertView.findViewById(R.id.marginText);
        discountText = (TextView) convertView.findViewById(R.id. discountTextView);
        promotionalDiscountText = (TextView) convertView.findViewById(R.id.promotionalDiscountTextView);
        additionsText = (TextView) convertView.findViewById(R.id.additionsTextView);
        mealCourseText = (TextView) convertView.findViewById(R.id.mealCourseTextView);

        setQuantityButton = convertView.findViewById(R.id.setQuantityButton);
        setPriceButton = convertView.findViewById(R.id.setPriceButton);
        discountButton = convertView.findViewById(R.id.discountButton);
        deleteButton = convertView.findViewById(R.id.deleteButton);

        // refresh reads the fields assigned just above, so it must run after these lookups.
        refresh();

        // Handlers are replaced on every bind, so a recycled view calls back into this card and
        // not the card it last showed.
        setQuantityButton.setOnClickListener(view -> onSetQuantityClicked(view));
        setPriceButton.setOnClickListener(view -> ReceiptItemCard.this.onSetPriceClicked(view));
        discountButton.setOnClickListener(view -> onDiscountClicked(view));
        deleteButton.setOnClickListener(view -> onDeleteClicked(view));

        // Customer users lose the price and discount buttons; showMenu hides the matching menu
        // entries for them too.
        if (ApplicationEx.isCustomerUser()) {
            setPriceButton.setVisibility(View.GONE);
            discountButton.setVisibility(View.GONE);
        }

        View itemFrameLayout = convertView.findViewById(R.id.frameLayout);
        // Without a listener the frame's click handler is cleared, so a recycled view keeps none
        // from its previous card. With one, a tap opens the popup menu.
        if (listener != null) {
            itemFrameLayout.setOnClickListener(view -> ReceiptItemCard.this.onItemClicked(view));
        } else {
            itemFrameLayout.setOnClickListener(null);
        }

        return convertView;
    }

    private void onSetQuantityClicked(View view) {
        setQuantity();
    }

    private void onSetPriceClicked(View view) {
        setPrice();
    }

    private void onDiscountClicked(View view) {
        addDiscount();
    }

    private void onDeleteClicked(View view) {
        confirmRemove();
    }

    private void onItemClicked(View view) {
        // The menu is anchored on the name text, not on the tapped frame.
        showMenu(nameText);
    }

    /**
     * Called by the dialog's yes button; with no listener, confirming has no effect.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRemoveRequested(this);
        }
    }

    /**
     * Returns true for the handled menu IDs so the popup treats the click as consumed; any other
     * ID returns false.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.actionSetQuantity:
                setQuantity();
                return true;
            case R.id.actionSetPrice:
                setPrice();
                return true;
            case R.id.actionAddDiscount:
                addDiscount();
                return true;
            case R.id.actionRemove:
                confirmRemove();
                return true;
            case R.id.actionChangeAdditions:
                changeAdditions();
                return true;
            default:
                return false;
        }
    }

    private void changeAdditions() {
        if (listener != null) {
            listener.onChangeAdditions(this);
        }
    }

    private void addDiscount() {
        if (listener != null) {
            listener.onAddDiscount(this);
        }
    }

    /**
     * Takes its context from the current view, so it depends on getView having run;
     * PosHelper.showBuilderDialogSafely shows the dialog.
     */
    private void confirmRemove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getCurrentView().getContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_remove_item)
                .setMessage(R.string.confirm_remove_question)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> ReceiptItemCard.this.onRemoveConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null);

        PosHelper.showBuilderDialogSafely(builder);
    }

    private void setPrice() {
        if (listener != null) {
            listener.onSetPriceRequested(this);
        }
    }

    private void setQuantity() {
        if (listener != null) {
            listener.onSetQuantityRequested(this);
        }
    }

    /**
     * Menu entries are adjusted and the click handler attached only when PosHelper.showPopupSafely
     * reports success. The null checks cover a menu resource that lacks these entries.
     */
    private void showMenu(View anchorView)  {
        PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.receipt_item_menu, popupMenu.getMenu());

        if (PosHelper.showPopupSafely(popupMenu)) {
            if (ApplicationEx.isCustomerUser()) {
                MenuItem setPriceMenuItem = popupMenu.getMenu().findItem(R.id.actionSetPrice);
                MenuItem addDiscountMenuItem = popupMenu.getMenu().findItem(R.id.actionAddDiscount);

                if (setPriceMenuItem != null) {
                    setPriceMenuItem.setVisible(false);
                }

                if (addDiscountMenuItem != null) {
                    addDiscountMenuItem.setVisible(false);
                }
            }

            popupMenu.setOnMenuItemClickListener(menuItem -> ReceiptItemCard.this.onMenuItemSelected(menuItem));
        }
    }

    /**
     * Copies receiptItem into the cached views. Before the first bind only applyHighlight runs,
     * and it does nothing then. setReceiptItem calls this so a replaced item shows at once.
     */
    public void refresh() {
        if (nameText != null) {
            nameText.setText(receiptItem.itemDisplayName);
            quantityText.setText("X " + PosHelper.formatDecimal(receiptItem.quantity));
            priceText.setText(PosHelper.formatPrice(receiptItem.itemPrice));

            double netAmount = receiptItem.getNetAmount();
            totalText.setText(PosHelper.formatPrice(netAmount));

            this.additionsText.setText(receiptItem.getAdditionsString());
            this.mealCourseText.setText(receiptItem.mealCourse == null ? "" : receiptItem.mealCourse);
            // Both discount lines are always built, then shown only when the matching amount is
            // above zero. A percentage gets a percent sign: if getDiscountText gives "10" and
            // isPercentageDiscount is set, the line reads "-10% discount".
            this.discountText.setText("-" + receiptItem.getDiscountText() + (receiptItem.isPercentageDiscount ? "% discount" : " discount"));
            this.promotionalDiscountText.setText("-" + receiptItem.getPromotionalDiscountText() + (receiptItem.isPercentagePromotionalDiscount ? "% discount" : " discount"));

            discountText.setVisibility(receiptItem.discount > 0 ? View.VISIBLE : View.GONE);
            promotionalDiscountText.setVisibility(receiptItem.promotionalDiscount > 0 ? View.VISIBLE : View.GONE);

            // A quantity of 1 is hidden, so only multiples show, as in "X 3". Additions and meal
            // course hide when their text is blank after trimming.
            quantityText.setVisibility(PosHelper.doublesEqual(receiptItem.quantity, 1d) ? View.GONE : View.VISIBLE);
            additionsText.setVisibility(additionsText.getText().toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
            mealCourseText.setVisibility(mealCourseText.getText().toString().trim().isEmpty() ? View.GONE : View.VISIBLE);

            double margin = receiptItem.getMargin();
            // The int cast truncates the percentage toward zero, and a zero net amount leaves it
            // off instead of dividing by zero. For example, a margin of 2.5 on a net of 10 gives "
            // (25%)", and a margin of 1 on 3 gives " (33%)". A zero or negative margin is drawn in
            // red.
            String marginPercentage = netAmount == 0 ? "" : " (" + (int)(100 * margin / netAmount) + "%)";
            marginText.setText(marginText.getResources().getString(R.string.margin) + ": " + PosHelper.formatPrice(margin) + marginPercentage);
            marginText.setTextColor(marginText.getResources().getColor(margin <= 0 ? R.color.red : R.color.text_color));
            marginText.setVisibility(PosHelper.showMarginInOrderEntry() && !readOnly ? View.VISIBLE : View.GONE);


            // Names over 20 characters use the smaller dimension; a 25-character name gets
            // receipt_item_small_text_size. getDimension returns pixels, hence COMPLEX_UNIT_PX.
            int fontSize = receiptItem.itemDisplayName.length() > 20 ? R.dimen.receipt_item_small_text_size : R.dimen.receipt_item_text_size;

            if (!readOnly) {
                Resources resources = nameText.getContext().getResources();
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(fontSize));
            }

            giftCardCodeText.setText(PosHelper.toStringOrEmpty(receiptItem.giftCardCode));
            giftCardCodeText.setVisibility(TextUtils.isEmpty(receiptItem.giftCardCode) ? View.GONE : View.VISIBLE);
        }

        applyHighlight();
    }

    /**
     * Background colour and void label follow the same flag. The container check means
     * setHighlighted before the first bind only stores the flag.
     */
    private void applyHighlight() {
        if (container != null) {
            Context context = container.getContext();
            Resources resources = context.getResources();
            container.setBackgroundColor(resources.getColor(highlighted ? R.color.light_red : android.R.color.background_light));
            voidText.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View getCurrentView() {
        return this.cardView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        cardView = bindView(viewGroup, view);
        return cardView;
    }

    /**
     * Does nothing until a view has been bound.
     */
    public void playGrowAnimation() {
        if (quantityText != null) {
            quantityText.startAnimation(AnimationUtils.loadAnimation(quantityText.getContext(), R.anim.grow_and_shirnk));
        }
    }


    //region Getters & Setters
    public ReceiptItem getReceiptItem() {
        return receiptItem;
    }

    public void setReceiptItem(ReceiptItem receiptItem) {
        this.receiptItem = receiptItem;
        refresh();
    }

    /**
     * Stores the flag for future binds and also applies it at once to the currently shown swipe
     * layout.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        View currentView = getCurrentView();

        if (currentView instanceof SwipeLayout)
            ((SwipeLayout) currentView).setSwipeEnabled(swipeEnabled);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        applyHighlight();
    }
    //endregion

    //region Listener interfaces
    public  interface ReceiptItemCardListener {
        /**
         * Every callback receives the card as source, so the handler can read getReceiptItem and
         * push changes back with setReceiptItem.
         */
        void onRemoveRequested(ReceiptItemCard source);
        void onSetQuantityRequested(ReceiptItemCard source);
        void onSetPriceRequested(ReceiptItemCard source);
        void onAddDiscount(ReceiptItemCard source);
        void onChangeAdditions(ReceiptItemCard source);
    }
    //endregion
}
