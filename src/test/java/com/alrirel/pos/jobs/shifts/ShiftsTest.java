/*
 * Robolectric tests for shifts, driven through the app's screens against the in-process backend
 * and Firestore. Helpers seed each company's settings, users, cash movements, deposits, receipts
 * and shifts, then read documents back from clients/<company>/<collection> to check what the app
 * wrote. Each test uses its own company id, so its data stay apart from the others. The printing
 * test runs a loopback socket that stands in for a network printer and collects the text it
 * receives, so the summaries can be checked line by line.
 */
package com.alrirel.pos.jobs.shifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Refund;
import com.alrirel.pos.ui.CashMovementActivity;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.PermissionElevationActivity;
import com.alrirel.pos.ui.ShiftActivity;
import com.alrirel.pos.ui.SwitchUserActivity;
import com.flexi.pos.steward.R;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.BackendApi;
import backend.BackendServer;

/**
 * Tests lean on the Pos helpers from AppTest: follow() returns the activity just started and
 * waitFor() polls until a condition holds.
 */
public class ShiftsTest extends AppTest {

    /** A company with shifts on (and more settings, name/value pairs), and a Cashier with no privileges. */
    static void company(String co, String... settings) {
        Pos.company(co, "Restaurant");
        BackendServer.addEntry(co, "settings", "{\"name\":\"Enable Shifts\",\"value\":\"true\"}");
        // Settings come as name/value pairs, so i moves by two; an odd count throws at settings[i
        // + 1].
        for (int i = 0; i < settings.length; i += 2) {
            BackendServer.addEntry(co, "settings", "{\"name\":\"" + settings[i] + "\",\"value\":\"" + settings[i + 1] + "\"}");
        }
        BackendServer.addEntry(co, "users", "{\"username\":\"Cashier\",\"branch\":\"Main\",\"password\":\"" + Pos.PASSWORD
                + "\",\"privileges\":[]}");
    }

    static List<Map<String, Object>> docs(String co, String collection) {
        List<Map<String, Object>> out = new ArrayList<>();
        // getResult() reads the task directly, so the query must already have completed when it
        // returns here.
        for (DocumentSnapshot doc : FirebaseFirestore.getInstance().collection("clients").document(co).collection(collection).get().getResult()) {
            out.add(doc.getData());
        }
        return out;
    }

    static void startShift(Activity main, String cash) {
        Pos.type(main, R.id.startingCashText, cash);
        Pos.click(main, R.id.startShiftButton);
    }

    static AlertDialog dialog() {
        // The cast expects the latest shown dialog to be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aShiftStartsBeforeSellingAndOutlivesALogin() {
        company("shift1");
        Activity main = Pos.login("shift1", "Owner");
        View startLayout = main.findViewById(R.id.startShiftLayout);
        assertEquals(View.VISIBLE, startLayout.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.itemCardsView).getVisibility());

        // A negative starting cash is refused with a toast, and no shift document is written.
        startShift(main, "-5");
        assertEquals(main.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
        assertTrue(docs("shift1", "shifts").isEmpty());

        startShift(main, "500");
        Pos.waitFor(() -> startLayout.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.itemCardsView).getVisibility());
        Map<String, Object> shift = docs("shift1", "shifts").get(0);
        assertEquals("1", shift.get("terminalId"));
        assertEquals("Owner", shift.get("startedBy"));
        assertEquals(500.0, shift.get("startingCash"));
        // An endTime of 0 is how this test expects an ongoing shift to be stored.
        assertEquals(0L, shift.get("endTime"));

        // The next user to log in on this terminal sells in the same shift: it comes back with the company.
        Pos.nav(main, R.string.navdrawer_item_logout);
        // Confirms the logout prompt; without it the next login would not start.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity next = Pos.login("shift1", "Cashier");
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(View.GONE, next.findViewById(R.id.startShiftLayout).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.itemCardsView).getVisibility());
    }

    @Test
    public void endingTheShiftLocksTheScreenForTheNextUser() {
        company("shift2", "Auto Logout At Shift End", "true");
        Activity main = Pos.login("shift2", "Owner");
        startShift(main, "100");
        Activity shifts = Pos.nav(main, R.string.shift);
        assertEquals(ShiftActivity.class, shifts.getClass());
        assertTrue(Pos.texts(shifts), Pos.texts(shifts).contains(shifts.getString(R.string.ongoing)));
        // No card integration on this terminal: no card payment summary.
        assertEquals(View.GONE, shifts.findViewById(R.id.printCardPaymentSummaryButton).getVisibility());

        Pos.click(shifts, R.id.endShiftButton);
        AlertDialog end = dialog();
        // The end-shift dialog's input is found by walking its view tree for the first EditText.
        findEdit(end.getWindow().getDecorView()).setText("340");
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity lock = Pos.follow();
        assertEquals(SwitchUserActivity.class, lock.getClass());
        Map<String, Object> shift = docs("shift2", "shifts").get(0);
        assertEquals("Owner", shift.get("endedBy"));
        assertEquals(340.0, shift.get("endingCash"));
        assertTrue((Long) shift.get("endTime") > 0);

        // The next user unlocks and must start a shift of their own before selling.
        ((Spinner) lock.findViewById(R.id.userSpinner)).setSelection(0);
        Pos.type(lock, R.id.passwordText, Pos.PASSWORD);
        Pos.click(lock, R.id.unlockButton);
        Activity back = Pos.follow();
        assertEquals(MainActivity.class, back.getClass());
        assertEquals("Cashier", ApplicationEx.getUserName());
        assertEquals(View.VISIBLE, back.findViewById(R.id.startShiftLayout).getVisibility());
    }

    @Test
    public void cashInAndOutOfThisTerminalSinceTheShiftStart() {
        company("shift3");
        // Time 1000 ms since the epoch is long before any shift, and terminal 2 is another till,
        // so neither movement may be listed.
        movement("shift3", "1", 1000, "CASH_IN", 80, "Yesterday");
        movement("shift3", "2", System.currentTimeMillis(), "CASH_IN", 90, "Other till");
        Activity main = Pos.login("shift3", "Cashier");
        // The Cashier has neither "Modify Shifts" nor "Add Payin/Payout": the Owner authorizes each.
        startShift(main, "0");
        // Starting the shift needs "Modify Shifts", so elevation comes first; the start layout
        // hides only after the Owner approves.
        ownerAuthorizes("Modify Shifts");
        assertEquals(View.GONE, main.findViewById(R.id.startShiftLayout).getVisibility());
        Activity shifts = Pos.nav(main, R.string.shift);
        Pos.click(shifts, R.id.cashMovementButton);
        Activity list = ownerAuthorizes("Add Payin/Payout");
        assertEquals(CashMovementActivity.class, list.getClass());

        addMovement(list, true, "500", "Float");
        addMovement(list, false, "200", "Milk");
        TextView total = list.findViewById(R.id.totalText);
        // 500 in minus 200 out gives 300.00; cash out is listed as -200.00.
        assertEquals("300.00", total.getText().toString());
        String shown = Pos.texts(list);
        assertTrue(shown, shown.contains("Float") && shown.contains("-200.00") && !shown.contains("Yesterday") && !shown.contains("Other till"));

        // Editing keeps the movement (its document) and changes the total.
        View milk = Pos.find(list.getWindow().getDecorView(), "Milk");
        while (!(milk.getParent() instanceof ListView)) milk = (View) milk.getParent();
        milk.performClick();
        Activity edit = Pos.follow();
        assertEquals("200", ((TextView) edit.findViewById(R.id.amountText)).getText().toString());
        Pos.type(edit, R.id.amountText, "250");
        Pos.click(edit, R.id.saveButton);
        Pos.follow();
        Pos.waitFor(() -> "250.00".contentEquals(total.getText()));
        // Two seeded movements plus two added gives 4, so the edit updated the existing document
        // and added no new one.
        assertEquals(4, docs("shift3", "cash_movement").size());
    }

    @Test
    public void anEndedShiftPrintsItsSummaryAndCardPayments() throws Exception {
        // Port 0 takes any free port on loopback; try-with-resources closes the socket at the end,
        // which also ends the accept thread.
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            StringBuffer printed = listen(printer);
            company("shift4", "Receipt Printer", "Counter");
            BackendServer.addEntry("shift4", "printers", "{\"name\":\"Counter\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                    + printer.getLocalPort() + ",\"model\":\"Generic\"}");
            // t is two hours ago, so the shift window t to t+60 min lies fully in the past and the
            // shift is already ended.
            long t = System.currentTimeMillis() - 7_200_000, minute = 60_000;
            Map<String, Object> shift = new HashMap<>();
            shift.put("terminalId", "1");
            shift.put("startTime", t);
            shift.put("endTime", t + 60 * minute);
            shift.put("startedBy", "Cashier");
            shift.put("endedBy", "Owner");
            shift.put("startingCash", 500.0);
            shift.put("endingCash", 1590.0);
            // The shift document id joins terminal and start time, "1|" + t, the same
            // terminal|time form movement() uses.
            FirebaseFirestore.getInstance().collection("clients").document("shift4").collection("shifts").document("1|" + t).set(shift);
            movement("shift4", "1", t + 5 * minute, "CASH_IN", 500, "Float");
            movement("shift4", "1", t + 25 * minute, "CASH_OUT", 200, "Milk");
            // Terminal 2's movement and the one at t+90 min fall outside this terminal's shift
            // window and must not be printed.
            movement("shift4", "2", t + 25 * minute, "CASH_IN", 50, "Other till");
            movement("shift4", "1", t + 90 * minute, "CASH_OUT", 70, "After the shift");
            deposit("shift4", 1, t + 35 * minute, 0, "CASH", 1000, 0);
            // A card deposit of 1000 with excess 3 is expected to print as CARD 1030.00.
            deposit("shift4", 2, t + 36 * minute, 0, "CARD", 1000, 3);
            // Made a day before the shift and refunded at t+45 min, this deposit counts only as a
            // deposit refund of 400.
            deposit("shift4", 3, t - 1440 * minute, t + 45 * minute, "CASH", 400, 0);

            Activity main = Pos.login("shift4", "Owner");
            // The Tea receipt's refNumber is kept so it can be refunded below.
            long tea = sale("1-1", "1", t + 10 * minute, 300, "{\"type\":\"CASH\",\"amount\":300}", "");
            sale("1-2", "1", t + 20 * minute, 250, "{\"type\":\"CARD\",\"amount\":250,\"cardType\":\"VISA\",\"cardNumber\":\"****1111\",\"paymentRef\":\"A1\"}", "");
            // The extra text is spliced in before the closing brace, adding voidReason to mark
            // this 120 card sale as voided.
            sale("1-3", "1", t + 30 * minute, 120, "{\"type\":\"CARD\",\"amount\":120}", ",\"voidReason\":\"Wrong table\"");
            sale("2-1", "2", t + 15 * minute, 999, "{\"type\":\"CASH\",\"amount\":999}", "");
            // A one-slot array lets the lambda write the result; "pending" marks no reply yet,
            // because a null error means success.
            Object[] refunded = {"pending"};
            BackendApi.getInstance().refundReceipt(tea, Refund.fromJson(new JSONObject("{\"timestamp\":" + (t + 40 * minute)
                    + ",\"items\":[" + ITEM.replace("PRICE", "100") + "]}")), false, (error, receipt) -> refunded[0] = error);
            Pos.waitFor(() -> !"pending".equals(refunded[0]));
            assertNull(refunded[0]);

            // This terminal takes cards through PAX, so the shift also offers the card payment summary.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.card_payment_integration_key),
                    main.getString(R.string.card_payment_integration_type_pax)).apply();
            Activity shifts = Pos.nav(main, R.string.shift);
            Pos.click(shifts, R.id.printSummaryButton);
            Pos.waitFor(() -> printed.indexOf("--End--") >= 0);
            String summary = printed.toString();
            // Clearing the buffer makes the next wait for "--End--" match the card summary, not
            // this one.
            printed.setLength(0);
            assertTrue(summary, summary.contains("Shift Summary"));
            // Cash total 1100 = 300 cash sale + 1000 deposit − 400 deposit refund − 100 refund +
            // 300 net movements; expected 500 + 1100 = 1600, actual 1590, difference −10. Card
            // 1280 = 250 + 1030.
            for (String line : new String[] {"(IN) Float 500.00", "(OUT) Milk 200.00", "Payin/Payout Count 2",
                    "Total Payin 500.00", "Total Payout 200.00", "Net Inflow 300.00",
                    "CASH 1 300.00", "CARD 1 250.00", "Total 2 550.00",
                    "Deposit Count 2", "CASH 1000.00", "CARD 1030.00", "Deposit Refund Count 1", "CASH 400.00",
                    "Refund Count 1", "CASH 100.00", "CASH 1100.00", "CARD 1280.00", "CARD 1 120.00", "Total 1 120.00",
                    "Starting Cash 500.00", "Net Cash Inflow 1100.00", "Expected Ending Cash 1600.00",
                    "Actual Ending Cash 1590.00", "Difference -10.00", "Cashier: Cashier"}) {
                // Runs of spaces collapse to one so column padding doesn't matter, and the
                // surrounding newlines demand a whole line, not a substring.
                assertTrue(line + " in\n" + summary, summary.replaceAll(" +", " ").contains("\n" + line + "\n"));
            }
            // The 999 cash sale comes from terminal 2, so it must be left out.
            assertTrue(summary, !summary.contains("Other till") && !summary.contains("After the shift") && !summary.contains("999"));

            Pos.click(shifts, R.id.printCardPaymentSummaryButton);
            Pos.waitFor(() -> printed.indexOf("--End--") >= 0);
            String cards = printed.toString();
            for (String line : new String[] {"Shift Card Payment Summary", "Receipt: 1-2", "Type: VISA", "Card No: ****1111",
                    "Reference: A1", "Amount: 250.00", "This receipt was voided - Wrong table", "Total (with voids): 370.00 :2 txns",
                    "Voids: 120.00 :1 txns", "Cashier: Cashier"}) {
                assertTrue(line + " in\n" + cards, cards.contains(line));
            }
        }
    }

    /**
     * PRICE is a placeholder that callers replace with the item price.
     */
    static final String ITEM = "{\"itemName\":\"Tea\",\"itemDisplayName\":\"Tea\",\"itemPrice\":PRICE,\"quantity\":1}";

    /** A sale this terminal syncs (receipt/add); returns its reference number. */
    static long sale(String ref, String terminal, long time, double amount, String payment, String more) throws Exception {
        // The receipt holds one Tea item priced at the full amount; more must be empty or begin
        // with a comma.
        Receipt receipt = Receipt.fromJson(new JSONObject("{\"status\":\"COMPLETED\",\"clientRef\":\"" + ref
                + "\",\"steward\":\"Owner\",\"cashier\":\"Owner\",\"branch\":\"Main\",\"terminalId\":\"" + terminal
                + "\",\"createdTimestamp\":" + time + ",\"closedTimestamp\":" + time + ",\"items\":["
                + ITEM.replace("PRICE", String.valueOf(amount)) + "],\"payments\":[" + payment + "]" + more + "}"));
        Object[] reply = new Object[1];
        BackendApi.getInstance().addReceipt(receipt, (result, error) -> reply[0] = result);
        // Waits until the backend replies with a result.
        Pos.waitFor(() -> reply[0] != null);
        return ((JSONObject) reply[0]).getLong("refNumber");
    }

    /**
     * Deposits are always on terminal 1, branch Main; a refundTime of 0 is what these tests use
     * for a deposit not refunded.
     */
    static void deposit(String co, long ref, long time, long refundTime, String type, double amount, double excess) {
        Map<String, Object> d = new HashMap<>();
        d.put("refNumber", ref);
        d.put("terminalId", "1");
        d.put("branch", "Main");
        d.put("time", time);
        d.put("refundTime", refundTime);
        d.put("paymentType", type);
        d.put("amount", amount);
        d.put("creditCardExcess", excess);
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("deposits").document("Main_" + ref).set(d);
    }

    /** A network receipt printer: keeps what it is sent, one text line per line, and answers status requests. */
    static StringBuffer listen(ServerSocket server) {
        // StringBuffer is synchronized, since serving threads append while the test thread reads
        // and clears it.
        StringBuffer printed = new StringBuffer();
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // Each connection is served on its own thread, so the app may reconnect once
                    // per print job.
                    new Thread(() -> serve(socket, printed)).start();
                } catch (IOException e) {
                    // accept() throws once the server socket is closed, which ends this loop.
                    return;
                }
            }
        });
        // The daemon flag keeps a blocked accept from holding the JVM open.
        accept.setDaemon(true);
        accept.start();
        return printed;
    }

    static void serve(Socket socket, StringBuffer printed) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            // The last two bytes are tracked so that multi-byte sequences can be recognised across
            // reads.
            int b, last = -1, beforeLast = -1;
            while ((b = in.read()) >= 0) {
                // When the last three bytes are 0x10, 0x04, 0x02, one byte 0x12 is written back as
                // the status answer; nothing is recorded.
                if (beforeLast == 0x10 && last == 0x04 && b == 0x02) {
                    s.getOutputStream().write(0x12);
                } else if (b == '\n' || b >= 0x20 && b < 0x7f && last != 0x1b && last != 0x1d && beforeLast != 0x1d) {
                    printed.append((char) b);
                }
                beforeLast = last;
                last = b;
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /**
     * Expects the elevation screen next and checks it asks for the given privilege. It signs in as
     * the Owner, waits for the screen to finish, and returns the activity that follows.
     */
    static Activity ownerAuthorizes(String privilege) {
        Activity elevation = Pos.follow();
        assertEquals(PermissionElevationActivity.class, elevation.getClass());
        assertEquals(privilege, ((TextView) elevation.findViewById(R.id.requiredPrivilegeText)).getText().toString());
        Pos.type(elevation, R.id.usernameText, "Owner");
        Pos.type(elevation, R.id.passwordText, Pos.PASSWORD);
        Pos.click(elevation, R.id.okButton);
        Pos.waitFor(elevation::isFinishing);
        return Pos.follow();
    }

    static void addMovement(Activity list, boolean in, String amount, String reason) {
        Pos.click(list, R.id.addButton);
        Activity add = Pos.follow();
        ((RadioButton) add.findViewById(in ? R.id.cashInRadio : R.id.cashOutRadio)).setChecked(true);
        Pos.type(add, R.id.amountText, amount);
        Pos.type(add, R.id.reasonText, reason);
        Pos.click(add, R.id.saveButton);
        // Consumes the return to the list, so the next follow() sees a fresh activity.
        Pos.follow();
    }

    static void movement(String co, String terminal, long time, String type, double amount, String reason) {
        Map<String, Object> m = new HashMap<>();
        m.put("terminalId", terminal);
        m.put("branch", "Main");
        m.put("createdTime", time);
        m.put("type", type);
        m.put("amount", amount);
        m.put("reason", reason);
        m.put("user", "Owner");
        // The document id is terminal|time, so two movements on one terminal at the same
        // millisecond would overwrite each other.
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("cash_movement").document(terminal + "|" + time).set(m);
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when the tree has none.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
