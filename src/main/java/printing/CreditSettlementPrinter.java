/*
 * Prints a credit settlement slip that lists each settled receipt with its amount, the total paid
 * and the outstanding credit. doPrint has the PrinterController initialise its printer and queues
 * one slip through printSettlement. It can then queue a second slip marked as a true copy, and
 * afterwards calls printData on the calling thread. Results reach onSuccess or onFailure through
 * the controller and end in onPrintComplete. Amounts are rounded to whole values when the POS is
 * set to round prices.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;

import app.util.PosHelper;
import app.printing.ReceiptFormatter;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.CreditSettlement;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.ReceiptSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditSettlementPrinter extends app.printing.CreditSettlementPrinter implements PrinterController.PrintCallback {
    private static final Logger log = LoggerFactory.getLogger(CreditSettlementPrinter.class);
    private final PrinterController session;

    public CreditSettlementPrinter(Context context, Printer printerDevice) {
        super(context);
        this.session = new PrinterController(printerDevice, context, this);
    }

    /**
     * Pads the text and the formatted amount to the line width divided by sizeBy, so double-size
     * text (sizeBy 2) fits half as many characters. With a line width of 32, "TOTAL " and a
     * 6-character price get 16 - 6 - 6 = 4 spaces.
     */
    private void appendTotalLine(StringBuilder sb, String text, double total, int sizeBy) {
        boolean round = PosHelper.isRoundPrices();
        String price = PosHelper.formatAmount(round ? Math.round(total) : total, round);
        sb.append(text);
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(session.isSmallWidth()) / sizeBy - text.length() - price.length());
        sb.append(price).append("\n");
    }

    /**
     * Each receipt row is the reference padded to the line width minus 8, followed by the amount
     * left-padded to 8 characters, so the amounts line up in the right-hand column.
     */
    private void appendReceiptLine(StringBuilder sb, ReceiptSummary summary) {
        String name = ReceiptFormatter.padRight(summary.receiptClientRef, ReceiptFormatter.lineWidth(session.isSmallWidth()) - 8);
        boolean round = PosHelper.isRoundPrices();
        String total = ReceiptFormatter.padLeft(PosHelper.formatAmount(round ? Math.round(summary.amount) : summary.amount, round), 8);

        sb.append(name).append(total).append("\n");
    }

    private boolean printSettlement(CreditSettlement settlement, boolean trueCopy) {
        if (session.getPrinterWrapper() == null) return false;

        try {
            /* Start printing process */
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().setTextAlign(1);

            // The true-copy section is printed before the header, so it comes first on the copy.
            if (trueCopy) {
                ReceiptSections.printTrueCopy(session);
            }

            ReceiptSections.printHeader(session);

            StringBuilder sb = new StringBuilder();

            sb.append(settlement.getCreatedTime()).append("\n");
            if (!TextUtils.isEmpty(settlement.customerName)) {
                sb.append("Customer: ").append(settlement.customerName).append("\n");
            }
            if (!TextUtils.isEmpty(settlement.cashier)) {
                sb.append("Cashier: ").append(settlement.cashier).append("\n");
            }

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().printText("\n");

            session.getPrinterWrapper().setTextSize(2, 2);
            // On narrow paper the double-size title is split over two lines.
            session.getPrinterWrapper().printText("Credit" + (session.isSmallWidth() ? "\n" : " ") + "Settlement");

            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().printText("\n");

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            sb.append("Receipt NO.");
            // 11 is the length of "Receipt NO." and 8 is the length of "  Amount", so the header
            // row is exactly one line width wide and matches the receipt rows below.
            int space = ReceiptFormatter.lineWidth(session.isSmallWidth()) - 11 - 8;
            ReceiptFormatter.appendSpaces(sb, space);
            sb.append("  Amount").append("\n");
            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            for (ReceiptSummary summary: settlement.receipts) {
                appendReceiptLine(sb, summary);
            }

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            // The total is printed at double size, which is why appendTotalLine gets sizeBy 2 here
            // and 1 for the outstanding credit line.
            session.getPrinterWrapper().setTextSize(2, 2);
            appendTotalLine(sb, "TOTAL ", settlement.getTotalPayment(), 2);

            session.getPrinterWrapper().printText(sb.toString());
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().printText("\n");

            sb.setLength(0);

            appendTotalLine(sb, "Outstanding Credit", settlement.balanceCredit, 1);
            session.getPrinterWrapper().printText(sb.toString());

            session.getPrinterWrapper().printText("\n\n");

            sb.setLength(0);
            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().setTextSize(2, 2);
            session.getPrinterWrapper().printText("Thank You\n");
            session.getPrinterWrapper().setTextSize(1, 1);

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().printText(settlement.displayRefNumber + "\n");
            ReceiptSections.printFooter(session);

            session.getPrinterWrapper().cutPaper(1);
            return true;
        } catch (Exception e) {
            log.warn("Exception occurred when printing receipt. " + e.getLocalizedMessage(), e);
            // Reporting the failure and returning false stops doPrint from sending anything. This
            // includes an original slip already queued when only the copy fails to build.
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
        }

        return false;
    }

    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    @Override
    public void onFailure(String message) {
        onPrintComplete(false, message);
    }

    @Override
    protected void performPrint(Object settlement, boolean needTrueCopy, boolean merged) {
        doPrint((CreditSettlement) settlement, needTrueCopy, merged);
    }

    protected void doPrint(CreditSettlement settlement, boolean needTrueCopy, boolean needMergedCopy) {
        if (session.initializePrinter()) {
            // The original is queued first with trueCopy false. The copy is queued behind it in
            // the same buffer, so both come out in one printData call.
            if (printSettlement(settlement, false)) {
                if (!needTrueCopy || printSettlement(settlement, true)) {
                    session.printData();
                }
            }
        }
    }
}
