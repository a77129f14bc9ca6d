package com.alrirel.pos.jobs.pay;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.flexi.pos.steward.R;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.callback.BackendApi;
import backend.BackendServer;

/** The pay tests' part: what the back office sets up, the way to the payment screen, and a printer on 127.0.0.1. */
final class Till {
    private Till() {
    }

    /** A restaurant with company settings given as "Name=value", selling Tea at 40. */
    static void company(String co, String... settings) {
        Pos.company(co, "RESTAURANT");
        for (String s : settings) {
            String[] nv = s.split("=", 2);
            BackendServer.addEntry(co, "settings", new JSONObject(Map.of("name", nv[0], "value", nv[1])));
        }
        tea(co);
    }

    /** The item Tea at 40 (taxable) in Firestore clients/co/items, with more fields as name, value pairs. */
    static void tea(String co, Object... more) {
        Map<String, Object> item = new HashMap<>(Map.of("name", "Tea", "displayName", "Tea", "price", 40.0, "directSell", true,
                "taxable", true));
        for (int i = 0; i < more.length; i += 2) {
            item.put((String) more[i], more[i + 1]);
        }
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("items").document("Tea").set(item);
    }

    static void customer(String co, String name, double creditLimit) {
        Map<String, Object> c = new HashMap<>(Map.of("name", name, "displayName", name, "creditLimit", creditLimit));
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("customers").document(name).set(c);
    }

    static final String TEA = "\"items\":[{\"itemName\":\"Tea\",\"itemDisplayName\":\"Tea\",\"itemPrice\":40,\"quantity\":1}]";

    /** A closed sale another terminal sent (receipt/add, through the app's own API); fields hold its items. */
    static void sold(String clientRef, String fields) {
        try {
            Receipt r = Receipt.fromJson(new JSONObject("{\"clientRef\":\"" + clientRef + "\",\"status\":\"COMPLETED\",\"steward\":\"Owner\",\"branch\":\"Main\","
                    + "\"createdTimestamp\":" + System.currentTimeMillis() + "," + fields + "}"));
            Object[] done = new Object[1];
            BackendApi.getInstance().addReceipt(r, (ok, error) -> done[0] = ok != null ? ok : error);
            Pos.waitFor(() -> done[0] != null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The company's receipt printer, at the given port of 127.0.0.1. */
    static void printer(String co, int port, String model) {
        BackendServer.addEntry(co, "printers", "{\"name\":\"Front\",\"ipAddress\":\"127.0.0.1\",\"port\":" + port
                + ",\"model\":\"" + model + "\"}");
        BackendServer.addEntry(co, "settings", "{\"name\":\"Receipt Printer\",\"value\":\"Front\"}");
    }

    /** From the start: logs in, taps Tea onto the receipt, opens it and charges it: the payment screen. */
    static Activity payment(String co) {
        return payment(Pos.login(co, "Owner"));
    }

    static Activity payment(Activity main) {
        Pos.waitFor(() -> Pos.find(main.getWindow().getDecorView(), "Tea") != null);
        Pos.tap(main, "Tea");
        Pos.click(main, R.id.receiptButton);
        Activity receipt = Pos.follow();
        Pos.click(receipt, R.id.chargeView);
        Activity payment = Pos.follow();
        later();
        return payment;
    }

    /** Picks the customer on the payment screen through the customer picker. */
    static void pickCustomer(Activity payment, String name) {
        Pos.click(payment, R.id.customerEditText);
        Pos.tap(Pos.follow(), name);
        Pos.follow();
    }

    /** The amount on the charge button (the screen's title shows it too). */
    static String due(Activity payment) {
        return payment.getTitle().toString();
    }

    /** Charges on the payment screen and follows the app to the screen it lands on. */
    static Activity charge(Activity payment) {
        Pos.click(payment, R.id.chargeButton);
        return Pos.follow();
    }

    /** The closed receipt that the payment complete screen shows. */
    static Receipt receipt(Activity done) {
        return done.getIntent().getParcelableExtra("RECEIPT");
    }

    /** The receipt as the backend holds it (receipt/add reached it), read through the app's own API. */
    static Receipt server(String clientRef) {
        return server(clientRef, r -> true);
    }

    /** The receipt as the backend holds it, once it is as expected. */
    static Receipt server(String clientRef, Predicate<Receipt> expected) {
        Receipt[] got = new Receipt[1];
        Pos.waitFor(() -> {
            Object[] answer = new Object[1];
            BackendApi.getInstance().getReceiptByClientRef(clientRef, (r, error) -> answer[0] = r != null ? r : error);
            Pos.waitFor(() -> answer[0] != null);
            got[0] = answer[0] instanceof Receipt ? (Receipt) answer[0] : null;
            return got[0] != null && expected.test(got[0]);
        });
        return got[0];
    }

    /** Lets delayed work run (the charge button's 500 ms guard, the room number debounce). */
    static void later() {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Pos.idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the dialog on top shows. */
    static String dialogText() {
        return Pos.texts(dialog().getWindow().getDecorView());
    }

    static void dialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        Pos.idle();
    }
}
