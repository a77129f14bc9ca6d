/*
 * Tests the payment complete screen after a cash sale of Tea. The paid helper switches on device
 * preferences before charging. The tests print to a network ESC/POS printer, to an unreachable
 * port and to a printer model that cannot connect here, and send through a Bluetooth socket, by
 * email and by SMS. Printed output is read back as text and checked from a mark taken before each
 * action, so output from earlier steps cannot satisfy the next wait.
 */
package com.alrirel.pos.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.EscPosPrinter;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;

/** The payment complete screen: the receipt on the printers, email and SMS, the cash drawer. */
public class ReceiptPrintTest extends AppTest {
    /** Pays Tea by cash with device options switched on; the payment complete screen. */
    private static Activity paid(String co, String... options) {
        Activity pay = Till.payment(co);
        // Each option is a boolean preference set to true before the charge, so the completion
        // screen sees it on open.
        for (String option : options) {
            PreferenceManager.getDefaultSharedPreferences(pay).edit().putBoolean(option, true).commit();
        }
        return Till.charge(pay);
    }

    private static void waitForPrint(EscPosPrinter printer, int from, String expected) {
        // Only text after the from offset is searched, so earlier receipts on the same printer do
        // not end the wait early.
        Pos.waitFor(() -> printer.text().substring(from).contains(expected));
    }

    @Test
    public void receiptPrintsOnTheCompanyPrinter() throws Exception {
        // The printer is closed when the test ends, including on failure.
        try (EscPosPrinter printer = new EscPosPrinter()) {
            Till.company("payprint", "Allow Printing Separate Kitchen and Bar Receipts=true");
            // Tea is collected from KITCHEN, so the separate kitchen and bar print has something
            // to print.
            Till.tea("payprint", "collectLocation", "KITCHEN");
            Till.printer("payprint", printer.port(), "TP-80");
            Activity done = paid("payprint", "auto_print_receipt_on_payment_complete", "show_open_cash_drawer_on_payment_complete");
            waitForPrint(printer, 0, "\u001bi"); // the cut ends the receipt
            assertTrue(printer.text().contains("Tea"));
            Pos.waitFor(() -> Till.dialog() != null && Till.dialogText().contains("Receipt printed"));
            // The server copy is polled until exactly one print is logged, and that print must
            // name the Owner as the user.
            Receipt logged = Till.server(Till.receipt(done).clientRef, r -> r.receiptPrints != null && r.receiptPrints.length == 1);
            assertEquals("Owner", logged.receiptPrints[0].user);

            int mark = printer.text().length();
            Pos.click(done, R.id.printReceiptButton);
            waitForPrint(printer, mark, "\u001bi");
            assertTrue(printer.text().substring(mark).contains("Tea"));

            mark = printer.text().length();
            Pos.click(done, R.id.printSeparateKitchenBarReceiptsButton);
            waitForPrint(printer, mark, "\u001bi");
            assertTrue(printer.text().substring(mark).contains("Tea"));

            mark = printer.text().length();
            Pos.click(done, R.id.openCashDrawerButton);
            // The drawer command is sent on its own, with no receipt text next to it.
            waitForPrint(printer, mark, "\u001bp");
            assertFalse(printer.text().substring(mark).contains("Tea"));
        }
    }

    @Test
    public void unreachablePrinterReportsTheFailure() throws Exception {
        int closed;
        // A socket is opened on a free port and closed at once, so nothing is listening there when
        // the printer is configured.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Till.company("paynoprint");
        Till.printer("paynoprint", closed, "TP-80");
        Activity done = paid("paynoprint", "auto_print_receipt_on_payment_complete");
        Pos.waitFor(() -> Till.dialog() != null && Till.dialogText().contains(done.getString(R.string.handlingmsg_err_no_response)));
        // The error is dismissed and a manual print is tried, which must show the same no-response
        // error again.
        Till.dialogButton(Dialog.BUTTON_POSITIVE);
        Pos.click(done, R.id.printReceiptButton);
        Pos.waitFor(() -> Till.dialog().isShowing() && Till.dialogText().contains(done.getString(R.string.handlingmsg_err_no_response)));
    }

    @Test
    public void epsonPrinterRunsOnItsStandIn() {
        Till.company("payepson");
        Till.printer("payepson", 9100, "TM-T82 Series");
        Activity done = paid("payepson", "auto_print_receipt_on_payment_complete");
        // With this model name on port 9100, the test expects the failed-to-connect message.
        Pos.waitFor(() -> Till.dialog() != null && Till.dialogText().contains(done.getString(R.string.failed_to_connect_to_printer)));
    }

    @Test
    public void bluetoothPrinterGetsTheReceipt() throws Exception {
        Till.company("paybt");
        // Bluetooth has to be enabled for the app to open a socket to the stored printer address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity main = Pos.login("paybt", "Owner");
        PreferenceManager.getDefaultSharedPreferences(main).edit() // the printer picked in the settings
                .putString("BLUETOOTH_PRINTER_ADDRESS_KEY", "00:11:22:33:44:55").commit();
        Activity pay = Till.payment(main);
        PreferenceManager.getDefaultSharedPreferences(pay).edit().putBoolean("auto_print_receipt_on_payment_complete", true).commit();
        Till.charge(pay);
        // The socket exists only once printing starts, so the test waits for it before reading its
        // output.
        Pos.waitFor(() -> ApplicationEx.getBluetoothSocket() != null);
        InputStream printed = shadowOf(ApplicationEx.getBluetoothSocket()).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // A background thread drains the socket's bytes into the buffer. It locks the buffer
        // because the test thread reads it too.
        Thread reader = new Thread(() -> {
            try {
                for (int c; (c = printed.read()) >= 0; ) {
                    synchronized (got) {
                        got.write(c);
                    }
                }
            } catch (Exception end) {
                // the printer thread is done
            }
        });
        // Daemon, so the reader does not keep the JVM alive if the stream never ends.
        reader.setDaemon(true);
        reader.start();
        Pos.waitFor(() -> Till.dialog() != null && Till.dialogText().contains("Receipt printed"));
        synchronized (got) {
            // ISO-8859-1 maps each byte to one character, so control bytes cannot break decoding
            // of the receipt text.
            assertTrue(got.toString("ISO-8859-1").contains("Tea"));
        }
    }

    @Test
    public void receiptGoesByEmailAndSms() {
        // The company is created through the backend directly, with an SMS user in the setup.
        Pos.post("client/add", "clientId=paysend&companyName=paysend&defaultUserPassword=" + Pos.PASSWORD
                + "&businessType=RESTAURANT&countryCode=US&deviceId=setup&dialogSmsUser=sms-account");
        Till.tea("paysend");
        Activity done = paid("paysend");
        Pos.click(done, R.id.emailReceiptButton);
        ((TextView) Till.dialog().findViewById(R.id.emailText)).setText("ann@example.com");
        Till.dialogButton(Dialog.BUTTON_POSITIVE);
        // The Email sent toast is the sign that the email went out, and the SMS step waits the
        // same way.
        Pos.waitFor(() -> "Email sent".equals(ShadowToast.getTextOfLatestToast()));
        Pos.click(done, R.id.smsReceiptButton);
        ((TextView) Till.dialog().findViewById(R.id.contactNumberText)).setText("0771234567");
        Till.dialogButton(Dialog.BUTTON_POSITIVE);
        Pos.waitFor(() -> "SMS sent".equals(ShadowToast.getTextOfLatestToast()));
    }
}
