/*
 * Builds a room bill for a RoomReceipt and sends it through a PrinterController created per
 * instance. printRoomReceipt initializes the printer, has printReceipt write the bill through the
 * session's PrinterWrapper, optionally writes a second marked copy, and only then calls printData.
 * onSuccess and onFailure, the PrintCallback methods handed to the controller, forward to
 * onPrintComplete, as build failures do. Line items are merged by receipt reference before
 * printing, and amounts are laid out to the session's line width.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.ReceiptSummary;
import com.alrirel.pos.data.RoomReceipt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomReceiptPrinter extends CreditSettlementPrinter implements PrinterController
        .PrintCallback {
    private static final Logger LOG = LoggerFactory.getLogger(RoomReceiptPrinter.class);
    /**
     * Built with this object as its callback, which is how send results reach onSuccess and
     * onFailure.
     */
    private final PrinterController session;

    public RoomReceiptPrinter(Context context, Printer printer) {
        super(context);
        session = new PrinterController(printer, context, this);
    }

    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    @Override
    public void onFailure(String error) {
        onPrintComplete(false, error);
    }

    @Override
    protected void performPrint(Object data, boolean trueCopy, boolean unpaid) {
        // data must be a RoomReceipt; any other type throws ClassCastException from the cast.
        printRoomReceipt((RoomReceipt) data, trueCopy, unpaid);
    }

    /**
     * Nothing is sent unless the whole first copy builds. With trueCopy set, a second copy marked
     * as a true copy is built into the same buffer, and both go out as one job.
     */
    protected void printRoomReceipt(RoomReceipt roomReceipt, boolean trueCopy,
                                    boolean unpaid) {
        // The && short-circuits, so a failed initialization builds nothing; a failed build has
        // already reported through onPrintComplete in printReceipt's catch.
        if (session.initializePrinter() && printReceipt(roomReceipt, false, unpaid)) {
            if (trueCopy) {
                // If the second copy fails to build, printData is not called, so the already built
                // first copy is not sent either.
                if (printReceipt(roomReceipt, true, unpaid)) {
                    session.printData();
                }
            } else {
                session.printData();
            }
        }
    }

    private boolean printReceipt(RoomReceipt roomReceipt, boolean isDuplicate,
                                 boolean unpaid) {
        // Returns false without calling onPrintComplete when the session has no wrapper.
        if (session.getPrinterWrapper() == null) {
            return false;
        }

        try {
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().setTextAlign(1);

            if (isDuplicate) {
                ReceiptSections.printTrueCopy(session);
            }

            // An unpaid bill gets the notice and no header; a paid one gets the header only.
            if (unpaid) {
                ReceiptSections.printUnpaidNotice(session);
            }

            if (!unpaid) {
                ReceiptSections.printHeader(session);
            }

            StringBuilder sb = new StringBuilder();

            sb.append(roomReceipt.getCreatedTime()).append("\n");
            if (!TextUtils.isEmpty(roomReceipt.customerName)) {
                sb.append("Customer: ").append(roomReceipt.customerName).append("\n");
            }
            if (!TextUtils.isEmpty(roomReceipt.cashier)) {
                sb.append("Cashier: ").append(roomReceipt.cashier).append("\n");
            }
            // Header block; blank customer or cashier lines are left out.
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().printText("\n");
            session.getPrinterWrapper().setTextSize(2, 2);
            session.getPrinterWrapper().printText("Room Bill");
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().printText("\n Room Number: " + roomReceipt
                    .roomNumber + "\n");

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());

            String colHdrOne = "Receipt NO.";
            String colHdrAmount = "  Amount";
            sb.append(colHdrOne);
            // Pads between the column titles so "  Amount" ends at the right edge of the line.
            ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(session.isSmallWidth()) - colHdrOne.length() -
                    colHdrAmount.length());
            sb.append(colHdrAmount);
            sb.append("\n");

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            // Keyed by receiptRef so entries for the same receipt become one line; for example
            // refs 7 at 10.0, 7 at 5.5 and 9 at 3.0 give 7 at 15.5 and 9 at 3.0.
            LongSparseArray<ReceiptSummary> summaries = new LongSparseArray<>();

            for (ReceiptSummary summary : roomReceipt.receipts) {
                ReceiptSummary sum = summaries.get(summary.receiptRef);
                if (sum == null) {
                    // The first entry for a ref is copied and zeroed, so its label and category
                    // are kept and the loop then adds every amount, its own included.
                    sum = new ReceiptSummary(summary);
                    sum.amount = 0;
                    summaries.put(summary.receiptRef, sum);
                }
                sum.amount += summary.amount;
            }

            final boolean printBillCategory = PosHelper.printBillCategoryInRoomSummary();
            boolean roundPrices = PosHelper.isRoundPrices();

            // LongSparseArray keeps keys sorted, so lines come out in ascending receiptRef order.
            for (int i = 0; i < summaries.size(); i++) {
                long refNum = summaries.keyAt(i);
                ReceiptSummary summary = summaries.get(refNum);
                appendSummaryLine(sb, summary, roundPrices, printBillCategory);
            }
            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());

            double creditChargePayment = roomReceipt.getCreditCardExcessPayment();

            // The fee line only appears when the excess is positive.
            if (creditChargePayment > 0) {
                appendAmountLine(sb, "Credit Card Fee", creditChargePayment, 1, roundPrices);
                sb.append("\n");
            }

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            // TOTAL is written at double size, so appendAmountLine gets r = 2 to lay it out on
            // half the line width.
            session.getPrinterWrapper().setTextSize(2, 2);

            double total = roomReceipt.getTotalPayment();

            appendAmountLine(sb, "TOTAL ", total, 2, roundPrices);
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().setTextSize(1, 1);

            if (roomReceipt.payments != null) {
                session.getPrinterWrapper().printText("\n");
                double totalCash = 0;
                double cashPaid = 0;

                // Only positive amounts are shown; each non-cash payment gets its own line titled
                // with its type, while cash payments are summed into one line.
                for (ReceiptPayment p : roomReceipt.payments) {
                    if (p.amount > 0) {
                        if (p.type.equals(Receipt.PaymentType.CASH.name())) {
                            totalCash += p.amount;
                            cashPaid += p.cashPaid;
                        } else {
                            appendAmountLine(sb, p.type, p.amount, 1, roundPrices);
                        }
                    }
                }

                if (totalCash > 0) {
                    // Shows the amount tendered if any was recorded, else the cash applied; for
                    // example 30 applied with 50 tendered prints CASH 50 and Balance 20.
                    double amt = cashPaid > 0 ? cashPaid : totalCash;
                    appendAmountLine(sb, Receipt.PaymentType.CASH.name(), amt, 1, roundPrices);

                    double balance = cashPaid - totalCash;
                    // The balance line is skipped when tendered does not exceed applied, including
                    // when no tendered amount was recorded.
                    if (balance > 0) {
                        appendAmountLine(sb, "Balance", balance, 1, roundPrices);
                    }
                }

                session.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);
            }

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().setTextSize(2, 2);
            session.getPrinterWrapper().printText("Thank You\n");
            session.getPrinterWrapper().setTextSize(1, 1);
            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());
            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);


            session.getPrinterWrapper().printText(roomReceipt.displayRefNumber + "\n");
            ReceiptSections.printFooter(session);
            session.getPrinterWrapper().cutPaper(1);
            return true;
        } catch (Exception e) {
            LOG.warn("Exception occurred when printing receipt. " + e
                    .getLocalizedMessage(), e);
            onPrintComplete(false, context.getString(R.string
                    .failed_to_build_print_receipt_data));
            return false;
        }
    }

    /**
     * Writes one summary row with the label left-aligned and the amount right-aligned in a field
     * of eight characters.
     */
    private void appendSummaryLine(StringBuilder sb, ReceiptSummary summary, boolean round,
                                   boolean printBillTitle) {
        final int amountWidth = 8;

        // With rounding on, the amount is rounded to a whole number before formatting.
        String amount = PosHelper.formatAmount(round ? Math.round(summary.amount) : summary.amount, round);

        String label = summary.receiptClientRef;

        if (printBillTitle && !TextUtils.isEmpty(summary.billCategory)) {
            // The bill category is added only when the setting is on and the category is not
            // empty.
            label += " - " + summary.billCategory;
        }

        label = ReceiptFormatter.padRight(label, ReceiptFormatter.lineWidth(session.isSmallWidth()) - amountWidth);
        String paddedAmount = ReceiptFormatter.padLeft(amount, amountWidth);

        sb.append(label).append(paddedAmount);
        sb.append("\n");
    }

    /**
     * r divides the line width for text printed at r times normal width; for a line width of 42
     * and r = 2, "TOTAL " (6) and "125.00" (6) get 21 - 6 - 6 = 9 spaces.
     */
    private void appendAmountLine(StringBuilder sb, String title, double amount, int r,
                                  boolean round) {
        String strAmt = round ? PosHelper.formatAmount(Math.round(amount), true) : PosHelper.formatAmount(amount, false);
        sb.append(title);
        int spaces = ReceiptFormatter.lineWidth(session.isSmallWidth()) / r - title.length() - strAmt.length();
        ReceiptFormatter.appendSpaces(sb, spaces);
        sb.append(strAmt);
        sb.append("\n");
    }
}
