/*
 * Checks the returns list and the return code format. Two returns are uploaded, and a later sale
 * redeems one of them. Voiding the redeemed one is refused with a toast, while voiding the other
 * succeeds, after which its card opens the completed-return screen. The second test builds a code
 * with stampCode and decodes it back.
 */
package com.alrirel.pos.jobs.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.ReturnItem;
import com.alrirel.pos.ui.ReturnCompleteActivity;
import com.alrirel.pos.ui.ReturnsActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReturnsTest extends AppTest {
    @Test
    public void returnsAreListedAndAnUnusedOneVoided() throws Exception {
        Pos.company("returns1", "Retail");
        Activity main = Pos.login("returns1", "Owner");
        // Return 1-1 for one tea at 50 and 1-2 for one cake at 30 are each uploaded through the
        // backend.
        Shop.returned("1-1", "Tea", 50);
        Shop.returned("1-2", "Cake", 30);
        // A later sale redeemed the cake's return code.
        Shop.sold("7-3", "\"returns\":[{\"clientRef\":\"1-2\",\"amount\":30}]", "[" + Shop.item("Coffee", 80, 1) + "]");

        Activity returns = Pos.nav(main, R.string.navdrawer_item_returns);
        assertEquals(ReturnsActivity.class, returns.getClass());
        Pos.waitFor(() -> Pos.texts(returns).contains("#1-1") && Pos.texts(returns).contains("#1-2"));

        Shop.clickCard(returns, R.id.returnCardsView, "#1-2");
        Shop.choose(returns.getString(R.string.returns_void));
        Shop.answer("Customer changed mind");
        // The void is refused because sale 7-3 redeemed 1-2.
        Pos.waitFor(() -> "This return has already been redeemed".equals(ShadowToast.getTextOfLatestToast()));

        Shop.clickCard(returns, R.id.returnCardsView, "#1-1");
        Shop.choose(returns.getString(R.string.returns_void));
        Shop.answer("Wrong item");
        // Once void, a return only opens (for a reprint); the other still offers its void.
        Pos.waitFor(() -> {
            Shop.clickCard(returns, R.id.returnCardsView, "#1-1");
            return Pos.follow() instanceof ReturnCompleteActivity;
        });
        Pos.top().finish();
        Pos.follow();
        Shop.clickCard(returns, R.id.returnCardsView, "#1-2");
        // choose throws when the entry is absent, so this line asserts that 1-2 still offers its
        // void.
        Shop.choose(returns.getString(R.string.returns_void));
    }

    @Test
    public void returnCodeCarriesReferenceAndAmount() {
        Return ret = new Return();
        ret.clientRef = "3-12";
        ret.items = new ReturnItem[]{line(12.25, 2), line(100, 1)};
        // The code is the clientRef, a dash and the sum of price × quantity: 12.25 × 2 + 100 × 1 =
        // 124.5, giving 3-12-124.5.
        ret.stampCode();
        assertEquals("3-12-124.5", ret.code);
        // Decoding splits the code back into its reference and its amount.
        assertEquals("3-12", Return.decodeReturnCode(ret.code).first);
        assertEquals(124.5, Return.decodeReturnCode(ret.code).second, 0.001);
        // Each of these malformed codes decodes to null.
        assertNull(Return.decodeReturnCode("-10"));
        assertNull(Return.decodeReturnCode("3-12-"));
        assertNull(Return.decodeReturnCode("3-12-abc"));
    }

    private static ReturnItem line(double price, double quantity) {
        ReturnItem item = new ReturnItem();
        item.itemPrice = price;
        item.quantity = quantity;
        return item;
    }
}
