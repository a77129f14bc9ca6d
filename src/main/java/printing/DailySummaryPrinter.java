/*
 * Builds and prints a day or shift summary report, sending text section by section to a printer
 * through a PrinterController. performPrint casts the model and hands it to startPrint, which
 * initializes the printer and calls printDailySummary to push the whole report into the printer
 * wrapper. Only when building succeeds is printData started on a new thread, and the controller
 * reports the outcome back through onSuccess or onFailure, both of which end in onPrintComplete.
 * While building, a per-payment-type totals map collects amounts from several sections and feeds
 * the net payments section and the cash drawer reconciliation. Fixed-width columns are laid out
 * against ReceiptFormatter's line width, which depends on whether the printer reports small paper.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;

import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;
import app.util.PosHelper;
import receipt.pricing.AmountCalculator;

import com.epson.epos2.Epos2Exception;
import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.CashMovement;
import com.alrirel.pos.data.DailySummary;
import com.alrirel.pos.data.Deposit;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.Shift;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the controller's PrintCallback, so the asynchronous send started in
 * startPrint reports its result back here and is forwarded to onPrintComplete.
 */
public class DailySummaryPrinter extends CreditSettlementPrinter implements PrinterController.PrintCallback {
    private static final Logger log = LoggerFactory.getLogger(DailySummaryPrinter.class);
    /**
     * Equals the 8-character quantity column plus the 10-character total column, so the "Item" and
     * "Addition" headers line up with the rows written by appendItemLine.
     */
    private static final int NAME_COLUMN_WIDTH = 18;
    /**
     * 27 characters, which is three 9-character amount columns (cash, card and credit) used by
     * appendAmountRow and the receipts table header.
     */
    private static final int AMOUNT_COLUMN_WIDTH = NAME_COLUMN_WIDTH + 9;

    /**
     * Owns the printer connection for this report; every width decision queries its isSmallWidth,
     * and all text goes through its printer wrapper.
     */
    private final PrinterController printJob;
    /**
     * Held on the instance and reused for each synced old receipt line; it formats in the device's
     * default locale.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    public DailySummaryPrinter(Context context, Printer printer) {
        super(context);
        printJob = new PrinterController(printer, context, this);
    }

    /**
     * The empty-string prefix forces string concatenation whatever the type of clientRef; for
     * example reference 42 with category "Takeaway" gives "42(Takeaway)", and an empty or null
     * category gives just "42".
     */
    private String receiptLabel(Receipt receipt) {
        return "" + receipt.clientRef + (TextUtils.isEmpty(receipt.billCategory) ? "" : "(" + receipt.billCategory + ")");
    }

    /**
     * For example a line width of 48 leaves 30 characters for the item name.
     */
    private static int availableWidth(boolean smallPaper) {
        return ReceiptFormatter.lineWidth(smallPaper) - 8 - 10; // quantity column has 8 chars, total column has 10 chars
    }

    /**
     * Orders items by collect location, treating null as an empty string so items without one sort
     * first, then by item name within the same location; used when printing the item summary.
     */
    private static int compareByLocation(Map.Entry<String, ReceiptItem> e1, Map.Entry<String, ReceiptItem> e2) {
        String s1 = e1.getValue().collectLocation == null ? "" : e1.getValue().collectLocation;
        String s2 = e2.getValue().collectLocation == null ? "" : e2.getValue().collectLocation;
        if (TextUtils.equals(s1, s2)) {
            return e1.getKey().compareTo(e2.getKey());
        }

        return s1.compareTo(s2);
    }

    /**
     * Plain name order, used for the addition summary.
     */
    private static int compareByKey(Map.Entry<String, ReceiptItem> e1, Map.Entry<String, ReceiptItem> e2) {
        return e1.getKey().compareTo(e2.getKey());
    }

    /**
     * Treats a missing key as 0.0, so the first call for a type creates its entry; negative values
     * are how refunds and payouts reduce a total.
     */
    private void addToTotal(Map<String, Double> totals, String key, double value) {
        Double x = totals.get(key);
        if (x == null) {
            x = 0.0;
        }

        x += value;
        totals.put(key, x);
    }

    /**
     * Writes one name, quantity and total row; the name is cut to the width left after the
     * quantity and total columns, and any remainder is written once on the following line padded
     * to the full line width.
     */
    private void appendItemLine(StringBuilder sb, String name, double quantity, double total) {
        String firstLine = name.substring(0, Math.min(name.length(), availableWidth(printJob.isSmallWidth())));
        String paddedName = ReceiptFormatter.padRight(firstLine, availableWidth(printJob.isSmallWidth()));
        String qtyStr = ReceiptFormatter.padLeft(PosHelper.formatDecimal(quantity), 8);
        String priceStr = ReceiptFormatter.padLeft(PosHelper.formatPrice(total), 10);
        sb.append(paddedName);
        sb.append(qtyStr);
        sb.append(priceStr);
        sb.append("\n");
        // names longer than the name column continue on the next line
        if (!firstLine.equals(name)) {
            sb.append(ReceiptFormatter.padRight(name.substring(firstLine.length()), ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
            sb.append("\n");
        }
        // When the application's company name matches this value, each entry is followed by an
        // extra blank line.
        if ("flowerdream".equalsIgnoreCase(ApplicationEx.getCompanyName())) {
            sb.append("\n");
        }
    }

    /**
     * Prints the heading row for a payment section immediately; the Count column is five
     * characters and appears only when per-type counts are available.
     */
    private void appendPaymentHeader(boolean printCount) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        String name = "Type";
        sb.append(name);
        // Leaves room for the 5-character "Count" label when it is shown and for the 10-character
        // "    Amount" label, so the labels end at the right margin.
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - (printCount ? 5 : 0) - 10);
        sb.append(printCount ? "Count" : "");
        sb.append("    Amount");
        sb.append("\n");
        ReceiptFormatter.appendDashLine(sb, printJob.isSmallWidth());
        printJob.getPrinterWrapper().printText(sb.toString());
    }

    /**
     * Right-aligns a 10-character amount and a 5-character count; a null count prints as five
     * blanks so the amount column stays aligned with rows that do have counts.
     */
    private void appendPaymentLine(String name, Integer count, double amount) throws Epos2Exception {
        String amountStr = ReceiptFormatter.padLeft(PosHelper.formatPrice(amount), 10);
        String countStr = ReceiptFormatter.padLeft(count == null ? "" : String.valueOf(count), 5);

        StringBuilder sb = new StringBuilder();
        sb.append(name);
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - amountStr.length() - countStr.length());
        sb.append(countStr);
        sb.append(amountStr);
        sb.append("\n");

        printJob.getPrinterWrapper().printText(sb.toString());
    }

    /**
     * Prints one line per payment type, optionally adds each amount into totalMap for the net
     * section, and, when partialName is given, a closing line with partialCount and the sum of the
     * printed amounts.
     */
    private void appendPaymentSection(ReceiptPayment[] payments, Map<String, Integer> countMap, Map<String, Double> totalMap, Integer partialCount, String partialName) throws Epos2Exception {
        appendPaymentHeader(countMap != null);

        double total = 0.0;
        for (ReceiptPayment payment : payments) {
            // Complementary payments are left out of the lines, the running total and totalMap;
            // printDailySummary reports them in their own section instead.
            if (payment.type.equals(Receipt.PaymentType.COMPLEMENTARY.name())) continue;
            Integer count = countMap == null ? null : countMap.get(payment.type);
            appendPaymentLine(payment.type, count, payment.amount);
            // A null totalMap, as for void receipts, keeps the section's amounts out of the net
            // payments received.
            if (totalMap != null) {
                Double x = totalMap.get(payment.type);
                if (x == null) {
                    x = 0.0;
                }
                x += payment.amount;
                totalMap.put(payment.type, x);
            }
            total += payment.amount;
        }

        // The closing line's amount is the sum of the non-complementary lines above it, while its
        // count comes from the caller; for the net section both are null, so no closing line is
        // printed.
        if (!TextUtils.isEmpty(partialName)) {
            appendPaymentLine(partialName, partialCount, total);
        }

        printJob.getPrinterWrapper().printText("\n");
    }

    /**
     * Adds one row to the receipts table and folds the receipt's cash, card and credit amounts
     * into totals; payment types other than these three are ignored.
     */
    private void appendReceiptLine(Receipt receipt, StringBuilder sb, Map<String, Double> totals) {
        double cash = 0.0, card = 0.0, credit = 0.0;
        // originalPayments is preferred when present, so a receipt is summed by the payments it
        // was originally taken with, falling back to payments otherwise.
        ReceiptPayment[] payments = receipt.originalPayments;
        if (payments == null) {            payments = receipt.payments;        }
        if (payments != null) {
            for (ReceiptPayment payment : payments) {
                if (payment.type.equals(Receipt.PaymentType.CASH.name())) {
                    cash += payment.amount;
                } else if (payment.type.equals(Receipt.PaymentType.CARD.name())) {
                    card += payment.amount;
                } else if (payment.type.equals(Receipt.PaymentType.CREDIT.name())) {
                    credit += payment.amount;
                }
            }
        }

        String refStr = receiptLabel(receipt);
        appendAmountRow(sb, refStr, cash, card, credit);

        // All three keys are written even with zero, so after the first receipt the totals map has
        // entries for cash, card and credit.
        addToTotal(totals, Receipt.PaymentType.CASH.name(), cash);
        addToTotal(totals, Receipt.PaymentType.CARD.name(), card);
        addToTotal(totals, Receipt.PaymentType.CREDIT.name(), credit);
    }

    /**
     * Writes a label followed by three 9-character right-aligned amounts; the padding subtracts
     * AMOUNT_COLUMN_WIDTH so the amounts end at the right margin.
     */
    private void appendAmountRow(StringBuilder sb, String label, double cash, double card, double credit) {
        sb.append(label);
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - label.length() - AMOUNT_COLUMN_WIDTH);
        String cashStr = ReceiptFormatter.padLeft(PosHelper.formatAmount(cash, false), 9);
        String cardStr = ReceiptFormatter.padLeft(PosHelper.formatAmount(card, false), 9);
        String creditStr = ReceiptFormatter.padLeft(PosHelper.formatAmount(credit, false), 9);
        sb.append(cashStr);
        sb.append(cardStr);
        sb.append(creditStr);
        sb.append("\n");
    }

    /**
     * Prints reference, sequence, creation time and net amount for the first or last receipt of
     * the period, each as a label and right-aligned value.
     */
    private void appendReceiptInfo(Receipt receipt) throws Epos2Exception {
        appendLabelValue("Reference", "" + receipt.clientRef);
        long seqNum = receipt.displayRefNumber;
        // A sequence number of zero or below is shown as "N/A".
        appendLabelValue("Sequence Number", seqNum > 0 ? "" + seqNum : "N/A");
        appendLabelValue("Time", receipt.getCreatedTime());
        appendLabelValue("Net Amount", "" + receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS));
        printJob.getPrinterWrapper().printText("\n");
    }

    /**
     * Writes the receipt label on the left and its closed time on the right, formatted with
     * timestampFormat, into the shared builder rather than printing directly.
     */
    private void appendClosedReceiptLine(Receipt receipt, StringBuilder sb) {
        String refStr = receiptLabel(receipt);
        sb.append(refStr);

        String timestampStr = timestampFormat.format(new Date(receipt.closedTimestamp));
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - refStr.length() - timestampStr.length());
        sb.append(timestampStr);
        sb.append("\n");
    }

    /**
     * Heading for the tips section: steward names on the left and a 10-character "    Amount"
     * label on the right.
     */
    private void appendTipsHeader() throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        String name = "Steward";
        sb.append(name);

        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - 10);
        sb.append("    Amount");
        sb.append("\n");
        ReceiptFormatter.appendDashLine(sb, printJob.isSmallWidth());

        printJob.getPrinterWrapper().printText(sb.toString());
    }

    /**
     * Prints at once instead of appending to a builder, so any text still held in a caller's
     * StringBuilder must be flushed first or it would come out after this line.
     */
    private void appendLabelValue(String label, String value) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - label.length() - value.length());
        sb.append(value);
        sb.append("\n");
        printJob.getPrinterWrapper().printText(sb.toString());
    }

    /**
     * Returns true only when the whole report has been handed to the printer wrapper; on false
     * nothing is sent, and startPrint does not start printData.
     */
    private boolean printDailySummary(DailySummary dailySummary, Branch branch) {
        // Without a printer wrapper the method returns false before building anything and without
        // calling onPrintComplete.
        if (printJob.getPrinterWrapper() == null) {
            return false;
        }

        try {
            Shift shift = dailySummary.shift;

            // Sets size (1, 1) and alignment 1 for the header block; later sections go back to
            // size (1, 1) after the title.
            printJob.getPrinterWrapper().setTextSize(1, 1);
            printJob.getPrinterWrapper().setTextAlign(1);

            StringBuilder sb = new StringBuilder();

            sb.append("Print time: ");
            sb.append(DateFormat.getDateTimeInstance().format(new Date()));
            sb.append("\n");

            // The period date is shown only for a day summary; a shift summary shows start and end
            // times in its own section instead.
            long dayOffsetMillis = PosHelper.getDayStartOffsetMillis();
            if (shift == null) {
                long ts = dailySummary.dayStartTimestamp;
                // Only a negative day-start offset moves the shown date, by its magnitude; for
                // example an offset of minus three hours moves the timestamp three hours later,
                // while a positive offset is ignored.
                ts += (dayOffsetMillis < 0 ? Math.abs(dayOffsetMillis) : 0);
                sb.append("Date: ");
                sb.append(DateFormat.getDateInstance().format(new Date(ts)));
                sb.append("\n");
            }
            if (branch != null) {
                sb.append("Branch: ");
                sb.append(branch.name);
                sb.append("\n");
            }
            if (!TextUtils.isEmpty(dailySummary.cashier)) {
                sb.append("Cashier: ");
                sb.append(dailySummary.cashier);
                sb.append("\n");
            }
            // The header lines are flushed here, and the builder is cleared so later sections that
            // reuse it start empty.
            printJob.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            printJob.getPrinterWrapper().printText("\n");
            // The title is printed at size (2, 2) and the size is set back to (1, 1) right after
            // it.
            printJob.getPrinterWrapper().setTextSize(2, 2);

            printJob.getPrinterWrapper().printText(shift != null ? "Shift Summary" : "Day Summary");
            printJob.getPrinterWrapper().setTextSize(1, 1);
            printJob.getPrinterWrapper().printText("\n\n");

            // Only a shift summary prints the shift block, and only a shift summary later prints
            // the cash drawer section.
            if (shift != null) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Shift", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                appendLabelValue("Start", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.startTime)));
                appendLabelValue("Start By", PosHelper.toStringOrEmpty(shift.startedBy));
                appendLabelValue("End", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.endTime)));
                appendLabelValue("End By", PosHelper.toStringOrEmpty(shift.endedBy));
                // With the HH:mm:ss pattern and padding, a shift longer than a day shows its total
                // hours, for example 26:30:00.
                appendLabelValue("Duration", DurationFormatUtils.formatDuration(shift.endTime - shift.startTime, "HH:mm:ss", true));
                printJob.getPrinterWrapper().printText("\n");
            }

            printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Sales Summary", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
            printJob.getPrinterWrapper().printText("\n");
            appendLabelValue("Gross Sales", PosHelper.formatPrice(dailySummary.grossIncome));
            appendLabelValue("Service Charge", PosHelper.formatPrice(dailySummary.serviceCharge));
            appendLabelValue("Discounts", PosHelper.formatPrice(dailySummary.totalDiscounts));
            appendLabelValue("Complementary", PosHelper.formatPrice(dailySummary.complementary));
            // Tax lines appear only when positive, using the configured display name or a numbered
            // default.
            if (dailySummary.tax1 > 0) {
                appendLabelValue(TextUtils.isEmpty(dailySummary.tax1DisplayName) ? "Tax 1" : dailySummary.tax1DisplayName, PosHelper.formatPrice(dailySummary.tax1));
            }
            if (dailySummary.tax2 > 0) {
                appendLabelValue(TextUtils.isEmpty(dailySummary.tax2DisplayName) ? "Tax 2" : dailySummary.tax2DisplayName, PosHelper.formatPrice(dailySummary.tax2));
            }
            appendLabelValue("Net Sales", PosHelper.formatPrice(dailySummary.netIncome));
            printJob.getPrinterWrapper().printText("\n");

            // Running net amount per payment type, filled from pay-in/payout, sales, credit
            // settlements, room bills, deposits and refunds, and read by the net payments and cash
            // drawer sections.
            Map<String, Double> totals = new HashMap<>();

            // Counts sections that brought in payments; when it stays zero the net section is
            // replaced by a "No Payments Received" banner.
            int sectionCount = 0;

            final List<CashMovement> cashMovements = dailySummary.cashMovements;
            if (cashMovements != null && !cashMovements.isEmpty()) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Payin/Payout", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                double totalIn = 0.0, totalOut = 0.0;
                for (CashMovement movement : dailySummary.cashMovements) {
                    StringBuilder movementLine = new StringBuilder();
                    // Any movement type other than CASH_IN is labelled and summed as a payout.
                    movementLine.append(CashMovement.CashMovementType.CASH_IN.equals(movement.getType()) ? "(IN) " : "(OUT) ");
                    movementLine.append(movement.getReason());
                    appendLabelValue(movementLine.toString(), PosHelper.formatPrice(movement.getAmount()));

                    if (movement.getType() == CashMovement.CashMovementType.CASH_IN) {
                        totalIn += movement.getAmount();
                    } else {
                        totalOut += movement.getAmount();
                    }
                }

                appendLabelValue("Payin/Payout Count", String.valueOf(dailySummary.cashMovements.size()));
                appendLabelValue("Total Payin", PosHelper.formatPrice(totalIn));
                appendLabelValue("Total Payout", PosHelper.formatPrice(totalOut));

                double net = totalIn - totalOut;
                appendLabelValue("Net Inflow", PosHelper.formatPrice(net));
                // The net inflow is treated as cash, so for example 50 paid in and 20 paid out
                // adds 30 to the cash total.
                addToTotal(totals, Receipt.PaymentType.CASH.name(), net);
                printJob.getPrinterWrapper().printText("\n");

                sectionCount++;
            }

            ReceiptPayment[] payments = dailySummary.salePayments;
            if (payments != null && payments.length > 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Sales", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                // The closing line's count subtracts complementary receipts from the receipt
                // count, since their payments are skipped in the lines above.
                appendPaymentSection(dailySummary.salePayments, dailySummary.salePaymentTypeCounts, totals, dailySummary.receiptCount - dailySummary.complementaryReceiptCount, "Total");

                // Counts complementary payment entries, not receipts, and reports them under
                // "Receipt Count" in their own section.
                int complementaryCount = 0;
                double complementaryTotal = 0.0;
                for (ReceiptPayment payment : dailySummary.salePayments) {
                    if (payment.type.equals(Receipt.PaymentType.COMPLEMENTARY.name())) {
                        complementaryCount++;
                        complementaryTotal += payment.amount;
                    }
                }

                if (complementaryCount > 0) {
                    printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Complementary", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                    printJob.getPrinterWrapper().printText("\n");
                    appendLabelValue("Receipt Count", String.valueOf(complementaryCount));
                    appendLabelValue("Total", PosHelper.formatPrice(complementaryTotal));
                    printJob.getPrinterWrapper().printText("\n");
                }

                // When every sale payment is complementary, the sales section does not count as
                // payments received.
                if (complementaryCount != dailySummary.salePayments.length) {
                    sectionCount++;
                }
            }

            ReceiptPayment[] csPayments = dailySummary.creditSettlePayments;
            if (csPayments != null && csPayments.length > 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Credit Settlements", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                // Credit settlement amounts also flow into totals, by payment type.
                appendPaymentSection(dailySummary.creditSettlePayments, dailySummary.creditSettlePaymentTypeCounts, totals, dailySummary.creditSettlementCount, "Total");
                sectionCount++;
            }

            payments = dailySummary.roomClosePayments;
            if (payments != null && payments.length > 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Room Bills", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                appendPaymentSection(dailySummary.roomClosePayments, dailySummary.roomClosePaymentTypeCounts, totals, dailySummary.roomReceiptCount, "Total");
                sectionCount++;
            }

            final List<Deposit> deposits = dailySummary.deposits;
            if (deposits != null && !deposits.isEmpty()) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Deposits", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                double cash = 0.0, card = 0.0;

                for (Deposit detail : dailySummary.deposits) {
                    // Card deposits include the card excess percentage; for example an amount of
                    // 100 with an excess of 3 counts as 103, while all other payment types count
                    // as cash at face value.
                    if (detail.paymentType == Receipt.PaymentType.CARD) {
                        card += detail.amount * (1 + detail.creditCardExcess / 100.0);
                    } else {
                        cash += detail.amount;
                    }
                }

                appendLabelValue("Deposit Count", String.valueOf(dailySummary.deposits.size()));
                appendLabelValue(Receipt.PaymentType.CASH.name(), PosHelper.formatPrice(cash));
                appendLabelValue(Receipt.PaymentType.CARD.name(), PosHelper.formatPrice(card));
                // Deposits add to the card and cash totals, so they reach both the net section and
                // the expected drawer cash.
                addToTotal(totals, Receipt.PaymentType.CARD.name(), card);
                addToTotal(totals, Receipt.PaymentType.CASH.name(), cash);
                printJob.getPrinterWrapper().printText("\n");

                sectionCount++;
            }

            final List<Deposit> depositRefunds = dailySummary.depositRefunds;
            if (depositRefunds != null && !depositRefunds.isEmpty()) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Deposit Refunds", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                double cash = 0.0;

                for (Deposit detail : dailySummary.depositRefunds) {
                    cash += detail.amount;
                }

                appendLabelValue("Deposit Refund Count", String.valueOf(dailySummary.depositRefunds.size()));
                appendLabelValue(Receipt.PaymentType.CASH.name(), PosHelper.formatPrice(cash));
                // Deposit refunds are all treated as cash paid out, so their sum is subtracted
                // from the cash total.
                addToTotal(totals, Receipt.PaymentType.CASH.name(), 0 - cash);
                printJob.getPrinterWrapper().printText("\n");

                sectionCount++;
            }

            // Refunds are printed and subtracted from cash when there is either an amount or a
            // count.
            if (dailySummary.refunds > 0 || dailySummary.refundCount > 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Refunds", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                appendLabelValue("Refund Count", String.valueOf(dailySummary.refundCount));
                appendLabelValue(Receipt.PaymentType.CASH.name(), PosHelper.formatPrice(dailySummary.refunds));

                // Refunds are taken only from cash; a missing cash entry starts from zero, so
                // refunds alone leave a negative cash total.
                Double currentCashTotal = totals.get(Receipt.PaymentType.CASH.name());
                if (currentCashTotal == null) {                    currentCashTotal = 0.0;                }

                currentCashTotal -= dailySummary.refunds;
                totals.put(Receipt.PaymentType.CASH.name(), currentCashTotal);

                printJob.getPrinterWrapper().printText("\n");

                sectionCount++;
            }

            // Tips are listed per steward when enabled but are not added to totals, so they affect
            // neither the net section nor the drawer.
            if (PosHelper.isTipsEnabled()) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Tips", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");

                if (dailySummary.stewardTips.isEmpty()) {                    printJob.getPrinterWrapper().printText("No tips received\n");                }
                else {
                    appendTipsHeader();
                    double total = 0.0;
                    for (Map.Entry<String, Double> e : dailySummary.stewardTips.entrySet()) {
                        appendLabelValue(e.getKey(), PosHelper.formatPrice(e.getValue()));
                        total += e.getValue();
                    }
                    appendLabelValue("Total", PosHelper.formatPrice(total));
                    printJob.getPrinterWrapper().printText("\n");
                }
            }

            // This section has to come after every section that writes to totals, because it
            // prints the map as it stands at this point.
            if (sectionCount == 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center(" No Payments Received ", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())) + "\n\n");
            } else {
                // Converts the totals map into payment records so appendPaymentSection can print
                // them; line order follows HashMap iteration, so it is not fixed.
                payments = new ReceiptPayment[totals.size()];
                int i = 0;
                for (Map.Entry<String, Double> e : totals.entrySet()) {
                    ReceiptPayment payment = new ReceiptPayment();
                    payment.type = e.getKey();
                    payment.amount = e.getValue();
                    payments[i++] = payment;
                }

                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Total Payments Received (Net)", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                // Null count map, total map and closing name mean no Count column, no further
                // accumulation and no closing line.
                appendPaymentSection(payments, null, null, null, null);
            }

            payments = dailySummary.voidReceiptPayments;
            if (payments != null && payments.length > 0) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Void Receipts", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                // Void receipts are listed with their counts but kept out of totals, so they do
                // not change net payments or expected cash.
                appendPaymentSection(dailySummary.voidReceiptPayments, dailySummary.voidReceiptPaymentTypeCounts, null, dailySummary.voidReceiptCount, "Total");
            }

            if (shift != null) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Cash Drawer", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");

                Double currentCashTotal = totals.get(Receipt.PaymentType.CASH.name());
                if (currentCashTotal == null) {                    currentCashTotal = 0.0;                }

                // Expected cash is the shift's starting cash plus the net cash collected; for
                // example starting 100 with net cash 250 gives 350.
                double expectedCash = shift.startingCash + currentCashTotal;
                double actualCash = shift.endingCash;

                appendLabelValue("Starting Cash", PosHelper.formatPrice(shift.startingCash));
                appendLabelValue("Net Cash Inflow", PosHelper.formatPrice(currentCashTotal));
                appendLabelValue("Expected Ending Cash", PosHelper.formatPrice(expectedCash));
                appendLabelValue("Actual Ending Cash", PosHelper.formatPrice(actualCash));

                // Positive means more cash in the drawer than expected; for example actual 340
                // against expected 350 gives -10.
                double difference = actualCash - expectedCash;
                // When PosHelper.doublesEqual treats the difference as zero, it is replaced by
                // exactly 0.0 before formatting.
                if (PosHelper.doublesEqual(difference, 0.0)) {                    difference = 0.0;                }
                appendLabelValue("Difference", PosHelper.formatPrice(difference));
                printJob.getPrinterWrapper().printText("\n");
            }

            printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Audit", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
            printJob.getPrinterWrapper().printText("\n");
            appendLabelValue("Pre Receipt Print Count", String.valueOf(dailySummary.preBillPrintCount));
            appendLabelValue("Receipt Re-print Count", String.valueOf(dailySummary.receiptRePrintCount));
            appendLabelValue("Void Receipt Count", String.valueOf(dailySummary.voidReceiptCount));
            appendLabelValue("Total Void Item Count", String.valueOf(dailySummary.voidItemCount));
            printJob.getPrinterWrapper().printText("\n");

            // First and last receipts print only when the summary provides them.
            if (dailySummary.firstReceipt != null) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("First Receipt", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                appendReceiptInfo(dailySummary.firstReceipt);
            }

            if (dailySummary.lastReceipt != null) {
                printJob.getPrinterWrapper().printText(ReceiptFormatter.center("Last Receipt", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                printJob.getPrinterWrapper().printText("\n");
                appendReceiptInfo(dailySummary.lastReceipt);
            }

            if (dailySummary.receipts != null && dailySummary.receipts.length > 0) {
                // The receipts table is built in the shared builder and printed in one call once
                // its total row is added.
                if (PosHelper.includeIndividualReceiptsInSummary()) {
                    sb.setLength(0);
                    sb.append(ReceiptFormatter.center("Receipts", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                    sb.append("\n");

                    String name = "Receipt";
                    sb.append(name);
                    ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - AMOUNT_COLUMN_WIDTH);
                    sb.append("     Cash");
                    sb.append("     Card");
                    sb.append("   Credit");
                    sb.append("\n");
                    ReceiptFormatter.appendSeparator(sb, '.', printJob.isSmallWidth());

                    // totals is replaced here with a fresh map for the receipts table; the net and
                    // cash drawer sections have already used the earlier map, so they must stay
                    // above this point.
                    totals = new HashMap<>();
                    List<Receipt> complementary = new ArrayList<>();
                    for (Receipt receipt : dailySummary.receipts) {
                        // Complementary receipts are left out of the cash, card and credit table
                        // and listed separately with their net amount.
                        if (!receipt.isComplementary) {
                            appendReceiptLine(receipt, sb, totals);
                        } else {
                            complementary.add(receipt);
                        }
                    }

                    // A type that no receipt contributed to is shown as 0.0 in the total row.
                    Double cash = totals.get(Receipt.PaymentType.CASH.name());
                    Double card = totals.get(Receipt.PaymentType.CARD.name());
                    Double credit = totals.get(Receipt.PaymentType.CREDIT.name());
                    appendAmountRow(sb, "Total", cash == null ? 0.0 : cash, card == null ? 0.0 : card, credit == null ? 0.0 : credit);

                    printJob.getPrinterWrapper().printText(sb.toString());
                    sb.setLength(0);
                    printJob.getPrinterWrapper().printText("\n");

                    // The complementary header is flushed before appendLabelValue prints the rows
                    // directly, keeping them in order.
                    if (!complementary.isEmpty()) {
                        sb.setLength(0);
                        sb.append(ReceiptFormatter.center("Complementary Receipts", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                        sb.append("\n");
                        sb.append(name);
                        ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - 10);
                        sb.append("     Total");
                        sb.append("\n");
                        ReceiptFormatter.appendSeparator(sb, '.', printJob.isSmallWidth());
                        printJob.getPrinterWrapper().printText(sb.toString());
                        sb.setLength(0);

                        double total = 0.0;
                        for (Receipt receipt : complementary) {
                            double amount = receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);
                            total += amount;
                            appendLabelValue(receiptLabel(receipt), PosHelper.formatPrice(amount));
                        }

                        appendLabelValue("Total", PosHelper.formatPrice(total));
                        printJob.getPrinterWrapper().printText("\n");
                    }
                }

                if (PosHelper.includeItemSalesInSummary()) {
                    // The builder is expected to be empty here, because each earlier use flushes
                    // and clears it.
                    sb.append(ReceiptFormatter.center("Item Summary", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                    sb.append("\n");

                    String name = "Item";
                    sb.append(name);
                    ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - NAME_COLUMN_WIDTH);
                    sb.append("     Qty");
                    sb.append("     Total");
                    sb.append("\n");
                    ReceiptFormatter.appendSeparator(sb, '.', printJob.isSmallWidth());

                    // Both maps are keyed by printed name, so equal names from different receipts
                    // merge into one line.
                    Map<String, ReceiptItem> items = new HashMap<>();
                    Map<String, ReceiptItem> additions = new HashMap<>();
                    for (Receipt receipt : dailySummary.receipts) {
                        ReceiptItem[] list = receipt.items;
                        if (list == null) continue;

                        for (ReceiptItem receiptItem : list) {
                            // The display name is used when present, otherwise the item name.
                            String displayName = receiptItem.itemDisplayName == null ? receiptItem.itemName : receiptItem.itemDisplayName;
                            ReceiptItem item = items.get(displayName);
                            if (item == null) {
                                // The first occurrence is copied with quantity and price reset;
                                // itemPrice then holds the summed gross amount, not a unit price.
                                item = new ReceiptItem(receiptItem);
                                item.quantity = 0;
                                item.itemPrice = 0.0;
                                items.put(displayName, item);
                            }

                            item.quantity += receiptItem.quantity;
                            item.itemPrice += receiptItem.getGrossAmount();

                            LinkedHashMap<String, Double> itemAdditions = receiptItem.additions;
                            if (itemAdditions != null) {
                                for (Map.Entry<String, Double> e : itemAdditions.entrySet()) {
                                    String addition = e.getKey();
                                    ReceiptItem summary = additions.get(addition);
                                    if (summary == null) {
                                        summary = new ReceiptItem();
                                        summary.itemDisplayName = addition;
                                        summary.quantity = 0;
                                        summary.itemPrice = 0.0;
                                        additions.put(addition, summary);
                                    }

                                    // An addition without a recorded quantity counts as 1, and its
                                    // amount from the additions map is added to the total.
                                    Double quantity = receiptItem.additionQuantities.get(addition);
                                    summary.quantity += (quantity == null ? 1 : quantity);
                                    summary.itemPrice += e.getValue();
                                }
                            }
                        }
                    }

                    List<Map.Entry<String, ReceiptItem>> entryList = new ArrayList<>(items.entrySet());
                    // A failing comparison is logged and the list is printed in whatever order it
                    // is in, so the summary still prints.
                    try {
                        Collections.sort(entryList, (e1, e2) -> compareByLocation(e1, e2));
                    } catch (Exception e) {
                        log.warn("Failed to sort item details. {}", e.getLocalizedMessage(), e);
                    }

                    List<Map.Entry<String, ReceiptItem>> additionsList = new ArrayList<>(additions.entrySet());
                    try {
                        Collections.sort(additionsList, (e1, e2) -> compareByKey(e1, e2));
                    } catch (Exception e) {
                        log.warn("Failed to sort addition details. {}", e.getLocalizedMessage(), e);
                    }

                    // Items print grouped by collect location and then by name, as ordered by
                    // compareByLocation.
                    for (Map.Entry<String, ReceiptItem> e : entryList) {
                        appendItemLine(sb, e.getKey(), e.getValue().quantity, e.getValue().itemPrice);
                    }

                    printJob.getPrinterWrapper().printText(sb.toString());
                    sb.setLength(0);
                    printJob.getPrinterWrapper().printText("\n");

                    // The addition summary is printed whenever the item summary is, even when no
                    // item has additions, in which case only its header appears.
                    sb.append(ReceiptFormatter.center("Addition Summary", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                    sb.append("\n");

                    name = "Addition";
                    sb.append(name);
                    ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - NAME_COLUMN_WIDTH);
                    sb.append("     Qty");
                    sb.append("     Total");
                    sb.append("\n");
                    ReceiptFormatter.appendSeparator(sb, '.', printJob.isSmallWidth());

                    for (Map.Entry<String, ReceiptItem> e : additionsList) {
                        appendItemLine(sb, e.getKey(), e.getValue().quantity, e.getValue().itemPrice);
                    }

                    printJob.getPrinterWrapper().printText(sb.toString());
                    sb.setLength(0);
                    printJob.getPrinterWrapper().printText("\n");
                }
            }

            // Printed only when the summary has synced old receipts and the setting allows it, one
            // line per receipt with its closed time.
            Receipt[] receipts = dailySummary.syncedOldReceipts;
            if (receipts != null && receipts.length > 0 && PosHelper.includeSyncedOldReceipts()) {
                sb.setLength(0);
                sb.append(ReceiptFormatter.center("Synced Old Receipts", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
                sb.append("\n");

                String name = "Receipt";
                sb.append(name);
                String timeStr = "Closed time";
                ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - name.length() - timeStr.length());
                sb.append(timeStr);
                sb.append("\n");
                ReceiptFormatter.appendSeparator(sb, '.', printJob.isSmallWidth());

                for (Receipt receipt : receipts) {
                    appendClosedReceiptLine(receipt, sb);
                }

                printJob.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);
                printJob.getPrinterWrapper().printText("\n");
            }

            printJob.getPrinterWrapper().printText(ReceiptFormatter.center("End", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
            printJob.getPrinterWrapper().printText("\n");

            // Cutting the paper ends the report; returning true lets startPrint start sending the
            // data.
            printJob.getPrinterWrapper().cutPaper(1);
            return true;
        } catch (Exception e) {
            log.warn("Exception occurred when printing receipt. " + e.getLocalizedMessage(), e);
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
        }

        return false;
    }

    /**
     * Called by the PrinterController after the data has been sent.
     */
    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    /**
     * Called by the PrinterController when sending fails; its message is forwarded unchanged.
     */
    @Override
    public void onFailure(String errorMessage) {
        onPrintComplete(false, errorMessage);
    }

    /**
     * The model has to be a DailySummary; any other type fails the cast with a ClassCastException.
     */
    @Override
    protected void performPrint(Object model, boolean secondCopy, boolean customerCopy) {
        startPrint((DailySummary) model, secondCopy, customerCopy);
    }

    protected void startPrint(DailySummary summary, boolean secondCopy, boolean customerCopy) {
        // When the printer can't be initialized, nothing is built or sent; initializePrinter
        // has reported the failure.
        if (printJob.initializePrinter()) {
            // The branch comes from the application, and the summary is built into the printer
            // wrapper before anything is sent.
            boolean printSuccess = printDailySummary(summary, ApplicationEx.getBranch());
            if (printSuccess) {
                // Sending runs on a new thread so the caller is not blocked; its outcome arrives
                // later through onSuccess or onFailure.
                new Thread(printJob::printData).start();
            }
        }
    }
}
