/*
 * Prints a card payment report for a day or a shift from a DailySummary. printDailySummary first
 * has the PrinterController initialise its printer. printSummary then queues text, size, alignment
 * and cut commands on the controller's PrinterWrapper, and only if building succeeds does a new
 * thread call printData to send them. The controller reports back through onSuccess and onFailure,
 * which both end in onPrintComplete, while a build error calls onPrintComplete with false
 * directly. The report lists each card payment of regular and voided receipts in time order,
 * followed by totals.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;

import app.util.PosHelper;
import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;

import com.epson.epos2.Epos2Exception;
import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.DailySummary;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.Shift;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a day or shift summary of every card payment, including payments on voided receipts,
 * through a PrinterController.
 */
public class CardPaymentPrinter extends CreditSettlementPrinter implements PrinterController.PrintCallback {
    private static final Logger log = LoggerFactory.getLogger(CardPaymentPrinter.class);

    /**
     * Owns the printer connection and its command buffer. It is created with this object as its
     * PrintCallback, so job results come back to onSuccess and onFailure.
     */
    private final PrinterController session;

    public CardPaymentPrinter(Context context, Printer printerDevice) {
        super(context);
        this.session = new PrinterController(printerDevice, context, this);
    }

    /**
     * Prints one payment block. An empty card type, card number or reference prints as N/A, and a
     * receipt with a non-empty void reason gets an extra line marking it voided.
     */
    private void appendCardPayment(Receipt receipt, ReceiptPayment payment) throws Epos2Exception {
        session.getPrinterWrapper().printText("Time: " + receipt.getCreatedTime() + "\n");
        session.getPrinterWrapper().printText("Receipt: " + receipt.clientRef + "\n");
        session.getPrinterWrapper().printText("Cashier: " + receipt.cashier + "\n");
        session.getPrinterWrapper().printText("Type: " + (TextUtils.isEmpty(payment.cardType) ? "N/A" : payment.cardType) + "\n");
        session.getPrinterWrapper().printText("Card No: " + (TextUtils.isEmpty(payment.cardNumber) ? "N/A" : payment.cardNumber) + "\n");
        session.getPrinterWrapper().printText("Reference: " + (TextUtils.isEmpty(payment.paymentRef) ? "N/A" : payment.paymentRef) + "\n");
        session.getPrinterWrapper().printText("Amount: " + PosHelper.formatPrice(payment.amount) + "\n");

        if (!TextUtils.isEmpty(receipt.voidReason)) {
            session.getPrinterWrapper().printText("This receipt was voided" + " - " + receipt.voidReason + "\n");
        }
    }

    /**
     * Right-aligns the value by filling the gap with spaces up to the line width for the current
     * paper size. For example, with a line width of 32, the key "Start" and a 14-character value
     * get 13 spaces between them.
     */
    private void appendRow(String key, String value) throws Epos2Exception {
        StringBuilder builder = new StringBuilder(key);
        ReceiptFormatter.appendSpaces(builder, ReceiptFormatter.lineWidth(session.isSmallWidth()) - (key.length() + value.length()));
        builder.append(value).append("\n");
        session.getPrinterWrapper().printText(builder.toString());
    }

    private boolean printSummary(DailySummary summary, Branch branch) {
        // Returns false without calling onPrintComplete when the controller has no printer
        // wrapper, so the caller simply skips printing.
        if (session.getPrinterWrapper() == null) return false;

        try {
            Shift shift = summary.shift;

            /* Start printing process */
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().setTextAlign(1);

            StringBuilder sb = new StringBuilder();

            /* Print time */
            sb.append("Print time: ").append(DateFormat.getDateTimeInstance().format(new Date())).append("\n");

            // For a day report, a negative day-start offset is added back to the day start
            // timestamp as its absolute value. An offset of -10800000 ms moves the timestamp used
            // for the printed date three hours later, while a zero or positive offset adds
            // nothing.
            long dayStartOffsetMillis = PosHelper.getDayStartOffsetMillis();
            long dayStartOffset = 0L;
            if (shift == null) {
                if (dayStartOffsetMillis < 0L) dayStartOffset = Math.abs(dayStartOffsetMillis);

                long dayTimeStamp = summary.dayStartTimestamp + dayStartOffset;
                sb.append("Date: ").append(DateFormat.getDateInstance().format(new Date(dayTimeStamp))).append("\n");
            }

            if (branch != null) {
                sb.append("Branch: ").append(branch.name).append("\n");
            }
            if (!TextUtils.isEmpty(summary.cashier)) {
                sb.append("Cashier: ").append(summary.cashier).append("\n");
            }

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);
            session.getPrinterWrapper().printText("\n");


            session.getPrinterWrapper().setTextSize(2, 2);
            session.getPrinterWrapper().printText(shift != null ? "Shift Card Payment Summary" : "Day Card Payment Summary");

            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().printText("\n\n");

            // Shift reports add a block with the start and end times, who started and ended the
            // shift, and the duration. For example, a shift of 9000000 ms prints its duration as
            // 02:30:00.
            if (shift != null) {
                session.getPrinterWrapper().printText(ReceiptFormatter.center("Shift", '-', ReceiptFormatter.lineWidth(session.isSmallWidth())));
                session.getPrinterWrapper().printText("\n");
                appendRow("Start", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.startTime)));
                appendRow("Start By", PosHelper.toStringOrEmpty(shift.startedBy));
                appendRow("End", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.endTime)));
                appendRow("End By", PosHelper.toStringOrEmpty(shift.endedBy));
                appendRow("Duration", DurationFormatUtils.formatDuration(shift.endTime - shift.startTime, "HH:mm:ss", true));
                session.getPrinterWrapper().printText("\n");
            }

            session.getPrinterWrapper().setTextAlign(0);
            // Voided receipts are merged with the regular ones so their card payments are listed
            // too. A null receipts array or payments array throws here or in the loop and ends in
            // the failure path below.
            List<Receipt> receipts = new ArrayList<>(Arrays.asList(summary.receipts));

            if (summary.voidReceipts != null && summary.voidReceipts.length > 0) {
                receipts.addAll(Arrays.asList(summary.voidReceipts));
            }

            // Sorted by created timestamp, oldest first, so the payment list reads in time order.
            Collections.sort(receipts, (receipt1, receipt2) -> compareByTime(receipt1, receipt2));

            int paymentCount = 0;
            double total = 0;
            double voidTotal = 0;
            int voidCount = 0;

            // Only payments whose type equals the CARD enum name are printed and counted. Every
            // card payment is added to total, and those on voided receipts are also added to
            // voidTotal.
            for (Receipt receipt : receipts) {
                boolean voided = !TextUtils.isEmpty(receipt.voidReason);
                for (ReceiptPayment payment : receipt.payments) {
                    if ((Receipt.PaymentType.CARD.name()).equals(payment.type)) {
                        appendCardPayment(receipt, payment);
                        session.getPrinterWrapper().printText("\n");

                        total += payment.amount;
                        paymentCount++;

                        if (voided) {
                            voidTotal += payment.amount;
                            voidCount++;
                        }
                    }
                }
            }

            // For example, card payments of 10 and 5, where the 5 is on a voided receipt, print a
            // total of 15 over 2 txns labelled "with voids", then a Voids line of 5 over 1 txn. If
            // voidTotal stays 0, the plain Total label is used and no Voids line appears.
            session.getPrinterWrapper().printText((voidTotal > 0D ? "Total (with voids)" : "Total") + ": " + PosHelper.formatPrice(total) + " :" + paymentCount + " txns \n");

            if (voidTotal > 0D) {
                session.getPrinterWrapper().printText("Voids" + ": " + PosHelper.formatPrice(voidTotal) + " :" + voidCount + " txns \n");
            }

            session.getPrinterWrapper().printText(ReceiptFormatter.center("End", '-', ReceiptFormatter.lineWidth(session.isSmallWidth())));
            session.getPrinterWrapper().printText("\n");

            session.getPrinterWrapper().cutPaper(1);
            return true;
        } catch (Exception e) {
            log.warn("Exception occurred when printing card payment summary. {}", e.getLocalizedMessage(), e);
            // The error is reported here and false is returned, so printDailySummary never starts
            // printData for a half-built job.
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
        }

        return false;
    }

    private static int compareByTime(Receipt r1, Receipt r2) {
        return (int) (r1.createdTimestamp - r2.createdTimestamp);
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
    protected void performPrint(Object summary, boolean shift, boolean merged) {
        printDailySummary((DailySummary) summary, shift, merged);
    }

    protected void printDailySummary(DailySummary summary, boolean shift, boolean merged) {
        if (session.initializePrinter()) {
            if (printSummary(summary, ApplicationEx.getBranch())) {
                // printData runs on its own thread so the caller is not blocked, and its result
                // comes back through onSuccess or onFailure.
                new Thread(session::printData).start();
            }
        }
    }
}
