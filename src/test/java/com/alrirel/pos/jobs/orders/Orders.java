package com.alrirel.pos.jobs.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.flexi.pos.steward.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.callback.BackendApi;
import app.util.PosHelper;
import backend.BackendServer;

/** The order tests' part: company set-up as the back office makes it, orders as the sale screen saves them, taps, printers. */
final class Orders {
    private Orders() {
    }

    /** A restaurant with ten tables, and its settings given as name, value. */
    static void company(String co, Object... settings) throws Exception {
        Pos.company(co, "RESTAURANT");
        setting(co, "Table Count", 10);
        for (int i = 0; i < settings.length; i += 2) setting(co, (String) settings[i], settings[i + 1]);
    }

    static void setting(String co, String name, Object value) throws Exception {
        BackendServer.addEntry(co, "settings", new JSONObject().put("name", name).put("value", String.valueOf(value)));
    }

    /** An order at a table as the sale screen saves and sends it; items are "name:quantity[:location[:printed]]". */
    static void save(String ref, int table, String... items) throws Exception {
        save(ref, new JSONObject().put("tableNumber", table), items);
    }

    static void save(String ref, JSONObject fields, String... items) throws Exception {
        PosHelper.saveReceiptAndSync(receipt(ref, fields, items), true);
        Pos.waitFor(() -> ApplicationEx.getDatabase().getReceipt(ref).synced);
    }

    /** An order that another terminal sent to the backend (receipt/add through the app's own API). */
    static void sent(String ref, int table, String... items) throws Exception {
        Object[] done = new Object[1];
        BackendApi.getInstance().addReceipt(receipt(ref, new JSONObject().put("tableNumber", table), items), (ok, error) -> done[0] = ok);
        Pos.waitFor(() -> done[0] != null);
    }

    private static Receipt receipt(String ref, JSONObject fields, String... items) throws Exception {
        JSONArray lines = new JSONArray();
        for (String item : items) {
            String[] p = item.split(":");
            lines.put(new JSONObject().put("itemName", p[0]).put("itemDisplayName", p[0]).put("itemPrice", 10)
                    .put("quantity", Double.parseDouble(p[1])).put("collectLocation", p.length > 2 ? p[2] : null)
                    .put("printedQuantity", p.length > 3 ? Double.parseDouble(p[3]) : 0));
        }
        return Receipt.fromJson(fields.put("clientRef", ref).put("status", fields.optString("status", "PREPARING"))
                .put("steward", ApplicationEx.getUserName()).put("createdTimestamp", System.currentTimeMillis()).put("items", lines));
    }

    /** The order as the backend holds it, read through the app's own API. */
    static Receipt server(String ref) {
        Receipt[] got = new Receipt[1];
        BackendApi.getInstance().getReceiptByClientRef(ref, (r, error) -> got[0] = r != null ? (Receipt) r : new Receipt());
        Pos.waitFor(() -> got[0] != null);
        return got[0];
    }

    /** Taps a button of the order card with the text (e.g. its reference) on the ongoing orders screen and follows the app. */
    static Activity card(Activity ongoing, String text, int button) {
        View list = ongoing.findViewById(R.id.receiptCardsView);
        Pos.waitFor(() -> cardWith(list, text, button) != null);
        cardWith(list, text, button).findViewById(button).performClick();
        return Pos.follow();
    }

    private static View cardWith(View view, String text, int button) {
        if (view.findViewById(button) == view) {
            View card = (View) view.getParent().getParent();
            return holds(card, text) ? card : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cardWith(((ViewGroup) view).getChildAt(i), text, button);
            if (found != null) return found;
        }
        return null;
    }

    // also a hidden text: the card's reference is hidden on a narrow screen
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Picks an item of the extra actions menu of the order card with the text, and follows the app. */
    static Activity more(Activity ongoing, String text, int item) {
        card(ongoing, text, R.id.moreOptionsButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return Pos.follow();
    }

    /** Types the text into the dialog on screen that asks for one (e.g. a reason), presses OK and follows the app. */
    static Activity answer(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            EditText field = dialog.isShowing() ? editText(dialog.getWindow().getDecorView()) : null;
            if (field != null) {
                field.setText(text);
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
        }
        return Pos.follow();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the item with the label from the list dialog on screen and follows the app. */
    static Activity pick(String label) {
        ListView items = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                items = ((AlertDialog) dialog).getListView();
            }
        }
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        }
        return Pos.follow();
    }

    /** Taps the view that shows the text (its nearest clickable parent) and follows the app. */
    static Activity tap(Activity activity, String text) {
        Pos.tap(activity, text);
        return Pos.follow();
    }
}
