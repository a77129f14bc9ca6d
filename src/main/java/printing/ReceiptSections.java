/*
 * Shared static print sections for the receipt printers: a header with logo, company name and two
 * configurable lines, a fixed footer, an unpaid-bill notice, and banners for refunds and true
 * copies. Each takes a PrinterController and writes straight to its printer wrapper, so callers
 * must check first that the wrapper exists. Printer errors reach the caller as Epos2Exception.
 */
package printing;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.printing.ReceiptFormatter;
import app.util.PosHelper;

import com.epson.epos2.Epos2Exception;
import com.alrirel.pos.core.ApplicationEx;

public abstract class ReceiptSections {

    /**
     * Prints the logo when one is set and feeds a line. It then prints the company name in double
     * size and the two top lines, skipping any text part that is null or empty.
     */
    public static void printHeader(PrinterController printerController) throws Epos2Exception {

        Bitmap billLogo = ApplicationEx.getBillLogo();
        if (billLogo != null) {
            printerController.getPrinterWrapper().printImage(billLogo, 0, 0, billLogo.getWidth(), billLogo.getHeight(), 1, 0, 0, -2.0, 2);
        }

        // One line is fed before any text is printed.
        printerController.getPrinterWrapper().feedLines(1);
        String company = PosHelper.getReceiptCompanyName();
        if (!TextUtils.isEmpty(company)) {
            printerController.getPrinterWrapper().setTextSize(2, 2);
            printerController.getPrinterWrapper().printText(company + "\n");
            printerController.getPrinterWrapper().setTextSize(1, 1);
        }

        String topPart = PosHelper.getReceiptTopLine1();
        String bottomPart = PosHelper.getReceiptTopLine2();
        if (!TextUtils.isEmpty(topPart)) {
            printerController.getPrinterWrapper().printText(topPart + "\n");
        }
        if (!TextUtils.isEmpty(bottomPart)) {
            printerController.getPrinterWrapper().printText(bottomPart + "\n");
        }
    }

    /**
     * Frames a title between two dash lines, printing the title in double size and restoring
     * normal size afterwards. The title must carry its own line break, as both callers pass one.
     */
    private static void printTitledSection(PrinterController printerController, String title) throws Epos2Exception {
        StringBuilder stringBuilder = new StringBuilder();

        ReceiptFormatter.appendDashLine(stringBuilder, printerController.isSmallWidth());
        printerController.getPrinterWrapper().printText(stringBuilder.toString());
        stringBuilder.setLength(0);

        printerController.getPrinterWrapper().setTextSize(2, 2);
        printerController.getPrinterWrapper().printText(title);
        printerController.getPrinterWrapper().setTextSize(1, 1);

        ReceiptFormatter.appendDashLine(stringBuilder, printerController.isSmallWidth());
        printerController.getPrinterWrapper().printText(stringBuilder.toString());
        stringBuilder.setLength(0);
    }

    /**
     * Ends the receipt with a fixed line of text preceded by a blank line.
     */
    public static void printFooter(PrinterController printerController) throws Epos2Exception {
        printerController.getPrinterWrapper().printText("\nSample Till - www.till.example\n");
    }

    /**
     * Frames a two-line notice between dash lines in the current text size.
     */
    public static void printUnpaidNotice(PrinterController printerController) throws Epos2Exception {

        StringBuilder stringBuilder = new StringBuilder();

        ReceiptFormatter.appendDashLine(stringBuilder, printerController.isSmallWidth());
        printerController.getPrinterWrapper().printText(stringBuilder.toString());
        stringBuilder.setLength(0);

        printerController.getPrinterWrapper().printText("This is not your final bill\n");
        printerController.getPrinterWrapper().printText("   Please check the order details below and arrange the payment  \n");

        ReceiptFormatter.appendDashLine(stringBuilder, printerController.isSmallWidth());
        printerController.getPrinterWrapper().printText(stringBuilder.toString());
        stringBuilder.setLength(0);
    }

    public static void printRefund(PrinterController printerController) throws Epos2Exception {
        printTitledSection(printerController, "REFUND\n");
    }

    public static void printTrueCopy(PrinterController printerController) throws Epos2Exception {
        printTitledSection(printerController, "TRUE COPY\n");
    }
}
