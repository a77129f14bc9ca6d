/*
 * Tests a card sale that goes through the card terminal integration picked in the device
 * preferences. The cardPayment helper opens the payment screen, stores the integration choice and
 * selects Card. The first test plays a PAX payment app that declines a sale and then approves one,
 * and checks what is kept on the receipt and in the database. The second test uses the USB
 * terminal option, where no device is found, and completes the payment through manual card entry.
 */
package com.alrirel.pos.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.paymentintegrations.pax.PaxTerminalPaymentProcessorActivity;
import com.alrirel.pos.ui.PaymentCompleteActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;

/** A card sale through the card terminal integrations set on the device. */
public class CardTerminalTest extends AppTest {
    /**
     * The integration is written into the default shared preferences under its key resource.
     * commit() writes synchronously, so the choice is already stored when the charge button is
     * pressed.
     */
    private static Activity cardPayment(String co, int integration) {
        Till.company(co);
        Activity pay = Till.payment(co);
        PreferenceManager.getDefaultSharedPreferences(pay).edit()
                .putString(pay.getString(R.string.card_payment_integration_key), pay.getString(integration)).commit();
        Pos.tap(pay, "Card");
        return pay;
    }

    /** The PAX payment app (a device) answers the sale: declined first, then approved. */
    @Test
    public void paxSaleThroughTheTransApi() {
        Activity pay = cardPayment("paypax", R.string.card_payment_integration_type_pax);
        ComponentName paxApp = new ComponentName("com.pax.payment", "com.pax.payment.EntryActivity");
        shadowOf(pay.getPackageManager()).addActivityIfNotPresent(paxApp);
        IntentFilter filter = new IntentFilter("android.pax.payment.entry");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory("android.pax.payment.sale");
        shadowOf(pay.getPackageManager()).addIntentFilterForActivity(paxApp, filter);

        Pos.click(pay, R.id.chargeButton);
        Intent sale = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals("android.pax.payment.entry", sale.getAction());
        // The 40.00 bill is sent as 4000, in hundredths of the currency unit.
        assertEquals(4000, sale.getLongExtra("request_amount", 0));
        // A non-zero response code (3 here) is a decline.
        shadowOf(pay).receiveResult(sale, Activity.RESULT_OK, new Intent().putExtra("command_type", 2)
                .putExtra("response_code", 3).putExtra("response_message", "Declined"));
        // After the decline the payment screen stays on top, and no completed receipt is saved.
        assertSame(pay, Pos.follow());
        assertTrue(ApplicationEx.getDatabase().getCompletedReceipts(0).isEmpty());

        // A second charge sends a new sale intent, so the same screen can retry after a decline.
        Pos.click(pay, R.id.chargeButton);
        sale = shadowOf(pay).getNextStartedActivityForResult().intent;
        // Response code 0 approves the sale and carries back the masked card number, the issuer
        // and a reference.
        shadowOf(pay).receiveResult(sale, Activity.RESULT_OK, new Intent().putExtra("command_type", 2)
                .putExtra("response_code", 0).putExtra("response_message", "Transaction Successful")
                .putExtra("response_card_no", "411111******1111").putExtra("response_issuer_name", "VISA")
                .putExtra("response_ref_no", "RRN-9"));
        Activity done = Pos.follow();
        assertEquals(PaymentCompleteActivity.class, done.getClass());
        ReceiptPayment paid = Till.receipt(done).payments[0];
        assertEquals("411111******1111", paid.cardNumber);
        assertEquals("RRN-9", paid.paymentRef);
        // The reference is also stored on the receipt saved in the database, not only on the
        // in-memory receipt.
        assertEquals("RRN-9", ApplicationEx.getDatabase().getReceipt(Till.receipt(done).clientRef).payments[0].paymentRef);
    }

    /** The USB terminal stand-in finds no device: the screen says so and offers a manual card entry. */
    @Test
    public void usbTerminalNotFoundFallsBackToManualEntry() {
        // With the USB terminal option, charging opens the terminal screen instead of sending an
        // intent to another app.
        Activity pay = cardPayment("paypaxusb", R.string.card_payment_integration_type_pax_usb_terminal);
        Pos.click(pay, R.id.chargeButton);
        Activity terminal = Pos.follow();
        assertEquals(PaxTerminalPaymentProcessorActivity.class, terminal.getClass());
        // No USB device is attached in the test environment, so the screen shows the not-found
        // message.
        Pos.waitFor(() -> "No USB devices found".equals(((TextView) terminal.findViewById(R.id.errorMessageText)).getText().toString()));
        // Manual entry records the card type and reference typed in by hand. These end up on the
        // receipt's payment.
        Pos.click(terminal, R.id.manualButton);
        Pos.type(terminal, R.id.cardTypeText, "VISA");
        Pos.type(terminal, R.id.cardPaymentRefText, "M-1");
        Pos.click(terminal, R.id.okButton);
        ReceiptPayment paid = Till.receipt(Pos.follow()).payments[0];
        assertEquals("VISA", paid.cardType);
        assertEquals("M-1", paid.paymentRef);
    }
}
