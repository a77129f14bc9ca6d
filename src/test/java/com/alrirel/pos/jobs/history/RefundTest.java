/*
 * Runs a partial refund end to end. A completed two-tea sale is uploaded and found in the receipts
 * list, and one tea is refunded with inventory credit. The refund slip then prints on the
 * EscPosPrinter, and the backend stock reflects the returned tea. Each Pos.follow moves to the
 * screen the previous step started.
 */
package com.alrirel.pos.jobs.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.CompleteRefundActivity;
import com.alrirel.pos.ui.RefundActivity;
import com.alrirel.pos.ui.RefundCompleteActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;

import backend.BackendServer;

public class RefundTest extends AppTest {
    @Test
    public void refundsPartOfAReceiptCreditsInventoryAndPrints() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        Shop.company("refund1", printer);
        // The inventory flag in the plan makes the backend track stock, which the final stock
        // check relies on.
        BackendServer.setPlan("refund1", "{\"name\":\"pro\",\"displayName\":\"Pro\",\"inventory\":true}");
        Activity main = Pos.login("refund1", "Owner");
        Shop.sold("7-1", "\"payments\":[{\"type\":\"CASH\",\"amount\":100}]", "[" + Shop.item("Tea", 50, 2) + "]");
        Activity receipts = Pos.nav(main, R.string.navdrawer_item_receipts);
        Pos.waitFor(() -> Pos.texts(receipts).contains("#7-1"));
        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-1");
        // Refund is an entry of the action dialog that the card click opens.
        Shop.choose("Refund");

        Activity refund = Pos.follow();
        assertEquals(RefundActivity.class, refund.getClass());
        // One add on the first row refunds a single tea at 50.
        Shop.cards(refund, R.id.itemCardsView).getScrollView().getChildAt(0).findViewById(R.id.addButton).performClick();
        assertEquals("Refund (50.00)", ((TextView) refund.findViewById(R.id.refundButtonText)).getText().toString());
        Pos.click(refund, R.id.refundButton);

        Activity confirm = Pos.follow();
        assertEquals(CompleteRefundActivity.class, confirm.getClass());
        // Ticking credit inventory puts the refunded tea back into stock.
        Pos.click(confirm, R.id.creditInventoryCheckbox);
        Pos.click(confirm, R.id.okButton);
        Pos.follow();
        Pos.waitFor(refund::isFinishing);

        Activity done = Pos.follow();
        assertEquals(RefundCompleteActivity.class, done.getClass());
        assertTrue(Pos.texts(done).contains("50.00"));
        // Printing finishes later, so the test polls the printer text for the slip's Refund Time
        // line.
        Pos.waitFor(() -> printer.text().contains("Refund Time"));
        Pos.click(done, R.id.okButton);
        // OK on the done screen returns to the same receipts list, which then shows the new
        // status.
        assertEquals(receipts, Pos.follow());
        Pos.waitFor(() -> Pos.texts(receipts).contains("Partially refunded"));

        // The sale took 2 out of stock; the refund put 1 back.
        assertEquals(-1, Shop.stock("tea"), 0.001);
    }
}
