/*
 * Takes one receipt through the receipts history. A company is set up with a local printer, and a
 * receipt numbered 7-1 is sold after login. The receipts screen, opened from the drawer, then uses
 * that card's menu to reprint the receipt, email it, and clone it back onto the sale screen.
 */
package com.alrirel.pos.jobs.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.ReceiptsActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReceiptHistoryTest extends AppTest {
    @Test
    public void historyListsReprintsEmailsAndClonesAReceipt() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        Shop.company("hist1", printer);
        Activity main = Pos.login("hist1", "Owner");
        // The receipt is added after login, and the history list then shows it as #7-1.
        Shop.sold("7-1", "", "[" + Shop.item("Tea", 50, 2) + "]");

        Activity receipts = Pos.nav(main, R.string.navdrawer_item_receipts);
        assertEquals(ReceiptsActivity.class, receipts.getClass());
        // The list loads asynchronously, so the test waits for the card.
        Pos.waitFor(() -> Pos.texts(receipts).contains("#7-1"));

        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-1");
        Shop.choose(receipts.getString(R.string.menu_print));
        // The reprint counts as done once the Tea line reaches the printer.
        Pos.waitFor(() -> printer.text().contains("Tea"));

        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-1");
        Shop.choose(receipts.getString(R.string.email_receipt));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.emailText)).setText("guest@example.com");
        Shop.positive();
        // Sending the email ends with an "Email sent" toast.
        Pos.waitFor(() -> "Email sent".equals(ShadowToast.getTextOfLatestToast()));

        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-1");
        Shop.choose(receipts.getString(R.string.menu_clone));
        Activity back = Pos.follow();
        assertEquals(MainActivity.class, back.getClass());
        // Cloning opens the sale screen with the receipt's items as the current order, totalling
        // 100.00.
        assertTrue(Pos.texts(back).contains("Order (100.00)"));
    }
}
