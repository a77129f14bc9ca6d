package com.alrirel.pos.jobs.customers;

import static com.alrirel.pos.jobs.customers.Shop.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.PaymentCompleteActivity;
import com.alrirel.pos.ui.PickGiftCardCodeActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class GiftCardsTest extends AppTest {
    @Test
    public void sellAGiftCardThenRedeemIt() {
        Shop.open("gift1", "Enable Gift Cards=true");
        Shop.collection("gift1", "items").document("Voucher").set(Map.of("name", "Voucher", "displayName", "Voucher",
                "price", 50.0, "directSell", true, "giftCard", true, "priceHints", "50,100"));
        Activity main = Shop.login("gift1");

        // Sell: the code goes on the receipt line; the same code twice on one receipt is refused.
        assertEquals(null, code(main, "Gift Card", "GC-9"));
        assertEquals(main.getString(R.string.gift_card_code_already_added), code(main, "Gift Card", "GC-9"));
        Activity pay = Shop.payment(main);
        assertEquals("Charge (50.00)", pay.getTitle().toString());
        Pos.click(pay, R.id.chargeButton);
        Activity done = Pos.follow();
        assertEquals(PaymentCompleteActivity.class, done.getClass());
        Pos.click(done, R.id.okButton);
        Pos.follow();

        // The backend now holds the card: it cannot be sold again, and it pays a bill.
        assertEquals("Gift card code GC-9 is already in use", code(main, "Gift Card", "GC-9"));
        Pos.tap(main, "Tea");
        pay = Shop.payment(main);
        assertEquals("Gift card GC-1 not found", code(pay, null, "GC-1"));
        assertEquals(null, code(pay, null, "GC-9"));
        assertEquals(pay.getString(R.string.gift_card_code_already_added), code(pay, null, "GC-9"));
        assertEquals("GC-9 (-50.00)", ((TextView) pay.findViewById(R.id.giftCardCodesText)).getText().toString());

        // A card with price hints asks for its code once, then its price.
        pay.finish();
        Pos.follow().finish(); // the receipt
        Pos.follow();
        assertEquals(null, code(main, "Voucher", "GC-7"));
        Pos.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "100.00");
        assertEquals(main, Pos.press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Order (140.00)", ((TextView) main.findViewById(R.id.receiptButtonText)).getText().toString());
    }

    /** Enters a gift card code for the item (to sell) or on the payment screen (to redeem); returns the error shown, if any. */
    static String code(Activity screen, String item, String code) {
        if (item == null) {
            Pos.click(screen, R.id.giftCardCodesText);
        } else {
            Pos.tap(screen, item);
        }
        Activity pick = Pos.follow();
        assertEquals(PickGiftCardCodeActivity.class, pick.getClass());
        Pos.type(pick, R.id.giftCardCodeText, code);
        Pos.click(pick, R.id.okButton);
        TextView error = pick.findViewById(R.id.errorText);
        until(() -> pick.isFinishing() || error.getVisibility() == View.VISIBLE);
        String shown = pick.isFinishing() ? null : error.getText().toString();
        if (shown != null) {
            Pos.click(pick, R.id.cancelButton);
        }
        Pos.follow();
        return shown;
    }
}
