/*
 * Renders a sellable item tile for a grid. bindView inflates or reuses the item layout, writes the
 * display name into two text views, shows the price only when it is non-zero, and wires the
 * options area to the listener. A colour circle always shows the item's colour; when the item has
 * an image, Glide loads it and hides the circle once the image arrives. getView caches the bound
 * view so getCurrentView returns the last one produced.
 */
package app.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PosHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import p.ItemImageUrls;

public class ItemCard implements AbstractCard {

    private static final Logger log = LoggerFactory.getLogger(ItemCard.class);

    protected Item item;

    /**
     * May be null, in which case the options area gets no click handler.
     */
    protected ItemCard.ItemCardListener listener;

    protected View cardView;

    public ItemCard(Item item, ItemCardListener listener) {
        this.item = item;
        this.listener = listener;
    }

    private View bindView(ViewGroup parent, View convertView) {
        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.card_grid_item, parent, false);
        }

        TextView itemNameText = (TextView) convertView.findViewById(R.id.itemNameText);
        TextView itemNameText2 = (TextView) convertView.findViewById(R.id.itemNameText2);
        TextView itemPriceText = (TextView) convertView.findViewById(R.id.itemPriceText);
        ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
        final View itemColorCircle = convertView.findViewById(R.id.itemColorCircle);

        itemNameText.setText(item.displayName);
        itemNameText2.setText(item.displayName);

        // The wrap preference is read on every bind, so a change shows the next time tiles are
        // bound. Its default of false keeps names on one line, ellipsized at the end.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(convertView.getContext());
        boolean wrapTitleLines = preferences.getBoolean(convertView.getContext().getString(R.string.wrap_item_name_when_long), false);

        itemNameText.setSingleLine(!wrapTitleLines);
        itemNameText.setEllipsize(wrapTitleLines ? null : TextUtils.TruncateAt.END);

        // A zero price hides the text with GONE so the layout reclaims its space. The other branch
        // restores VISIBLE, because a recycled view may have been hidden for an earlier item.
        Double price = item.getPrice(true);
        if (PosHelper.doublesEqual(price, 0d)) {
            itemPriceText.setVisibility(View.GONE);
        } else {
            itemPriceText.setVisibility(View.VISIBLE);
            itemPriceText.setText(PosHelper.formatPrice(price));
        }

        // Cancelling any Glide request tied to this ImageView and dropping its drawable keeps a
        // recycled tile from showing, or later receiving, the previous item's image. The circle is
        // made visible again because an earlier successful load may have hidden it.
        Glide.with(parent.getContext()).clear(itemImageView);
        itemImageView.setImageDrawable(null);
        itemColorCircle.setVisibility(View.VISIBLE);

        View moreClickLayout = convertView.findViewById(R.id.moreClickLayout);

        moreClickLayout.setOnClickListener(listener == null ? null : view -> ItemCard.this.onMoreClicked(view));
        if (item.hasImage) {
            // Keying the signature on updatedTime changes the cache key whenever the item changes,
            // so an older cached image for the same URL is not reused. Results are disk-cached
            // under every strategy.
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(parent.getContext())
                    .applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .load(ItemImageUrls.forItem(item))
                    .signature(new ObjectKey(item.updatedTime));

            // Both callbacks return false, so Glide still puts the drawable into the ImageView
            // itself. Only success hides the circle; a failed load leaves the colour showing.
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    itemColorCircle.setVisibility(View.GONE);
                    return false;
                }
            };

            drawableRequestBuilder
                    .addListener(requestListener)
                    .into(itemImageView);
        }

        // The colour is set whether or not an image load is under way, so the circle is ready if
        // the load fails. A value parseColor rejects is logged, and the circle keeps its earlier
        // background.
        String colorHex = TextUtils.isEmpty(item.color) ? "#9e9e9e" : item.color;

        try {
            itemColorCircle.setBackgroundColor(Color.parseColor(colorHex));
        } catch (Exception e) {
            log.warn("Unable to set color " + item.color + ". item: " + item.name + ". Error: " + e.getLocalizedMessage(), e);
        }

        return convertView;
    }

    /**
     * Reached only through the handler bindView installs, and only when listener is non-null.
     */
    private void onMoreClicked(View view) {
        listener.onOptionsClicked(this);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        cardView = bindView(parent, convertView);
        return cardView;
    }


    public interface ItemCardListener {
        /**
         * Receives the card itself, so the handler can read getItem.
         */
        void onOptionsClicked(ItemCard itemCard);
    }
}
