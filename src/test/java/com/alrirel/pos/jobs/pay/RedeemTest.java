/*
 * Tests deductions taken off the 40.00 Tea bill at payment: loyalty points, gift cards and goods
 * returns, both a return entered by code and one added from the payment screen. Each test makes
 * the credit exist first, through an earlier sale or a return posted to the backend, and then
 * applies it on the payment screen. It checks the new amount due and the deduction on the saved or
 * server receipt.
 */
package com.alrirel.pos.jobs.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.ui.AddReturnActivity;
import com.alrirel.pos.ui.ReturnCompleteActivity;
import com.flexi.pos.steward.R;

import org.json.JSONObject;
import org.junit.Test;

import app.callback.BackendApi;

/** Loyalty points, gift cards and goods returns taken off the bill at payment. */
public class RedeemTest extends AppTest {
    /** Opens a code screen from the payment screen, enters the code and comes back once it is accepted. */
    private static void enterCode(Activity pay, int field, int input, String code) {
        Pos.click(pay, field);
        Activity screen = Pos.follow();
        Pos.type(screen, input, code);
        Pos.click(screen, R.id.okButton);
        // The code screen finishes only once the code is accepted, so the test waits for that
        // before going back.
        Pos.waitFor(screen::isFinishing);
        Pos.follow();
    }

    @Test
    public void loyaltyPointsBecomeADiscount() {
        Till.company("payloyal", "Enable Loyalty Program=true");
        Till.customer("payloyal", "Ann", 0);
        Activity pay = Till.payment("payloyal");
        // Sale l1 earns Ann 15 loyalty points, and these can then be redeemed.
        Till.sold("l1", Till.TEA + ",\"customerName\":\"Ann\",\"loyaltyPointsEarned\":15");
        Till.pickCustomer(pay, "Ann");
        Pos.click(pay, R.id.redeemLoyaltyPointsButton);
        Activity redeem = Pos.follow();
        Pos.waitFor(() -> "15.00".contentEquals(((TextView) redeem.findViewById(R.id.loyaltyPointsText)).getText()));
        Pos.click(redeem, R.id.redeemButton);
        // Redeeming asks for confirmation before taking the points off.
        Till.dialogButton(Dialog.BUTTON_POSITIVE);
        Pos.follow();
        // 15 points become a discount of 15, which leaves 40 - 15 = 25.00.
        assertEquals("Charge (25.00)", Till.due(pay));
        Receipt closed = Till.receipt(Till.charge(pay));
        assertEquals(15, closed.loyaltyDiscount, 0.001);
        assertEquals("Ann", Till.server(closed.clientRef).customerName);
    }

    @Test
    public void giftCardPaysPartOfTheBill() {
        Till.company("paygift", "Enable Gift Cards=true");
        Activity pay = Till.payment("paygift");
        // Selling this item issues gift card GC-1 worth 30.
        Till.sold("g1", "\"items\":[{\"itemName\":\"Card\",\"itemDisplayName\":\"Card\",\"itemPrice\":30,\"quantity\":1,\"giftCardCode\":\"GC-1\"}]");
        enterCode(pay, R.id.giftCardCodesText, R.id.giftCardCodeText, "GC-1");
        assertEquals("GC-1 (-30.00)", ((TextView) pay.findViewById(R.id.giftCardCodesText)).getText().toString());
        // The gift card covers 30 of the 40, which leaves 10.00 to charge.
        assertEquals("Charge (10.00)", Till.due(pay));
        Receipt closed = Till.server(Till.receipt(Till.charge(pay)).clientRef);
        assertEquals("GC-1", closed.giftCards[0].code);
        assertEquals(30, closed.giftCards[0].amount, 0.001);
    }

    @Test
    public void returnCodeIsTakenOffTheBill() throws Exception {
        Till.company("payredeem", "Goods Returns Supported=true");
        Activity pay = Till.payment("payredeem");
        Return goods = Return.fromJson(new JSONObject("{\"clientRef\":\"R1\",\"code\":\"\",\"clientCreatedTime\":1,"
                + "\"items\":[{\"itemName\":\"Tea\",\"itemDisplayName\":\"Tea\",\"itemPrice\":12,\"quantity\":1}]}"));
        // The return starts with an empty code and gets its code from stampCode() before it is
        // posted.
        goods.stampCode();
        // The callback writes into an array so the lambda can set a result that the wait below can
        // see.
        Object[] added = new Object[1];
        BackendApi.getInstance().addReturn(goods).then(r -> added[0] = r);
        Pos.waitFor(() -> added[0] != null);
        enterCode(pay, R.id.redeemCodesText, R.id.returnCodeText, "R1-12");
        assertEquals("R1 (-12.00)", ((TextView) pay.findViewById(R.id.redeemCodesText)).getText().toString());
        // The 12 Tea return comes off the 40 bill, which leaves 28.00.
        assertEquals("Charge (28.00)", Till.due(pay));
        Receipt closed = Till.server(Till.receipt(Till.charge(pay)).clientRef);
        assertEquals("R1", closed.returns[0].clientRef);
    }

    @Test
    public void addedReturnIsTakenOffTheBill() {
        Till.company("payreturn", "Goods Returns Supported=true");
        Activity pay = Till.payment("payreturn");
        Pos.click(pay, R.id.addReturnButton);
        Activity add = Pos.follow();
        assertEquals(AddReturnActivity.class, add.getClass());
        AutoCompleteTextView box = add.findViewById(R.id.itemNameText);
        // A ListView on the same adapter gives the item click listener a parent to work with.
        ListView shown = new ListView(add);
        shown.setAdapter(box.getAdapter());
        int tea = 0;
        // The adapter is searched for the Tea entry. Its position is passed to the listener as if
        // it had been tapped.
        while (!"Tea".equals(box.getAdapter().getItem(tea))) {
            tea++;
        }
        box.getOnItemClickListener().onItemClick(shown, null, tea, tea);
        Pos.click(add, R.id.returnButton);
        Pos.waitFor(add::isFinishing);
        assertEquals(ReturnCompleteActivity.class, Pos.follow().getClass());
        Pos.click(Pos.top(), R.id.okButton);
        assertEquals(pay, Pos.follow());
        // Returning the 40 Tea cancels the whole 40 bill, so 0.00 is due.
        assertEquals("Charge (0.00)", Till.due(pay));
        Receipt closed = Till.server(Till.receipt(Till.charge(pay)).clientRef);
        assertEquals(40, closed.returns[0].amount, 0.001);
    }
}
