/*
 * Fills the customer display with the cards of a receipt and its net total. Each time the base
 * service builds a display, createView or createPresentation records this service in the static
 * instance and keeps references to the views of whichever path is in use, nulling those of the
 * other path. The static showReceipt then reads that instance, prefers the overlay views over the
 * presentation's views, and rebuilds the card list. The CustomerPresentation only finds its views
 * when its onCreate runs, so until then showReceipt has nothing to draw on.
 */
package com.alrirel.pos.services;

import app.cards.ReceiptItemCard;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import receipt.pricing.AmountCalculator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerDisplayService extends BaseCustomerDisplayService {
    /**
     * Set only once a display view or presentation has been created, and cleared in onDestroy;
     * showReceipt returns at once while it is null.
     */
    private static CustomerDisplayService instance = null;

    private static final Logger logger = LoggerFactory.getLogger(CustomerDisplayService.class);
    private CustomerPresentation presentation = null;
    private CardsView cardsView = null;
    private TextView totalText = null;
    private View totalContainer = null;

    /**
     * Clears the cards and re-adds one for every item, scrolls to the last card and shows the
     * formatted net total of all items. Any exception, including one from a null receipt, is
     * caught and only its message is logged.
     */
    public static void showReceipt(Receipt receipt) {
        if (instance == null) return;

        try {
            CardsView cardsView = null;
            TextView totalText = null;
            View totalContainer = null;

            if (instance.cardsView != null) {
                cardsView = instance.cardsView;
                totalText = instance.totalText;
                totalContainer = instance.totalContainer;
            } else if (instance.presentation != null) {
                cardsView = instance.presentation.cardsView;
                totalText = instance.presentation.totalText;
                totalContainer = instance.presentation.totalContainer;
            }

            // No views means no display is set up or the presentation has not been created yet;
            // the receipt is then dropped, not queued.
            if (cardsView != null) {
                cardsView.clearCards();
                for (ReceiptItem receiptItem : receipt.items) {
                    ReceiptItemCard card = new ReceiptItemCard(receiptItem, null, true);
                    cardsView.addCard(card, false);
                }
                // Scrolls to the last card, so 3 items gives index 2; an empty receipt skips this,
                // as there is no card to scroll to.
                if (receipt.items.length > 0) {
                    cardsView.scrollToCard(receipt.items.length - 1);
                }
                totalText.setText(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));
                // The total row is hidden when the receipt has no items.
                totalContainer.setVisibility(receipt.items.length > 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            logger.warn("Exception occurred when showing receipt in secondary display. {}", e.getLocalizedMessage());
        }
    }

    @Override
    protected Presentation createPresentation(Context context, Display display) {
        instance = this;
        presentation = new CustomerPresentation(context, display);
        // Overlay references are nulled so that showReceipt falls through to the presentation's
        // views.
        cardsView = null;
        totalText = null;
        totalContainer = null;
        return presentation;
    }

    @Override
    protected View createView(Context context, LayoutInflater inflater) {
        View decorView = inflater.inflate(R.layout.activity_customer_display, null, false);
        cardsView = decorView.findViewById(R.id.receiptItemCardView);
        totalText = decorView.findViewById(R.id.totalText);
        totalContainer = decorView.findViewById(R.id.totalTextContainer);
        cardsView.setEmptyLabel(context.getString(R.string.welcome));
        cardsView.setInstructionLabel("");
        instance = this;
        // Dropping the presentation reference makes showReceipt use these overlay views.
        presentation = null;
        return decorView;
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points at this service, so another instance's registration
        // survives.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Uses the same layout and setup as createView; its public fields stay null until the dialog
     * is shown and onCreate runs.
     */
    public static class CustomerPresentation extends Presentation {
        public CardsView cardsView = null;
        public TextView totalText = null;
        public View totalContainer = null;

        public CustomerPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_customer_display);

            //** Get View References **//
            cardsView = findViewById(R.id.receiptItemCardView);
            totalText = findViewById(R.id.totalText);
            totalContainer = findViewById(R.id.totalTextContainer);

            cardsView.setEmptyLabel(getContext().getString(R.string.welcome));
            cardsView.setInstructionLabel("");
        }
    }
}
