// Stands in for the Zebra Link-OS SDK's ZebraPrinterFactory: a ZPL printer on the connection, which
// recalls stored formats (^XF with ^FN fields) and reads its status from the host status (~HS).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class ZebraPrinterFactory {
    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException {
        return new ZebraPrinter() {
            @Override
            public void printStoredFormat(String formatPath, Map<Integer, String> vars) throws ConnectionException {
                StringBuilder zpl = new StringBuilder("^XA^XF").append(formatPath).append("^FS");
                for (Map.Entry<Integer, String> field : new TreeMap<>(vars).entrySet()) {
                    zpl.append("^FN").append(field.getKey()).append("^FD").append(field.getValue()).append("^FS");
                }
                connection.write(zpl.append("^XZ").toString().getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public PrinterStatus getCurrentStatus() throws ConnectionException {
                connection.write("~HS".getBytes(StandardCharsets.US_ASCII));
                // Three strings, each framed by STX and ETX.
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                String text = "";
                while (text.chars().filter(c -> c == 3).count() < 3) {
                    byte[] part = connection.read();
                    if (part.length == 0) throw new ConnectionException("No status from the printer");
                    reply.write(part, 0, part.length);
                    text = reply.toString(StandardCharsets.US_ASCII);
                }
                return PrinterStatus.fromHostStatus(text);
            }
        };
    }
}
