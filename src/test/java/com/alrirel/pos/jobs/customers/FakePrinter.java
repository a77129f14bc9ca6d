package com.alrirel.pos.jobs.customers;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.Pos;
import com.flexi.pos.steward.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/** A network ESC/POS printer on 127.0.0.1: keeps the bytes it gets and answers status requests (DLE EOT 2). */
final class FakePrinter {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Starts the printer and makes it the company's receipt printer. */
    FakePrinter(String company) throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve);
        accept.setDaemon(true);
        accept.start();
        BackendServer.start();
        BackendServer.addEntry(company, "printers", "{\"name\":\"Counter\",\"ipAddress\":\"127.0.0.1\",\"port\":"
                + server.getLocalPort() + ",\"model\":\"TP-80\"}");
        BackendServer.addEntry(company, "settings", "{\"name\":\"Receipt Printer\",\"value\":\"Counter\"}");
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                int a = -1, b = -1, c;
                while ((c = in.read()) >= 0) {
                    if (a == 0x10 && b == 0x04 && c == 0x02) s.getOutputStream().write(0x12);
                    synchronized (received) {
                        received.write(c);
                    }
                    a = b;
                    b = c;
                }
            } catch (Exception e) {
                // the app closed the connection
            }
        }
    }

    /** The text printed so far (ESC/POS bytes as Latin-1). */
    String text() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Waits until the printout holds the text and the app says it printed (closing that message); returns the printout. */
    String waitFor(String text) {
        String printed = RuntimeEnvironment.getApplication().getString(R.string.receipt_printed);
        Shop.until(() -> text().contains(text) && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && Pos.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(printed));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text();
    }
}
