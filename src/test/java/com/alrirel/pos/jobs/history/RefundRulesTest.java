/*
 * Exercises the refund rules on the refund screen, using receipts built locally from JSON. A clerk
 * without privileges must get an Owner's approval before the screen stays open, and already
 * refunded quantities are held back. Percentage and amount discounts shape the refund total, and
 * the quantity buttons stay between none and all. A fully refunded receipt no longer offers a
 * refund. Rows are reached through card, and receipts come from the receipt helper.
 */
package com.alrirel.pos.jobs.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Refund;
import com.alrirel.pos.ui.PermissionElevationActivity;
import com.alrirel.pos.ui.RefundActivity;
import com.flexi.pos.steward.R;

import org.json.JSONObject;
import org.junit.Test;

import app.callback.BackendApi;
import backend.BackendServer;

public class RefundRulesTest extends AppTest {
    /**
     * Two teas at 50, so 100 before any discount.
     */
    private static final String TEA = Shop.item("Tea", 50, 2);
    private static final String COFFEE = Shop.item("Coffee", 80, 1);
    /**
     * One earlier refund of a single tea, so only one of the two teas is still refundable.
     */
    private static final String TEA_REFUNDED = "\"refunds\":[{\"timestamp\":1,\"items\":[" + Shop.item("Tea", 50, 1) + "]}]";

    @Test
    public void refundNeedsThePrivilegeAndOffersOnlyWhatIsLeft() throws Exception {
        Pos.company("refund2", "Retail");
        // The clerk has an empty privilege list, so opening a refund must go through permission
        // elevation.
        BackendServer.addEntry("refund2", "users", "{\"username\":\"clerk\",\"branch\":\"Main\",\"password\":\""
                + Pos.PASSWORD + "\",\"privileges\":[]}");
        Activity main = Pos.login("refund2", "clerk");
        Receipt receipt = receipt("\"discount\":0.1,\"isPercentageDiscount\":true," + TEA_REFUNDED, TEA + "," + COFFEE);

        Activity refund = Pos.open(RefundActivity.createIntent(main, receipt));
        Activity elevation = Pos.follow();
        assertEquals(PermissionElevationActivity.class, elevation.getClass());
        // Cancelling the elevation closes the refund screen too, which the isFinishing check below
        // confirms.
        Pos.click(elevation, R.id.cancelButton);
        Pos.follow();
        assertTrue(refund.isFinishing());

        refund = Pos.open(RefundActivity.createIntent(main, receipt));
        elevation = Pos.follow();
        // Owner credentials approve the clerk; once the elevation screen finishes, the refund
        // screen is on top again.
        Pos.type(elevation, R.id.usernameText, "Owner");
        Pos.type(elevation, R.id.passwordText, Pos.PASSWORD);
        Pos.click(elevation, R.id.okButton);
        Pos.waitFor(elevation::isFinishing);
        assertEquals(refund, Pos.follow());
        // Available tea is 2 sold minus 1 already refunded.
        assertEquals("1", ((TextView) card(refund, 0, R.id.availableQuantityText)).getText().toString());
        // All that is left: one tea and the coffee, 10% off.
        Pos.click(refund, R.id.addAllButton);
        assertEquals("0", ((TextView) card(refund, 0, R.id.availableQuantityText)).getText().toString());
        // With nothing left to refund, the first row's add button is disabled.
        assertFalse(card(refund, 0, R.id.addButton).isEnabled());
        // (50 + 80) × 0.9 = 117.
        assertEquals("Refund (117.00)", ((TextView) refund.findViewById(R.id.refundButtonText)).getText().toString());
    }

    @Test
    public void amountDiscountGoesToTheFirstRefundAndAFullRefundEndsRefunds() throws Exception {
        Pos.company("refund3", "Retail");
        Activity main = Pos.login("refund3", "Owner");
        // An amount discount of 10 comes off the first refund: one tea at 50 gives 40.
        assertEquals("Refund (40.00)", refundOneTea(main, receipt("\"discount\":10", TEA)));
        // Once a refund exists, the discount counts as already taken, so the same tea refunds in
        // full at 50.
        assertEquals("Refund (50.00)", refundOneTea(main, receipt("\"discount\":10," + TEA_REFUNDED, TEA)));
        // of 2.5 sold, add and remove stay between none and all
        Activity refund = Pos.open(RefundActivity.createIntent(main, receipt("", Shop.item("Rice", 10, 2.5))));
        // Three presses on a sold quantity of 2.5 stop at that quantity: available reads 0 and the
        // total is 2.5 × 10 = 25.
        for (int press = 0; press < 3; press++) card(refund, 0, R.id.addButton).performClick();
        assertEquals("0", ((TextView) card(refund, 0, R.id.availableQuantityText)).getText().toString());
        assertEquals("Refund (25.00)", ((TextView) refund.findViewById(R.id.refundButtonText)).getText().toString());
        // Three removes go back to zero and no further.
        for (int press = 0; press < 3; press++) card(refund, 0, R.id.removeButton).performClick();
        assertEquals("0", ((TextView) card(refund, 0, R.id.refundQuantityText)).getText().toString());
        refund.finish();
        Pos.follow();

        // A separate completed sale, 7-4, is uploaded through the backend, and its returned
        // reference number is the target of the refund call.
        long ref = Shop.sold("7-4", "", "[" + TEA + "]");
        Refund all = new Refund();
        all.timestamp = System.currentTimeMillis();
        // The refund lists both teas of the sale, which makes it a full refund.
        all.items = receipt("", TEA).items;
        // A one-element array lets the callback hand its result to the test thread, and waitFor
        // polls until it is set.
        Object[] done = new Object[1];
        BackendApi.getInstance().refundReceipt(ref, all, false, (error, refunded) -> done[0] = refunded);
        Pos.waitFor(() -> done[0] != null);
        Activity receipts = Pos.nav(main, R.string.navdrawer_item_receipts);
        Pos.waitFor(() -> Pos.texts(receipts).contains("Fully refunded"));
        // Opening the card shows its action list, which must no longer offer Refund; the list text
        // serves as the failure message.
        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-4");
        assertFalse(Shop.entries(), Shop.entries().contains("Refund"));
    }

    private static String refundOneTea(Activity main, Receipt receipt) {
        // Opens a refund of the receipt, adds one unit from the first row and reads the button
        // total, then closes the screen and steps back to the caller.
        Activity refund = Pos.open(RefundActivity.createIntent(main, receipt));
        card(refund, 0, R.id.addButton).performClick();
        String total = ((TextView) refund.findViewById(R.id.refundButtonText)).getText().toString();
        refund.finish();
        Pos.follow();
        return total;
    }

    /**
     * Returns the row at the given position in the item card list; Shop.cards lays the list out
     * first so the row views exist.
     */
    private static View card(Activity activity, int position, int id) {
        return Shop.cards(activity, R.id.itemCardsView).getScrollView().getChildAt(position).findViewById(id);
    }

    /**
     * Builds a completed receipt 7-9 with refNumber 9 served by Owner. Extra fields follow the
     * items only when given, so an empty string adds no stray comma.
     */
    private static Receipt receipt(String fields, String items) throws Exception {
        return Receipt.fromJson(new JSONObject("{\"clientRef\":\"7-9\",\"refNumber\":9,\"status\":\"COMPLETED\",\"steward\":\"Owner\","
                + "\"items\":[" + items + "]" + (fields.isEmpty() ? "" : "," + fields) + "}"));
    }
}
