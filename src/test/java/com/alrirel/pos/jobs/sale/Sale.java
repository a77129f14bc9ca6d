package com.alrirel.pos.jobs.sale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alrirel.cards.CardsView;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.flexi.pos.steward.R;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.cards.ItemCard2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Test data the back office would make, and the taps, keys and scans of a cashier. */
final class Sale {
    private Sale() {
    }

    /** An item document in Firestore clients/co/items, as the back office writes it. */
    static void item(String co, String name, double price, String category, Object... more) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("displayName", name);
        m.put("price", price);
        m.put("category", category);
        m.put("directSell", true);
        m.put("taxable", true);
        m.put("updatedTime", new Timestamp(new Date()));
        for (int i = 0; i < more.length; i += 2) {
            m.put((String) more[i], more[i + 1]);
        }
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("items").document(name).set(m);
    }

    /** A restaurant with a 10 % tax and two categories: Tea (bar, barcode 4001) and Cake (kitchen). */
    static void shop(String co, String... settings) {
        Pos.company(co, "RESTAURANT");
        setting(co, "Tax 1", "10");
        for (int i = 0; i < settings.length; i += 2) {
            setting(co, settings[i], settings[i + 1]);
        }
        category(co, "Drinks");
        category(co, "Food");
        item(co, "Tea", 100, "Drinks", "barcode", "4001", "collectLocation", "BAR");
        item(co, "Cake", 250, "Food", "collectLocation", "KITCHEN");
    }

    /** A document in Firestore clients/co/collection, stamped as just updated. */
    static void collection(String co, String collection, String id, Map<String, Object> fields) {
        Map<String, Object> m = new HashMap<>(fields);
        m.put("updatedTime", new Timestamp(new Date()));
        FirebaseFirestore.getInstance().collection("clients").document(co).collection(collection).document(id).set(m);
    }

    /** An item's picture in Storage, where the back office uploads it. */
    static void image(String co, String item) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        FirebaseStorage.getInstance().getReference().child("clients/" + co + "/item-images/" + item).putBytes(png.toByteArray(), null);
    }

    /** Lets the views lay out (a frame or two). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Pos.idle();
    }

    /** The names on the item cards of the sale screen, one a line. */
    static String items(Activity main) {
        settle();
        StringBuilder names = new StringBuilder();
        ListView list = ((CardsView) main.findViewById(R.id.itemCardsView)).getScrollView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((ItemCard2) list.getAdapter().getItem(i)).getItem().name).append('\n');
        }
        return names.toString();
    }

    /** The view of the item's card on the sale screen. */
    static View cardView(Activity main, String name) {
        CardsView cards = main.findViewById(R.id.itemCardsView);
        for (int i = 0; i < cards.getCardCount(); i++) {
            if (((ItemCard2) cards.getCard(i)).getItem().name.equals(name)) {
                return cards.getCard(i).getCurrentView();
            }
        }
        throw new AssertionError("no card " + name);
    }

    static void setting(String co, String name, String value) {
        BackendServer.addEntry(co, "settings", "{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}");
    }

    static void category(String co, String name) {
        BackendServer.addEntry(co, "categories", "{\"name\":\"" + name + "\",\"color\":\"#3366cc\"}");
    }

    /** Scrolls the item list to the item's card, lets it lay out, and taps it. */
    static void tapItem(Activity main, String name) {
        CardsView cards = main.findViewById(R.id.itemCardsView);
        for (int i = 0; i < cards.getCardCount(); i++) {
            if (((ItemCard2) cards.getCard(i)).getItem().name.equals(name)) {
                cards.getScrollView().setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Pos.tap(main, name);
    }

    /** Taps the info button on the item's card. */
    static void tapItemInfo(Activity main, String name) {
        tapItem(main, name);
        View card = Pos.find(main.getWindow().getDecorView(), name);
        while (card.findViewById(R.id.viewInfoButton) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.viewInfoButton).performClick();
        Pos.idle();
    }

    /** Picks an item of the receipt's toolbar menu. */
    static void menu(Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        toolbar.getMenu().performIdentifierAction(item, 0);
        Pos.idle();
    }

    /** Taps a receipt line and picks an action from its menu. */
    static void lineAction(Activity activity, String line, int action) {
        Pos.tap(activity, line);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
        Pos.idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** Presses the positive button of the dialog on top. */
    static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pos.idle();
    }

    /** Types on the app's numeric keyboard and presses done. */
    static void keypad(Activity activity, String number) {
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : number.toCharArray()) {
            Pos.click(activity, c == '.' ? R.id.dotButton : digits[c - '0']);
        }
        Pos.click(activity, R.id.doneButton);
    }

    /** A keyboard-style barcode scanner: one key a character, then Enter. */
    static void scan(Activity activity, String code) {
        for (char c : code.toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + (c - '0');
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Pos.idle();
    }

    /** A network ESC/POS printer of the company on a local port, named by the setting (e.g. "Kitchen Printer"). */
    static EscPosPrinter printer(String co, String setting) throws IOException {
        EscPosPrinter printer = new EscPosPrinter();
        BackendServer.addEntry(co, "printers", "{\"name\":\"" + setting + "\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                + printer.port() + ",\"model\":\"TM-T88\"}");
        setting(co, setting, setting);
        return printer;
    }
}
