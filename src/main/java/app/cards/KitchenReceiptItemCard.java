/*
 * Builds the kitchen view of one receipt line: its display name, its quantity, any additions, and
 * the item's image or color. The item is looked up by the line's item name through ItemLookup.
 * When no item is found, no image load or color is applied and the layout's default circle stays.
 * Each getView inflates a fresh view and stores it for getCurrentView.
 */
package app.cards;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import p.ItemImageUrls;
import app.util.PosHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.ReceiptItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KitchenReceiptItemCard implements AbstractCard {
    private static final Logger log = LoggerFactory.getLogger(KitchenReceiptItemCard.class);
    protected ReceiptItem receiptItem;
    protected ItemLookup itemLookup;
    protected View currentView;

    public KitchenReceiptItemCard(ReceiptItem receiptItem, ItemLookup itemLookup) {
        this.receiptItem = receiptItem;
        this.itemLookup = itemLookup;
    }

    /**
     * Ignores any recycled view and inflates a new one each time, so nothing from a previous line
     * needs resetting.
     */
    protected View bindView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(com.flexi.pos.steward.R.layout.card_kitchen_receipt_item, parent, false);
        TextView itemNameText = (TextView) view.findViewById(com.flexi.pos.steward.R.id.itemNameText);
        TextView quantityText = (TextView) view.findViewById(com.flexi.pos.steward.R.id.quantityText);
        TextView additionsTextView = (TextView) view.findViewById(com.flexi.pos.steward.R.id.additionsTextView);
        ImageView itemImageView = (ImageView) view.findViewById(com.flexi.pos.steward.R.id.itemImageView);
        View colorCircle = view.findViewById(com.flexi.pos.steward.R.id.itemColorCircle);

        // May return null when no item matches the name.
        Item item = itemLookup.findItem(receiptItem.itemName);
        if(item != null) {
            // Keyed on updatedTime, so an updated item's image is fetched again rather than read
            // from the old cache entry.
            Glide.with(parent.getContext())
                    .load(ItemImageUrls.forItem(item))
                    .signature(new ObjectKey(item.updatedTime))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Swaps the circle for the image only once it has loaded; returning
                            // false still lets Glide display it.
                            colorCircle.setVisibility(View.GONE);
                            itemImageView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(itemImageView);

            // An empty color keeps the layout's default circle; an invalid code is caught and
            // logged.
            if (!TextUtils.isEmpty(item.color)) {
                try {
                    colorCircle.getBackground().setColorFilter(Color.parseColor(item.color), PorterDuff.Mode.SRC);
                } catch (Exception ex) {
                    log.warn("Unable to set color " + item.color + ". item: " + item.name + ". Error: " + ex.getLocalizedMessage(), ex);
                }
            }
        }

        itemNameText.setText(receiptItem.itemDisplayName);
        // The formatted quantity gets an "X " prefix, so quantity 2 becomes "X " followed by
        // PosHelper's rendering of 2.
        quantityText.setText("X " + PosHelper.formatDecimal(receiptItem.quantity));
        additionsTextView.setText(receiptItem.getAdditionsString());

        // The text is read back from the view and trimmed, so additions made only of spaces hide
        // the line just as empty ones do.
        String additionsText = additionsTextView.getText().toString();
        boolean hasAdditions = !additionsText.trim().isEmpty();
        additionsTextView.setVisibility(hasAdditions ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        currentView = bindView(viewGroup);
        return currentView;
    }

    public interface ItemLookup {
        Item findItem(String itemName);
    }
}
