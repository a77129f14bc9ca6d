/*
 * Renders one cash movement as a list card. getView builds or refills a view through createView
 * and keeps it for getCurrentView. The title, the sign and the background all follow the
 * movement's type.
 */
package app.cards;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.CashMovement;

import java.text.DateFormat;
import java.util.Date;

public class CashMovementCard implements AbstractCard {

    protected View view;
    protected CashMovement cashMovement;

    public CashMovementCard(CashMovement cashMovement) {
        this.cashMovement = cashMovement;
    }

    /**
     * Refills currentView when the caller passes one and inflates card_cash_movement only when it
     * is null. A cash out is shown with its amount negated, so a cash out of 250 is formatted from
     * -250 and drawn on a light_red background.
     */
    private View createView(ViewGroup parent, View currentView) {
        if (currentView == null) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_cash_movement, parent, false);
        }

        TextView refNumberText = (TextView) currentView.findViewById(R.id.refNumberText);
        TextView externalRefText = (TextView) currentView.findViewById(R.id.externalRefText);
        TextView reasonText = (TextView) currentView.findViewById(R.id.reasonText);
        TextView userText = (TextView) currentView.findViewById(R.id.userText);
        TextView timeText = (TextView) currentView.findViewById(R.id.timeText);
        TextView amountText = (TextView) currentView.findViewById(R.id.amountText);

        Resources res = parent.getContext().getResources();

        refNumberText.setText(res.getString(cashMovement.getType() == CashMovement.CashMovementType.CASH_IN ? R.string.cash_in : R.string.cash_out));

        String externalRef = cashMovement.getExternalRef();
        String reason = cashMovement.getReason();

        // Visibility is set in both branches because a reused view may still show another
        // movement. An empty but non-null external ref gets a label with nothing after it, and
        // that label is then hidden.
        externalRefText.setText(externalRef != null ? parent.getContext().getString(R.string.external_ref) + ": " + externalRef : "");
        externalRefText.setVisibility(TextUtils.isEmpty(externalRef) ? View.GONE : View.VISIBLE);
        // A non-null reason stays visible even when it is empty, unlike the external ref, which is
        // also hidden when empty.
        reasonText.setText(reason != null ? reason : "");
        reasonText.setVisibility(reason != null ? View.VISIBLE : View.GONE);
        userText.setText(cashMovement.getUser());
        // The created time is read as epoch milliseconds and formatted in the default locale's
        // date and time style.
        timeText.setText(DateFormat.getDateTimeInstance().format(new Date(cashMovement.getCreatedTime())));
        // Cash outs are shown as negative amounts
        amountText.setText(PosHelper.formatPrice(cashMovement.getAmount() * (cashMovement.getType() == CashMovement.CashMovementType.CASH_IN ? 1 : -1)));

        currentView.setBackgroundColor(currentView.getContext().getResources().getColor(cashMovement.getType() == CashMovement.CashMovementType.CASH_IN ? R.color.lightest_green : R.color.light_red));

        return currentView;
    }

    public CashMovement getCashMovement() {
        return cashMovement;
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup parent, View currentView) {
        // The field stays null until getView is first called, and after that it holds the last
        // view returned.
        view = createView(parent, currentView);
        return view;
    }
}
