/*
 * Shows an item name and its current quantity in a recycled or new row, coloring the quantity
 * green when it is positive and red otherwise.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;

public class StockTakeMissingCard implements AbstractCard {
    private final String itemName;
    private final double quantity;

    /**
     * Last bound view; null before getView.
     */
    private View currentView;

    public StockTakeMissingCard(String itemName, double quantity) {
        this.itemName = itemName;
        this.quantity = quantity;
    }

    private View bindView(ViewGroup parent, View convertView) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_stock_take_missing_item, parent, false);
        }
        TextView itemNameText = (TextView) view.findViewById(R.id.itemNameText);
        TextView currentQuantityText = (TextView) view.findViewById(R.id.currentQuantityText);

        itemNameText.setText(itemName);
        currentQuantityText.setText(PosHelper.formatDecimal(quantity));

        // Zero counts as red: 2.5 gives green, while 0 or -1 gives red. The color is set on every
        // bind, so a recycled row never keeps the previous one.
        int colorRes = quantity > 0 ? R.color.green : R.color.red;
        int color = parent.getContext().getResources().getColor(colorRes);
        currentQuantityText.setTextColor(color);

        return view;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        currentView = bindView(viewGroup, view);
        return currentView;
    }
}
