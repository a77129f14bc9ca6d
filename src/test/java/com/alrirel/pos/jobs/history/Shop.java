/*
 * Drives the app's screens and the backend from tests. It uploads receipts and returns through
 * BackendApi and blocks on their callbacks, reads stock back, and builds item JSON. It also clicks
 * cards, search suggestions, list-dialog entries and dialog buttons. The dialog helpers all act on
 * the latest dialog that ShadowDialog recorded, and cards lays lists out by hand so their rows
 * exist. Click helpers end with Pos.idle so posted work runs before the test checks the result.
 */
package com.alrirel.pos.jobs.history;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.cards.CardsView;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.ReturnItem;
import com.alrirel.pos.data.StockSnapshot;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import app.callback.BackendApi;
import backend.BackendServer;

/** Test data and screen steps shared by the history, refund and return tests. */
final class Shop {
    private Shop() {
    }

    /** A company whose receipt printer is the given printer. */
    static void company(String id, EscPosPrinter printer) {
        Pos.company(id, "Retail");
        // The printer entry points at the EscPosPrinter's port on the loopback address, so print
        // jobs reach the test printer.
        BackendServer.addEntry(id, "printers", "{\"name\":\"Counter\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                + printer.port() + ",\"model\":\"TP-80\"}");
        // Names that printer as the receipt printer.
        BackendServer.addEntry(id, "settings", "{\"name\":\"Receipt Printer\",\"value\":\"Counter\"}");
    }

    /** A closed sale that another terminal uploaded (receipt/add); the app's cache fetches it. */
    static long sold(String clientRef, String fields, String items) throws Exception {
        // The COMPLETED status makes the upload a closed sale.
        return upload(clientRef, "COMPLETED", fields, items);
    }

    /** A receipt that another terminal uploaded (receipt/add), e.g. an open order (PREPARING). */
    static long upload(String clientRef, String status, String fields, String items) throws Exception {
        // items is a JSON array string inserted as is, and extra fields follow only when
        // non-empty.
        JSONObject json = new JSONObject("{\"clientRef\":\"" + clientRef + "\",\"status\":\"" + status + "\",\"steward\":\"Owner\","
                + "\"branch\":\"Main\",\"createdTimestamp\":" + System.currentTimeMillis() + ",\"items\":" + items
                + (fields.isEmpty() ? "" : "," + fields) + "}");
        Object[] done = new Object[1];
        // The callback stores the success answer, or the error when there is none, and waitFor
        // polls until either arrives.
        BackendApi.getInstance().addReceipt(Receipt.fromJson(json), (ok, error) -> done[0] = ok != null ? ok : error);
        Pos.waitFor(() -> done[0] != null);
        // The backend's answer carries the number it assigned to the receipt, which callers use to
        // target the receipt later.
        return ((JSONObject) done[0]).getLong("refNumber");
    }

    /** The branch's stock of an item, as the backend keeps it. */
    static double stock(String item) {
        StockSnapshot[] stock = new StockSnapshot[1];
        // The snapshot is looked up by branch Main and by item name, which is the lowercase
        // itemName, e.g. tea.
        BackendApi.getInstance().getStockSnapshot("Main", item).then(s -> stock[0] = (StockSnapshot) s);
        Pos.waitFor(() -> stock[0] != null);
        return stock[0].quantity;
    }

    /**
     * Builds the JSON for a receipt line: item("Tea", 50, 2) gives itemName tea, itemDisplayName
     * Tea, itemPrice 50.0 and quantity 2.0, since doubles print with a decimal.
     */
    static String item(String name, double price, double quantity) {
        return "{\"itemName\":\"" + name.toLowerCase() + "\",\"itemDisplayName\":\"" + name + "\",\"itemPrice\":" + price
                + ",\"quantity\":" + quantity + "}";
    }

    static CardsView cards(Activity activity, int id) {
        CardsView cards = activity.findViewById(id);
        // A ListView creates its child views only during layout, so the list is measured and laid
        // out at 480 × 2000 before any call to getChildAt.
        cards.getScrollView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        cards.getScrollView().layout(0, 0, 480, 2000);
        return cards;
    }

    /** Clicks the card that shows the text (the list lays out its card views first). */
    static void clickCard(Activity activity, int id, String text) {
        // Only rows created by that layout are searched, and the first row for which Pos.find
        // returns a view is clicked.
        ListView list = cards(activity, id).getScrollView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Pos.find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                Pos.idle();
                return;
            }
        }
        throw new AssertionError("no card showing " + text);
    }

    /** Types into the text box of the dialog on top and presses its positive button. */
    static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        positive();
    }

    /** A return that another terminal made (return/add). */
    static void returned(String clientRef, String item, double price) {
        Return ret = new Return();
        ret.clientCreatedTime = System.currentTimeMillis();
        ret.branch = "Main";
        ret.clientRef = clientRef;
        ReturnItem line = new ReturnItem();
        line.itemName = item.toLowerCase();
        line.itemDisplayName = item;
        line.itemPrice = price;
        line.quantity = 1;
        ret.items = new ReturnItem[]{line};
        // stampCode sets the code from the reference and the line totals before the upload.
        ret.stampCode();
        Object[] done = new Object[1];
        // A failure is wrapped in an AssertionError and rethrown below on the test thread rather
        // than lost in the callback.
        BackendApi.getInstance().addReturn(ret).then(o -> done[0] = o).fail(e -> done[0] = new AssertionError(e));
        Pos.waitFor(() -> done[0] != null);
        if (done[0] instanceof AssertionError) throw (AssertionError) done[0];
    }

    /** Taps a suggestion of an item search box, as in its drop-down. */
    static void pick(AutoCompleteTextView box, String name) {
        // The drop-down is never shown, so a new ListView over the box's adapter serves as the
        // parent view passed to the listener.
        ListView shown = new ListView(box.getContext());
        shown.setAdapter(box.getAdapter());
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            // Suggestions match by equality with the name, so case must agree.
            if (name.equals(box.getAdapter().getItem(i))) {
                // Calls the box's item listener directly with both position and id set to i, as a
                // tap on that row would.
                box.getOnItemClickListener().onItemClick(shown, null, i, i);
                Pos.idle();
                return;
            }
        }
        throw new AssertionError("no suggestion " + name);
    }

    /** Picks an entry of the list dialog on top. */
    static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their string form, so labels read through getString match.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                Pos.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** The labels of the list dialog on top. */
    static String entries() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder out = new StringBuilder();
        // Writes one label per line; tests use the result both as an assertion message and to
        // check that an entry is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(list.getAdapter().getItem(i)).append('\n');
        return out.toString();
    }

    /**
     * Presses the positive button of the dialog on top, then idles so the work its handler posts
     * finishes.
     */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Pos.idle();
    }

    /**
     * Searches pre-order, depth-first: first the view itself, then each child subtree in order;
     * returns null when no view matches.
     */
    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
