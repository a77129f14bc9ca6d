package com.alrirel.pos.jobs.customers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptPayment;
import com.flexi.pos.steward.R;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.callback.BackendApi;
import backend.BackendServer;

/** The customers tests' part: a shop's back-office data, and the cashier's way through its screens. */
final class Shop {
    private Shop() {
    }

    /** A shop selling Tea at 40 and a 50 gift card, with settings given as "Name=value". */
    static void open(String co, String... settings) {
        Pos.company(co, "Retail");
        for (String s : settings) {
            String[] nv = s.split("=", 2);
            BackendServer.addEntry(co, "settings", "{\"name\":\"" + nv[0] + "\",\"value\":\"" + nv[1] + "\"}");
        }
        Map<String, Object> tea = new HashMap<>(Map.of("name", "Tea", "displayName", "Tea", "price", 40.0, "directSell", true));
        collection(co, "items").document("Tea").set(tea);
        Map<String, Object> card = new HashMap<>(Map.of("name", "Gift Card", "displayName", "Gift Card", "price", 50.0,
                "directSell", true, "giftCard", true));
        collection(co, "items").document("Gift Card").set(card);
    }

    static com.google.firebase.firestore.CollectionReference collection(String co, String name) {
        return FirebaseFirestore.getInstance().collection("clients").document(co).collection(name);
    }

    /** A customer in Firestore "customers", as the back office writes it. */
    static void customer(String co, String name, String displayName, String contact) {
        collection(co, "customers").document(name).set(Map.of("name", name, "displayName", displayName, "contactNumber", contact));
    }

    static Map<String, Object> doc(String co, String collection, String id) {
        return collection(co, collection).document(id).get().getResult().getData();
    }

    /** A closed sale to the customer, sent to the backend the way the app sends a closed bill (after login). */
    static void sold(String customer, double amount, String paymentType, double pointsEarned) {
        Receipt r = new Receipt();
        r.clientRef = String.valueOf(System.nanoTime());
        r.status = Receipt.Status.COMPLETED;
        r.createdTimestamp = System.currentTimeMillis();
        r.customerName = customer;
        r.customerDisplayName = customer;
        r.steward = "Owner";
        r.loyaltyPointsEarned = pointsEarned;
        ReceiptItem item = new ReceiptItem();
        item.itemName = "Tea";
        item.itemDisplayName = "Tea";
        item.quantity = 1;
        item.itemPrice = amount;
        r.items = new ReceiptItem[] {item};
        ReceiptPayment p = new ReceiptPayment();
        p.type = paymentType;
        p.amount = amount;
        r.payments = new ReceiptPayment[] {p};
        Object[] done = new Object[1];
        BackendApi.getInstance().addReceipt(r, (res, err) -> done[0] = true);
        Pos.waitFor(() -> done[0] != null);
    }

    /** Logs in and waits for the items on the sale screen. */
    static Activity login(String co) {
        Activity main = Pos.login(co, "Owner");
        Pos.waitFor(() -> Pos.find(main.getWindow().getDecorView(), "Tea") != null);
        return main;
    }

    /** From the sale screen with items on the receipt: opens the receipt and charges it. */
    static Activity payment(Activity main) {
        Pos.click(main, R.id.receiptButton);
        Pos.click(Pos.follow(), R.id.chargeView);
        Activity payment = Pos.follow();
        later();
        return payment;
    }

    /** Opens the customer from the customers screen (through the navigation drawer). */
    static Activity customerDetails(Activity main, String displayName) {
        row(Pos.nav(main, R.string.navdrawer_item_customers), displayName).performClick();
        return Pos.follow();
    }

    /** Fills the add/edit customer dialog and saves. */
    static void save(String name, String contact, String email) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.customerNameText)).setText(name);
        ((TextView) dialog.findViewById(R.id.contactNumberText)).setText(contact);
        ((TextView) dialog.findViewById(R.id.emailText)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
    }

    /** Waits until the condition holds, letting the app's delayed work run meanwhile. */
    static void until(BooleanSupplier condition) {
        Pos.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** A network ESC/POS printer on a local port, made the company's receipt printer. */
    static EscPosPrinter printer(String co) throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        BackendServer.addEntry(co, "printers", "{\"name\":\"Counter\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                + printer.port() + ",\"model\":\"TP-80\"}");
        BackendServer.addEntry(co, "settings", "{\"name\":\"Receipt Printer\",\"value\":\"Counter\"}");
        return printer;
    }

    /** Waits until the printout holds the text and the app says it printed (closing that message); returns the printout. */
    static String printed(EscPosPrinter printer, String text) {
        String printed = RuntimeEnvironment.getApplication().getString(R.string.receipt_printed);
        until(() -> printer.text().contains(text) && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && Pos.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(printed));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return printer.text();
    }

    /** Lets the app's delayed work (animations, navigation delays) run. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Pos.idle();
    }

    /** The list row that shows the text. */
    static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    private static View row(View v, String text) {
        if (v.getParent() instanceof ListView && Pos.find(v, text) != null) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
