package com.alrirel.pos.jobs.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.cards.CardsView;
import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.ui.InventoryActivity;
import com.flexi.pos.steward.R;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Inventory, items, categories, stock takes and labels, from the nav drawer of a company that pays for inventory. */
public class InventoryTest extends AppTest {
    private static final String PLAN = "{\"name\":\"pro\",\"displayName\":\"Pro\",\"inventory\":true,\"stockTake\":true}";

    /** The nav drawer entry with the given title. */
    static View navItem(Activity main, int title) {
        ViewGroup list = main.findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), main.getString(title)) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no nav item " + main.getString(title));
    }

    /** A paid company with one stocked item (Soap) and the given settings (name, value, ...), as the back office makes them. */
    static void company(String company, String... settings) {
        Pos.company(company, "Retail");
        BackendServer.setPlan(company, PLAN);
        for (int i = 0; i < settings.length; i += 2) {
            BackendServer.addEntry(company, "settings", "{\"name\":\"" + settings[i] + "\",\"value\":\"" + settings[i + 1] + "\"}");
        }
        FirebaseFirestore.getInstance().collection("clients").document(company).collection("items").document("Soap").set(Map.of("name", "Soap", "displayName", "Soap", "barcode", "4711", "price", 3.0,
                "purchasePrice", 1.0, "directSell", true, "valuationMethod", "FIFO"));
    }

    /** Logs in as the company's Owner (or the user) and opens the inventory screen from the nav drawer. */
    static Activity inventory(String company, String... user) {
        return Pos.nav(Pos.login(company, user.length > 0 ? user[0] : "Owner"), R.string.navdrawer_item_inventory);
    }

    static Map<String, Object> document(String company, String collection, String id) {
        return FirebaseFirestore.getInstance().collection("clients").document(company).collection(collection).document(id).get().getResult().getData();
    }

    /** On the add screen, adds stock of Soap (ticking the given boxes); returns that screen once it shows its after-add actions. */
    static Activity addStock(Activity inv, String quantity, String price, int... ticked) {
        Pos.click(inv, R.id.addStockButton);
        Activity add = Pos.follow();
        Pos.type(add, R.id.itemNameText, "Soap");
        Pos.type(add, R.id.quantityText, quantity);
        Pos.type(add, R.id.stockPriceText, price);
        for (int box : ticked) {
            Pos.click(add, box);
        }
        submit(add);
        return add;
    }

    static void submit(Activity add) {
        Pos.click(add, R.id.okButton);
        Pos.waitFor(() -> add.findViewById(R.id.afterAddActionsLayout).getVisibility() == View.VISIBLE);
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        Pos.follow();
    }

    /** The dialog on top: types into its first text field (when given) and presses its positive button. */
    static void answer(String text) {
        Pos.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((TextView) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pos.idle();
    }

    /** The first view of the type, or (for a string) the view holding that text. */
    static View find(View view, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(view) : view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) return found;
        }
        return null;
    }

    static CardsView cards(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static void clickCard(Activity activity, int id, int index) {
        cards(activity, id).getCard(index).getCurrentView().performClick();
        Pos.idle();
    }

    static String stock(Activity inv) {
        Pos.click(inv, R.id.stockButton);
        Pos.waitFor(() -> cards(inv, R.id.stockCardsView).getCardCount() > 0);
        return Pos.texts(cards(inv, R.id.stockCardsView));
    }

    @Test
    public void unpaidCompanyCannotReachInventory() {
        Pos.company("inv0", "Retail");
        Activity main = Pos.login("inv0", "Owner");
        assertEquals(View.GONE, navItem(main, R.string.navdrawer_item_inventory).getVisibility());
        assertFalse(ApplicationEx.canViewStock());
    }

    @Test
    public void addAndDebitStockAndTheNegativeStockBanner() {
        company("inv1");
        Activity inv = inventory("inv1");
        assertEquals(InventoryActivity.class, inv.getClass());
        Activity add = addStock(inv, "10", "1.5", R.id.updatePurchasePriceCheckbox);
        assertEquals(1.5, document("inv1", "items", "Soap").get("purchasePrice"));
        // Then a new item with its first stock.
        Pos.click(add, R.id.addAgainButton);
        Pos.click(add, R.id.createNewItemCheckbox);
        Pos.type(add, R.id.newItemNameText, "Candle");
        Pos.type(add, R.id.newItemPriceText, "2");
        Pos.type(add, R.id.newItemPurchasePriceText, "0.8");
        Pos.type(add, R.id.quantityText, "5");
        submit(add);
        Map<String, Object> candle = document("inv1", "items", "Candle");
        assertEquals(List.of("Candle", 2.0, 0.8, "FIFO"), List.of(candle.get("displayName"), candle.get("price"), candle.get("purchasePrice"),
                candle.get("valuationMethod")));
        back(add);
        Pos.click(inv, R.id.debitStockButton);
        Activity debit = Pos.follow();
        Pos.type(debit, R.id.itemNameText, "Soap");
        Pos.type(debit, R.id.causeText, "BREAKAGE");
        Pos.type(debit, R.id.quantityText, "12");
        Pos.click(debit, R.id.okButton);
        Pos.waitFor(debit::isFinishing);
        Pos.follow();
        // 10 in at 1.50, 12 out at the average cost: -2 worth -3.00.
        assertEquals("Soap\nMain\nQuantity\n-2\nExpired\n0\nValue\n-3.00\nCandle\nMain\nQuantity\n5\nExpired\n0\nValue\n4.00\n", stock(inv));
        Activity main = Pos.start();
        Pos.waitFor(() -> main.findViewById(R.id.negativeStockLayout).getVisibility() == View.VISIBLE);
        assertTrue(Pos.texts(main).contains("1 items found with negative stock"));
    }

    @Test
    public void addAndDebitRefuseInvalidEntries() {
        company("inv2");
        Activity inv = inventory("inv2");
        Pos.click(inv, R.id.addStockButton);
        Activity add = Pos.follow();
        Pos.type(add, R.id.itemNameText, "Soap");
        Pos.type(add, R.id.stockPriceText, "2");
        Pos.type(add, R.id.quantityText, "0");
        Pos.click(add, R.id.okButton);
        assertEquals(add.getString(R.string.invalid_quantity), ShadowToast.getTextOfLatestToast());
        Pos.type(add, R.id.quantityText, "5");
        Pos.type(add, R.id.stockPriceText, "");
        Pos.click(add, R.id.okButton);
        assertEquals(add.getString(R.string.enter_price), ShadowToast.getTextOfLatestToast());
        Pos.type(add, R.id.itemNameText, "Sope");
        Pos.type(add, R.id.stockPriceText, "2");
        Pos.click(add, R.id.okButton);
        assertEquals(add.getString(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
        back(add);
        Pos.click(inv, R.id.debitStockButton);
        Activity debit = Pos.follow();
        Pos.type(debit, R.id.itemNameText, "Sope");
        Pos.type(debit, R.id.quantityText, "1");
        Pos.click(debit, R.id.okButton);
        assertEquals(debit.getString(R.string.invalid_item), ShadowToast.getTextOfLatestToast());
        back(debit);
        Pos.click(inv, R.id.stockButton);
        Pos.idle();
        assertEquals(0, cards(inv, R.id.stockCardsView).getCardCount());
    }

    @Test
    public void stockTakeSavedForLaterThenCompletedSetsTheCountedStock() {
        company("inv3");
        Activity inv = inventory("inv3");
        back(addStock(inv, "10", "2"));
        Pos.click(inv, R.id.newStockTakeButton);
        Pos.click(inv, R.id.saveStockTakeButton);
        assertEquals("Add at least one item", ShadowToast.getTextOfLatestToast());
        clickCard(inv, R.id.missingCardsView, 0);
        answer("7");
        // The line: 10 on record, 7 counted, -3 at the unit cost of 1.00.
        assertEquals("Soap\nCurrent\n10\nNew\n7\nVariance\n-3 (-3.00)\n", Pos.texts(cards(inv, R.id.countedCardsView)));
        Pos.click(inv, R.id.saveStockTakeButton);
        Pos.waitFor(() -> cards(inv, R.id.stockTakesCardsView).getCardCount() == 1);
        assertEquals("SAVED_FOR_LATER", document("inv3", "stock_adjustments", "StockAdjustment_Main_1").get("status"));
        clickCard(inv, R.id.stockTakesCardsView, 0);
        Pos.waitFor(() -> cards(inv, R.id.countedCardsView).getCardCount() == 1);
        Pos.click(inv, R.id.completeStockTakeButton);
        answer(null);
        Pos.waitFor(() -> Pos.texts(cards(inv, R.id.stockTakesCardsView)).contains("COMPLETE"));
        assertEquals("Soap\nMain\nQuantity\n7\nExpired\n0\nValue\n17.00\n", stock(inv));
    }

    @Test
    public void printTheStockSnapshot() throws IOException {
        try (EscPosPrinter printer = new EscPosPrinter()) {
            company("inv4", "Receipt Printer", "P1");
            BackendServer.addEntry("inv4", "printers", "{\"name\":\"P1\",\"ipAddress\":\"127.0.0.1\",\"port\":" + printer.port() + ",\"model\":\"XP-80\"}");
            Activity inv = inventory("inv4");
            back(addStock(inv, "4", "2"));
            stock(inv);
            Pos.click(inv, R.id.printStockButton);
            Pos.waitFor(() -> printer.text().contains("End"));
            String text = printer.text();
            assertTrue(text, text.contains("Stock Snapshot") && text.contains("Printed By: Owner"));
            assertTrue(text, text.matches("(?s).*Soap +4\n.*"));
        }
    }

    @Test
    public void categoriesAddRenameDelete() {
        company("inv5");
        Activity inv = inventory("inv5");
        Pos.click(inv, R.id.categoriesButton);
        Activity categories = Pos.follow();
        Pos.click(categories, R.id.addButton);
        Activity edit = Pos.follow();
        Pos.type(edit, R.id.categoryNameText, "Drinks");
        Pos.click(edit, R.id.saveButton);
        Pos.waitFor(edit::isFinishing);
        Pos.follow();
        assertEquals("Drinks\n", Pos.texts(cards(categories, R.id.categoryCardsView)));
        clickCard(categories, R.id.categoryCardsView, 0);
        Activity rename = Pos.follow();
        Pos.type(rename, R.id.categoryNameText, "Beverages");
        Pos.click(rename, R.id.saveButton);
        Pos.waitFor(rename::isFinishing);
        Pos.follow();
        assertEquals(List.of("Beverages"), ApplicationEx.getDatabase().getCategoryNames(""));
        clickCard(categories, R.id.categoryCardsView, 0);
        Activity delete = Pos.follow();
        Pos.click(delete, R.id.deleteButton);
        answer(null);
        Pos.waitFor(delete::isFinishing);
        Pos.follow();
        assertEquals(0, cards(categories, R.id.categoryCardsView).getCardCount());
        assertEquals(List.of(), ApplicationEx.getDatabase().getCategoryNames(""));
    }

    @Test
    public void aClerkAddsACategoryWithTheOwnersApproval() {
        company("inv9");
        BackendServer.addEntry("inv9", "users", "{\"username\":\"Ann\",\"branch\":\"Main\",\"password\":\"" + Pos.PASSWORD
                + "\",\"privileges\":[\"View Inventory\"]}");
        Activity inv = inventory("inv9", "Ann");
        Pos.click(inv, R.id.categoriesButton);
        Activity approve = Pos.follow();
        Pos.type(approve, R.id.usernameText, "Owner");
        Pos.type(approve, R.id.passwordText, Pos.PASSWORD);
        Pos.click(approve, R.id.okButton);
        Pos.waitFor(approve::isFinishing);
        Activity categories = Pos.follow();
        Pos.click(categories, R.id.addButton);
        Activity edit = Pos.follow();
        Pos.type(edit, R.id.categoryNameText, "Fruit");
        Pos.click(edit, R.id.saveButton);
        Pos.waitFor(edit::isFinishing);
        Pos.follow();
        assertEquals("Fruit\n", Pos.texts(cards(categories, R.id.categoryCardsView)));
    }

    @Test
    public void createAnItemWithAnImageAndANewCategory() {
        company("inv6");
        Activity inv = inventory("inv6");
        Pos.click(inv, R.id.editItemButton);
        answer(null); // no item picked: a new one
        Activity edit = Pos.follow();
        Pos.type(edit, R.id.itemNameText, "Shampoo");
        Pos.type(edit, R.id.itemPriceText, "4.5");
        Pos.type(edit, R.id.categoryText, edit.getString(R.string.create_category));
        Activity category = Pos.follow();
        Pos.type(category, R.id.categoryNameText, "Hair");
        Pos.click(category, R.id.saveButton);
        Pos.waitFor(category::isFinishing);
        Pos.follow();
        Pos.click(edit, R.id.radioPickImage);
        Pos.click(edit, R.id.takePictureButton);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Pos.idle();
        shadowOf(edit).clickMenuItem(R.id.actionSave);
        Pos.waitFor(edit::isFinishing);
        Map<String, Object> item = document("inv6", "items", "Shampoo");
        assertEquals(Arrays.asList("Shampoo", 4.5, "Hair", true, null), Arrays.asList(item.get("displayName"), item.get("price"),
                item.get("category"), item.get("hasImage"), item.get("valuationMethod")));
        byte[] image = FirebaseStorage.getInstance().getReference().child("clients/inv6/original-item-images/Shampoo").getBytes(100000).getResult();
        assertEquals(0xd8ff, (image[0] & 0xff) | (image[1] & 0xff) << 8); // a JPEG
    }

    @Test
    public void editAnItemThenDeleteIt() {
        company("inv7");
        // The terminal served this company before (a log-out keeps its name), so the app follows the common config from the log-in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("COMPANY_NAME", "inv7").commit();
        Activity inv = inventory("inv7");
        Pos.click(inv, R.id.editItemButton);
        answer("Soap");
        Activity edit = Pos.follow();
        Pos.type(edit, R.id.itemPriceText, "3.5");
        shadowOf(edit).clickMenuItem(R.id.actionSave);
        Pos.waitFor(edit::isFinishing);
        Pos.follow();
        Map<String, Object> soap = document("inv7", "items", "Soap");
        assertEquals(List.of("Soap", 3.5, "4711"), List.of(soap.get("displayName"), soap.get("price"), soap.get("barcode")));
        // Items of a newer schema than this app knows are not saved.
        FirebaseDatabase.getInstance().getReference("common/refDataSchemaVersion").setValue(2);
        Pos.click(inv, R.id.editItemButton);
        answer("Soap");
        Activity again = Pos.follow();
        Pos.type(again, R.id.itemPriceText, "9");
        shadowOf(again).clickMenuItem(R.id.actionSave);
        Pos.idle();
        assertTrue(Pos.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(again.getString(R.string.update_app_to_modify_items)));
        assertEquals(3.5, document("inv7", "items", "Soap").get("price"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(again).clickMenuItem(R.id.actionDelete);
        answer(null);
        Pos.waitFor(again::isFinishing);
        assertNull(document("inv7", "items", "Soap"));
        List<Object> deletions = new ArrayList<>();
        for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection("clients").document("inv7").collection("entity_deletions").get().getResult()) {
            deletions.add(d.get("collection") + "/" + d.get("deletedDoc"));
        }
        assertEquals(List.of("items/Soap"), deletions);
    }

    /** The label printer on USB: keeps what the app sends, and answers a host status request (~HS) as a ready printer. */
    @Implements(UsbDeviceConnection.class)
    public static class LabelPrinterUsb extends ShadowUsbDeviceConnection {
        static final StringBuffer received = new StringBuffer();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            received.append(new String(buffer, offset, length, StandardCharsets.UTF_8));
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            byte[] status = "\u0002030,0,0,0406,000,0,0,0,000,0,0,0\u0003\r\n\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n"
                    .getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(status, 0, buffer, 0, status.length);
            return status.length;
        }
    }

    @Test
    @Config(shadows = LabelPrinterUsb.class)
    public void printLabelsAfterAddingStock() {
        UsbInterface usb = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usb.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "label printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usb});
        company("inv8", "Currency Code", "USD");
        Activity inv = inventory("inv8");
        // The label printer chosen in the settings.
        ApplicationEx.setLabelUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0a5f, 0x0081, 0, 0, 0, "Zebra", "ZD410", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default()));
        Activity add = addStock(inv, "3", "2");
        Pos.click(add, R.id.printBarcodesButton);
        Activity labels = Pos.follow();
        // The two-column roll: the third label prints alone on a second row.
        ((ViewGroup) labels.findViewById(R.id.rollTypeLayout)).getChildAt(1).findViewById(R.id.rollTypeImage).performClick();
        Pos.click(labels, R.id.printButton);
        Pos.waitFor(() -> labels.getString(R.string.action_successful).equals(ShadowToast.getTextOfLatestToast()));
        String row = "^FN1^FDSoap^FS^FN2^FD3.00 USD^FS^FN3^FD4711^FS";
        String second = "^FN4^FDSoap^FS^FN5^FD3.00 USD^FS^FN6^FD4711^FS";
        assertTrue(LabelPrinterUsb.received.toString(), LabelPrinterUsb.received.toString().matches("\\^XA\\^DFE:LABEL\\.ZPL.*\\^XZ"
                + "\\Q^XA^XFLABEL.ZPL^FS" + row + second + "^XZ^XA^XFLABEL.ZPL^FS" + row + "^XZ~HS\\E"));
    }
}
