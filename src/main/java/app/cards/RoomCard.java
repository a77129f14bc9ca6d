/*
 * Shows a room as a card with its number, the summed bill of its receipts and the current
 * customer. setupView adds the net amount of each receipt, looks the room's current customer id up
 * in the application database and colours the bill area by whether the total is above zero.
 * getView stores the row for getCurrentView.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Room;

import receipt.pricing.AmountCalculator;

public class RoomCard implements AbstractCard {

    protected Room room;
    protected View cardView;

    public RoomCard(Room room) {
        this.room = room;
    }

    private View setupView(ViewGroup parent, View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_room, parent, false);

        TextView roomNumberText = (TextView) convertView.findViewById(R.id.roomNumberText);
        TextView totalBillText = (TextView) convertView.findViewById(R.id.totalBillText);
        TextView customerText = (TextView) convertView.findViewById(R.id.customerText);
        View totalBillTextContainer = convertView.findViewById(R.id.totalBillTextContainer);

        roomNumberText.setText(String.valueOf(room.roomNumber));

        double totalBill = 0;

        // A null or empty receipts array leaves the total at zero; two receipts netting 10.5 and
        // 4.5 give 15.
        if (room.receipts != null && room.receipts.length > 0)
            for (Receipt receipt : room.receipts)
                totalBill += receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);

        String customerId = room.getCurrentCustomer();

        totalBillText.setText(PosHelper.formatPrice(totalBill));

        Customer customer = ApplicationEx.getDatabase().getCustomer(customerId);

        // When no customer record matches, the customer id itself is shown, passed through
        // ifEmptyUse with an empty default.
        customerText.setText(customer == null ? PosHelper.ifEmptyUse(customerId, "") : customer.displayName);
        // Hidden whenever the resulting text is empty, so a room without a customer takes no space
        // for it.
        customerText.setVisibility(TextUtils.isEmpty(customerText.getText()) ? View.GONE : View.VISIBLE);
        // Green for a positive total, red for zero or less.
        totalBillTextContainer.setBackgroundColor(parent.getResources().getColor(totalBill > 0 ? R.color.green : R.color.red));

        return convertView;
    }

    public Room getRoom() {
        return room;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        return cardView = setupView(parent, convertView);
    }
}
