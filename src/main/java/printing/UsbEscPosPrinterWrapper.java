/*
 * Sends an ESC/POS byte buffer, taken from the superclass through getBuffer, to a USB printer by
 * bulk transfer. connect records the first OUT endpoint of each interface, opens the device and
 * claims the first interface that accepts. If that fails, it starts a permission request on
 * another thread, blocks on a monitor until a success or failure callback notifies it, and retries
 * opening once. print returns at once, and sendData, on its own thread, reports the result to the
 * registered StatusCallback.
 */
package printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import app.util.PosHelper;
import app.util.PrinterPrefs;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbEscPosPrinterWrapper extends EscPosPrinter {

    private static final Logger log = LoggerFactory.getLogger(UsbEscPosPrinterWrapper.class);

    private final Context context;

    /**
     * Set by a successful claim in connect and nulled by disconnect; getStatus treats a null
     * connection or endpoint as not connected.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private StatusCallback listener;
    private UsbInterface usbInterface;
    /**
     * Not final because onDeviceLoaded replaces it with the device returned by the permission
     * request.
     */
    private UsbDevice device;

    public UsbEscPosPrinterWrapper(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
        log.info("UsbEscPosPrinterWrapper created: " + PosHelper.getUsbDeviceName(device));
    }

    @SuppressWarnings({"CodeBlock2Expr", "ReturnCount"})
    private Object onDeviceLoaded(AtomicBoolean flag, Object resp) {
        device = (UsbDevice) resp;
        flag.set(true);
        ApplicationEx.setReceiptUsbDevice(device);
        // notify must run while holding the same object connect waits on, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (flag) {
            flag.notify();
        }
        return 0;
    }

    @SuppressWarnings({"ReturnCount", "RedundantCast"})
    private static void onDeviceLoadFailed(AtomicBoolean flag, Object resp) {
        log.warn("Failed to load USB receipt printer. " + resp);
        synchronized (flag) {
            flag.notify();
        }
    }

    @SuppressWarnings("CodeBlock2Expr")
    private void requestPermission(AtomicBoolean flag) {
        Set<String> allAssignments = PosHelper.unionOf(PrinterPrefs.BUILT_IN_PRINTER_NAMES, PrinterPrefs.EXTRA_PRINTER_NAMES);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String labelPrinter = sharedPref.getString("USB_LABEL_PRINTER_KEY", "");
        if (!TextUtils.isEmpty(labelPrinter) ) {
            allAssignments.add(labelPrinter);
        }

        PosHelper.requestUsbPrinterPermission(context,
            "USB_PRINTER_KEY", false,
            allAssignments,
            PrinterPrefs.RECEIPT_PRINTER_NAMES, false
        ).then(resp -> {
            return onDeviceLoaded(flag, resp);
        }).fail(resp -> {
            onDeviceLoadFailed(flag, resp);
        });
    }

    /**
     * Success requires bulkTransfer to report every byte, so a short or negative count goes to the
     * catch. A timeout of -2 becomes 15000 ms; any other value, such as 5000, is used as is.
     */
    private void sendData(int timeout) {
        try {
            byte[] data = getBuffer();
            if (ApplicationEx.debugFlag) {
                log.info("esc/pos data");
                log.info(Base64.encodeToString(data, Base64.DEFAULT));
            }
            int timeout_ = timeout == -2 ? 15000 : timeout;
            int sentCount = connection.bulkTransfer(endpoint, data, data.length, timeout_);
            if (sentCount != data.length) {
                throw new Exception("Failed to send all data to printer. data length: " + data.length +
                    ", sent: " + sentCount);
            }

            // Copied to a local so the null check and the call use the same reference even if
            // setListener(null) runs meanwhile.
            StatusCallback listener1 = listener;
            if (listener1 != null) {
                PrinterStatus2 status = getStatus();
                listener1.onStatus(0, status, null);
            }
            log.info("\n" + transcript);
            // Clears the transcript after logging so the next job's log starts fresh; the failure
            // path does not reach this.
            transcript.setLength(0);
        } catch (Exception e) {
            // Any failure is reported as error status 3, including a null connection or endpoint
            // after a failed connect. PrinterController shows status 3 as unrecoverable.
            log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
            if (listener != null) {
                PrinterStatus2 status = getStatus();
                status.setErrorStatus(3);
                listener.onStatus(0, status, null);
            }
        }
    }

    /**
     * USB needs no transaction start; the controller still calls this between connect and print.
     */
    @Override
    public void beginTransaction() {
    }

    @Override
    public void setListener(StatusCallback cb) {
        listener = cb;
    }

    @Override
    public void disconnect() {
        try {
            String type = context.getString(R.string.card_payment_integration_type_pax);
            if (TextUtils.equals(PosHelper.getCardIntegrationType(context), type)) {
                if (usbInterface != null && connection != null) {
                    connection.releaseInterface(usbInterface);
                }
                if (connection != null) {
                    connection.close();
                }
            }
            usbInterface = null;
            endpoint = null;
            connection = null;
        } catch (Exception ex) {
            log.warn("Exception occurred when disconnecting usb device. " + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void endTransaction() {
    }

    @Override
    public PrinterStatus2 getStatus() {
        PrinterStatus2 status = PrinterStatus2.defaultStatus();
        if (connection == null || endpoint == null) {
            status.setConnection(0);
        }
        return status;
    }

    @Override
    public void connect(int timeout) {
        int interfaceCount = device.getInterfaceCount();
        log.info("Connecting to USB printer. interface count: " + interfaceCount);

        Map<UsbInterface, UsbEndpoint> outEndpoints = new LinkedHashMap<>();
        for (int i = 0; i < interfaceCount; ++i) {
            UsbInterface intf = device.getInterface(i);
            int endPointCount = intf.getEndpointCount();
            for (int j = 0; j < endPointCount; j++) {
                UsbEndpoint usbEndpoint = intf.getEndpoint(j);
                boolean forSending =  usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT;
                if (forSending) {
                    outEndpoints.put(intf, usbEndpoint);
                    break;
                }
            }
            if (!outEndpoints.containsKey(intf)) {
                log.warn("UBS out endpoint not found. interface: " + i + " endpoint count: " + endPointCount);
            }
        }

        try {
            UsbManager usbManager = (UsbManager) ApplicationEx.getInstance().getSystemService(Context.USB_SERVICE);
            connection = usbManager.openDevice(device);
        } catch (Exception e) {
            log.info("Exception occurred when opening usb printer. " + e.getLocalizedMessage(), e);
            connection = null;
        }

        if (connection != null) {
            boolean interfaceClaimed = false;
            // index counts only failed claims, so it can differ from the device's interface
            // number. With interface 0 lacking an OUT endpoint, 1 refusing and 2 accepting, the
            // log shows "Failed to claim interface 0" and then "Claimed interface 1".
            int index = 0;
            for (Map.Entry<UsbInterface, UsbEndpoint> kv : outEndpoints.entrySet()) {
                boolean claimed = connection.claimInterface(kv.getKey(), true);
                if (!claimed) {
                    interfaceClaimed = false;
                    log.warn("Failed to claim interface " + index);
                    ++index;
                } else {
                    interfaceClaimed = true;

                    usbInterface = kv.getKey();
                    endpoint = kv.getValue();
                    log.info("Claimed interface " + index);
                    break;
                }
            }
            // Closing here leaves connection null, which sends control into the permission retry
            // below.
            if (!interfaceClaimed) {
                connection.close();
                connection = null;
            }
        }

        if (connection == null) {
            log.info("Failed to establish USB connection. Retrying.");
            AtomicBoolean flag = new AtomicBoolean(false);
            // The monitor is held while the helper thread starts, and both callbacks synchronize
            // on flag before notifying, so no notify can come before wait releases it. wait has no
            // timeout, so connect continues only after a callback runs or the thread is
            // interrupted.
            synchronized (flag) {
                new Thread(() -> UsbEscPosPrinterWrapper.this.requestPermission(flag)).start();
                try {
                    flag.wait();
                } catch (InterruptedException e) {
                    log.warn("Failed to wait until usb device loaded. " + e.getLocalizedMessage(), e);
                }
            }

            // An interrupt leaves flag false and takes the not-found branch.
            if (flag.get()) {
                log.info("USB printer re-loaded. Trying to establish a connection.");
                UsbManager usbManager = (UsbManager) ApplicationEx.getInstance().getSystemService(Context.USB_SERVICE);
                connection = usbManager.openDevice(device);
                if (connection != null) {
                    boolean interfaceClaimed = false;
                    int index = 0;
                    log.info("USB connection opened. Trying to claim interface. interface count: " + outEndpoints.size());
                    // Same first-accepting-interface rule as the first attempt, using the
                    // endpoints found before the retry.
                    for (Map.Entry<UsbInterface, UsbEndpoint> kv : outEndpoints.entrySet()) {
                        boolean claimed = connection.claimInterface(kv.getKey(), true);
                        if (!claimed) {
                            interfaceClaimed = false;
                            log.warn("Failed to claim interface " + index);
                            ++index;
                        } else {
                            interfaceClaimed = true;

                            usbInterface = kv.getKey();
                            endpoint = kv.getValue();

                            log.info("Claimed interface " + index);
                            break;
                        }
                    }

                    if (interfaceClaimed) {
                        log.info("USB interface claimed successfully");
                    } else {
                        log.warn("Failed to claim USB interface");
                        connection.close();
                        connection = null;
                    }
                } else {
                    log.warn("Failed to open USB connection");
                }
            } else {
                log.info("Failed to find USB device");
            }
        }

        log.info("Connect complete. con: " + (connection == null ? "null" : "not null") +
            ", endpoint: " + (endpoint == null ? "null" : "not null"));
    }

    @Override
    public void print(int timeout) {
        // Returns immediately, so send errors never reach the caller's catch and are reported only
        // through the listener.
        new Thread(() -> sendData(timeout)).start();
    }
}
