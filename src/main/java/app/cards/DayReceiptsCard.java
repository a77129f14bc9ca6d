/*
 * Shows a day label with its receipt count as a card and lets the count change in place. getView
 * always inflates a fresh view and ignores convertView, then binds it. setReceiptCount stores the
 * new count and rebinds the live view.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;

public class DayReceiptsCard implements AbstractCard {

    protected String day;
    protected int receiptCount;
    protected View cardView;

    public DayReceiptsCard(String day, int receiptCount) {
        this.day = day;
        this.receiptCount = receiptCount;
    }

    private View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.card_day_receipts, parent, false);
    }

    /**
     * Does nothing before getView creates cardView, so a count set earlier is only stored and
     * shown at the next getView.
     */
    private void bindDay() {
        if (cardView != null) {
            TextView dayText = (TextView) cardView.findViewById(R.id.dayText);
            TextView receiptCountText = (TextView) cardView.findViewById(R.id.receiptCountText);

            dayText.setText(day);
            // Singular only for exactly one: 1 gives "1 order", while 0 and 3 give "0 orders" and
            // "3 orders".
            receiptCountText.setText(receiptCount + (receiptCount == 1 ? " order" : " orders"));
        }
    }

    public String getDay() {
        return day;
    }

    public int getReceiptCount() {
        return receiptCount;
    }

    public void setReceiptCount(int receiptCount) {
        this.receiptCount = receiptCount;
        bindDay();
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        cardView = createView(parent);
        bindDay();

        return cardView;
    }
}
