/*
 * Tests paying the 40.00 Tea receipt with each payment type from the payment screen, and checks
 * the saved receipt locally and, where asked, on the server. Each test sets up a company with its
 * options through Till, opens the payment screen, fills fields and charges. The tests cover the
 * card fee, the credit limit, cheque and room data, the complementary, split, tip, service charge
 * and tax waivers, and the guard against a clock running behind the server. The final test opens
 * the screen with a receipt that already carries a payment.
 */
package com.alrirel.pos.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.ui.PaymentActivity;
import com.alrirel.pos.ui.PaymentCompleteActivity;
import com.flexi.pos.steward.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

/** Paying a receipt: each payment type from the start, the waivers, the clock guard and the payment rules. */
public class PayTest extends AppTest {
    @Test
    public void cashSaleIsSavedLocallyAndSent() {
        Till.company("paycash");
        Activity pay = Till.payment("paycash");
        assertEquals(PaymentActivity.class, pay.getClass());
        // 50 is paid in cash against a bill of 40, so 10.00 is owed back.
        Pos.type(pay, R.id.paidCacheText, "50");
        Activity done = Till.charge(pay);
        assertEquals(PaymentCompleteActivity.class, done.getClass());
        assertTrue(Pos.texts(done).contains("CASH: 50.00  Balance 10.00"));
        Receipt closed = Till.receipt(done);
        assertEquals(Receipt.Status.COMPLETED, ApplicationEx.getDatabase().getReceipt(closed.clientRef).status);
        // The receipt is fetched from the server to check that it was sent as well as saved.
        Receipt sent = Till.server(closed.clientRef);
        assertEquals(Receipt.Status.COMPLETED, sent.status);
        assertEquals("CASH", sent.payments[0].type);
        // The payment amount is the 40 that was due, while cashPaid keeps the 50 handed over.
        assertEquals(40, sent.payments[0].amount, 0.001);
        assertEquals(50, sent.payments[0].cashPaid, 0.001);
    }

    @Test
    public void cardSaleAddsTheCardFee() {
        Till.company("paycard", "Credit Card Excess Fee Percentage=3");
        Activity pay = Till.payment("paycard");
        Pos.tap(pay, "Card");
        // A 3% card fee on 40 adds 1.20, which gives 41.20.
        assertEquals("Charge (41.20)", Till.due(pay));
        Pos.type(pay, R.id.cardPaymentRefText, "R-77");
        ReceiptPayment paid = Till.receipt(Till.charge(pay)).payments[0];
        assertEquals("CARD", paid.type);
        assertEquals(41.2, paid.amount, 0.001);
        assertEquals("R-77", paid.paymentRef);
    }

    @Test
    public void creditSaleChecksTheCustomerCreditLimit() {
        Till.company("paycredit");
        // Ann is set up with 100 for the credit limit check.
        Till.customer("paycredit", "Ann", 100);
        Activity pay = Till.payment("paycredit");
        // Sale c1 already puts 80 on Ann's credit, so another 40 would take her to 120, over 100.
        Till.sold("c1", Till.TEA + ",\"customerName\":\"Ann\",\"payments\":[{\"type\":\"CREDIT\",\"amount\":80}]");
        Pos.tap(pay, "Credit");
        Pos.click(pay, R.id.chargeButton);
        // Credit needs a customer. Without one the charge is refused with a toast.
        assertEquals(pay.getString(R.string.specify_customer_for_credit), ShadowToast.getTextOfLatestToast());
        Till.pickCustomer(pay, "Ann");
        Pos.click(pay, R.id.chargeButton);
        Pos.waitFor(() -> Till.dialog() != null && Till.dialog().isShowing());
        // With the customer picked, the limit is checked and a warning dialog opens instead of
        // charging at once.
        assertTrue(Till.dialogText().contains(pay.getString(R.string.insufficient_credit)));
        Till.dialogButton(Dialog.BUTTON_POSITIVE); // proceed: the Owner may exceed the limit
        Receipt closed = Till.receipt(Pos.follow());
        assertEquals("Ann", closed.customerName);
        assertEquals("CREDIT", closed.payments[0].type);
    }

    @Test
    public void chequeSaleNeedsADateAndACustomer() {
        Till.company("paycheque", "Cheque Payments Allowed=true");
        Till.customer("paycheque", "Ann", 0);
        Activity pay = Till.payment("paycheque");
        Pos.tap(pay, "Cheque");
        Pos.click(pay, R.id.chargeButton);
        // The cheque date is checked before the customer, so the missing date is the first toast.
        assertEquals(pay.getString(R.string.enter_cheque_date), ShadowToast.getTextOfLatestToast());
        Pos.type(pay, R.id.chequeDateText, DateFormat.getDateInstance().format(new Date()));
        Pos.type(pay, R.id.chequeNumberText, "000123");
        Pos.click(pay, R.id.chargeButton);
        // Once a date and number are given, the missing customer is reported next.
        assertEquals(pay.getString(R.string.specify_customer_for_cheque), ShadowToast.getTextOfLatestToast());
        Till.pickCustomer(pay, "Ann");
        ReceiptPayment paid = Till.receipt(Till.charge(pay)).payments[0];
        assertEquals("CHEQUE", paid.type);
        assertEquals("000123", paid.chequeNumber);
        // The typed date is stored as a positive time value.
        assertTrue(paid.chequeDate > 0);
    }

    @Test
    public void roomSaleCarriesTheRoomNumber() {
        Till.company("payroom", "Valid Room Ranges=100-199");
        Activity pay = Till.payment("payroom");
        Pos.tap(pay, "Room");
        ((TextView) pay.findViewById(R.id.paymentTypePicker).findViewById(R.id.roomNumberText)).setText("101");
        Till.later();
        Receipt closed = Till.receipt(Till.charge(pay));
        assertEquals("ROOM", closed.payments[0].type);
        assertEquals(101, closed.roomNumber);
        // The room number goes onto the receipt itself, and the server copy carries it too.
        assertEquals(101, Till.server(closed.clientRef).roomNumber);
    }

    @Test
    public void complementarySaleDropsTheTaxes() {
        Till.company("paycomp", "Complementary Payments Allowed=true", "Tax 1=10");
        Activity pay = Till.payment("paycomp");
        // A 10% tax on 40 gives 44.00.
        assertEquals("Charge (44.00)", Till.due(pay));
        Pos.tap(pay, "Complementary");
        // Complementary removes the tax, bringing the due back to 40.00.
        assertEquals("Charge (40.00)", Till.due(pay));
        Receipt closed = Till.receipt(Till.charge(pay));
        assertEquals("COMPLEMENTARY", closed.payments[0].type);
        assertEquals(0, closed.tax1, 0);
    }

    @Test
    public void splitPaymentSharesTheTotal() {
        // Credit is switched off for this company.
        Till.company("paysplit", "Credit Payments Allowed=false");
        Activity pay = Till.payment("paysplit");
        Pos.tap(pay, "Split");
        Activity split = Pos.follow();
        ViewGroup rows = split.findViewById(R.id.splitCardContainer);
        ((TextView) rows.getChildAt(1).findViewById(R.id.paymentMethodText)).setText("Card");
        ((TextView) rows.getChildAt(0).findViewById(R.id.amountText)).setText("25");
        Pos.click(split, R.id.okButton);
        Pos.follow();
        // The payment screen lists each part of the split, cash 25.00 and card 15.00.
        assertEquals("CASH:25.00\nCARD:15.00", ((TextView) pay.findViewById(R.id.paymentSplitDetailsText)).getText().toString());
        ReceiptPayment[] paid = Till.receipt(Till.charge(pay)).payments;
        assertEquals(2, paid.length);
        assertEquals("CARD", paid[1].type);
        // The charge saves one payment per split row, in row order.
        assertEquals(15, paid[1].amount, 0.001);
    }

    @Test
    public void tipServiceChargeAndTaxWaivers() {
        Till.company("paywaive", "Enable Tips=true", "Service Charge=10", "Tax 1=5");
        Activity pay = Till.payment("paywaive");
        // With tips on, a tip of 5 is added to the bill.
        Pos.type(pay, R.id.tipText, "5");
        String full = Till.due(pay);
        Pos.click(pay, R.id.waiveOffServiceChargeCheckbox);
        String noServiceCharge = Till.due(pay);
        Pos.click(pay, R.id.waiveOffTaxCheckbox);
        // With the service charge and the tax waived, only the 40 bill plus the 5 tip is left,
        // which is 45.00.
        assertEquals("Charge (45.00)", Till.due(pay));
        // another payment type keeps the waived tax
        Pos.tap(pay, "Card");
        Pos.tap(pay, "Cash");
        assertEquals("Charge (45.00)", Till.due(pay));
        // Each waiver must have changed the amount due, so the full, no-service-charge and final
        // amounts must all differ.
        assertFalse(full.equals(noServiceCharge) || noServiceCharge.equals("Charge (45.00)"));
        Receipt closed = Till.receipt(Till.charge(pay));
        assertEquals(5, closed.tip, 0);
        assertEquals(0, closed.serviceCharge, 0);
        assertEquals(0, closed.tax1, 0);
    }

    @Test
    public void clockBehindTheServerStopsTheBill() {
        Till.company("payclock");
        Activity pay = Till.payment("payclock");
        // The last known server time is set two hours ahead of the device clock, so the device
        // clock looks behind.
        PreferenceManager.getDefaultSharedPreferences(pay).edit()
                .putLong("LAST_KNOWN_SERVER_TIME", System.currentTimeMillis() + 2 * 3600_000L).commit();
        Pos.click(pay, R.id.chargeButton);
        // The charge does not leave the payment screen. A time warning is shown and no receipt is
        // completed.
        assertSame(pay, Pos.follow());
        assertTrue(Till.dialogText().contains(pay.getString(R.string.time_incorrect_title)));
        assertTrue(ApplicationEx.getDatabase().getCompletedReceipts(0).isEmpty());
    }

    @Test
    public void paymentRules() {
        Till.company("payrules", "Credit Card Excess Fee Percentage=3", "Credit Payments Allowed=false", "Enable Tips=true");
        Activity pay = Till.payment("payrules");
        // 30 is less than the 40 due, so the charge is refused.
        Pos.type(pay, R.id.paidCacheText, "30"); // short pay
        Pos.click(pay, R.id.chargeButton);
        assertEquals(pay.getString(R.string.paid_amount_less), ShadowToast.getTextOfLatestToast());
        Pos.type(pay, R.id.paidCacheText, "50"); // change
        assertEquals("Balance 10.00", ((TextView) pay.findViewById(R.id.balanceText)).getText().toString());

        Pos.tap(pay, "Split");
        Activity split = Pos.follow();
        ViewGroup rows = split.findViewById(R.id.splitCardContainer);
        TextView card = rows.getChildAt(1).findViewById(R.id.amountText);
        ((TextView) rows.getChildAt(1).findViewById(R.id.paymentMethodText)).setText("Card");
        ((TextView) rows.getChildAt(0).findViewById(R.id.amountText)).setText("25");
        // With a 3% fee, the 15 left for the card row becomes 15.45, and the split total becomes
        // 25 + 15.45 = 40.45.
        assertEquals("15.45", card.getText().toString()); // the card row carries its fee
        assertEquals("40.45", ((TextView) split.findViewById(R.id.totalAmountText)).getText().toString());
        card.setText("10");
        Pos.click(split, R.id.okButton);
        // Card amounts that do not add up to the total are rejected before leaving the split
        // screen.
        assertEquals(split.getString(R.string.sum_does_not_match_total), ShadowToast.getTextOfLatestToast());
        card.setText("15.45");
        Pos.click(split, R.id.okButton);
        assertSame(pay, Pos.follow());
        // The due on the payment screen now includes the card fee carried by the split.
        assertEquals("Charge (40.45)", Till.due(pay));

        // A 5 tip raises the net amount, so the 40.45 split no longer matches it and the charge is
        // refused.
        Pos.type(pay, R.id.tipText, "5"); // the split no longer adds up
        Pos.click(pay, R.id.chargeButton);
        assertEquals(pay.getString(R.string.split_sum_not_equal_to_net_amount), ShadowToast.getTextOfLatestToast());
        // Clearing the tip makes the split match again, and the card part is saved with its fee.
        Pos.type(pay, R.id.tipText, "");
        ReceiptPayment[] paid = Till.receipt(Till.charge(pay)).payments;
        assertEquals(15.45, paid[1].amount, 0.001);
    }

    /** A receipt that comes with one payment (e.g. an ongoing order paid ahead) shows that type's own button. */
    @Test
    public void savedPaymentTypeShowsItsButton() throws Exception {
        Till.company("paysaved");
        Activity main = Pos.login("paysaved", "Owner");
        Receipt receipt = Receipt.fromJson(new JSONObject("{\"clientRef\":\"s1\",\"status\":\"PREPARING\",\"steward\":\"Owner\","
                + "\"branch\":\"Main\"," + Till.TEA + ",\"payments\":[{\"type\":\"CARD\",\"amount\":40}]}"));
        // The screen is opened straight from a receipt that already holds a CARD payment of 40.
        Activity pay = Pos.open(PaymentActivity.createIntent(main, receipt));
        Till.later();
        String shown = Pos.texts(pay);
        assertTrue(shown.contains("Card\n"));
        // Only that type's button label shows. The raw type name and the Cash button are not
        // shown.
        assertFalse(shown.contains("CARD") || shown.contains("Cash\n"));
        assertEquals("CARD", Till.receipt(Till.charge(pay)).payments[0].type);
    }
}
