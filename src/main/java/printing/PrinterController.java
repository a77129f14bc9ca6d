/*
 * Drives one print job across interchangeable printer back ends. initializePrinter picks a
 * PrinterWrapper from the stored Printer, or else from the device's own or a local USB or
 * Bluetooth printer, and registers itself as that wrapper's listener. printData then connects,
 * opens a transaction, checks status and sends the job, and the outcome arrives later through
 * onStatus, which closes the session on a new thread and reports to PrintCallback. A 12-second
 * main-thread timeout races that path, and the shared printing flag lets only the first of
 * completion, timeout or failure report. Every finished session releases and nulls the wrapper, so
 * initializePrinter must run again before the next printData.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterController implements StatusCallback {

    private static final Logger log = LoggerFactory.getLogger(PrinterController.class);

    private Context context;
    private PrintCallback callback;
    private Printer printer;
    /**
     * Set by initializePrinter and nulled by releasePrinter when a session ends; printData and the
     * session helpers return early when it is null.
     */
    private PrinterWrapper wrapper;
    /**
     * Paper-width flag copied from the printer settings during initialization and read only
     * through isSmallWidth.
     */
    private boolean smallWidth = false;
    /**
     * True only while a job is in flight; each reporting path clears it with getAndSet(false) and
     * reports only if it saw true, so completion, timeout and the printData failure paths report
     * at most once between them.
     */
    private AtomicBoolean printing = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so the timeout posted by printData runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public Printer getPrinter() {
        return printer;
    }

    public PrinterController(Printer printer, Context context, PrintCallback callback) {
        this.printer = printer;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true only when both connect and beginTransaction succeed; on either failure it has
     * already sent a resource message to onFailure, so callers just return false.
     */
    private boolean startPrinterSession() {
        if (wrapper == null) {
            return false;
        }

        try {
            wrapper.connect(-2);
        } catch (Exception e) {
            logError("Exception occurred when connecting to printer", e);
            callback.onFailure(context.getString(R.string.failed_to_connect_to_printer));
            return false;
        }

        try {
            wrapper.beginTransaction();
        } catch (Exception e) {
            logError("Exception occurred when begin print transaction", e);
            // Undoes the successful connect so a failed transaction does not leave the printer
            // connected; the wrapper itself is not released here.
            try {
                wrapper.disconnect();
            } catch (Exception e1) {
                logError("Exception occurred when disconnecting printer", e1);
            }
            callback.onFailure(context.getString(R.string.failed_to_initialize_printing));
            return false;
        }
        return true;
    }

    /**
     * Each step is logged and swallowed, so a failed endTransaction still lets disconnect and
     * release run.
     */
    private void endPrinterSession() {
        if (wrapper == null) {
            return;
        }

        try {
            wrapper.endTransaction();
        }  catch (Exception e) {
            logError("Exception occurred when ending transaction", e);
        }

        try {
            wrapper.disconnect();
        }  catch (Exception e) {
            logError("Exception occurred when disconnecting printer", e);
        }

        releasePrinter();
    }

    /**
     * If release throws, the field stays set and the wrapper keeps this controller as its
     * listener.
     */
    private void releasePrinter() {
        if (wrapper != null) {
            try {
                wrapper.release();
                wrapper.setListener(null);
                wrapper = null;
            } catch (Exception e) {
                logError("Exception occurred when finalizing printer object", e);
            }
        }
    }

    /**
     * Printable only with a non-null status whose connection and online fields are both non-zero;
     * for example connection 1 and online 0 gives false.
     */
    private boolean isPrintable(PrinterStatus2 status){
        boolean printable = false;

        if (status != null) {
            if (status.getConnection() != 0 && status.getOnline() != 0) {
                printable = status.getOnline() != 0;
            }
        }

        return printable;
    }

    @SuppressWarnings("CodeBlock2Expr")
    private void onPrintJobComplete(String result) {
        endPrinterSession();
        if (printing.getAndSet(false)) {
            if (TextUtils.isEmpty(result)) {
                callback.onSuccess();
            } else {
                callback.onFailure(result);
            }
            // Removes the pending 12-second timeout, along with any other task queued on this
            // handler, so it cannot fire after the job has been reported.
            mainHandler.removeCallbacksAndMessages(null);
        } else {
            log.warn("Print job completed, but printing is set to false. Possible timeout.");
        }
    }

    /**
     * The session is closed on a new thread so the wrapper's end and disconnect calls do not run
     * on the UI thread; if completion already cleared the flag, nothing happens.
     */
    private void onPrintTimeout() {
        if (printing.getAndSet(false)) {
            log.warn("Print timed out");
            callback.onFailure(context.getString(R.string.no_reply_from_printer));
            new Thread(() -> {
                endPrinterSession();
            }).start();
        }
    }

    /**
     * Catching Throwable means an error while building the message, such as a null err, only
     * produces the fallback line instead of propagating.
     */
    private void logError(String message, Throwable err) {
        try {
            log.warn(message + ". " + err.getLocalizedMessage(), err);
        } catch (Throwable th) {
            log.warn("Exception occurred when logging exception");
        }
    }

    /**
     * Builds user-facing text with one message per detected condition, joined by a period and
     * newline; no condition gives an empty string. Example: online 0 with coverOpen 1 gives the
     * offline message, then ".\n", then the cover-open message.
     */
    private String describeErrors(PrinterStatus2 status) {
        //if there is a print error
        List<String> errors = new ArrayList<>();

        if (status.getOnline() == 0) {
            errors.add(context.getString(R.string.handlingmsg_err_offline));
        }
        if (status.getConnection() == 0) {
            errors.add(context.getString(R.string.handlingmsg_err_no_response));
        }
        if (status.getCoverOpen() == 1) {
            errors.add(context.getString(R.string.handlingmsg_err_cover_open));
        }
        if (status.getPaper() == 2) {
            errors.add(context.getString(R.string.handlingmsg_err_receipt_end));
        }
        if (status.getPaperFeed() == 1 || status.getPanelSwitch() == 1) {
            errors.add(context.getString(R.string.handlingmsg_err_paper_feed));
        }
        // Error status 1 or 2 adds two messages and 3 adds one; 4 adds up to two, chosen by
        // autoRecoverError 0 to 3. Other values add nothing.
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            errors.add(context.getString(R.string.handlingmsg_err_autocutter));
            errors.add(context.getString(R.string.handlingmsg_err_need_recover));
        }
        if (status.getErrorStatus() == 3) {
            errors.add(context.getString(R.string.handlingmsg_err_unrecover));
        }
        if (status.getErrorStatus() == 4) {
            if (status.getAutoRecoverError() == 0) {
                errors.add(context.getString(R.string.handlingmsg_err_overheat));
                errors.add(context.getString(R.string.handlingmsg_err_head));
            }
            if (status.getAutoRecoverError() == 1) {
                errors.add(context.getString(R.string.handlingmsg_err_overheat));
                errors.add(context.getString(R.string.handlingmsg_err_motor));
            }
            if (status.getAutoRecoverError() == 2) {
                errors.add(context.getString(R.string.handlingmsg_err_overheat));
                errors.add(context.getString(R.string.handlingmsg_err_battery));
            }
            if (status.getAutoRecoverError() == 3) {
                errors.add(context.getString(R.string.handlingmsg_err_wrong_paper));
            }
        }
        if (status.getBatteryLevel() == 0) {
            errors.add(context.getString(R.string.handlingmsg_err_battery_real_end));
        }

        return TextUtils.join(".\n", errors);
    }

    /**
     * Collects paper-near-end and low-battery messages; a null status is ignored.
     */
    private void logWarnings(PrinterStatus2 status) {
        if (status != null) {
            List<String> warnings = new ArrayList<>();
            if (status.getPaper() == 1) {
                warnings.add(context.getString(R.string.paper_nearly_end));
            }
            if (status.getBatteryLevel() == 1) {
                warnings.add(context.getString(R.string.printer_battery_low));
            }
            String warningMsg = TextUtils.join(".\n", warnings);
        }
    }

    @Override
    @SuppressWarnings("CodeBlock2Expr")
    public void onStatus(int code, PrinterStatus2 status, String jobId) {
        String printError = describeErrors(status);
        log.info("Print job status received: code: " + code + ", print error: " + printError + ", printJobId: " + jobId);
        logWarnings(status);

        //then check the printer error and show appropriate feedback
        new Thread(() -> {
            onPrintJobComplete(printError);
        }).start();
    }

    public PrinterWrapper getPrinterWrapper() {
        return wrapper;
    }

    /**
     * A stored Printer wins: a non-negative modelToCode result picks that model's wrapper,
     * otherwise the TCP ESC/POS one. Without a Printer, the device check comes first, then a local
     * USB printer, then Bluetooth. Every failure reports through onFailure and returns false.
     */
    public boolean initializePrinter() {
        log.info("Initializing printer");
        try {
            Printer printer = getPrinter();
            if (printer != null) {
                int epsonModel = EpsonPrinterWrapper.modelToCode(printer.model);
                if (epsonModel >= 0) {
                    log.info("Epson printer wrapper picked");
                    wrapper = new EpsonPrinterWrapper(printer, context);
                } else {
                    log.info("TCP ESC/POS printer wrapper picked");
                    wrapper = new TcpPrinterWrapper(getPrinter());
                }
                wrapper.setNoCutter(printer.noCutter);
                wrapper.setSmallFont(printer.useSmallFont);
                smallWidth = printer.smallWidth;
            } else {
                if (PosHelper.isPaxDevice()) {
                    log.info("PAX printer wrapper picked");
                    wrapper = new PaxPrinter(context);
                    wrapper.setNoCutter(PosHelper.isAutoCutterDisabled());
                    wrapper.setSmallFont(PosHelper.usesSmallerFont());
                    smallWidth = PosHelper.isNarrowPaperRoll();
                } else {
                    // if at least one local printer is set up
                    UsbDevice usbDevice = ApplicationEx.getReceiptUsbDevice();
                    BluetoothDevice blDevice = ApplicationEx.getReceiptBluetoothDevice();
                    // USB takes precedence when both a USB and a Bluetooth receipt device are
                    // known.
                    if (usbDevice != null || blDevice != null) {
                        log.info("{} printer wrapper picked", usbDevice != null ? "USB": "Bluetooth");
                        wrapper = usbDevice != null ? new UsbEscPosPrinterWrapper(context, usbDevice) : new BluetoothPrinter(blDevice);
                        wrapper.setNoCutter(PosHelper.isAutoCutterDisabled());
                        wrapper.setSmallFont(PosHelper.usesSmallerFont());
                        smallWidth = PosHelper.isNarrowPaperRoll();
                    } else {
                        log.info("initializePrinter - no printer configured");
                        callback.onFailure(context.getString(R.string.receipt_printer_not_configured));
                        return false;
                    }
                }
            }
        } catch (Throwable err) {
            logError("Failed to initialize printer", err);
            callback.onFailure(context.getString(R.string.failed_to_initialize_printer));
            return false;
        }

        // Reached only once a wrapper is assigned; registering here routes its status reports to
        // onStatus.
        wrapper.setListener(this);
        return true;
    }

    public boolean isSmallWidth() {
        return smallWidth;
    }

    /**
     * A true result only means the data was handed to the wrapper; the outcome arrives later
     * through onStatus or the timeout.
     */
    public boolean printData() {
        if (wrapper == null) {
            log.warn("printData called but printer is null");
            return false;
        }

        if (!startPrinterSession()) {
            return false;
        }

        // Armed before the status read, so a getStatus that blocks still ends in a timeout report
        // after 12 s.
        mainHandler.postDelayed(() -> {
            onPrintTimeout();
        }, 12_000);
        printing.set(true);

        PrinterStatus2 status = wrapper.getStatus();
        // If the timeout fired during getStatus, it has already reported failure and is closing
        // the session, so return without a second report.
        if (!printing.get()) {
            return false;
        }

        logWarnings(status);

        if (!isPrintable(status)) {
            String error = describeErrors(status);
            log.warn("Printer is not printable. Error: {}", error);
            // Reports only if this thread clears the flag; if the timeout won, it has already
            // reported and ends the session itself.
            if (printing.getAndSet(false)) {
                endPrinterSession();
                callback.onFailure(error);
            }
            return false;
        }

        try {
            log.info("Sending data to printer");
            // With the USB wrapper this returns at once, and the bytes are sent on another thread.
            wrapper.print(-2);
            log.info("Data sent to printer");
        } catch (Exception e) {
            logError("Failed to send data to printer", e);
            if (printing.getAndSet(false)) {
                endPrinterSession();
                callback.onFailure(context.getString(R.string.failed_to_send_data_to_printer));
            }
            return false;
        }
        return true;
    }

    /**
     * Takes effect at the next initializePrinter; an existing wrapper keeps the printer it was
     * built from.
     */
    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    // callbacks
    public interface PrintCallback {
        /**
         * Called from the worker thread that handles onStatus.
         */
        void onSuccess();
        /**
         * Receives user-facing text, either a string resource or the joined status messages. It
         * may run on the main thread (timeout), on a worker thread, or on the thread calling
         * printData or initializePrinter.
         */
        void onFailure(String error);
    }
}
