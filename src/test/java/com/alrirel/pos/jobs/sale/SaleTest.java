/*
 * Drives the sale screen end to end in Robolectric, one job per test. Each test seeds a company
 * through Sale.shop (10 % tax, Tea at 100 for the bar, Cake at 250 for the kitchen), the backend
 * server and Firestore, then logs in and follows the activities the app starts. Each test then
 * checks the order button's total, the screen text, the local receipt store from
 * ApplicationEx.getDatabase, and what the backend or a local ESC/POS printer received. Each test
 * uses its own company id, so its seeded data is kept apart from the other tests'.
 */
package com.alrirel.pos.jobs.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.alrirel.cards.GridCardsView;
import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.PrintKitchenOrderActivity;
import com.flexi.pos.steward.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.cache.DataSyncManager;
import app.util.PosHelper;
import backend.BackendServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The sale screen's jobs, each from the start: launcher, login, the screen, the result. */
public class SaleTest extends AppTest {
    /**
     * The order button's label reads "Order (total)" while the receipt has items and plain "Order"
     * once it is cleared or saved.
     */
    private static String order(Activity main) {
        return ((TextView) main.findViewById(R.id.receiptButtonText)).getText().toString();
    }

    /**
     * The narrow qualifier gives the list layout, which Sale.items reads from itemCardsView.
     */
    @Test
    @Config(qualifiers = "w640dp-h400dp")
    public void browseByCategoryPickerMenuGroupAndSearchWithImages() {
        String co = "salebrowse";
        Sale.shop(co, "Enable Menus", "true");
        BackendServer.addEntry(co, "menus", "{\"name\":\"Lunch\"}");
        BackendServer.addEntry(co, "menus", "{\"name\":\"Dinner\"}");
        BackendServer.addEntry(co, "categories", "{\"name\":\"Mains\",\"color\":\"#cc3366\",\"menu\":\"Lunch\"}");
        Sale.item(co, "Soup", 300, "Mains", "menu", "Lunch");
        Sale.item(co, "Scone", 120, "Food", "hasImage", true);
        Sale.image(co, "Scone");
        Sale.collection(co, "item_groups", "Hot", Map.of("name", "Hot", "items", List.of("Tea", "Soup")));
        Activity main = Pos.login(co, "Owner");
        // Soup is missing here: with menus enabled, an item on the Lunch menu appears only once
        // that menu is picked. The list is in name order.
        assertEquals("Cake\nScone\nTea\n", Sale.items(main));
        // the card shows the item's image from Storage once loaded
        Pos.waitFor(() -> {
            Sale.settle();
            return Sale.cardView(main, "Scone").findViewById(R.id.itemImageView).getVisibility() == View.VISIBLE;
        });

        TabLayout tabs = main.findViewById(R.id.categoryTabLayout);
        // Tab 2 is Food. The later checks show "All Categories" at tab 0 and Drinks ahead of Food.
        tabs.getTabAt(2).select();
        assertEquals("Food", tabs.getTabAt(2).getText());
        assertEquals("Cake\nScone\n", Sale.items(main));

        // The category picker is a separate activity. Tapping Drinks returns to main and selects
        // that tab.
        Pos.click(main, R.id.openCategorySelectorButton);
        Pos.tap(Pos.follow(), "Drinks");
        assertEquals(main, Pos.follow());
        assertEquals("Drinks", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals("Tea\n", Sale.items(main));

        Spinner menus = main.findViewById(R.id.menuSpinner);
        // Picking Lunch puts the tabs back on "All Categories" and adds its Mains category at tab
        // 1, so Soup now shows beside the items that have no menu.
        menus.setSelection(1);
        Sale.settle();
        assertEquals("Lunch", menus.getSelectedItem());
        assertEquals("All Categories", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals("Mains", tabs.getTabAt(1).getText());
        assertEquals("Cake\nScone\nSoup\nTea\n", Sale.items(main));

        Spinner groups = main.findViewById(R.id.visibleItemGroupSpinner);
        // Index 1 is the Hot group, which lists only Tea and Soup.
        groups.setSelection(1);
        Sale.settle();
        assertEquals("Soup\nTea\n", Sale.items(main));
        groups.setSelection(0);
        Sale.settle();

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.search).getActionView();
        // "SC" matches Scone in a case-insensitive search.
        search.setQuery("SC", false);
        Sale.settle();
        assertEquals("Scone\n", Sale.items(main));
        // Clears the search so the refresh below lists every item.
        search.setQuery("", false);

        // the back office adds an item; the terminal refreshes when items-updated-at changes
        Sale.item(co, "Bun", 80, "Food");
        FirebaseDatabase.getInstance().getReference("clients/" + co + "/items-updated-at").setValue(System.currentTimeMillis());
        // Six seconds of main-looper time lets the app's reaction to the updated-at change fetch
        // the new item and redraw the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Pos.idle();
        assertEquals("Bun\nCake\nScone\nSoup\nTea\n", Sale.items(main));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void onAWideScreenTheItemGridSitsBesideTheReceipt() {
        String co = "salewide";
        Sale.shop(co, "Table Count", "10");
        Sale.item(co, "Bun", 80, "Food", "hasImage", true);
        Sale.image(co, "Bun");
        Activity main = Pos.login(co, "Owner");
        // On the wide layout the items are in itemGridCardsView, and the receipt pane is on the
        // same screen.
        GridCardsView grid = main.findViewById(R.id.itemGridCardsView);
        // Bun, Cake and Tea; Bun is card 0, which the image check reads.
        assertEquals(3, grid.getCardCount());
        // the image from Storage covers the card's color once loaded
        Pos.waitFor(() -> {
            Sale.settle();
            View bun = grid.getCard(0).getCurrentView();
            return bun != null && bun.findViewById(R.id.itemColorCircle).getVisibility() == View.GONE;
        });
        Pos.tap(grid, "Bun");
        Pos.tap(grid, "Bun");
        String pane = Pos.texts(main);
        // Two taps merge into one line of 2 x 80 = 160, and the 10 % tax brings the charge to 176.
        assertTrue(pane, pane.contains("Bun\nX 2\n160.00\n80.00\n") && pane.contains("Charge (176.00)"));

        Pos.tap(main, "Save");
        Activity details = Pos.follow();
        Pos.type(details, R.id.tableNumberText, "2");
        Pos.click(details, R.id.okButton);
        assertEquals(main, Pos.follow());
        assertTrue(Pos.texts(main).contains("Receipt is empty"));
        // Saving from the pane stores the receipt as incomplete with table 2 and empties the pane.
        assertEquals(2, ApplicationEx.getDatabase().getIncompleteReceipts().get(0).tableNumber);
    }

    @Test
    public void addItemsByTapWithQuantityAdditionsPriceHintsAndZeroPrice() {
        String co = "saletap";
        Sale.shop(co);
        Sale.item(co, "Cheese", 800, "Food", "soldBy", "Weight");
        Sale.item(co, "Soup", 300, "Food", "additionGroups", List.of(Map.of("name", "Size", "title", "Size",
                "minSelection", 1, "maxSelection", 1, "multiSelectAllowed", false,
                "additions", List.of(Map.of("name", "Small", "price", 0), Map.of("name", "Large", "price", 50)))));
        Sale.item(co, "Pie", 180, "Food", "priceHints", "150,200");
        Sale.item(co, "Juice", 0, "Drinks");
        Activity main = Pos.login(co, "Owner");

        Sale.tapItem(main, "Tea");
        // 100 plus 10 % tax.
        assertEquals("Order (110.00)", order(main));

        Sale.tapItem(main, "Cheese");
        Activity picker = Pos.follow();
        Pos.tap(picker, "g");
        // 250 g is 0.25 kg of cheese at 800, which is 200, or 220 with tax, so the order goes from
        // 110 to 330.
        Sale.keypad(picker, "250");
        Pos.follow();
        assertEquals("Order (330.00)", order(main));

        Sale.tapItem(main, "Soup");
        Pos.tap(Sale.dialogView(), "Large (50.00)");
        Sale.ok();
        // Large adds 50 to Soup's 300; 350 plus tax is 385.
        assertEquals("Order (715.00)", order(main));

        Sale.tapItem(main, "Pie");
        // Picking the 200 hint over the item's 180 price adds 220 with tax.
        Pos.tap(Sale.dialogView(), "200.00");
        Sale.ok();
        assertEquals("Order (935.00)", order(main));

        Sale.tapItem(main, "Juice");
        // A zero-priced item asks for a price; 40 plus tax adds 44.
        Sale.keypad(Pos.follow(), "40");
        Pos.follow();
        assertEquals("Order (979.00)", order(main));

        Pos.click(main, R.id.receiptButton);
        Activity edit = Pos.follow();
        String lines = Pos.texts(edit);
        // The weighed line shows 0.25 at 200.00 against the unit price of 800.00.
        assertTrue(lines, lines.contains("Cheese\nX 0.25\n200.00\n800.00\n"));
        assertTrue(lines, lines.contains("Soup\n350.00\n300.00\nLarge (50.00)"));
        assertTrue(lines, lines.contains("Charge (979.00)"));
        // Tea's price confirmed unchanged leaves its line as it was
        Sale.lineAction(edit, "Tea", R.id.actionSetPrice);
        // Pressing done with nothing typed keeps the price, which the check below confirms.
        Sale.keypad(Pos.follow(), "");
        Pos.follow();
        lines = Pos.texts(edit);
        assertTrue(lines, lines.contains("Tea\n100.00\n100.00\n") && lines.contains("Charge (979.00)"));
    }

    @Test
    public void addItemsByBarcodeWithWeightEmbeddedCodesAndDuplicates() {
        String co = "salescan";
        Sale.shop(co, "Enable Weight Embedded Barcodes", "true");
        Sale.item(co, "Cheese", 800, "Food", "barcode", "12345", "soldBy", "Weight");
        Sale.item(co, "Cola", 90, "Drinks", "barcode", "5000");
        Sale.item(co, "Coke", 95, "Drinks", "barcode", "5000");
        Activity main = Pos.login(co, "Owner");

        Sale.scan(main, "4001");
        // Tea is found by its shop barcode 4001.
        assertEquals("Order (110.00)", order(main));
        // "2", item code, grams, check digit: 1.25 kg of cheese
        Sale.scan(main, "212345012503");
        // 1.25 kg at 800 is 1000, or 1100 with tax, on top of 110.
        assertEquals("Order (1210.00)", order(main));
        // the 13-digit form with "02": 0.5 kg
        Sale.scan(main, "0212345005004");
        // 0.5 kg is 400, or 440 with tax.
        assertEquals("Order (1650.00)", order(main));
        // a scale code of the wrong length is no barcode of an item
        Sale.scan(main, "21234501250");
        // Eleven digits fit neither scale form, so the code is looked up as a plain barcode and
        // nothing is found.
        assertTrue(Pos.texts(Sale.dialogView()).contains("Item with barcode 21234501250 not found"));
        Sale.ok();

        Sale.scan(main, "5000");
        // Cola and Coke share barcode 5000, so the app asks which one to add.
        Activity duplicates = Pos.follow();
        Pos.tap(duplicates, "Coke");
        Pos.click(duplicates, R.id.okButton);
        Pos.follow();
        // Coke's 95 plus 9.50 tax.
        assertEquals("Order (1754.50)", order(main));

        // a scan while the quantity is asked for adds the weighed item, then the scanned one
        Sale.tapItem(main, "Cheese");
        Activity picker = Pos.follow();
        // A 2 is entered in the quantity picker and never confirmed; the scan ends the entry.
        Pos.click(picker, R.id.button2);
        Sale.scan(picker, "4001");
        Pos.follow();
        // 2 kg of cheese (1760 with tax) and one Tea (110) are added to the 1754.50.
        assertEquals("Order (3624.50)", order(main));
        Pos.click(main, R.id.receiptButton);
        String lines = Pos.texts(Pos.follow());
        // The three cheese entries, 1.25, 0.5 and 2 kg, merge into one line of 3.75 kg.
        assertTrue(lines, lines.contains("Tea\nX 2\n200.00\n") && lines.contains("Cheese\nX 3.75\n3000.00\n"));
    }

    @Test
    public void editLinesQuantityPriceRemoveAndDiscounts() {
        String co = "saleedit";
        // A 5 % service charge is added before tax.
        Sale.shop(co, "Service Charge", "5");
        BackendServer.addEntry(co, "users", "{\"username\":\"Ann\",\"password\":\"" + Pos.PASSWORD
                + "\",\"branch\":\"Main\",\"privileges\":[\"Discount\",\"Charge\"]}");
        // Ann's privileges are only Discount and Charge, which is why setting a price later asks
        // for another user.
        Activity main = Pos.login(co, "Ann");
        Sale.tapItem(main, "Tea");
        Sale.tapItem(main, "Tea");
        Sale.tapItem(main, "Cake");
        // 200 + 250 = 450, plus 22.50 service charge is 472.50, and 10 % tax on that is 519.75.
        assertEquals("Order (519.75)", order(main));
        Pos.click(main, R.id.receiptButton);
        Activity edit = Pos.follow();

        Sale.lineAction(edit, "Tea", R.id.actionSetQuantity);
        Sale.keypad(Pos.follow(), "3");
        Pos.follow();
        // Ann may not change prices: the Owner authorizes it
        Sale.lineAction(edit, "Tea", R.id.actionSetPrice);
        // The price action opens a login for a user with the right, and the price keypad follows
        // only after it closes.
        Activity elevation = Pos.follow();
        Pos.type(elevation, R.id.usernameText, "Owner");
        Pos.type(elevation, R.id.passwordText, Pos.PASSWORD);
        Pos.click(elevation, R.id.okButton);
        // Waits for the authorization screen to close before following to the price keypad.
        Pos.waitFor(elevation::isFinishing);
        Sale.keypad(Pos.follow(), "120");
        Pos.follow();
        Sale.lineAction(edit, "Tea", R.id.actionAddDiscount);
        Activity discount = Pos.follow();
        Pos.type(discount, R.id.discountEditText, "10");
        Pos.click(discount, R.id.okButton);
        Pos.follow();
        // Removing a line asks for confirmation, which Sale.ok gives.
        Sale.lineAction(edit, "Cake", R.id.actionRemove);
        Sale.ok();
        Sale.menu(edit, R.id.actionDiscount);
        discount = Pos.follow();
        // The amount radio makes the 24 a fixed sum, not a percentage.
        Pos.click(discount, R.id.radioAmount);
        Pos.type(discount, R.id.discountEditText, "24");
        Pos.click(discount, R.id.okButton);
        Pos.follow();
        // Tea 3 x 120 less 10 % and the bill's 24: 300; service charge 15 on that, tax 31.50
        String lines = Pos.texts(edit);
        assertTrue(lines, lines.contains("Tea\nX 3\n324.00\n120.00\n-10% discount\n24 Discount\n"));
        // Cake is gone from the receipt; the charge includes the service charge and tax on Tea
        // alone.
        assertTrue(lines, lines.contains("Charge (346.50)") && !lines.contains("Cake"));
        // Going back carries the edited receipt to the sale screen's order button.
        edit.onBackPressed();
        Pos.follow();
        assertEquals("Order (346.50)", order(main));
    }

    @Test
    public void detailsThenSaveOngoingOrderAndPrintKitchenAndBarOrders() throws Exception {
        String co = "salesave";
        // Order Tags lists VIP, Take Away Supported allows that delivery type, and Table Count
        // allows table numbers.
        Sale.shop(co, "Take Away Supported", "true", "Order Tags", "Rush,VIP", "Table Count", "10");
        // Each printer listens on its own local port and is named by its setting, so kitchen and
        // bar tickets go to different printers.
        EscPosPrinter kitchen = Sale.printer(co, "Kitchen Printer");
        EscPosPrinter bar = Sale.printer(co, "Bar Printer");
        // The customer's name field differs from its display name; the picker shows Jane, and the
        // saved receipt keeps the name.
        Sale.collection(co, "customers", "jane", Map.of("name", "jane@example.com", "displayName", "Jane", "contactNumber", "0771234567"));
        // another terminal serves table 5
        Pos.backOffice(co, "receipt/add", "clientRef=9-1&status=PREPARING&steward=Owner&branch=Main&tableNumber=5&items=[]");
        Activity main = Pos.login(co, "Owner");
        Sale.tapItem(main, "Tea");
        Sale.tapItem(main, "Cake");
        Pos.click(main, R.id.receiptButton);
        Activity edit = Pos.follow();
        Pos.tap(edit, "Save");
        Activity details = Pos.follow();
        Pos.type(details, R.id.tableNumberText, "5");
        Pos.click(details, R.id.okButton);
        // Table 5 is held by the PREPARING receipt added above, so OK raises a dialog and does not
        // save.
        Pos.waitFor(() -> Sale.dialog() != null && Sale.dialog().isShowing());
        assertTrue(Pos.texts(Sale.dialogView()).contains("Table occupied"));
        Sale.ok();
        Pos.type(details, R.id.tableNumberText, "6");
        Pos.click(details, R.id.customerText);
        Pos.tap(Pos.follow(), "Jane");
        Pos.follow();
        Pos.type(details, R.id.tagText, "VIP");
        Pos.type(details, R.id.deliveryTypeText, "Take Away");
        Pos.type(details, R.id.stewardText, "Owner");
        Pos.click(details, R.id.okButton);
        // Saving leads to the kitchen order print screen before the sale screen returns.
        Activity kot = Pos.follow();
        assertEquals(PrintKitchenOrderActivity.class, kot.getClass());
        Pos.click(kot, R.id.okButton);
        // Lines are split by collect location: Cake (KITCHEN) goes to the kitchen printer and Tea
        // (BAR) to the bar printer.
        Pos.waitFor(() -> kitchen.text().contains("Cake") && bar.text().contains("Tea"));
        // Checks that neither ticket carries the other station's line.
        assertFalse(kitchen.text().contains("Tea") || bar.text().contains("Cake"));
        Pos.waitFor(() -> kot.findViewById(R.id.printCompleteOkButton).isShown());
        Pos.click(kot, R.id.printCompleteOkButton);
        assertEquals(main, Pos.follow());
        // Saving clears the order from the sale screen.
        assertEquals("Order", order(main));

        Receipt saved = ApplicationEx.getDatabase().getIncompleteReceipts().get(0);
        assertEquals(6, saved.tableNumber);
        // customerName holds the customer's name field, not the display name Jane.
        assertEquals("jane@example.com", saved.customerName);
        assertEquals("VIP", saved.tags);
        assertEquals("Take Away", saved.deliveryType);
        // The backend is read only after the local receipt is marked synced, so the query finds
        // the upload.
        Pos.waitFor(() -> ApplicationEx.getDatabase().getReceipt(saved.clientRef).synced);
        String onServer = Pos.backOffice(co, "receipt/getbyclientref", "clientRef=" + saved.clientRef);
        assertTrue(onServer, onServer.contains("\"tableNumber\":6") && onServer.contains("\"customerName\":\"jane@example.com\""));
    }

    @Test
    public void clearReceiptAndOpenCashDrawer() throws Exception {
        String co = "saleclear";
        Sale.shop(co);
        // The drawer kick goes to the printer named by the Receipt Printer setting.
        EscPosPrinter printer = Sale.printer(co, "Receipt Printer");
        Activity main = Pos.login(co, "Owner");
        Sale.tapItem(main, "Tea");
        Pos.click(main, R.id.receiptButton);
        Activity edit = Pos.follow();
        // Deleting asks for confirmation and then returns to the sale screen with an empty order.
        Sale.menu(edit, R.id.actionDelete);
        Sale.ok();
        assertEquals(main, Pos.follow());
        assertEquals("Order", order(main));

        Pos.click(main, R.id.drawerOpenButton);
        // ESC p: the drawer kick
        Pos.waitFor(() -> printer.text().contains("\u001bp"));
    }

    @Test
    public void dailyReceiptCapStaysInForceWhileTheBillIsOverdue() {
        String co = "salecap";
        Sale.shop(co);
        // Sets the company's bill overdue, with a date 20 days in the past.
        BackendServer.setOverdue(co, 120, System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
        long now = System.currentTimeMillis();
        // Ten completed receipts, dated now, are recorded for the day through the backend.
        for (int i = 1; i <= 10; i++) {
            Pos.backOffice(co, "receipt/add", "clientRef=9-" + i + "&status=COMPLETED&steward=Owner&branch=Main&createdTimestamp="
                    + now + "&items=[]");
        }
        Activity main = Pos.login(co, "Owner");
        // The login screen warns about the overdue bill but still lets sales start.
        assertTrue(Pos.texts(main).contains("Please settle"));
        Sale.tapItem(main, "Tea");
        // The first sale goes through because the day's receipts have not reached the local cache
        // yet.
        assertEquals("Order (110.00)", order(main));
        // the day's receipts come in with the receipt cache
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Eleven seconds of main-looper time lets the receipt cache load; the check waits until it
        // holds all ten.
        Pos.waitFor(() -> ApplicationEx.getDatabase().getReceipts(0).size() >= 10);
        Sale.tapItem(main, "Cake");
        // With the day's receipts known, the next item is refused with a limit message and the
        // total stays at 110.
        assertTrue(Pos.texts(Sale.dialogView()).contains("limit"));
        assertEquals("Order (110.00)", order(main));
    }

    @Test
    public void itemDetailsShowTheBranchStock() {
        String co = "salestock";
        Sale.shop(co);
        // Stock shows only on a plan with inventory turned on.
        BackendServer.setPlan(co, "{\"name\":\"pro\",\"displayName\":\"Pro\",\"inventory\":true}");
        // A CREDIT movement of 7 into the Main branch gives Tea a stock of 7.
        Pos.backOffice(co, "stock-movement/add", "branch=Main&item=Tea&movementType=CREDIT&quantity=7");
        Activity main = Pos.login(co, "Owner");
        Sale.tapItemInfo(main, "Tea");
        // The stock figure arrives after the dialog opens, so the check waits for it.
        Pos.waitFor(() -> "7".equals(((TextView) Sale.dialog().findViewById(R.id.inStockText)).getText().toString()));
        assertTrue(Pos.texts(Sale.dialogView()).contains("Tea\n"));
    }

    @Test
    public void catalogueFillsFromFirestoreAndRefreshesWhenUpdatedAtChanges() {
        String co = "salecat";
        Sale.shop(co);
        Sale.collection(co, "item_groups", "hot", Map.of("name", "Hot", "items", List.of("Tea")));
        Sale.collection(co, "customers", "jane", Map.of("name", "jane@example.com", "displayName", "Jane"));
        Sale.collection(co, "territories", "north", Map.of("name", "North", "branch", "Main", "rep", "Owner"));
        Activity main = Pos.login(co, "Owner");
        // The same store backs the item, group, customer, territory and discount lookups checked
        // below.
        DataSyncManager catalogue = ApplicationEx.getDatabase();
        assertEquals(Set.of("Tea", "Cake"), catalogue.getItems().keySet());
        assertEquals("Hot", catalogue.getItemGroups().get(0).name);
        assertEquals("Jane", catalogue.getCustomer("jane@example.com").displayName);
        assertEquals(List.of("North"), catalogue.getTerritoryNames());
        // No discounts are seeded, so none are loaded.
        assertTrue(catalogue.getDiscounts().isEmpty());

        // the back office adds a promotion and a customer, and marks both collections updated
        Sale.collection(co, "discounts", "teatime", Map.of("name", "Tea time", "type", 3, "discountCategory", 3, "percentage", 20,
                "validFrom", 0L, "validTo", Long.MAX_VALUE, "eligibleItems", List.of(Map.of("itemName", "Tea", "type", "item", "qty", 1.0))));
        Sale.collection(co, "customers", "sam", Map.of("name", "sam@example.com", "displayName", "Sam"));
        // The terminal reloads a collection only after its updated-at value changes, so both are
        // stamped.
        for (String collection : new String[]{"discounts", "customers"}) {
            FirebaseDatabase.getInstance().getReference("clients/" + co + "/" + collection + "-updated-at").setValue(System.currentTimeMillis());
        }
        // Four seconds of main-looper time lets both collections reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Pos.idle();
        assertEquals("Sam", catalogue.getCustomer("sam@example.com").displayName);
        Sale.tapItem(main, "Tea");
        // 20 % off Tea's 100, then the tax
        assertEquals("Order (88.00)", order(main));
    }

    @Test
    public void orderSavedWhileTheBackendIsDownIsUploadedOnceItIsBack() {
        String co = "saleretry";
        Sale.shop(co, "Table Count", "10");
        Sale.item(co, "Bun", 80, "Food");
        Activity main = Pos.login(co, "Owner");
        Sale.tapItem(main, "Bun");
        Pos.click(main, R.id.receiptButton);
        Pos.tap(Pos.follow(), "Save");
        Activity details = Pos.follow();
        Pos.type(details, R.id.tableNumberText, "3");
        // With the backend stopped, saving must keep the receipt on the device.
        BackendServer.stop();
        try {
            Pos.click(details, R.id.okButton);
            assertEquals(main, Pos.follow());
            // The sale screen shows the no-connectivity bar while the backend is down.
            Pos.waitFor(() -> main.findViewById(R.id.noConnectivityLayout).isShown());
            Receipt pending = ApplicationEx.getDatabase().getUnsyncedReceipts().get(0);
            assertEquals(3, pending.tableNumber);
            // The receipt is also queued in preferences under PENDING_UPLOAD_RECEIPTS.
            assertEquals(1, PosHelper.getReceiptsFromPref("PENDING_UPLOAD_RECEIPTS").size());
        } finally {
            // The backend restarts in finally even when a check fails, so the steps after it have
            // a server.
            BackendServer.start();
        }
        // Gives the retry up to 40 seconds of main-looper time, stopping early once nothing is
        // left to upload.
        for (int i = 0; i < 40 && !ApplicationEx.getDatabase().getUnsyncedReceipts().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Pos.idle();
        }
        assertTrue(ApplicationEx.getDatabase().getUnsyncedReceipts().isEmpty());
        Receipt uploaded = ApplicationEx.getDatabase().getIncompleteReceipts().get(0);
        // The uploaded receipt reaches the backend with its table number.
        assertTrue(Pos.backOffice(co, "receipt/getbyclientref", "clientRef=" + uploaded.clientRef).contains("\"tableNumber\":3"));
        // The preference queue empties once the upload succeeds.
        Pos.waitFor(() -> PosHelper.getReceiptsFromPref("PENDING_UPLOAD_RECEIPTS").isEmpty());
    }
}
