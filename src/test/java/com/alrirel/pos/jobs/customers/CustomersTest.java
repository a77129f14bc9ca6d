/*
 * Walks one customer through the customers list: call and SMS intents, validation in the add
 * dialog, a long-press edit, search, and opening the details screen. Customers are Firestore
 * documents under the company, written either by Shop.customer or by the app's dialog, and read
 * back with Shop.doc.
 */
package com.alrirel.pos.jobs.customers;

import static com.alrirel.pos.jobs.customers.Shop.row;
import static com.alrirel.pos.jobs.customers.Shop.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.CustomerDetailsActivity;
import com.alrirel.pos.ui.CustomersActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CustomersTest extends AppTest {
    @Test
    public void addEditSearchCallAndOpenACustomer() {
        Pos.company("cust1", "Retail");
        Shop.customer("cust1", "ann", "Ann", "0771234567");
        // Ann is written to Firestore before login, so she is already in the list when the
        // customers screen opens.
        Activity customers = Pos.nav(Pos.login("cust1", "Owner"), R.string.navdrawer_item_customers);
        assertEquals(CustomersActivity.class, customers.getClass());

        // Call and SMS open the dialer and the messaging app with the number.
        View ann = row(customers, "Ann");
        ann.findViewById(R.id.callButton).performClick();
        // getNextStartedActivity takes the recorded intent off Robolectric's queue, so the SMS
        // check below sees only its own intent.
        Intent call = shadowOf(customers).getNextStartedActivity();
        // Joining the action and the data URI lets a single assert check both.
        assertEquals(Intent.ACTION_DIAL + " tel:0771234567", call.getAction() + " " + call.getData());
        ann.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(customers).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:0771234567", sms.getAction() + " " + sms.getData());

        // Add: a bad number and an existing name keep the dialog open; a good one saves to Firestore "customers".
        Pos.click(customers, R.id.addButton);
        // The name typed is lower-case "ann", the same as Ann's document name, so once the number
        // is valid the existing-name check is what refuses it.
        save("ann", "12ab", "");
        assertEquals(customers.getString(R.string.contact_number_invalid), ShadowToast.getTextOfLatestToast());
        save("ann", "0711111111", "");
        assertEquals(customers.getString(R.string.customers_exists), ShadowToast.getTextOfLatestToast());
        // The document is named after the typed name, "Bob".
        save("Bob", "0712345678", "bob@example.com");
        assertEquals("0712345678", Shop.doc("cust1", "customers", "Bob").get("contactNumber"));
        assertTrue(Pos.texts(customers).contains("bob@example.com"));

        // Edit (long press) keeps the document name and changes the details.
        row(customers, "Bob").performLongClick();
        // Lets the edit dialog show before save reads the latest dialog.
        Pos.idle();
        save("Robert", "0719999999", "bob@example.com");
        Map<String, Object> bob = Shop.doc("cust1", "customers", "Bob");
        // The display name and number changed while the document id "Bob" stayed the same.
        assertEquals("Robert 0719999999", bob.get("displayName") + " " + bob.get("contactNumber"));

        // Search filters the list; a tap opens the details.
        ((SearchView) customers.findViewById(R.id.searchView)).setQuery("rob", false);
        // Lets the query filter the list; "rob" matches Robert and not Ann.
        Pos.idle();
        assertFalse(Pos.texts(customers).contains("Ann"));
        row(customers, "Robert").performClick();
        Activity details = Pos.follow();
        assertEquals(CustomerDetailsActivity.class, details.getClass());
        // A newly added customer has no credit, so 0.00 is shown.
        Pos.waitFor(() -> Pos.texts(details).contains("Credit: 0.00"));
        assertTrue(Pos.texts(details).contains("0719999999"));
    }
}
