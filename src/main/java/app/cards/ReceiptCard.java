/*
 * Shows one receipt as a list card with reference, table, net total, time and credit, turning red
 * for voided, complimentary or refunded receipts. getView gets a row from obtainView and fills it
 * through bindView. setReceipt swaps the receipt and rebinds the live view. bindView reads
 * cardView, so it needs getView to have run first, which setReceipt checks.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Refund;

import receipt.pricing.AmountCalculator;

public class ReceiptCard implements AbstractCard {

    protected Receipt receipt;
    protected View cardView;

    public ReceiptCard(Receipt receipt) {
        this.receipt = receipt;
    }

    protected View obtainView(ViewGroup parent, View convertView) {
        // A recycled view without refNumberText came from another layout, so it is replaced by a
        // fresh inflation instead of being bound.
        if (convertView == null || (convertView != null && convertView.findViewById(R.id.refNumberText) == null))
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_receipt, parent, false);

        return convertView;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
        if (cardView != null)
            bindView();
    }

    protected void bindView() {
        TextView refNumberText = (TextView) cardView.findViewById(R.id.refNumberText);
        TextView tableNumberText = (TextView) cardView.findViewById(R.id.tableNumberText);
        TextView totalAmountText = (TextView) cardView.findViewById(R.id.totalAmountText);
        TextView timeText = (TextView) cardView.findViewById(R.id.timeText);
        TextView creditAmountText = (TextView) cardView.findViewById(R.id.creditAmountText);
        ImageView unSyncImage = (ImageView) cardView.findViewById(R.id.unSyncImage);

        // Builds "#12 (Dine)" for clientRef 12 and billCategory "Dine", and appends the ongoing
        // label in parentheses for any status other than COMPLETED.
        refNumberText.setText("#" + receipt.clientRef + (TextUtils.isEmpty(receipt.billCategory) ? "" : " (" + receipt.billCategory + ")")
                + (receipt.status != Receipt.Status.COMPLETED ? (" (" + cardView.getContext().getString(R.string.ongoing) + ")") : ""));

        // A negative tableNumber means no table; the text is then cleared and the view hidden.
        boolean hasTable = receipt.tableNumber >= 0;

        tableNumberText.setText(hasTable ? (cardView.getContext().getString(R.string.table_pre) + receipt.tableNumber) : "");
        // The table is shown only in restaurant mode, even when a table number exists.
        tableNumberText.setVisibility(ApplicationEx.isRestaurant() && hasTable ? View.VISIBLE : View.GONE);

        totalAmountText.setText(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));
        timeText.setText(receipt.getCreatedTime());
        // Red reference text flags a receipt that carries credit, the same test that shows
        // creditAmountText below.
        refNumberText.setTextColor(cardView.getContext().getResources().getColor(receipt.hasCredit() ?
                R.color.red : android.R.color.background_dark));

        boolean hasVoidReason = !TextUtils.isEmpty(receipt.voidReason);
        View container = cardView.findViewById(R.id.container);
        TextView voidReasonText = (TextView) cardView.findViewById(R.id.voidReasonText);

        // One label with a set precedence: a void reason wins, then complimentary, then any
        // refunds, where isCompletelyRefunded picks fully or partially refunded. A null refunds
        // array counts as no refunds.
        if (hasVoidReason || receipt.isComplementary || (receipt.refunds != null && receipt.refunds.length > 0)) {
            container.setBackgroundColor(cardView.getContext().getResources().getColor(R.color.light_red));

            if (hasVoidReason)
                voidReasonText.setText(cardView.getContext().getString(R.string.void_label) + " - " + receipt.voidReason);
            else if (receipt.isComplementary)
                voidReasonText.setText(cardView.getContext().getString(R.string.complementary));
            else
                voidReasonText.setText(cardView.getContext().getString(receipt.isCompletelyRefunded() ? R.string.fully_refunded : R.string.partially_refunded));

            voidReasonText.setVisibility(View.VISIBLE);
        } else {
            // Both branches set the label visibility and the background, so a recycled row never
            // keeps a previous receipt's state.
            voidReasonText.setVisibility(View.GONE);
            container.setBackgroundColor(cardView.getContext().getResources().getColor(android.R.color.background_light));
        }

        // The marker shows while the receipt is not synced.
        unSyncImage.setVisibility(receipt.synced ? View.GONE : View.VISIBLE);

        creditAmountText.setText(cardView.getContext().getString(R.string.credit) + ": " + PosHelper.formatPrice(receipt.getCreditAmount()));
        creditAmountText.setVisibility(receipt.hasCredit() ? View.VISIBLE : View.GONE);
    }


    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        cardView = obtainView(parent, convertView);

        bindView();

        return cardView;
    }
}
