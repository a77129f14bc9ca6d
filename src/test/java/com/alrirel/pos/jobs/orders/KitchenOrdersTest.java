/*
 * Tests that an ongoing order's kitchen and bar tickets, and free-text kitchen commands, reach the
 * right ESC/POS printers. Each test sets up a company, registers a printer by its settings name,
 * and saves order K1 at table 5. It opens the print screen from the order card's extra actions
 * menu and presses OK. It then checks each printer's captured text and, where relevant, the
 * printedQuantity the backend now holds. Lines are "name:quantity[:location[:printed]]" at 10.00
 * each.
 */
package com.alrirel.pos.jobs.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.PermissionElevationActivity;
import com.alrirel.pos.ui.PrintKitchenCommandActivity;
import com.alrirel.pos.ui.PrintKitchenOrderActivity;
import com.flexi.pos.steward.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Kitchen and bar orders and commands of an ongoing order, printed over TCP to the printers of the company settings. */
public class KitchenOrdersTest extends AppTest {
    /**
     * Orders.save returns only after the local copy is synced, so the ongoing list can already
     * load K1 from the backend.
     */
    private static Activity ongoing(String co, String user, String... items) throws Exception {
        Activity main = Pos.login(co, user);
        Orders.save("K1", 5, items);
        return Pos.nav(main, R.string.navdrawer_item_ongoing_receipts);
    }

    /** Waits for the print screen to finish (it closes 2 s after a clean print) and returns to the list. */
    private static Activity done(Activity print) {
        // The test asserts nothing about a failed print here; it only waits until the print screen
        // reports completion.
        Pos.waitFor(() -> print.findViewById(R.id.printCompleteBottomButtonBar).isShown());
        // Advancing the main looper by 2 s lets the screen's delayed close run, so follow() sees
        // the list again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return Pos.follow();
    }

    @Test
    public void routesTheLinesToTheKitchenAndBarPrinters() throws Exception {
        Orders.company("kot");
        EscPosPrinter kitchen = EscPosPrinter.of("kot", "Kitchen Printer");
        EscPosPrinter kitchen2 = EscPosPrinter.of("kot", "Kitchen 2 Printer");
        EscPosPrinter bar = EscPosPrinter.of("kot", "Bar Printer");
        Activity list = ongoing("kot", "Owner", "Soup:2:KITCHEN", "Beer:3:BAR", "Cake:1:KITCHEN_2", "Bread:1");
        Activity print = Orders.more(list, "K1", R.id.actionPrintKotBot);
        assertEquals(PrintKitchenOrderActivity.class, print.getClass());
        Pos.click(print, R.id.okButton);
        assertEquals(list, done(print));
        // The kitchen ticket starts with the KOT heading directly above the order reference, and
        // it carries the table number given to ongoing().
        assertTrue(kitchen.text().contains("KOT\nK1") && kitchen.text().contains("Table 5"));
        // (?s) lets . span line breaks; "Soup +2 " matches the name, padding spaces and then the
        // quantity.
        assertTrue(kitchen.text().matches("(?s).*Soup +2 .*") && bar.text().matches("(?s).*Beer +3 .*"));
        assertTrue(bar.text().contains("BOT") && kitchen2.text().contains("KOT") && kitchen2.text().contains("Cake"));
        for (String other : new String[]{"Beer", "Cake", "Bread"}) assertFalse(kitchen.text().contains(other));
        for (String other : new String[]{"Soup", "Cake", "Bread"}) assertFalse(bar.text().contains(other));
        for (String other : new String[]{"Soup", "Beer", "Bread"}) assertFalse(kitchen2.text().contains(other));
        // printedQuantity reaches the backend after the print, so the test polls instead of
        // reading once. items keeps the saved order: 0 Soup, 1 Beer, 2 Cake, 3 Bread.
        Pos.waitFor(() -> Orders.server("K1").items[0].printedQuantity == 2);
        Receipt sent = Orders.server("K1");
        assertEquals(3, sent.items[1].printedQuantity, 0);
        assertEquals(0, sent.items[3].printedQuantity, 0);
    }

    @Test
    public void printsOnlyTheUnprintedLinesAndReprintNeedsThePrivilege() throws Exception {
        Orders.company("kotnew");
        // The only privilege this user has is Charge, which is not enough for the reprint further
        // down.
        BackendServer.addEntry("kotnew", "users", new JSONObject().put("username", "Waiter").put("branch", "Main")
                .put("password", Pos.PASSWORD).put("privileges", new JSONArray().put("Charge")));
        EscPosPrinter kitchen = EscPosPrinter.of("kotnew", "Kitchen Printer");
        EscPosPrinter bar = EscPosPrinter.of("kotnew", "Bar Printer");
        // Soup has 3 ordered and 2 printed, leaving 1 new. Beer is fully printed, so the bar has
        // nothing new.
        Activity list = ongoing("kotnew", "Waiter", "Soup:3:KITCHEN:2", "Beer:1:BAR:1");
        Activity print = Orders.more(list, "K1", R.id.actionPrintKotBot);
        assertTrue(((CompoundButton) print.findViewById(R.id.newlyAddedOnlySwitch)).isChecked());
        // With "newly added only" on and no unprinted bar quantity, the bar option is expected to
        // be disabled.
        assertFalse(print.findViewById(R.id.barOrderCheckbox).isEnabled());
        Pos.click(print, R.id.okButton);
        done(print);
        assertTrue(kitchen.text().matches("(?s).*Soup +1 .*"));
        assertEquals("", bar.text());
        // 2 already printed plus the 1 just sent gives 3.
        Pos.waitFor(() -> Orders.server("K1").items[0].printedQuantity == 3);

        // The length marks where the reprint's text will start in the kitchen printer's output.
        int printed = kitchen.text().length();
        print = Orders.more(list, "K1", R.id.actionPrintKotBot); // all printed: asks first, then needs "Re Print KOT/BOT"
        // Confirms the prompt about every line already being printed.
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        Pos.click(print, R.id.okButton);
        Activity elevation = Pos.follow();
        assertEquals(PermissionElevationActivity.class, elevation.getClass());
        // Nothing has printed yet: the print waits for the elevation.
        assertEquals(printed, kitchen.text().length());
        Pos.type(elevation, R.id.usernameText, "Owner");
        Pos.type(elevation, R.id.passwordText, Pos.PASSWORD);
        Pos.click(elevation, R.id.okButton);
        // After the Owner's credentials are accepted, the app returns to the same print screen and
        // prints there.
        assertEquals(print, Pos.follow());
        done(print);
        assertTrue(kitchen.text().substring(printed).matches("(?s).*Soup +3 .*")); // a reprint has every line
        assertTrue(bar.text().matches("(?s).*Beer +1 .*"));
    }

    @Test
    public void needsEachPrinterOfTheLinesAndCanSendAllKitchenLinesToPrinterOne() throws Exception {
        // With this setting, lines for the second kitchen printer are also sent to printer 1.
        Orders.company("kotall", "Print All Kitchen Items In Printer 1", true);
        EscPosPrinter kitchen = EscPosPrinter.of("kotall", "Kitchen Printer");
        EscPosPrinter kitchen2 = EscPosPrinter.of("kotall", "Kitchen 2 Printer");
        // No "Kitchen 3 Printer" is registered, so the Tea line has no printer.
        Activity list = ongoing("kotall", "Owner", "Soup:1:KITCHEN", "Cake:1:KITCHEN_2", "Tea:1:KITCHEN_3");
        Activity print = Orders.more(list, "K1", R.id.actionPrintKotBot);
        Pos.click(print, R.id.okButton);
        assertEquals(print.getString(R.string.kitchen_printer_3_not_configured),
                ((TextView) print.findViewById(R.id.generalErrorText)).getText().toString());
        // The missing printer stops the whole job, so not even the configured kitchen printer gets
        // output.
        assertEquals("", kitchen.text());
        Pos.click(print, R.id.printCompleteOkButton);

        Orders.save("K2", 6, "Soup:1:KITCHEN", "Cake:1:KITCHEN_2");
        // A reload makes the new K2 card appear in the list that is already open.
        Pos.click(list, R.id.actionReload);
        print = Orders.more(list, "K2", R.id.actionPrintKotBot);
        Pos.click(print, R.id.okButton);
        done(print);
        assertTrue(kitchen.text().contains("Soup") && kitchen.text().contains("Cake"));
        // Cake goes to both printers and Soup stays on printer 1 only.
        assertTrue(kitchen2.text().contains("Cake") && !kitchen2.text().contains("Soup"));
    }

    @Test
    public void sendsAKitchenCommand() throws Exception {
        Orders.company("kotcmd");
        EscPosPrinter kitchen = EscPosPrinter.of("kotcmd", "Kitchen Printer");
        EscPosPrinter bar = EscPosPrinter.of("kotcmd", "Bar Printer");
        Activity list = ongoing("kotcmd", "Owner", "Soup:2:KITCHEN");
        Activity command = Orders.more(list, "K1", R.id.actionSendKitchenCommand);
        assertEquals(PrintKitchenCommandActivity.class, command.getClass());
        // The order has no bar line, and the test expects the bar option to be disabled.
        assertFalse(command.findViewById(R.id.sendToBarCheckbox).isEnabled());
        Pos.type(command, R.id.commandText, "FIRE MAINS");
        Pos.click(command, R.id.okButton);
        assertEquals(list, done(command));
        // The command text is printed together with the order reference.
        assertTrue(kitchen.text().contains("FIRE MAINS") && kitchen.text().contains("K1"));
        assertEquals("", bar.text());
    }
}
