/*
 * Sends the ESC/POS bytes built by its parent printer class to a Bluetooth printer over an RFCOMM
 * socket. connect must obtain a socket before print is called. It reuses the application-wide
 * socket kept by ApplicationEx when that socket still accepts a write, and otherwise opens a new
 * one and stores it back there for later instances. print hands sendData to a new thread, which
 * writes the whole buffer in one call and reports the outcome through the registered
 * StatusCallback. The transaction and disconnect hooks do nothing, so the shared socket stays open
 * after printing.
 */
package printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.alrirel.pos.core.ApplicationEx;

import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothPrinter extends EscPosPrinter {
    private static final Logger log = LoggerFactory.getLogger(BluetoothPrinter.class);

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set only by connect. While it is null, getStatus reports no connection.
     */
    private BluetoothSocket socket;
    private BluetoothDevice device;
    private StatusCallback callback;

    public BluetoothPrinter(BluetoothDevice device) {
        this.device = device;
        log.info("BluetoothEscPosPrinterWrapper created: {}", device.getName());
    }

    /**
     * Runs on the thread started by print, so the callback fires off the caller's thread. Any
     * exception is caught and reported as a status with the error field set to 3 instead of being
     * thrown, including a null socket when connect never ran.
     */
    private void sendData() {
        try {
            byte[] bufferData = getBuffer();
            if (ApplicationEx.debugFlag) {
                log.info("esc/pos data");
                log.info(Base64.encodeToString(bufferData, Base64.DEFAULT));
            }

            this.socket.getOutputStream().write(bufferData);
            if (callback != null) {
                callback.onStatus(0, getStatus(), null);
            }
            // The transcript is logged and reset here only after a successful write, so the next
            // job starts from an empty transcript.
            log.info("\n{}", transcript);
            transcript.setLength(0);
        } catch (Exception e) {
            log.warn("Exception occurred. " + e.getLocalizedMessage(), e);

            if (callback != null) {
                PrinterStatus2 status = getStatus();
                status.setErrorStatus(3);
                callback.onStatus(0, status, null);
            }
        }
    }

    @Override
    public void beginTransaction() {

    }

    @Override
    public void setListener(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void endTransaction() {

    }

    @Override
    public PrinterStatus2 getStatus() {
        PrinterStatus2 status = PrinterStatus2.defaultStatus();
        if (socket == null) {
            status.setConnection(0);
        }
        return status;
    }

    @Override
    public void connect(int timeout) {
        // A socket already stored in ApplicationEx is preferred over opening a new one, which lets
        // several printer instances share one Bluetooth link.
        socket = ApplicationEx.getBluetoothSocket();
        if (socket != null && socket.isConnected()) {
            try {
                // ESC @ (initialize printer) checks that the shared socket is still writable
                socket.getOutputStream().write(new byte[]{27, 64});
                return;
            } catch (Exception e) {
                log.warn("Current bluetooth socket is not writable. Creating new one. " + e.getLocalizedMessage(), e);
            }
        }

        // Exceptions in this block are logged rather than thrown, so a caller only learns of a
        // failed connect when a later print fails.
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Discovery is cancelled before connecting because an ongoing discovery slows down
            // Bluetooth connection attempts.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }

            try {
                socket.connect();
            } catch (Exception e) {
                log.info("Failed to connect bluetooth socket. Falling back to second method. " + e.getLocalizedMessage(), e);

                closeQuietly(socket);
                // The fallback closes the failed socket first so it does not hold the link. It
                // then opens a socket on RFCOMM channel 1 through the createRfcommSocket method,
                // which it finds by reflection.
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(device, 1);
                try {
                    socket.connect();
                } catch (Exception fallbackError) {
                    closeQuietly(socket);
                    throw fallbackError;
                }
            }
            // Only a socket that actually connected is published for reuse by later connect calls.
            ApplicationEx.setBluetoothSocket(socket);
        } catch (Exception e) {
            log.warn("Exception occurred when creating bluetooth socket. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Close errors are logged at debug level and swallowed, so a cleanup failure does not replace
     * the connect error being handled.
     */
    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (Exception e) {
            log.debug("Failed to close bluetooth socket. " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void print(int timeout) {
        new Thread(this::sendData).start();
    }
}
