/*
 * Tests redeeming loyalty points with the program on at 10 percent. Ann is given 500 points
 * through an earlier sale, and Tea sells at 40. The test adds a customer from the picker and
 * checks they have no points to redeem. It redeems Ann's points against a 40 bill, then shows
 * redemption refused on a bill that already has a discount. The pick and redeem helpers open those
 * screens from the payment screen, and redeem also waits for the balance to load.
 */
package com.alrirel.pos.jobs.customers;

import static com.alrirel.pos.jobs.customers.Shop.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.CustomerPickerActivity;
import com.alrirel.pos.ui.RedeemLoyaltyPointsActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoyaltyTest extends AppTest {
    @Test
    public void pointsRedeemUpToTheBillButNotOnADiscountedOne() {
        Shop.open("loy1", "Enable Loyalty Program=true", "Loyalty Point Percentage=10");
        Shop.customer("loy1", "ann", "Ann", "0771234567");
        Shop.customer("loy1", "bob", "Bob", "0712345678");
        Activity main = Shop.login("loy1");
        // The sale passes 500 earned points directly, so Ann's balance starts at 500.
        Shop.sold("ann", 100, "CASH", 500);
        Pos.tap(main, "Tea");
        Activity pay = Shop.payment(main);

        // A customer added in the picker comes back picked, with no points to redeem.
        Pos.click(pick(pay), R.id.addButton);
        // Saves through the picker's add dialog, and the new customer comes back as the picked
        // one.
        Shop.save("Cy", "0713333333", "");
        Pos.follow();
        assertEquals("Cy (0713333333)", ((TextView) pay.findViewById(R.id.customerEditText)).getText().toString());
        Activity none = redeem(pay, "0.00");
        // With a 0.00 balance the redeem button is hidden.
        assertEquals(View.GONE, none.findViewById(R.id.redeemButton).getVisibility());
        Pos.click(none, R.id.cancelButton);
        Pos.follow();

        // Ann's 500 points take off the whole bill of 40, no more; the rest stays her balance.
        Activity picker = pick(pay);
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("ann", false);
        // Lets the search filter the picker before Ann is tapped.
        Pos.idle();
        Pos.tap(picker, "Ann");
        Pos.follow();
        Pos.click(redeem(pay, "500.00"), R.id.redeemButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pos.follow();
        // The 40 bill is fully covered by points, so nothing is left to charge.
        assertEquals("Charge (0.00)", pay.getTitle().toString());
        Pos.click(pay, R.id.chargeButton);
        Activity done = Pos.follow();
        // The closed receipt reaches the completion screen as the RECEIPT extra.
        Receipt closed = done.getIntent().getParcelableExtra("RECEIPT");
        // Only 40 of the 500 points are used, the bill amount, so 500 - 40 = 460 stays as Ann's
        // balance.
        assertEquals("40.0 460.0", closed.loyaltyDiscount + " " + closed.loyaltyPointBalance);
        Pos.click(done, R.id.okButton);
        Pos.follow();

        // A bill that already has a percentage discount takes no points.
        Pos.tap(main, "Tea");
        Pos.click(main, R.id.receiptButton);
        Activity edit = Pos.follow();
        ((Toolbar) edit.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.actionDiscount, 0);
        Activity discount = Pos.follow();
        // A 10 percent discount on the receipt.
        Pos.type(discount, R.id.discountEditText, "10");
        Pos.click(discount, R.id.okButton);
        Pos.follow();
        Pos.click(edit, R.id.chargeView);
        pay = Pos.follow();
        // Lets the payment screen settle before the picker is opened.
        Shop.later();
        Pos.tap(pick(pay), "Ann");
        Pos.follow();
        // Ann's balance now reads 460 after the earlier redemption.
        Activity again = redeem(pay, "460.00");
        Pos.click(again, R.id.redeemButton);
        assertEquals(again.getString(R.string.redeem_not_allowed_when_already_discounted), ShadowToast.getTextOfLatestToast());
        // After the refusal the redeem screen stays on top.
        assertEquals(again, Pos.follow());
    }

    private static Activity pick(Activity pay) {
        // Tapping the customer field opens the picker.
        Pos.click(pay, R.id.customerEditText);
        Activity picker = Pos.follow();
        assertEquals(CustomerPickerActivity.class, picker.getClass());
        return picker;
    }

    /** Opens the redeem screen and waits for the customer's balance. */
    private static Activity redeem(Activity pay, String points) {
        Pos.click(pay, R.id.redeemLoyaltyPointsButton);
        Activity redeem = Pos.follow();
        assertEquals(RedeemLoyaltyPointsActivity.class, redeem.getClass());
        // The balance loads asynchronously, so the helper polls with the looper running until the
        // text equals the expected points.
        until(() -> points.contentEquals(((TextView) redeem.findViewById(R.id.loyaltyPointsText)).getText()));
        return redeem;
    }
}
