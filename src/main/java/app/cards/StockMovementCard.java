/*
 * Displays one stock snapshot row with its item, branch, stock value, and expired and current
 * quantities, reusing the recycled view when one is given. getView stores the bound view for
 * getCurrentView.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.StockSnapshot;

public class StockMovementCard implements AbstractCard {
    protected StockSnapshot stockSnapshot;
    protected View currentView;

    public StockMovementCard(StockSnapshot stockSnapshot) {
        this.stockSnapshot = stockSnapshot;
    }

    /**
     * Every text field is overwritten on each bind, so a recycled view shows nothing from the
     * previous snapshot.
     */
    protected View bindView(ViewGroup parent, View convertView) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_movement, parent, false);
        }
        TextView itemNameText = (TextView) view.findViewById(R.id.itemNameText);
        TextView branchText = (TextView) view.findViewById(R.id.branchText);
        TextView valueOfStockText = (TextView) view.findViewById(R.id.valueOfStockText);
        TextView expiredQuantityText = (TextView) view.findViewById(R.id.expiredQuantityText);
        TextView quantityText = (TextView) view.findViewById(R.id.quantityText);

        itemNameText.setText(stockSnapshot.itemDisplayName);
        branchText.setText(stockSnapshot.branch);
        // The stock value is formatted as a price, and the quantities as plain decimals.
        valueOfStockText.setText(PosHelper.formatPrice(stockSnapshot.valueOfStock));
        expiredQuantityText.setText(PosHelper.formatDecimal(stockSnapshot.expiredQuantity));
        quantityText.setText(PosHelper.formatDecimal(stockSnapshot.quantity));

        return view;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        this.currentView = bindView(viewGroup, view);
        return this.currentView;
    }
}
