/*
 * Runs delivery-platform orders through the app against the backend. With two orders and a
 * new-order command in place, the first test follows the banner to the ongoing receipts screen.
 * There it takes one order through accept, food ready and dispatch, and cancels the other with a
 * reason, polling the backend after each step until the order's integratorStatus matches. The
 * second test pauses the Uber store from Settings with a duration and a reason, reads the pause
 * back from the backend, then resumes it.
 */
package com.alrirel.pos.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.OngoingReceiptsActivity;
import com.flexi.pos.steward.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import backend.BackendServer;

/** Delivery aggregator orders: the new-order banner, the order status actions, and the Uber store status. */
public class AggregatorTest extends AppTest {
    /**
     * Query-string tail for an order: integrator, aggregator and starting status, with the
     * aggregator's own id appended by the caller; the cards then show that id as, for example,
     * Swiggy-777.
     */
    private static final String SWIGGY = "&integrator=urbanpiper&aggregator=Swiggy&integratorStatus=Placed&aggregatorId=";

    private static JSONObject order(String co, String ref) {
        // The back-office lookup by clientRef runs anew on every call, so each poll sees the
        // backend's latest copy; checked JSON errors become unchecked so the helper fits inside
        // lambdas.
        try {
            return new JSONObject(Pos.backOffice(co, "receipt/getbyclientref", "clientRef=" + ref));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the backend holds the order with the status (and void reason). */
    private static void status(String co, String ref, String expected) {
        // The compared string is integratorStatus alone, or with " void: " and the reason appended
        // when voidReason exists; for A-2 after the cancel that gives "Cancelled void: Store
        // closed".
        Pos.waitFor(() -> expected.equals(order(co, ref).optString("integratorStatus")
                + (order(co, ref).has("voidReason") ? " void: " + order(co, ref).optString("voidReason") : "")));
    }

    /** Taps a button of the order card that shows the text, then answers the confirmation. */
    private static void action(Activity ongoing, String card, int button) {
        // Climbs from the view showing the text through its parents until one contains the button,
        // which is the card holding both; isShown then asserts the button is visible for the
        // order's current status.
        View view = Pos.find(ongoing.getWindow().getDecorView(), card);
        while (view.findViewById(button) == null) {
            view = (View) view.getParent();
        }
        assertTrue(view.findViewById(button).isShown());
        view.findViewById(button).performClick();
        Pos.idle();
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp") // a tablet: the order cards show the aggregator's order id
    public void newOrdersAreAnnouncedAndTakenThroughTheirStatuses() throws Exception {
        String co = "aggorders";
        Pos.company(co, "RESTAURANT");
        BackendServer.setInfo(co, "urbanPiperBizId", "biz-1");
        // The printer helper is set up before login, so its output can be read after accepting
        // prints the kitchen order.
        EscPosPrinter kitchen = EscPosPrinter.of(co, "Kitchen Printer");
        Activity main = Pos.login(co, "Owner");
        assertFalse(Bg.shown(main, R.id.integratorOrderAlertLayout));

        Bg.order(co, "A-1", SWIGGY + "777");
        Bg.order(co, "A-2", SWIGGY + "778");
        Bg.push(co, "command", "showNewOrderNotification", "status", "Placed", "orderRefs", "A-1|A-2", "targetBranch", "Main");
        Pos.waitFor(() -> Bg.shown(main, R.id.integratorOrderAlertLayout));
        // The banner counts both orders named in the single command, orderRefs "A-1|A-2".
        assertEquals("2", ((TextView) main.findViewById(R.id.integratorOrderAlertCountText)).getText().toString());
        Set<String> announced = new HashSet<>();
        // Each order gets its own notification; the titles and texts are compared as a set, so
        // their order in the tray does not matter.
        for (Notification n : PushTest.tray()) {
            announced.add(PushTest.title(n) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(Set.of("New Pickme order received: Order ref: A-1", "New Pickme order received: Order ref: A-2"), announced);

        Pos.click(main, R.id.integratorOrderAlertLayout);
        Activity ongoing = Pos.follow();
        assertTrue(ongoing instanceof OngoingReceiptsActivity);
        // The cards load asynchronously, so the test waits for Swiggy-777 to appear before
        // tapping.
        Pos.waitFor(() -> Pos.find(ongoing.getWindow().getDecorView(), "Swiggy-777") != null);

        action(ongoing, "Swiggy-777", R.id.integratorAcceptButton);
        assertEquals("Accept this order?", ((TextView) Bg.dialog().findViewById(android.R.id.message)).getText().toString());
        Activity print = Pos.press(DialogInterface.BUTTON_POSITIVE); // accepting prints the kitchen order
        // The backend status changes before the print screen is confirmed, so it is polled while
        // that screen is still open.
        status(co, "A-1", "Acknowledged");
        Pos.click(print, R.id.okButton);
        // Printing happens after okButton, so the wait is on the printer's text rather than on the
        // screen.
        Pos.waitFor(() -> kitchen.text().contains("Tea"));
        Pos.follow();
        // the printed order goes up as the kitchen print left it (Acknowledged): let that upload pass first
        Pos.waitFor(() -> order(co, "A-1").optJSONArray("items").optJSONObject(0).optInt("printedQuantity") == 1);

        // Food ready and dispatch each need their confirmation answered before the backend status
        // moves on.
        action(ongoing, "Swiggy-777", R.id.integratorFoodReadyButton);
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        status(co, "A-1", "Food Ready");
        action(ongoing, "Swiggy-777", R.id.integratorDispatchButton);
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        status(co, "A-1", "Dispatched");
        assertTrue(Pos.texts(ongoing).contains("Dispatched"));

        // The cancel dialog has a reason field; its text becomes voidReason on the backend.
        action(ongoing, "Swiggy-778", R.id.integratorCancelButton);
        ((TextView) Bg.dialog().findViewById(R.id.reasonText)).setText("Store closed");
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        // A cancelled order leaves the ongoing list, so the test waits for its card to vanish
        // before checking the backend.
        Pos.waitFor(() -> Pos.find(ongoing.getWindow().getDecorView(), "Swiggy-778") == null);
        status(co, "A-2", "Cancelled void: Store closed");

        // the aggregator's own status changes are announced too
        Bg.push(co, "command", "sendUrbanPiperOrderStatusNotification", "status", "Cancelled", "clientRef", "A-1",
                "aggregator", "Swiggy", "targetBranch", "Main");
        // The title names the aggregator given in the command, here Swiggy, and the wait ends at
        // the first matching notification in the tray.
        Pos.waitFor(() -> PushTest.tray().stream().anyMatch(n -> "Swiggy order was cancelled".equals(PushTest.title(n))));
    }

    @Test
    public void uberStorePausesAndResumes() throws Exception {
        String co = "agguber";
        Pos.company(co, "RESTAURANT");
        BackendServer.setInfo(co, "urbanPiperBizId", "biz-2");
        Activity main = Pos.login(co, "Owner");
        Activity settings = Pos.nav(main, R.string.navdrawer_item_settings);
        Pos.click(settings, R.id.uberStatusButton);
        Activity uber = Pos.follow();
        // The test waits for actionButton to be shown before it reads the status text.
        Pos.waitFor(() -> Bg.shown(uber, R.id.actionButton));
        assertEquals("Online", ((TextView) uber.findViewById(R.id.statusTextView)).getText().toString());

        Pos.click(uber, R.id.actionButton);
        ((RadioButton) Bg.dialog().findViewById(R.id.radio_15_minutes)).setChecked(true);
        Pos.press(DialogInterface.BUTTON_POSITIVE); // no reason yet: the dialog stays
        assertTrue(Bg.dialog().isShowing());
        ((RadioButton) Bg.dialog().findViewById(R.id.radio_closing_early)).setChecked(true);
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        // Paused appears once the pause request has answered.
        Pos.waitFor(() -> "Paused".contentEquals(((TextView) uber.findViewById(R.id.statusTextView)).getText()));
        JSONObject store = new JSONObject(Pos.backOffice(co, "uber/storestatus", ""));
        assertEquals("Closing early", store.getString("reason"));
        // Integer division by 60000 truncates, and time passes between the request and this read,
        // so a 15-minute pause reads as 15 or 14; for example, 899,500 ms left gives 14.
        long minutes = (store.getLong("pausedUntil") - System.currentTimeMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes == 14 || minutes == 15);

        Pos.click(uber, R.id.actionButton); // resume
        Pos.waitFor(() -> "Online".contentEquals(((TextView) uber.findViewById(R.id.statusTextView)).getText()));
        // The backend's own status field must agree with the screen after resuming.
        assertEquals("Online", new JSONObject(Pos.backOffice(co, "uber/storestatus", "")).getString("status"));
    }
}
