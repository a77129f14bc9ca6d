/*
 * Shows a receipt's reference, creation time, customer, net total and credit amount in a summary
 * card. Each getView inflates and fills a new view through createView and ignores convertView.
 * There is no setter, so the view shows the receipt as it was at that call.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Receipt;

import receipt.pricing.AmountCalculator;

public class ReceiptCreditSummaryCard implements AbstractCard {

    private Receipt receipt;
    private View cardView;

    public ReceiptCreditSummaryCard(Receipt receipt) {
        this.receipt = receipt;
    }

    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_receipt_credit_summary, parent, false);

        TextView receiptRefText = (TextView) view.findViewById(R.id.receiptRefText);
        TextView dateText = (TextView) view.findViewById(R.id.dateText);
        TextView customerNameText = (TextView) view.findViewById(R.id.customerNameText);
        TextView netAmountText = (TextView) view.findViewById(R.id.netAmountText);
        TextView creditAmountText = (TextView) view.findViewById(R.id.creditAmountText);

        // Joins the localised receipt label with refNumber, so refNumber 42 ends in "#42".
        receiptRefText.setText(view.getContext().getString(R.string.receipt) + "#" + receipt.refNumber);
        dateText.setText(receipt.getCreatedTime());
        customerNameText.setText(receipt.getCustomerDisplayName());
        // The net total covers all items, the same figure ReceiptCard shows as its total.
        netAmountText.setText(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));
        creditAmountText.setText(PosHelper.formatPrice(receipt.getCreditAmount()));

        return view;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        return cardView = createView(parent);
    }
}
