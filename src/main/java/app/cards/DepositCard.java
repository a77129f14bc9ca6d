/*
 * Shows one deposit as a card with reference, time, cashier, amount and, once refunded, the refund
 * time and user. setupView fills a new or recycled row. Tapping an unrefunded row opens a popup
 * menu anchored on the amount. The chosen Refund or Print item goes to the DepositListener along
 * with this card, so the listener can read the deposit through getDeposit.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Deposit;

import java.text.DateFormat;
import java.util.Date;

public class DepositCard implements AbstractCard {

    protected View cardView;
    protected Deposit deposit;
    /**
     * May be null; then the row takes no taps and the menu actions do nothing.
     */
    protected DepositListener listener;

    public DepositCard(Deposit deposit, DepositListener listener) {
        this.deposit = deposit;
        this.listener = listener;
    }

    private View setupView(ViewGroup parent, View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_deposit, parent, false);

        TextView refNumberText = (TextView) convertView.findViewById(R.id.refNumberText);
        TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
        TextView cashierText = (TextView) convertView.findViewById(R.id.cashierText);
        TextView amountText = (TextView) convertView.findViewById(R.id.amountText);
        View refundedLayout = convertView.findViewById(R.id.refundedLayout);
        TextView refundTimeText = (TextView) convertView.findViewById(R.id.refundTimeText);
        TextView refundUserText = (TextView) convertView.findViewById(R.id.refundUserText);

        // A refundTime of zero or less means not refunded, so the refund section is hidden and its
        // texts are not written.
        refundedLayout.setVisibility(deposit.refundTime <= 0 ? View.GONE : View.VISIBLE);

        if (deposit.refundTime > 0) {
            // refundTime is used as epoch milliseconds and formatted in the default locale's
            // date-time style.
            refundTimeText.setText(DateFormat.getDateTimeInstance().format(new Date(deposit.refundTime)));
            refundUserText.setText(deposit.refundUser);
        }

        refNumberText.setText("#" + deposit.refNumber);
        timeText.setText(DateFormat.getDateTimeInstance().format(new Date(deposit.time)));
        cashierText.setText(deposit.cashier);
        amountText.setText(PosHelper.formatPrice(deposit.amount));

        View frameLayout = convertView.findViewById(R.id.frameLayout);

        // Only a deposit whose refundTime is exactly zero takes taps. Setting null otherwise
        // clears a listener that a recycled row may carry from an earlier, unrefunded deposit.
        if (listener != null && deposit.refundTime == 0)
            frameLayout.setOnClickListener(v -> onRowClick(amountText, v));
        else
            frameLayout.setOnClickListener(null);

        // Refunded rows get the plain light background and all others the lightest theme colour.
        frameLayout.setBackgroundColor(parent.getContext().getResources().getColor(deposit.refundTime > 0 ? android.R.color.background_light : R.color.theme_primary_lightest));

        return convertView;
    }

    private void onRowClick(TextView amountText, View v) {
        showMenu(amountText);
    }

    /**
     * Returns true only for the two handled items, so the popup treats the click as consumed; any
     * other id returns false.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionRefund:
                onRefund();
                return true;
            case R.id.actionPrint:
                onPrint();
                return true;
        }

        return false;
    }

    private void onPrint() {
        if (listener != null)
            listener.onPrint(this);
    }

    private void onRefund() {
        if (listener != null)
            listener.onRefund(this);
    }

    private void showMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.deposit_menu, popupMenu.getMenu());

        // The item listener is attached only when showPopupSafely reports true.
        if (PosHelper.showPopupSafely(popupMenu))
            popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    public Deposit getDeposit() {
        return deposit;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        return cardView = setupView(parent, convertView);
    }

    public interface DepositListener {
        void onRefund(DepositCard depositCard);
        void onPrint(DepositCard depositCard);
    }
}
