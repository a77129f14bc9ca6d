/*
 * Binds one sellable item into a recyclable card view that shows its name, its price, an optional
 * info button and, in two places, either a colored circle or the item's image. getView runs
 * bindView on the given view or on a newly inflated one and keeps the result, which getCurrentView
 * and getAnimateLayout then read. Every bind first shows the circles and hides the images. The two
 * Glide requests swap them only once an image is ready, so an item without an image, or whose load
 * fails, keeps its colored circles. Info clicks go out through ItemInfoListener, which receives
 * this card.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemCard2 implements AbstractCard {
    private static final Logger log = LoggerFactory.getLogger(ItemCard2.class);
    protected Item item;
    protected boolean hideInfoButton;
    /**
     * Last view returned by getView; null until the first bind.
     */
    protected View view;

    protected ItemInfoListener listener;

    /**
     * listener may be null, and then the info button gets no click handler; hideInfoButton alone
     * decides whether the button is shown.
     */
    public ItemCard2(Item item, ItemInfoListener listener, boolean hideInfoButton) {
        this.item = item;
        this.listener = listener;
        this.hideInfoButton = hideInfoButton;
    }

    private View bindView(ViewGroup parent, View convertView) {
        // Lets the parent's children draw outside their own bounds.
        parent.setClipChildren(false);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(com.flexi.pos.steward.R.layout.card_item, parent, false);
        }
        TextView itemNameText = (TextView) view.findViewById(com.flexi.pos.steward.R.id.itemNameText);
        TextView priceText = (TextView) view.findViewById(com.flexi.pos.steward.R.id.priceText);
        ImageView itemImageView = (ImageView) view.findViewById(com.flexi.pos.steward.R.id.itemImageView);
        ImageView itemImageView2 = (ImageView) view.findViewById(com.flexi.pos.steward.R.id.itemImageView2);
        View colorCircle = view.findViewById(com.flexi.pos.steward.R.id.itemColorCircle);
        View colorCircle2 = view.findViewById(com.flexi.pos.steward.R.id.itemColorCircle2);
        // Visibility is reset on every bind so a recycled view does not keep the image state of
        // the item it showed before.
        colorCircle.setVisibility(View.VISIBLE);
        colorCircle2.setVisibility(View.VISIBLE);
        itemImageView.setVisibility(View.GONE);
        itemImageView2.setVisibility(View.GONE);
        itemNameText.setText(item.displayName);
        double price = item.getPrice(true);
        // A zero price hides the price line instead of showing a formatted zero.
        if (PosHelper.doublesEqual(price, 0.0)) {
            priceText.setVisibility(View.GONE);
        } else {
            priceText.setText(PosHelper.formatPrice(price));
            priceText.setVisibility(View.VISIBLE);
        }

        View infoButton = view.findViewById(com.flexi.pos.steward.R.id.viewInfoButton);
        // Each bind replaces the handler, so a recycled button never reports a card it showed
        // before; with no listener the handler is cleared.
        if (listener != null) {
            infoButton.setOnClickListener(this::onInfoClicked);
        } else {
            infoButton.setOnClickListener(null);
        }
        infoButton.setVisibility(hideInfoButton ? View.GONE : View.VISIBLE);

        if (item.hasImage) {
            // The signature ties the cached image to updatedTime, so after the item is updated a
            // new key is used and the stale cached copy is not reused.
            Glide.with(parent.getContext())
                    .applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .load(ItemImageUrls.forItem(item))
                    .signature(new ObjectKey(item.updatedTime))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself, and the color
                            // circle stays visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            colorCircle.setVisibility(View.GONE);
                            itemImageView.setVisibility(View.VISIBLE);
                            // Returning false lets Glide still put the drawable into the target
                            // view after the swap.
                            return false;
                        }
                    })
                    .into(itemImageView);

            // The same request for the second image and circle pair.
            Glide.with(parent.getContext())
                    .applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .load(ItemImageUrls.forItem(item))
                    .signature(new ObjectKey(item.updatedTime))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            colorCircle2.setVisibility(View.GONE);
                            itemImageView2.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(itemImageView2);
        } else {
            // Cancels any load left pending from a previous item on a recycled view and clears its
            // image.
            Glide.with(parent.getContext()).clear(itemImageView);
            Glide.with(parent.getContext()).clear(itemImageView2);
        }

        // A null or empty color falls back to grey #9e9e9e.
        String colorCode = TextUtils.isEmpty(item.color) ? "#9e9e9e" : item.color;
        try {
            // SRC mode replaces the circle background's color with the item color. An unparsable
            // code makes Color.parseColor throw; the exception is logged and the remaining tint is
            // skipped.
            colorCircle.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
            colorCircle2.getBackground().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC);
        } catch (Exception ex) {
            log.warn("Unable to set color " + item.color + ". item: " + item.name + ". Error: " + ex.getLocalizedMessage(), ex);
        }

        return view;
    }

    /**
     * This handler is only registered when listener is non-null, so listener is never null here.
     */
    private void onInfoClicked(View view) {
        listener.onInfoClick(this);
    }

    /**
     * Null until getView has run once.
     */
    public View getAnimateLayout() {
        return view == null ? null : view.findViewById(com.flexi.pos.steward.R.id.animateLayout);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        this.view = bindView(viewGroup, view);
        return this.view;
    }

    public interface ItemInfoListener {
        void onInfoClick(ItemCard2 card);
    }
}
