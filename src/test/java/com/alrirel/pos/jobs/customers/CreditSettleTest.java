/*
 * Robolectric tests of settling a customer's credit, paid oldest receipt first. Each test uses the
 * private shop helper to set up a company with a local ESC/POS printer and credit sales to Ann. It
 * then opens her details, goes to the settle screen, pays, reads the printed settlement and checks
 * the credit shown after returning. The first test pays part of the credit by card. The second
 * checks two refusals and then settles the rounded full amount.
 */
package com.alrirel.pos.jobs.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.CreditSettleActivity;
import com.alrirel.pos.ui.CustomerDetailsActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CreditSettleTest extends AppTest {
    @Test
    public void settlePartOfACustomersCreditByCardAndPrint() throws Exception {
        // Three credit sales of 10, 20 and 30 give Ann 60.00 of credit, and the newest receipt
        // lists as 30.00 below it.
        EscPosPrinter printer = shop("settle1", 10, 20, 30);
        Activity customer = Shop.customerDetails(Pos.top(), "Ann");
        assertEquals(CustomerDetailsActivity.class, customer.getClass());
        // The credit, and the recent receipts below it.
        Pos.waitFor(() -> Pos.texts(customer).contains("Credit: 60.00") && Pos.texts(customer).contains("Credit: 30.00"));

        // Settle 35 of the 60 by card: the oldest receipts are paid first.
        Pos.click(customer, R.id.settleButton);
        Activity settle = Pos.follow();
        assertEquals(CreditSettleActivity.class, settle.getClass());
        // The amount field starts at the whole outstanding credit.
        assertEquals("60.00", ((TextView) settle.findViewById(R.id.paymentAmountText)).getText().toString());
        Pos.click(settle, R.id.cardButton);
        Pos.type(settle, R.id.paymentAmountText, "35");
        Pos.click(settle, R.id.settleButton);
        String printed = Shop.printed(printer, "Thank You");
        // The printout lists receipts oldest first: 10 and 20 are paid in full, then 35 - 10 - 20
        // = 5 goes to the 30 receipt, leaving 60 - 35 = 25 outstanding. (?s) lets .* run across
        // the printout's newlines.
        assertTrue(printed, printed.matches("(?s).*Credit Settlement.*10.00\n.*20.00\n.* 5.00\n.*TOTAL +35.00.*Outstanding Credit +25.00.*"));
        // After printing, a second press of the same settle button leads back to the customer
        // details.
        Pos.click(settle, R.id.settleButton);
        Activity back = Pos.follow();
        assertEquals(CustomerDetailsActivity.class, back.getClass());
        Pos.waitFor(() -> Pos.texts(back).contains("Credit: 25.00"));
    }

    @Test
    public void aRoundedFullAmountSettlesEveryReceiptButMoreThanTheCreditIsRefused() throws Exception {
        // The two sales add up to 30.666, which shows as 30.67.
        EscPosPrinter printer = shop("settle2", 10.333, 20.333);
        Activity customer = Shop.customerDetails(Pos.top(), "Ann");
        Pos.waitFor(() -> Pos.texts(customer).contains("Credit: 30.67"));
        Pos.click(customer, R.id.settleButton);
        Activity settle = Pos.follow();

        // 31 is above the 30.67 credit, so the settle is refused with a toast and the screen stays
        // open.
        Pos.type(settle, R.id.paymentAmountText, "31");
        Pos.click(settle, R.id.settleButton);
        assertEquals(settle.getString(R.string.payment_higher_than_credit), ShadowToast.getTextOfLatestToast());
        Pos.type(settle, R.id.paymentAmountText, "30.67");
        // Cash handed over of 20 is below the 30.67 being paid, which gives the paid_amount_less
        // toast.
        Pos.type(settle, R.id.paidCacheText, "20");
        Pos.click(settle, R.id.settleButton);
        assertEquals(settle.getString(R.string.paid_amount_less), ShadowToast.getTextOfLatestToast());

        // The shown total, rounded up from 30.666, settles both receipts in full.
        Pos.type(settle, R.id.paidCacheText, "");
        Pos.click(settle, R.id.settleButton);
        String printed = Shop.printed(printer, "Thank You");
        assertTrue(printed, printed.matches("(?s).*TOTAL +30.67.*Outstanding Credit +0.00.*"));
        Pos.click(settle, R.id.settleButton);
        Activity back = Pos.follow();
        Pos.waitFor(() -> Pos.texts(back).contains("Credit: 0.00"));
        // With no credit left, the details screen disables its settle button.
        assertFalse(back.findViewById(R.id.settleButton).isEnabled());
    }

    /** A shop with a receipt printer, where Ann bought on credit for the amounts; logs in. */
    private static EscPosPrinter shop(String co, double... credit) throws Exception {
        Pos.company(co, "Retail");
        EscPosPrinter printer = Shop.printer(co);
        Shop.customer(co, "ann", "Ann", "0771234567");
        Pos.login(co, "Owner");
        // Each amount becomes a completed sale paid entirely by CREDIT, with no points earned; it
        // is sent after the login above.
        for (double amount : credit) Shop.sold("ann", amount, "CREDIT", 0);
        return printer;
    }
}
