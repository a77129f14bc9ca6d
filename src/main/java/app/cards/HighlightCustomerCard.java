/*
 * A CustomerCard with its call and SMS actions hidden and a background that marks whether it is
 * highlighted. The flag is stored, so setHighlighted works before the view exists, and
 * bindCustomer reapplies it on every bind.
 */
package app.cards;

import android.view.View;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Customer;

public class HighlightCustomerCard extends CustomerCard {

    private boolean highlighted = false;

    public HighlightCustomerCard(Customer customer) {
        super(customer);
    }

    @Override
    protected void bindCustomer() {
        super.bindCustomer();

        actionsLayout.setVisibility(View.GONE);
        setHighlighted(highlighted);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;

        if (containerLayout != null)
            containerLayout.setBackgroundColor(containerLayout.getContext().getResources()
                    .getColor(highlighted ? R.color.theme_primary_lightest : android.R.color.background_light));
    }
}
