/*
 * Prints product labels on a USB Zebra printer. print checks the format and the device, starts
 * printLabels on a new thread, and returns the PrintResult at once; the worker later resolves or
 * rejects it. printLabels opens the connection and uploads the format's ZPL template. It then
 * fills the template's numbered fields one label at a time, sending printStoredFormat once per
 * full row and once more for a partly filled last row. It settles the result from the printer
 * status, and the finally block closes the connection whenever one was obtained.
 */
package app.labels;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.LabelPrintItem;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cache.PrintResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LabelPrinter {

    private static final Logger log = LoggerFactory.getLogger(LabelPrinter.class);

    /**
     * Reads the printer's current status and logs every flag before returning it. Only
     * isReadyToPrint is used afterwards to decide the outcome.
     */
    private static PrinterStatus queryStatus(ZebraPrinter zebraPrinter) throws ConnectionException {
        PrinterStatus printerStatus = (zebraPrinter.getCurrentStatus());

        String statusFormat = "Printer status. printMode: {}, labelLengthInDots: {}"
            + ", numberOfFormatsInReceiveBuffer: {}, labelsRemainingInBatch: {}"
            + ",isPartialFormatInProgress: {}, isHeadCold: {}, isHeadOpen: {}, isHeadTooHot: {}"
            + ", isPaperOut: {}, isRibbonOut: {}, isReceiveBufferFull: {},"
            + " isPaused: {}, isReadyToPrint: {}";

        log.info(statusFormat,
                 printerStatus.printMode, printerStatus.labelLengthInDots, printerStatus.numberOfFormatsInReceiveBuffer,
                 printerStatus.labelsRemainingInBatch,
                 printerStatus.isPartialFormatInProgress, printerStatus.isHeadCold, printerStatus.isHeadOpen, printerStatus.isHeadTooHot,
                 printerStatus.isPaperOut, printerStatus.isRibbonOut, printerStatus.isReceiveBufferFull,
                 printerStatus.isPaused, printerStatus.isReadyToPrint
        );

        return printerStatus;
    }


    /**
     * Runs on the worker thread started by print and settles printResult exactly once, on the
     * success path, on the null-connection path or in the catch block.
     */
    private static void printLabels(UsbDevice usbDevice, PrintResult printResult, List<? extends LabelPrintItem> items, LabelFormat labelFormat) {

        Connection connection = null;

        try {
            connection = new DiscoveredPrinterUsb(
                usbDevice.getDeviceName(), (UsbManager) ApplicationEx.getInstance().getSystemService(Context.USB_SERVICE),
                usbDevice).getConnection();

            if (connection == null) {
                printResult.reject(ApplicationEx.getInstance().getString(R.string.failed_to_connect_to_printer));
                return;
            }

            // The total label count is computed only for logging. One label is printed per unit of
            // quantity, so an item with quantity 0 produces nothing.
            int quantity = 0;

            for (LabelPrintItem item : items) {
                quantity += item.quantity;
            }

            log.info("Printing labels for {} items. Template: {}, column count: {}",
                     quantity, labelFormat.name , labelFormat.columns
            );

            log.info("Opening label printer connection");

            connection.open();

            log.info("Label printer connection opened");

            ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(connection);

            //Send template
            connection.write(labelFormat.zpl.getBytes(Charset.forName("UTF-8")));

            // map holds the field values of the row being built, keyed by the template's ^FN
            // numbers. column is the zero-based slot in that row.
            Map<Integer, String> map = new HashMap<>();
            int row = 1;
            int column = 0;
            String currency = PosHelper.getCurrencyCode();

            for (LabelPrintItem item : items) {

                log.info("Printing {}. quantity: {}", item.itemName, item.quantity);

                for (int i = 0; i < item.quantity; i++) {

                    String itemName;
                    itemName = item.itemName;

                    // Cuts the name to the format's nameLength. For example, a 40-character name
                    // on the two-column format keeps its first 24 characters.
                    String truncatedName = itemName.substring(0, Math.min(itemName.length(), labelFormat.nameLength));

                    // Template fields per column: name, price, barcode
                    map.put(column * 3 + 1, truncatedName);
                    // The price text is followed by a space and the currency code only when a code
                    // is set.
                    map.put(column * 3 + 2, PosHelper.formatPrice(item.price) + (TextUtils.isEmpty(currency) ? "" : " " + currency));
                    map.put(column * 3 + 3, PosHelper.toStringOrEmpty(item.barcode));

                    log.info("Item {} added to print. truncated name: {}, column: {}", item.itemName, truncatedName, column + 1);

                    // For example, with 2 columns and one item of quantity 3: label 1 fills fields
                    // 1 to 3, label 2 fills 4 to 6 and triggers a print for row 1, and label 3
                    // fills 1 to 3 again.
                    if (column == labelFormat.columns - 1) {

                        log.info("Calling print command. Row: {}", row);
                        zebraPrinter.printStoredFormat("LABEL.ZPL", map);
                        // Clearing the map keeps values from the previous row out of the next
                        // printStoredFormat call.
                        map.clear();
                        column = 0;
                        // Pause after every fifth row
                        if (row % 5 == 0) {
                            // Blocks this worker thread for three seconds after rows 5, 10, 15 and
                            // so on.
                            Thread.sleep(3000);
                        }

                        row++;

                    } else {
                        column++;
                    }
                }
            }

            // A non-zero column means the last row was only partly filled. In the quantity 3
            // example, column is 1 here, so one more print sends only fields 1 to 3.
            if (column > 0) {
                log.info("Calling print command for excess row {}", row);
                zebraPrinter.printStoredFormat("LABEL.ZPL", map);
            }

            PrinterStatus printerStatus = queryStatus(zebraPrinter);

            // Labels may already have been sent, yet the result is still rejected when the printer
            // does not report ready afterwards.
            if (printerStatus.isReadyToPrint) {
                printResult.resolve(0);
            } else {
                printResult.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
            }

        } catch (Exception e) {
            // Any failure, including Thread.sleep being interrupted, ends in the generic retry
            // message.
            log.warn("Print failed. {}", e.getLocalizedMessage(), e);
            printResult.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (ConnectionException e) {
                log.warn("Connection close failed. {}", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Returns immediately with a result that is already rejected for a null format or a missing
     * device. Otherwise the returned result is settled later from the background thread.
     */
    public static PrintResult print(List<? extends LabelPrintItem> items, LabelFormat labelFormat) {

        PrintResult printResult = new PrintResult();

        if (labelFormat == null) {
            printResult.reject(ApplicationEx.getInstance().getString(R.string.select_label_roll_type_settings));
            return printResult;
        }

        UsbDevice labelPrinter = ApplicationEx.getLabelUsbDevice();

        if (labelPrinter == null) {
            printResult.reject(ApplicationEx.getInstance().getString(R.string.label_printer_not_found));
            return printResult;
        }

        Thread printThread = new Thread(() -> printLabels(labelPrinter, printResult, items, labelFormat));

        printThread.start();

        return printResult;
    }

}
