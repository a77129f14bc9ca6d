/*
 * Checks that the receipt being paid reaches the customer displays. A local HTTP server plays the
 * LAN display and records the path and body of every request. An extra external display is added
 * to receive the presentation view. After login the customer display service is created by hand
 * and the LAN display is paired through settings. The test then asserts the pairing call, a
 * showreceipt call while unpaid, a later call with paymentComplete true, and the total shown on
 * the second display.
 */
package com.alrirel.pos.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.services.CustomerDisplayService;
import com.flexi.pos.steward.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The receipt on the customer displays: the LAN display, the serial LED (no port here) and the presentation display. */
public class CustomerDisplayTest extends AppTest {
    @Test
    public void receiptShowsOnTheCustomerDisplays() throws Exception {
        // Requests are handled on the server's own thread while the test thread reads the list, so
        // a thread-safe list is used.
        List<String> shown = new CopyOnWriteArrayList<>();
        // The server binds loopback port 3000 because pairing only sends the IP address 127.0.0.1.
        HttpServer lanDisplay = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        lanDisplay.createContext("/", x -> {
            // Each request is stored as "path body", for example "/showreceipt {...}", and the
            // receipt JSON is later cut out by prefix length.
            shown.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets a 200 status with an empty JSON object, and the exchange is
            // closed so the client's call finishes.
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, ok.length);
            x.getResponseBody().write(ok);
            x.close();
        });
        lanDisplay.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // An external display lets the app attach its presentation view to a second screen.
            int id = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL); // a presentation display
            Display second = context.getSystemService(DisplayManager.class).getDisplay(id);

            Till.company("paydisplay");
            Activity main = Pos.login("paydisplay", "Owner");
            // Login starts CustomerDisplayService. Robolectric only records started services, so
            // the service is built and created from that intent by hand.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(CustomerDisplayService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(CustomerDisplayService.class, started).create();

            Pos.open(new Intent(main, com.alrirel.pos.ui.SettingsActivity.class));
            Pos.click(Pos.top(), R.id.customerDisplayButton);
            Activity pairing = Pos.follow();
            Pos.type(pairing, R.id.ipAddressText, "127.0.0.1");
            Pos.click(pairing, R.id.pairButton);
            // The pairing screen finishes only after pairing is done. The test waits for that
            // before leaving settings.
            Pos.waitFor(pairing::isFinishing);
            Pos.top().finish();
            Pos.follow();

            Activity pay = Till.payment(main);
            // At least two requests are needed: the pairing call and then the receipt pushed when
            // the payment screen opens.
            Pos.waitFor(() -> shown.size() > 1);
            assertTrue(shown.get(0).startsWith("/pair "));
            JSONObject receipt = new JSONObject(shown.get(1).substring("/showreceipt ".length()));
            assertEquals("Tea", receipt.getJSONArray("items").getJSONObject(0).getString("itemDisplayName"));
            // The Tea bill totals 40 and is not yet paid at this point.
            assertEquals(40, receipt.getDouble("netTotal"), 0.001);
            assertEquals(false, receipt.getBoolean("paymentComplete"));

            Till.charge(pay);
            // The last request after the charge must mark the receipt as paid.
            Pos.waitFor(() -> shown.get(shown.size() - 1).contains("\"paymentComplete\":true"));

            WindowManager onSecond = context.createDisplayContext(second).getSystemService(WindowManager.class);
            // The first view added to the second display's window manager is taken as the customer
            // view.
            View customerView = ((ShadowWindowManagerImpl) Shadow.extract(onSecond)).getViews().get(0);
            assertEquals("40.00", ((TextView) customerView.findViewById(R.id.totalText)).getText().toString());
        } finally {
            // The server is stopped even when an assertion fails, which frees port 3000 for other
            // tests.
            lanDisplay.stop(0);
        }
    }
}
