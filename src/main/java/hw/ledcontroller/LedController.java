/*
 * Drives an LED number display over the serial device /dev/ttyS2 at 2400 baud, 8 data bits, even
 * parity and 1 stop bit. A single instance holds the port and its streams. Callers must call open
 * before showNumbers and close afterwards. Every method logs a failure and returns false rather
 * than throwing.
 */
package hw.ledcontroller;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LedController {

    private static final Logger log = LoggerFactory.getLogger(LedController.class);

    private static LedController instance;

    public static LedController getInstance() {
        if (instance == null) {
            instance = new LedController();
        }
        return instance;
    }

    private SerialPort port;
    private OutputStream output;
    private InputStream input;


    /**
     * Releases output, input, then port, nulling each, so a second close does nothing; if one
     * close throws, the rest are skipped.
     */
    public boolean close() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }

            if (input != null) {
                input.close();
                input = null;
            }

            if (port != null) {
                port.close();
                port = null;
            }

            return true;
        } catch (Exception e) {
            log.warn("Failed to close LED controller");
            return false;
        }

    }

    public boolean open() {

        try {
            port = new SerialPort(new File("/dev/ttyS2"), 2400, 8, 'E', 1, 0);
            output = port.getOutputStream();
            // The input stream is not read here and is kept only so close can release it.
            input = port.getInputStream();
            return true;
        } catch (Throwable e) {
            log.warn("Failed to open LED. " + e.getLocalizedMessage());
            return false;
        }

    }

    public boolean showNumbers(String number) {
        // Without a prior successful open nothing is written.
        if (output == null) {
            return false;
        }

        try {
            // Frame: ESC 'Q' 'A' prefix, the text, then a CR terminator
            byte[] prefix = new byte[]{0x1b, 0x51, 0x41};
            byte[] bytes = number.getBytes();
            // Four extra bytes cover the three-byte prefix and the CR; for "12.50" the array is 9
            // bytes, with the text at indexes 3–7 and CR at 8. getBytes uses the platform default
            // charset.
            byte[] data = new byte[bytes.length + 4];
            System.arraycopy(prefix, 0, data, 0, 3);
            System.arraycopy(bytes, 0, data, 3, bytes.length);
            data[data.length - 1] = 0x0d;


            output.write(data);
            output.flush();
            return true;
        } catch (Exception e) {
            log.warn("Failed to show numbers in LED. " + e.getLocalizedMessage(), e);
            return false;
        }
    }
}
