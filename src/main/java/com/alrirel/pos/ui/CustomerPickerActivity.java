/*
 * Reuses the CustomersActivity customer list as a picker. Cards whose name equals the name given
 * to newIntent are highlighted. Tapping a card or saving a customer returns that customer under
 * CUSTOMER as the result and closes the screen.
 */
package com.alrirel.pos.ui;

import app.cards.CustomerCard;
import app.cards.HighlightCustomerCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.PosHelper;

import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Customer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerPickerActivity extends CustomersActivity {
    private static final Logger logger = LoggerFactory.getLogger(CustomerPickerActivity.class);

    /**
     * @param name customer name to highlight. Can be null.
     * @return new {@link Intent} required to launch this activity
     */
    public static Intent newIntent(Context context, String name) {
        Intent intent = new Intent(context, CustomerPickerActivity.class);
        intent.putExtra("CUSTOMER_NAME", name);
        return intent;
    }

    /**
     * Compared with TextUtils.equals, so the match is exact and case-sensitive, and a null value
     * matches only a null name.
     */
    private String customerName;

    private void expandSearchView()
    {
        // searchView comes from the parent class and may be null, in which case the search field
        // is not expanded.
        if (searchView != null) {
            searchView.setIconified(false);
        }
    }

    @Override
    protected CustomerCard createCard(Customer customer)
    {
        HighlightCustomerCard card = new HighlightCustomerCard(customer);
        // Only an exact name match is highlighted; every other customer gets a plain highlight
        // card.
        if (TextUtils.equals(customer.name, customerName)) {
            card.setHighlighted(true);
        }
        return card;
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        Intent intent = new Intent();
        intent.putExtra("CUSTOMER", ((CustomerCard) card).getCustomer());
        setResult(RESULT_OK, intent);
        // The keyboard is hidden before finishing because the search field is expanded and may
        // have it open.
        PosHelper.hideKeyboard(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The name is read before super.onCreate so it is already set if the parent builds cards
        // through createCard during that call.
        customerName = getIntent().getStringExtra("CUSTOMER_NAME");
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);

        // hide instruction label
        cardsView.setInstructionLabel("");
        // Posting runs the expansion after the view is laid out, so the search field opens
        // straight away on screen.
        cardsView.post(this::expandSearchView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    protected void onCustomerSaved(Customer customer) {
        Intent intent = new Intent();
        intent.putExtra("CUSTOMER", customer);
        setResult(RESULT_OK, intent);
        finish();
    }
}
