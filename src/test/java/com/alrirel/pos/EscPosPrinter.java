package com.alrirel.pos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import backend.BackendServer;

/** A network ESC/POS printer on a local port of 127.0.0.1: keeps what it receives, answers each status request (DLE EOT 2) as ready. */
public final class EscPosPrinter implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public EscPosPrinter() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            int a = -1, b = -1, c;
            while ((c = in.read()) >= 0) {
                synchronized (received) {
                    received.write(c);
                }
                if (a == 0x10 && b == 0x04 && c == 0x02) s.getOutputStream().write(0x12);
                a = b;
                b = c;
            }
        } catch (IOException closed) {
            // the app closed the connection
        }
    }

    /** A network ESC/POS printer of the company, set as the printer of the setting (e.g. "Kitchen Printer"). */
    public static EscPosPrinter of(String co, String setting) throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        BackendServer.addEntry(co, "printers", new JSONObject().put("name", setting).put("ipAddress", "127.0.0.1")
                .put("port", printer.port()).put("model", "ESCPOS"));
        BackendServer.addEntry(co, "settings", new JSONObject().put("name", setting).put("value", setting));
        return printer;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** What it received so far, as ISO-8859-1 text. */
    public String text() {
        synchronized (received) {
            return received.toString(StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
