/*
 * Changes device settings through the settings screen and checks the code that acts on them. The
 * covered areas are printing on payment, the go-offline button, USB printer access and the
 * unplugged-printer warning, the diagnostics screen and its mailed log, and customer display
 * pairing over HTTP. The settings helper opens the screen from the navigation drawer. toggle taps
 * a switch there and returns to the main screen, so each test carries on with the same main
 * activity. grantUsbPermission plays Android's answer to the app's access request by broadcasting
 * to the receiver the app registered.
 */
package com.alrirel.pos.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.ui.UsbPrinterDisconnectedWarningActivity;
import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.callback.BackendApi;

/** The device's settings and what reads them back; printers, diagnostics, the customer display, offline mode. */
public class SettingsTest extends AppTest {
    /**
     * Opens settings from the navigation drawer entry, on top of the given screen.
     */
    private static Activity settings(Activity main) {
        return Pos.nav(main, R.string.navdrawer_item_settings);
    }

    /** Turns on the switch with the label on the settings screen, and goes back. */
    private static void toggle(Activity main, int label) {
        Activity settings = settings(main);
        // Tapping the label's text flips the switch next to it.
        Pos.tap(settings.getWindow().getDecorView(), settings.getString(label));
        // Finishing settings and following brings the main screen back on top.
        settings.finish();
        Pos.follow();
    }

    @Test
    public void autoPrintOnPaymentCompleteFromSettings() throws Exception {
        String co = "setprint";
        Pos.company(co, "RESTAURANT");
        // A printer registered for the company under this name; the test reads back what the app
        // sent to it.
        EscPosPrinter printer = EscPosPrinter.of(co, "Receipt Printer");
        // A direct-sell item, so a single tap on the sale screen adds it.
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("items").document("Tea")
                .set(Map.of("name", "Tea", "displayName", "Tea", "price", 40.0, "directSell", true, "taxable", true));
        Activity main = Pos.login(co, "Owner");
        toggle(main, R.string.settings_auto_print_receipt_on_payment_complete);

        // Items load asynchronously, so the test waits until Tea appears.
        Pos.waitFor(() -> Pos.find(main.getWindow().getDecorView(), "Tea") != null);
        Pos.tap(main.getWindow().getDecorView(), "Tea");
        Pos.click(main, R.id.receiptButton);
        Activity receipt = Pos.follow();
        Pos.click(receipt, R.id.chargeView);
        Activity payment = Pos.follow();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // the charge button's guard
        Pos.click(payment, R.id.chargeButton);
        Pos.follow();
        // Nothing presses print: the receipt comes out only because the setting is on.
        Pos.waitFor(() -> printer.text().contains("Tea"));
    }

    @Test
    public void offlineModeFromTheGoOfflineButton() {
        String co = "setoffline";
        Pos.company(co, "RESTAURANT");
        Activity main = Pos.login(co, "Owner");
        // The button stays hidden until its setting is turned on.
        assertFalse(Bg.shown(main, R.id.goOfflineButton));
        toggle(main, R.string.settings_show_go_offline_button);

        Pos.click(main, R.id.goOfflineButton);
        assertTrue(Bg.shown(main, R.id.noConnectivityLayout));
        assertEquals("Offline mode", ((TextView) main.findViewById(R.id.noConnectivityText)).getText().toString());
        // In offline mode the banner reads "Offline mode" and offers no connectivity check.
        assertFalse(Bg.shown(main, R.id.checkConnectivityButton));
        String[] error = new String[1];
        // Requests fail at once with the same error the unreachable state gives.
        BackendApi.getInstance().getCompany((company, e) -> error[0] = (String) e);
        assertEquals("No network connection", error[0]);

        Pos.click(main, R.id.goOnlineButton);
        // Going online clears the banner asynchronously, and the go-offline button comes back.
        Pos.waitFor(() -> !Bg.shown(main, R.id.noConnectivityLayout));
        assertTrue(Bg.shown(main, R.id.goOfflineButton));
    }

    /** Grants the app's latest request for access to a USB device, as Android answers it. */
    private static void grantUsbPermission(UsbDevice device) {
        String request = null;
        // Keeps the last registered receiver whose first action starts with USB_PERMISSION_, so
        // the newest request gets the answer.
        for (ShadowApplication.Wrapper receiver : shadowOf(Bg.app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.getAction(0).startsWith("USB_PERMISSION_")) {
                request = receiver.intentFilter.getAction(0);
            }
        }
        // The broadcast carries the device and a granted flag, as the system's reply to the
        // request would.
        Bg.app().sendBroadcast(new Intent(request).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idles so the app's receiver runs before the caller checks the result.
        Pos.idle();
    }

    @Test
    public void usbPrinterPermissionAndDisconnectedWarning() {
        String co = "setusb";
        Pos.company(co, "RESTAURANT");
        // The product name given here is the text the app shows for the printer.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x04b8, 0x0e15, 0, 0, 0, "EPSON", "TM-T20 Printer", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) Bg.app().getSystemService(Context.USB_SERVICE);
        // Attached before sign-in, so the app finds the device when sign-in ends.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        Activity main = Pos.login(co, "Owner");
        // after login the app offers the attached device and asks Android for access to it
        assertTrue(Pos.texts(Bg.dialog().getWindow().getDecorView()).contains("TM-T20 Printer"));
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        grantUsbPermission(device);
        // Once access is granted, the app keeps the device as its receipt printer.
        assertEquals(device, ApplicationEx.getReceiptUsbDevice());
        Activity settings = settings(main);
        assertTrue(Pos.texts(settings).contains("USB receipt printer: TM-T20 Printer"));
        settings.finish();
        Pos.follow();

        // the next start, with the printer unplugged, warns of it; retry once it is back
        ApplicationEx.setReceiptUsbDevice(null); // a new process holds no device yet
        shadowOf(usb).removeUsbDevice(device);
        // Started from the package's launch intent, the way the launcher starts the app.
        Pos.open(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()));
        Activity warning = Pos.follow();
        assertTrue(warning instanceof UsbPrinterDisconnectedWarningActivity);
        assertEquals("TM-T20 Printer", ((TextView) warning.findViewById(R.id.printerNameText)).getText().toString());
        // Re-attaching the device before retry lets the retry find it and ask for access again.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        Pos.click(warning, R.id.retryButton);
        grantUsbPermission(device);
        // Granting access closes the warning and shows a confirmation toast.
        assertTrue(warning.isFinishing());
        assertEquals("Connected to USB printer", ShadowToast.getTextOfLatestToast());
        assertEquals(device, ApplicationEx.getReceiptUsbDevice());
    }

    @Test
    public void diagnosticsShowsChecksAndEmailsTheLog() throws Exception {
        String co = "setdiag";
        Pos.company(co, "RESTAURANT");
        EscPosPrinter.of(co, "Receipt Printer");
        Activity main = Pos.login(co, "Owner");
        Pos.click(settings(main), R.id.diagnosticsButton);
        Activity diagnostics = Pos.follow();
        String shown = Pos.texts(diagnostics);
        // The company shows both as its name and in parentheses.
        assertTrue(shown, shown.contains("Company: setdiag(setdiag)\nUser: Owner\n"));
        assertTrue(shown, shown.contains("Backend: OK\n"));
        // the pings run on their own threads: the printer's address, and the hosts set to this machine
        Pos.waitFor(() -> !Pos.texts(diagnostics).contains("pinging..."));
        shown = Pos.texts(diagnostics);
        // Either outcome is accepted, since whether a ping succeeds depends on the machine; the
        // printer's address must be 127.0.0.1.
        assertTrue(shown, shown.matches("(?s).*Receipt printer: 127\\.0\\.0\\.1( OK| Ping Failed)\n.*"));
        // (?s) lets .* run across line breaks, and the line after the first ping must start the
        // vendor server ping.
        assertTrue(shown, shown.matches("(?s).*Ping Google DNS:( OK\\. Took \\d+ seconds| Ping Failed)\nPing vendor server:.*"));

        // Share starts a chooser; the mail intent travels inside it as EXTRA_INTENT.
        shadowOf(diagnostics).clickMenuItem(R.id.actionShare);
        Intent mail = shadowOf(diagnostics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contactus@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals("ExampleTill Log - setdiag - Owner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment's Uri path points at the log file itself.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("app.log", log.getName());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("companyName: Company: setdiag(setdiag)\n"));

        // with an earlier log kept aside, the two are sent joined
        Files.write(new File(log.getParentFile(), "app.log.bak").toPath(), "earlier day\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(diagnostics).clickMenuItem(R.id.actionShare);
        mail = shadowOf(diagnostics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        text = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()),
                StandardCharsets.UTF_8);
        // The earlier log comes first, then a blank line and a separator line, then the current
        // log.
        assertTrue(text, text.startsWith("earlier day\n\n----------------- log joined -----------------\n"));
        assertTrue(text.contains("companyName: Company: setdiag(setdiag)\n"));
    }

    @Test
    public void customerDisplayPairs() throws Exception {
        String co = "setdisplay";
        Pos.company(co, "RESTAURANT");
        String[] body = new String[1];
        HttpServer display = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        display.createContext("/pair", x -> {
            // Keeps the request body so the test can check what the app sent.
            body[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"paired\":true}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        display.start();
        try {
            Activity main = Pos.login(co, "Owner");
            Activity settings = settings(main);
            Pos.click(settings, R.id.customerDisplayButton);
            Activity pairing = Pos.follow();
            // An address with only three parts is refused before any request is made.
            Pos.type(pairing, R.id.ipAddressText, "127.0.0");
            Pos.click(pairing, R.id.pairButton);
            assertEquals("Invalid IP address", ((TextInputLayout) pairing.findViewById(R.id.ipAddressContainerText)).getError().toString());
            Pos.type(pairing, R.id.ipAddressText, "127.0.0.1");
            Pos.click(pairing, R.id.pairButton);
            Pos.waitFor(pairing::isFinishing);
            Pos.follow();
            // The pair request carries the terminal's id as JSON.
            assertEquals("{\"terminalId\": \"1\"}", body[0]);
            assertTrue(Pos.texts(settings).contains("Customer display: 127.0.0.1"));
            // The paired address is also saved in the default preferences.
            assertEquals("127.0.0.1", Bg.prefs().getString("CUSTOMER_DISPLAY_IP", null));
        } finally {
            // stop(0) releases the port at once, even when an assertion has failed.
            display.stop(0);
        }
    }
}
