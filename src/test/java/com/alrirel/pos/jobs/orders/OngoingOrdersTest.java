/*
 * Drives each action offered for an ongoing order: edit, charge, split, void, pre-receipt, manual
 * verification, offline void and marking prepared. Most tests save order R1 through the ongoing()
 * helper. They tap a card button or a more-options item through Orders, follow the activity the
 * app opens, and then check both the screen and the backend's copy via Orders.server. Two tests
 * stop BackendServer and restart it in finally, so later tests still have a backend. Each item
 * costs 10.00.
 */
package com.alrirel.pos.jobs.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.OrderSplitActivity;
import com.alrirel.pos.ui.PaymentActivity;
import com.alrirel.pos.ui.PaymentCompleteActivity;
import com.alrirel.pos.ui.VerifyReceiptActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.util.PosHelper;
import backend.BackendServer;

/** The ongoing orders screen from the sale screen's drawer: each action on an order saved by the sale screen. */
public class OngoingOrdersTest extends AppTest {
    /** Logs in, saves order R1 at table 4 (Soup x2 for the kitchen, Bread) and opens the ongoing orders. */
    private static Activity ongoing(String co, String... soup) throws Exception {
        Activity main = Pos.login(co, "Owner");
        // A caller-given line replaces the default Soup line. Bread:1 is always added.
        Orders.save("R1", 4, soup.length > 0 ? soup[0] : "Soup:2:KITCHEN", "Bread:1");
        Activity list = Pos.nav(main, R.string.navdrawer_item_ongoing_receipts);
        // 30.00 is Soup 2 × 10 plus Bread 1 × 10. Waiting for it ensures the backend list has
        // loaded before the test acts.
        Pos.waitFor(() -> Pos.texts(list).contains("30.00"));
        return list;
    }

    @Test
    public void editsAnOngoingOrderOnTheSaleScreen() throws Exception {
        Orders.company("ongedit");
        Activity main = Pos.login("ongedit", "Owner");
        Orders.save("R1", 4, "Soup:2:KITCHEN", "Bread:1");
        // R9 exists only on the backend, never in the local database, so the list must come from
        // the server.
        Orders.sent("R9", 9, "Tea:1"); // from another terminal
        Activity list = Pos.nav(main, R.string.navdrawer_item_ongoing_receipts);
        // 10.00 is R9's total, one Tea. Once it shows, both orders are listed.
        Pos.waitFor(() -> Pos.texts(list).contains("10.00"));
        // Each card's text reads table, total and then steward, which is the logged-in user at
        // save time.
        assertTrue(Pos.texts(list).contains("Table 4\n30.00\nOwner"));
        assertTrue(Pos.texts(list).contains("Table 9\n10.00\nOwner"));
        // Edit does not open a new screen; it returns to the sale screen with R1 loaded.
        assertEquals(main, Orders.card(list, "R1", R.id.editButton));
        assertEquals("R1", ((MainActivity) main).getClientRef());
        assertTrue(Pos.texts(main).contains("Order (30.00)"));
    }

    @Test
    public void chargesAnOngoingOrder() throws Exception {
        Orders.company("ongcharge");
        Activity list = ongoing("ongcharge");
        Activity pay = Orders.card(list, "R1", R.id.completeButton);
        assertEquals(PaymentActivity.class, pay.getClass());
        // Paying exactly the 30.00 total.
        Pos.type(pay, R.id.paidCacheText, "30");
        // Lets delayed main-looper work from typing run before the charge button is pressed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Pos.click(pay, R.id.chargeButton);
        Activity done = Pos.follow();
        assertEquals(PaymentCompleteActivity.class, done.getClass());
        // Charging completes the same order on the backend instead of creating a new one.
        assertEquals(Receipt.Status.COMPLETED, Orders.server("R1").status);
        Pos.click(done, R.id.okButton);
        assertEquals(list, Pos.follow());
        // With R1 completed, no ongoing orders remain, so the list shows its empty text.
        Pos.waitFor(() -> Pos.texts(list).contains(list.getString(R.string.receipts_empty)));
    }

    @Test
    public void splitsAnOngoingOrderIntoTwo() throws Exception {
        Orders.company("ongsplit");
        Activity list = ongoing("ongsplit");
        Activity split = Orders.more(list, "R1", R.id.actionSplit);
        assertEquals(OrderSplitActivity.class, split.getClass());
        Pos.click(split, R.id.addButton); // one Soup to the new order
        // One Soup moved across at 10.00.
        assertEquals("Split (10.00)", ((TextView) split.findViewById(R.id.splitButtonText)).getText().toString());
        Pos.click(split, R.id.splitButton);
        Activity details = Pos.follow();
        Pos.click(details, R.id.okButton);
        assertEquals(list, Pos.follow());
        // 20.00 is what stays (one Soup and Bread); 10.00 is the new order.
        Pos.waitFor(() -> Pos.texts(list).contains("20.00") && Pos.texts(list).contains("10.00"));
        Receipt left = Orders.server("R1");
        assertEquals(1, left.items[0].quantity, 0);
        // The test expects the remaining order to carry its own reference as splitParent.
        assertEquals("R1", left.splitParent);
    }

    @Test
    public void voidsAnOngoingOrderWithAReasonAndTellsTheKitchen() throws Exception {
        Orders.company("ongvoid");
        EscPosPrinter kitchen = EscPosPrinter.of("ongvoid", "Kitchen Printer");
        // Both Soups are marked as printed, and the test expects the kitchen printer to get the
        // void notice.
        Activity list = ongoing("ongvoid", "Soup:2:KITCHEN:2");
        Orders.card(list, "R1", R.id.deleteButton);
        Pos.press(DialogInterface.BUTTON_POSITIVE); // no reason: stays open
        assertEquals(list.getString(R.string.enter_reason), ShadowToast.getTextOfLatestToast());
        // Types the reason into the dialog's text field and presses OK.
        Orders.answer("Guest left");
        Pos.waitFor(() -> "Guest left".equals(Orders.server("R1").voidReason));
        // The void notice is printed on the kitchen printer after the backend records the reason.
        Pos.waitFor(() -> kitchen.text().contains("VOID ORDER"));
        Pos.waitFor(() -> Pos.texts(list).contains(list.getString(R.string.receipts_empty)));
    }

    @Test
    public void printsAPreReceiptOfAnOngoingOrder() throws Exception {
        Orders.company("ongpre");
        EscPosPrinter front = EscPosPrinter.of("ongpre", "Receipt Printer");
        Activity list = ongoing("ongpre");
        Orders.more(list, "R1", R.id.actionPrintPreReceipt);
        Pos.waitFor(() -> front.text().contains("Soup") && front.text().contains("30.00"));
        Pos.waitFor(() -> Orders.server("R1").receiptPrints != null);
        // The backend stores a print record whose status is PREPARING.
        assertEquals("PREPARING", Orders.server("R1").receiptPrints[0].status);
    }

    @Test
    public void verifiesAnOrderByHandWhenTheServerCannotBeReached() throws Exception {
        Orders.company("ongverify");
        Activity list = ongoing("ongverify");
        // With the backend down, Complete opens a manual check of the locally held order instead
        // of payment.
        BackendServer.stop();
        try {
            Activity verify = Orders.card(list, "R1", R.id.completeButton);
            assertEquals(VerifyReceiptActivity.class, verify.getClass());
            assertTrue(Pos.texts(verify).contains("Soup"));
            Pos.click(verify, R.id.okButton);
            // After the order is confirmed by hand, payment opens as usual.
            assertEquals(PaymentActivity.class, Pos.follow().getClass());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void voidsOfflineAndSendsTheVoidWhenTheBackendIsBack() throws Exception {
        Orders.company("ongoffline");
        Activity list = ongoing("ongoffline");
        BackendServer.stop();
        try {
            Orders.card(list, "R1", R.id.deleteButton);
            Orders.answer("Guest left");
            Pos.waitFor(() -> Pos.texts(list).contains(list.getString(R.string.receipts_empty)));
            // The void is kept in the local database, marked unsynced until the backend returns.
            Receipt kept = ApplicationEx.getDatabase().getReceipt("R1");
            assertEquals("Guest left", kept.voidReason);
            assertFalse(kept.synced);
        } finally {
            BackendServer.start();
        }
        Pos.waitFor(() -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the app pings until the backend answers
            return ApplicationEx.getDatabase().getReceipt("R1").synced;
        });
        // The backend copy gets the same reason once the sync has gone through.
        assertEquals("Guest left", Orders.server("R1").voidReason);
    }

    @Test
    public void marksAnOrderPrepared() throws Exception {
        Orders.company("ongprep");
        Activity list = ongoing("ongprep");
        // The kitchen display that offers this is not in the sources: its call is made here.
        Object[] marked = new Object[1];
        PosHelper.confirmMarkPrepared(list, ApplicationEx.getDatabase().getReceipt("R1"), (ok, error) -> marked[0] = ok);
        // Confirms the mark-prepared dialog.
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        Pos.waitFor(() -> marked[0] != null);
        assertEquals(true, marked[0]);
        // The order's status on the backend becomes PREPARED.
        assertEquals(Receipt.Status.PREPARED, Orders.server("R1").status);
        Pos.click(list, R.id.actionReload);
        // After a reload, the card shows the prepared marker.
        Pos.waitFor(() -> list.findViewById(R.id.preparedImage).isShown());
    }
}
