/*
 * Shows a return as a list card with its reference, net amount, user and creation time, tinted by
 * its state. getView first picks or inflates a view in createView and stores it in cardView.
 * bindData then fills that stored view, so the two must run in that order. The background is light
 * red for a void return. Otherwise it is green when the return is linked to a receipt and the
 * platform's light background when it is not.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Return;

import static app.util.PosHelper.formatPrice;

public class ReturnCard implements AbstractCard {

    private Return returnData;
    private View cardView;

    public ReturnCard(Return returnData) {
        this.returnData = returnData;
    }

    /**
     * Reads from cardView, so it must only run after getView has assigned it.
     */
    private void bindData() {
        TextView refNumberText = (TextView) cardView.findViewById(R.id.refNumberText);
        TextView totalAmountText = (TextView) cardView.findViewById(R.id.totalAmountText);
        TextView userText = (TextView) cardView.findViewById(R.id.userText);
        TextView timeText = (TextView) cardView.findViewById(R.id.timeText);

        refNumberText.setText("#" + returnData.clientRef);
        totalAmountText.setText(formatPrice(returnData.getNetAmount()));
        userText.setText(returnData.user);
        timeText.setText(returnData.getClientCreatedTimeString());

        // Void takes priority. After that, an empty or null receiptClientRef means no linked
        // receipt and gets the light background, and anything else gets green.
        cardView.findViewById(R.id.container).setBackgroundColor(cardView.getContext().getResources().getColor(
                returnData.isVoid() ? R.color.light_red : TextUtils.isEmpty(returnData.receiptClientRef) ? android.R.color.background_light : R.color.lightest_green));
    }

    protected View createView(ViewGroup parent, View convertView) {
        // Reuse the given view only if it already holds this card's layout
        boolean isBound = convertView != null && convertView.findViewById(R.id.refNumberText) != null;
        // A recycled view from another card layout lacks refNumberText, and a new layout is
        // inflated instead.
        return !isBound ? LayoutInflater.from(parent.getContext()).inflate(R.layout.card_return, parent, false) : convertView;
    }

    public Return getReturnData() {
        return returnData;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        cardView = createView(parent, convertView);
        bindData();
        return cardView;
    }
}
