/*
 * Sends printer data built by the EscPosPrinter base class over a raw TCP socket and reads a
 * one-byte status reply. connect opens the socket, and print sends the buffered bytes on a
 * background thread, then reports status to the registered callback. getStatus queries the printer
 * and reconnects once when the query fails. These calls share the socket field, and disconnect
 * clears it.
 */
package printing;

import android.util.Base64;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Printer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPrinterWrapper extends EscPosPrinter {

    private static final Logger log = LoggerFactory.getLogger(TcpPrinterWrapper.class);

    private Printer printer;
    private Socket socket;
    private StatusCallback statusListener;

    public TcpPrinterWrapper(Printer printer) {
        this.printer = printer;
        log.info("TcpEscPosPrinterWrapper created. ip: {}, port: {}, model: {}", printer.ipAddress, printer.port, printer.model);
    }

    @Override
    public void beginTransaction() {

    }

    @Override
    public void setListener(StatusCallback callback) {
        statusListener = callback;
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException exc) {
                log.warn("Failed to disconnect printer socket. " + exc.getLocalizedMessage(), exc);
            }
            socket = null;
        }
    }

    @Override
    public void endTransaction() {

    }

    @Override
    public PrinterStatus2 getStatus() {
        return getStatusPrivate(true);
    }

    /**
     * A null socket reports connection 0. Otherwise one status query is sent and one byte is read,
     * and end of stream also reports connection 0. Bits 2, 3, 5 and 6 of the reply set the cover,
     * paper feed, paper and error flags. On an exception with reconnect true it reconnects and
     * retries once with reconnect false, so the recursion stops after one retry.
     */
    private PrinterStatus2 getStatusPrivate(boolean reconnect) {
        PrinterStatus2 result = PrinterStatus2.defaultStatus();
        // Reads the field into a local so the failure log below still refers to the socket that
        // failed after disconnect nulls the field.
        Socket socket = this.socket;
        if (socket == null) {
            result.setConnection(0);
        } else {
            try {
                // DLE EOT 2: request the printer's real-time offline status
                byte[] txBuffer = { 16, 4, 2 };
                socket.getOutputStream().write(txBuffer);
                int rxBuffer = socket.getInputStream().read();
                if (rxBuffer < 0) {
                    log.warn("No response from printer. negative byte read from input stream: {}", rxBuffer);
                    result.setConnection(0);
                } else {
                    BigInteger stBuffer = BigInteger.valueOf(rxBuffer);
                    result.setCoverOpen(stBuffer.testBit(2) ? 1 : 0);
                    result.setPaperFeed(stBuffer.testBit(3) ? 1 : 0);
                    result.setPaper(stBuffer.testBit(5) ? 2 : 0);
                    result.setErrorStatus(stBuffer.testBit(6) ? 1 : 0);
                }
            } catch (Exception exc) {
                log.warn("Exception occurred. {}. socket connected: {}, closed: {}",
                        exc.getLocalizedMessage(), socket.isConnected(), socket.isClosed(), exc);

                if (reconnect) {
                    log.info("Retrying getStatusPrivate. reconnecting.");
                    disconnect();
                    connect(-2);

                    if (this.socket != null) {
                        log.info("Connected. Retrying getStatusPrivate.");
                        result = getStatusPrivate(false);
                    } else {
                        log.info("getStatusPrivate - failed to reconnect.");
                        result.setConnection(0);
                    }
                } else {
                    result.setConnection(0);
                }
            }
        }
        return result;
    }

    @Override
    public void connect(int timeout) {
        // A port of zero or less falls back to 9100. The 4-second read timeout bounds the status
        // read in getStatusPrivate, which then throws and takes its retry path. If creation fails,
        // socket keeps its previous value and the failure is only logged.
        int port = printer.port > 0 ? printer.port : 9100;

        try {
            socket = new Socket(InetAddress.getByName(printer.ipAddress), port);
            socket.setSoTimeout(4_000);
        } catch (Exception exc) {
            log.warn("Failed to create printer socket. ip: {}, port: {}", printer.ipAddress, port);
        }
    }

    @Override
    public void print(int timeout) {
        // Returns at once; the caller learns the outcome only through the status callback.
        new Thread(this::sendPendingData).start();
    }

    private void sendPendingData() {
        try {
            byte[] data = getBuffer();

            if (ApplicationEx.debugFlag) {
                log.info("esc/pos data");
                log.info(Base64.encodeToString(data, Base64.DEFAULT));
            }

            socket.getOutputStream().write(data);

            if (statusListener != null) {
                // Waits two seconds after writing before it queries status, then logs and clears
                // the transcript. With no listener set, neither happens.
                Thread.sleep(2_000);
                statusListener.onStatus(0, getStatus(), null);

                log.info("\n{}", transcript);

                transcript.setLength(0);
            }
        } catch (Exception exc) {
            log.warn("Exception occurred. " + exc.getLocalizedMessage(), exc);
            if (statusListener != null) {
                PrinterStatus2 status = PrinterStatus2.defaultStatus();
                // Error status 3 marks a failed send to the listener, apart from the value 1 set
                // from the status byte.
                status.setErrorStatus(3);
                statusListener.onStatus(0, status, null);
            }
        }
    }
}
