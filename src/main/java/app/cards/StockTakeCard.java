/*
 * Renders a stock take summary row. bindView inflates or reuses the layout, shows the id, status
 * name, user and formatted time, and getView caches the result for getCurrentView.
 */
package app.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.StockTake;

import java.text.DateFormat;
import java.util.Date;

public class StockTakeCard implements AbstractCard {

    protected StockTake stockTake;

    protected View cardView;

    public StockTakeCard(StockTake stockTake) {
        this.stockTake = stockTake;
    }

    private View bindView(ViewGroup parent, View convertView) {
        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.card_stock_take, parent, false);
        }

        TextView refNumberText = (TextView) convertView.findViewById(R.id.refNumberText);
        TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
        TextView userText = (TextView) convertView.findViewById(R.id.userText);
        TextView timeText = (TextView) convertView.findViewById(R.id.timeText);

        // Status text uses the enum constant's name; COMPLETE is drawn green and every other
        // status in the accent colour.
        refNumberText.setText(String.valueOf(stockTake.id));
        statusText.setText(stockTake.status.name());
        statusText.setTextColor(parent.getContext().getResources().getColor(stockTake.status == StockTake.StockTakeStatus.COMPLETE ? R.color.green : R.color.app_primary_accent));
        userText.setText(stockTake.user);

        // timestamp is read as milliseconds since the epoch, as Date expects, and is formatted in
        // the device's default locale date-time style.
        Date date = new Date(stockTake.timestamp);
        DateFormat formatter = DateFormat.getDateTimeInstance();
        timeText.setText(formatter.format(date));

        return convertView;
    }

    @Override
    public View getCurrentView() {
        return this.cardView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        // One expression both caches the bound view and returns it.
        return cardView = bindView(viewGroup, view);
    }

    //region Getters & Setters
    public StockTake getStockTake() {
        return stockTake;
    }
    //endregion
}
