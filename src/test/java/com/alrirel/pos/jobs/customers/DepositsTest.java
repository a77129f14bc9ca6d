/*
 * Tests of customer deposits: adding them by cash or card, the printed slip, refunds, per-branch
 * numbering, and access through permission elevation. Deposits are Firestore documents named
 * branch, underscore and number, such as Main_1. The add helper drives the add dialog and checks
 * that the completion screen follows. The second test seeds deposits from another customer and
 * another branch to show how numbers and the list are scoped.
 */
package com.alrirel.pos.jobs.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.DepositCompleteActivity;
import com.alrirel.pos.ui.DepositsActivity;
import com.alrirel.pos.ui.PermissionElevationActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import backend.BackendServer;

public class DepositsTest extends AppTest {
    @Test
    public void addPrintAndRefundADeposit() throws Exception {
        Pos.company("dep1", "Retail");
        EscPosPrinter printer = Shop.printer("dep1");
        Shop.customer("dep1", "ann", "Ann", "0771234567");
        Pos.click(Shop.customerDetails(Pos.login("dep1", "Owner"), "Ann"), R.id.depositsButton);
        Activity deposits = Pos.follow();
        assertEquals(DepositsActivity.class, deposits.getClass());

        // A null card reference leaves the dialog on cash.
        Activity complete = add(deposits, "150", null);
        String printed = Shop.printed(printer, "Thank You");
        // The slip names the customer by document name "ann" and shows the full 150 paid in cash.
        assertTrue(printed, printed.matches("(?s).*Customer: ann.*Deposit.*Amount +150.00.*CASH +150.00.*"));
        // The first deposit in an empty branch gets number 1.
        assertEquals(150.0, Shop.doc("dep1", "deposits", "Main_1").get("amount"));
        Pos.click(complete, R.id.okButton);
        // OK on the completion screen returns to the same deposits list.
        assertEquals(deposits, Pos.follow());

        // Refund from the deposit's menu: refundTime is set, and the balance drops it.
        Shop.row(deposits, "#1").findViewById(R.id.frameLayout).performClick();
        Pos.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow popup's listener is invoked directly with the Refund item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.actionRefund));
        Pos.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the refund's write finish before the document is read.
        Shop.later();
        assertTrue((Long) Shop.doc("dep1", "deposits", "Main_1").get("refundTime") > 0);
        String shown = Pos.texts(deposits);
        // The balance under the title drops to 0.00 because the refunded deposit no longer counts,
        // though #1 stays listed.
        assertTrue(shown, shown.startsWith("Deposits (Ann)\n0.00\n#1\n"));
    }

    @Test
    public void numbersFollowTheBranchsHighestAndAnotherUserAuthorizesTheScreen() throws Exception {
        Pos.company("dep2", "Retail");
        // The cashier has only the Charge privilege, so opening deposits needs another user's
        // authorization.
        BackendServer.addEntry("dep2", "users", "{\"username\":\"cashier\",\"password\":\"" + Pos.PASSWORD
                + "\",\"branch\":\"Main\",\"privileges\":[\"Charge\"]}");
        Shop.customer("dep2", "ann", "Ann", "0771234567");
        // Main_41 belongs to Bob in branch Main and Other_99 belongs to Ann in another branch;
        // numbering and listing treat the two differently.
        Shop.collection("dep2", "deposits").document("Main_41").set(Map.of("customer", "bob", "branch", "Main", "refNumber", 41L,
                "amount", 10.0, "time", 1L));
        Shop.collection("dep2", "deposits").document("Other_99").set(Map.of("customer", "ann", "branch", "Other", "refNumber", 99L,
                "amount", 10.0, "time", 1L));
        Pos.click(Shop.customerDetails(Pos.login("dep2", "cashier"), "Ann"), R.id.depositsButton);

        // The cashier lacks "Manage Customer Deposits": the Owner authorizes it.
        Activity authorize = Pos.follow();
        assertEquals(PermissionElevationActivity.class, authorize.getClass());
        Pos.type(authorize, R.id.usernameText, "Owner");
        Pos.type(authorize, R.id.passwordText, Pos.PASSWORD);
        Pos.click(authorize, R.id.okButton);
        // The elevation screen finishes once the Owner's password is checked, which can take
        // several looper turns.
        Shop.until(authorize::isFinishing);
        Activity deposits = Pos.follow();
        assertEquals(DepositsActivity.class, deposits.getClass());

        // The next numbers follow the branch's highest, whoever the customer; the list shows Ann's of this branch.
        Pos.click(add(deposits, "100", null), R.id.okButton);
        // Following Main_41, the cash deposit is number 42 and this card deposit is number 43.
        Pos.click(add(deposits, "50", "4455"), R.id.okButton);
        Pos.follow();
        assertEquals(42L, Shop.doc("dep2", "deposits", "Main_42").get("refNumber"));
        Map<String, Object> card = Shop.doc("dep2", "deposits", "Main_43");
        assertEquals("43 CARD 4455", card.get("refNumber") + " " + card.get("paymentType") + " " + card.get("creditCardPaymentRef"));
        String shown = Pos.texts(deposits);
        // The balance is 100 + 50 = 150 and the newest deposit comes first. #99 stays hidden even
        // though it is Ann's, because it belongs to the other branch.
        assertTrue(shown, shown.startsWith("Deposits (Ann)\n150.00\n#43\n") && shown.contains("#42") && !shown.contains("#99"));
    }

    /** Adds a deposit (by card when a card payment reference is given) and returns the screen that completes it. */
    private static Activity add(Activity deposits, String amount, String cardRef) {
        Pos.follow();
        Pos.click(deposits, R.id.addButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.numberText)).setText(amount);
        // The card radio and its reference are set only for a card deposit; otherwise the dialog's
        // cash default stays.
        if (cardRef != null) {
            dialog.findViewById(R.id.cardRadio).performClick();
            ((TextView) dialog.findViewById(R.id.cardPaymentRefText)).setText(cardRef);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity complete = Pos.follow();
        assertEquals(DepositCompleteActivity.class, complete.getClass());
        return complete;
    }
}
