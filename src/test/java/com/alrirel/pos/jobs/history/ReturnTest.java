/*
 * Takes a goods return while charging an open order. The order is found in the receipts list, and
 * a tea is returned from the payment screen with its stock credited. The return slip prints its
 * sequence and code, and the bill drops by the return's value. The Goods Returns Supported setting
 * and a Firestore tea item priced at 50 are set up first, so the add-return screen has a priced
 * tea to pick.
 */
package com.alrirel.pos.jobs.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.AddReturnActivity;
import com.alrirel.pos.ui.PaymentActivity;
import com.alrirel.pos.ui.ReturnCompleteActivity;
import com.flexi.pos.steward.R;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.Map;

import backend.BackendServer;

public class ReturnTest extends AppTest {
    @Test
    public void goodsReturnAtPaymentPrintsItsCodeAndLowersTheBill() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        Shop.company("return1", printer);
        BackendServer.setPlan("return1", "{\"name\":\"pro\",\"displayName\":\"Pro\",\"inventory\":true}");
        BackendServer.addEntry("return1", "settings", "{\"name\":\"Goods Returns Supported\",\"value\":\"true\"}");
        FirebaseFirestore.getInstance().collection("clients").document("return1").collection("items").document("tea")
                .set(Map.of("name", "tea", "displayName", "Tea", "price", 50.0));
        Activity main = Pos.login("return1", "Owner");
        // An open order (PREPARING) for one coffee at 80, uploaded as if by another terminal.
        Shop.upload("7-2", "PREPARING", "", "[" + Shop.item("Coffee", 80, 1) + "]");

        // An open order from the history is charged; the customer brings back a tea.
        Activity receipts = Pos.nav(main, R.string.navdrawer_item_receipts);
        Pos.waitFor(() -> Pos.texts(receipts).contains("#7-2"));
        // Open orders show as Ongoing on their card.
        Shop.clickCard(receipts, R.id.receiptCardsView, "#7-2 (Ongoing)");
        Shop.choose("Charge");
        // Pos.follow is retried until the screen on top is the payment screen.
        Pos.waitFor(() -> Pos.follow() instanceof PaymentActivity);
        Activity pay = Pos.top();
        Pos.click(pay, R.id.addReturnButton);
        Activity add = Pos.follow();
        assertEquals(AddReturnActivity.class, add.getClass());
        Shop.pick(add.findViewById(R.id.itemNameText), "Tea");
        // Ticking credit inventory on the returned line is what raises the tea stock to 1 below.
        Shop.cards(add, R.id.itemCardsView).getScrollView().getChildAt(0).findViewById(R.id.creditInventoryCheckbox).performClick();
        assertTrue(Pos.texts(add).contains("Return (50.00)"));
        Pos.click(add, R.id.returnButton);
        Pos.waitFor(add::isFinishing);

        Activity done = Pos.follow();
        assertEquals(ReturnCompleteActivity.class, done.getClass());
        assertTrue(Pos.texts(done).contains("50.00"));
        // The slip shows the return's sequence number (device 1, return 1) and its code (sequence-amount) as a barcode.
        Pos.waitFor(() -> printer.text().contains("Goods Return") && printer.text().contains("1-1\n")
                && printer.text().contains("1-1-50"));
        // The credited return is the only stock movement for tea in this test, so the stock is 1.
        assertEquals(1, Shop.stock("tea"), 0.001);
        Pos.click(done, R.id.okButton);
        assertEquals(pay, Pos.follow());
        // Coffee at 80 less the 50 return leaves 30 to charge; the screen text serves as the
        // failure message.
        assertTrue(Pos.texts(pay), Pos.texts(pay).contains("Charge (30.00)"));
    }
}
