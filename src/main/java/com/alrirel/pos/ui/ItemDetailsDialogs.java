/*
 * Builds and shows a near-full-screen dialog describing one item, then fills in its stock level
 * asynchronously. showItemDetails inflates the layout and writes each text field. It then hides
 * any row whose text ended up empty or whose price or privilege check fails, and starts an image
 * load with a name-based fallback. Only once the dialog is actually shown does it size the window
 * and wire the OK button. For users allowed to see stock it then requests a snapshot, whose result
 * reaches the dialog through updateStockQuantity or is logged by logStockFailure.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.util.PosHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.StockSnapshot;

import app.callback.BackendApi;

import p.ItemImageUrls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; callers use showItemDetails directly.
 */
abstract class ItemDetailsDialogs {
    private static final Logger logger = LoggerFactory.getLogger(ItemDetailsDialogs.class);

    /**
     * Target of the OK button's click listener; closing goes through PosHelper.dismissDialogSafely
     * rather than dismissing directly.
     */
    private static void dismissDialog(AlertDialog dialog, View button) {
        PosHelper.dismissDialogSafely(dialog);
    }

    /**
     * Applies a fetched stock snapshot to the in-stock text: the quantity is formatted with
     * PosHelper.formatDecimal and coloured red when zero or negative, green otherwise (3.0 is
     * green, 0.0 or -2.0 red). The isShowing check skips the update when the snapshot arrives
     * after the dialog has been closed. Returns null because it serves as a value-returning
     * callback in the promise chain.
     */
    private static Object updateStockQuantity(AlertDialog dialog, TextView inStockText, Activity activity, Object stockSnapshot) {
        if (dialog.isShowing()) {
            try {
                double stock = ((StockSnapshot) stockSnapshot).quantity;
                inStockText.setText(PosHelper.formatDecimal(stock));
                inStockText.setTextColor(activity.getResources().getColor(stock <= 0.0 ? R.color.red : R.color.green));
            } catch (Exception e) {
                logger.warn("Exception occurred when updating in stock quantity text. {}", e.getLocalizedMessage(), e);
            }
        }

        return null;
    }

    private static void logStockFailure(Item item, Object error) {
        logger.warn("Failed to fetch stock snapshot for item {}. error: {}", item.name, error);
    }

    /**
     * Rows are filled first and hidden afterwards, because the visibility checks further down read
     * back the text written here.
     */
    public static void showItemDetails(final Activity activity, final Item item) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_view_item_details, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialog)
                .setView(dialogView);
        final ImageView itemImage = dialogView.findViewById(R.id.itemImage);
        View priceLayout = dialogView.findViewById(R.id.priceLayout),
                purchasePriceLayout = dialogView.findViewById(R.id.purchasePriceLayout),
                inStockLayout = dialogView.findViewById(R.id.inStockLayout),
                ingredientsLayout = dialogView.findViewById(R.id.ingredientsLayout),
                waitingTimeLayout = dialogView.findViewById(R.id.waitingTimeLayout),
                sufficientForLayout = dialogView.findViewById(R.id.sufficientForLayout);
        TextView itemName = dialogView.findViewById(R.id.itemNameText),
                itemDescription = dialogView.findViewById(R.id.itemDescriptionText),
                itemPrice = dialogView.findViewById(R.id.priceText),
                itemPurchasePrice = dialogView.findViewById(R.id.purchasePriceText),
                inStock = dialogView.findViewById(R.id.inStockText),
                ingredients = dialogView.findViewById(R.id.ingredientsText),
                waitingTime = dialogView.findViewById(R.id.waitingTimeText),
                sufficientFor = dialogView.findViewById(R.id.sufficientForText);
        View okButton = dialogView.findViewById(R.id.okButton);

        itemName.setText(item.displayName);
        itemDescription.setText(item.description != null ? item.description : "");

        // getPrice(true) supplies the shown price; a zero or negative result leaves the price text
        // untouched and the row hidden below.
        double price = item.getPrice(true);
        if (price > 0) {
            String currencyCode = PosHelper.getCurrencyCode();
            // A blank currency code adds no prefix; otherwise it is followed by a space, so "USD"
            // and 12.5 give "USD " plus formatPrice(12.5).
            currencyCode = TextUtils.isEmpty(currencyCode) ? "" : currencyCode + " ";
            itemPrice.setText(currencyCode + PosHelper.formatPrice(price));
        }
        if (item.purchasePrice != null) {
            String currencyCode = PosHelper.getCurrencyCode();
            currencyCode = TextUtils.isEmpty(currencyCode) ? "" : currencyCode + " ";
            itemPurchasePrice.setText(currencyCode + PosHelper.formatPrice(item.purchasePrice.doubleValue()));
        }

        ingredients.setText(item.ingredients != null ? item.ingredients : "");
        // Empty string when absent or not positive, so the row is hidden below; 15 becomes "15 "
        // followed by the minutes string resource.
        waitingTime.setText(item.waitingTime != null && item.waitingTime > 0 ? (item.waitingTime + " " + activity.getString(R.string.minutes)) : "");
        sufficientFor.setText(item.sufficientFor != null && item.sufficientFor > 0 ? (item.sufficientFor + " " + activity.getString(R.string.persons)) : "");

        itemDescription.setVisibility(itemDescription.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        priceLayout.setVisibility(price > 0 ? View.VISIBLE : View.GONE);
        // The purchase price row needs both the "View Sales Margin" privilege and a positive
        // purchase price, although its text is filled whenever the value is non-null.
        purchasePriceLayout.setVisibility(ApplicationEx.hasPrivilege("View Sales Margin") && item.purchasePrice != null && item.purchasePrice > 0 ? View.VISIBLE : View.GONE);
        // Captured here and used again after the dialog is shown to decide whether to request the
        // stock snapshot.
        boolean canViewItemStock = ApplicationEx.canViewStock();
        inStockLayout.setVisibility(ApplicationEx.canViewStock() ? View.VISIBLE : View.GONE);
        ingredientsLayout.setVisibility(ingredients.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        waitingTimeLayout.setVisibility(waitingTime.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        sufficientForLayout.setVisibility(sufficientFor.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

        // Spinning placeholder shared by the primary and fallback image requests; the primary
        // request is keyed by item.updatedTime, so an edited item gets a fresh load instead of
        // Glide's cached copy.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(activity);
        progressDrawable.setStrokeWidth(10f);
        progressDrawable.setCenterRadius(50f);
        progressDrawable.setColorFilter(activity.getResources().getColor(R.color.app_primary_accent), PorterDuff.Mode.SRC);
        progressDrawable.start();
        // Falls back to the image reference by item name when the primary image fails to load
        Glide.with(activity).load(ItemImageUrls.getImageUrl(item, true))
                .signature(new ObjectKey(item.updatedTime))
                .placeholder(progressDrawable)
                .error(
                        Glide.with(activity)
                                .load(PosHelper.getItemImageRef(item.name))
                                .placeholder(progressDrawable)
                                .error(R.drawable.ic_insert_photo_black_48dp)
                                .addListener(new RequestListener() {
                                    // Returning false keeps Glide's default handling, so the
                                    // loaded drawable is set on the view as usual.
                                    public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }

                                    // Reached only when the name-based fallback also fails:
                                    // returning false lets Glide show the error icon, which is
                                    // centred and tinted with the disabled text colour.
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                        itemImage.setScaleType(ImageView.ScaleType.CENTER);
                                        itemImage.setColorFilter(activity.getResources().getColor(R.color.disabled_text_color), PorterDuff.Mode.MULTIPLY);
                                        return false;
                                    }

                                    // Forwards to handleResource with the resource cast to
                                    // Drawable.
                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                                    }
                                })
                ).into(itemImage);


        // showBuilderDialogSafely may return null, in which case no sizing, click handling or
        // stock request happens.
        AlertDialog alertDialog = PosHelper.showBuilderDialogSafely(builder);
        if (alertDialog != null) {
            Rect visibleScreenFrame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleScreenFrame);

            // 98% of the visible display frame in each dimension, truncated: a 1080 by 1920 frame
            // gives 1058 by 1881.
            int width = (int) (((float) visibleScreenFrame.width()) * .98f),
                    height = (int) (((float) visibleScreenFrame.height()) * .98f);

            alertDialog.getWindow().setLayout(width, height);
            okButton.setOnClickListener((v) -> dismissDialog(alertDialog, v));

            // Stock is fetched only after the dialog exists because the success callback needs it;
            // without a current branch nothing is requested.
            if (canViewItemStock) {
                Branch branch = ApplicationEx.getBranch();
                if (branch == null) {
                    logger.warn("Failed to fetch stock snapshot for item {}. Branch null.", item.name);
                } else {
                    BackendApi.getInstance().getStockSnapshot(branch.name, item.name)
                            .then((stockSnapshot) -> updateStockQuantity(alertDialog, inStock, activity, stockSnapshot))
                            .fail((error) -> logStockFailure(item, error));
                }
            }
        }
    }
}
