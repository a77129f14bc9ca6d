/*
 * Tests for the drawer's tables and rooms screens. Each test creates a company and logs in as
 * Owner, seeds saved orders, opens the screen from the navigation drawer and then polls the
 * rendered text until the expected state shows up. The room test goes on to close a room bill,
 * checks the printed bill and the zero balance, and then reopens the room.
 */
package com.alrirel.pos.jobs.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.CloseRoomBillActivity;
import com.alrirel.pos.ui.OngoingReceiptsActivity;
import com.alrirel.pos.ui.RoomsActivity;
import com.alrirel.pos.ui.TablesActivity;
import com.flexi.pos.steward.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The tables and rooms screens of the drawer. */
public class TablesAndRoomsTest extends AppTest {
    @Test
    public void showsTheServingTablesAndTheOrdersOfATable() throws Exception {
        Orders.company("tables");
        Activity main = Pos.login("tables", "Owner");
        Orders.save("T4", 4, "Soup:2");
        Orders.save("T7", 7, "Soup:1");
        Activity tables = Pos.nav(main, R.string.navdrawer_item_tables);
        assertEquals(TablesActivity.class, tables.getClass());
        // Table 4 holds the only order on that stretch of tables, so it shows the steward's name
        // and its neighbours show Free. The text is polled because the list fills after the screen
        // opens.
        Pos.waitFor(() -> Pos.texts(tables).contains("3\nFree\n4\nOwner\n5\nFree"));
        Activity orders = Orders.tap(tables, "4");
        assertEquals(OngoingReceiptsActivity.class, orders.getClass());
        // Table 4's order is two Soups at 20.00, while table 7's one Soup would show as 10.00.
        Pos.waitFor(() -> Pos.texts(orders).contains("20.00"));
        // If 10.00 is missing, only table 4's receipts were listed and table 7's were filtered
        // out.
        assertFalse(Pos.texts(orders).contains("10.00"));
    }

    @Test
    public void closesARoomBillAndReopensTheRoom() throws Exception {
        // Room 101 has to fall inside the configured range of 100-199 to count as a room.
        Orders.company("rooms", "Valid Room Ranges", "100-199");
        EscPosPrinter front = EscPosPrinter.of("rooms", "Receipt Printer");
        Activity main = Pos.login("rooms", "Owner");
        // A completed receipt charged to room 101 through a ROOM payment of 30 gives the room an
        // open balance of 30.00.
        Orders.save("M1", new JSONObject().put("roomNumber", 101).put("status", "COMPLETED")
                .put("payments", new JSONArray().put(new JSONObject().put("type", "ROOM").put("amount", 30))), "Soup:3");
        Activity rooms = Pos.nav(main, R.string.navdrawer_item_rooms);
        assertEquals(RoomsActivity.class, rooms.getClass());
        Pos.waitFor(() -> Pos.texts(rooms).contains("101"));
        Orders.tap(rooms, "101");
        Activity close = Orders.pick(rooms.getString(R.string.rooms_close_bill));
        assertEquals(CloseRoomBillActivity.class, close.getClass());
        Pos.click(close, R.id.closeRoomButton);
        assertEquals(rooms, Pos.follow());
        // Closing the bill prints a Room Bill that names receipt M1 on the receipt printer and
        // brings room 101's balance down to 0.00.
        Pos.waitFor(() -> front.text().contains("Room Bill") && front.text().contains("M1") && Pos.texts(rooms).contains("101\n0.00"));
        Orders.tap(rooms, "101");
        Orders.pick(rooms.getString(R.string.rooms_reopen));
        // Reopening asks for a reason. Once it is answered, the room's balance is back to 30.00.
        Orders.answer("Wrong room");
        Pos.waitFor(() -> Pos.texts(rooms).contains("101\n30.00"));
    }
}
