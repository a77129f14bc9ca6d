/*
 * Prints a deposit receipt by laying out text through a PrinterController and reporting the
 * outcome through onPrintComplete. performPrint hands the deposit to printDepositReceipt, which
 * initialises the printer, builds the receipt with printDeposit, optionally builds a second slip
 * marked as a true copy, and then asks the controller to send the buffered data. The controller
 * reports back through onSuccess and onFailure, and both lead to onPrintComplete. A layout
 * exception reports failure directly from printDeposit.
 */
package printing;

import android.content.Context;

import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Deposit;
import com.alrirel.pos.data.Printer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepositReceiptPrinter extends CreditSettlementPrinter implements PrinterController.PrintCallback {

    private static final Logger log = LoggerFactory.getLogger(DepositReceiptPrinter.class);

    /**
     * Owns the printer connection and print buffer, and holds this object as its callback, so
     * completion reaches onSuccess or onFailure.
     */
    private final PrinterController printerHelper;

    public DepositReceiptPrinter(Context context, Printer printer) {
        super(context);
        this.printerHelper = new PrinterController(printer, context, this);
    }

    /**
     * Writes one complete receipt into the controller's buffer and ends it with a paper cut, so
     * two calls give two separate slips in one send. Returns false without reporting when no
     * printer wrapper exists. On any exception it reports failure through onPrintComplete and
     * returns false.
     */
    private boolean printDeposit(Deposit deposit, boolean trueCopy) {
        if (printerHelper.getPrinterWrapper() == null) {
            return false;
        }

        try {
            printerHelper.getPrinterWrapper().setTextSize(1, 1);
            printerHelper.getPrinterWrapper().setTextAlign(1);

            if (trueCopy) {
                ReceiptSections.printTrueCopy(printerHelper);
            }

            ReceiptSections.printHeader(printerHelper);

            StringBuilder sb = new StringBuilder();

            sb.append(deposit.getCreatedTime()).append("\n");
            sb.append("Customer: ").append(deposit.customer).append("\n");
            sb.append("Cashier: ").append(deposit.cashier).append("\n");

            printerHelper.getPrinterWrapper().printText(sb.toString());

            sb.setLength(0);

            printerHelper.getPrinterWrapper().printText("\n");

            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            printerHelper.getPrinterWrapper().printText("Deposit");
            printerHelper.getPrinterWrapper().setTextSize(1, 1);
            printerHelper.getPrinterWrapper().printText("\n");

            ReceiptFormatter.appendDashLine(sb, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());

            sb.setLength(0);

            boolean roundPrices = PosHelper.isRoundPrices();
            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            ReceiptFormatter.appendAmountLine(sb, "Amount", deposit.amount, 2, roundPrices, true);

            printerHelper.getPrinterWrapper().printText(sb.toString());
            printerHelper.getPrinterWrapper().setTextSize(1, 1);
            printerHelper.getPrinterWrapper().printText("\n");

            sb.setLength(0);

            if (deposit.paymentType != null) {
                // Adds the card surcharge percentage to the amount: 100 with creditCardExcess 2.5
                // gives 100 × 1.025 = 102.5. When paymentType is null nothing is appended, and the
                // print below sends an empty string.
                double payment = deposit.amount * (deposit.creditCardExcess / 100.0 + 1.0);

                ReceiptFormatter.appendLine(sb, deposit.paymentType.name(), payment, 1, roundPrices);
            }

            printerHelper.getPrinterWrapper().printText(sb.toString());

            sb.setLength(0);

            ReceiptFormatter.appendDashLine(sb, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());

            sb.setLength(0);

            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            printerHelper.getPrinterWrapper().printText("Thank You\n");
            printerHelper.getPrinterWrapper().setTextSize(1, 1);

            ReceiptFormatter.appendDashLine(sb, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());

            sb.setLength(0);

            printerHelper.getPrinterWrapper().printText(deposit.refNumber + "\n");

            ReceiptSections.printFooter(printerHelper);

            printerHelper.getPrinterWrapper().cutPaper(1);

            return true;
        } catch (Exception exc) {
            log.warn("Exception occurred when printing receipt. " + exc.getLocalizedMessage(), exc);

            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));

            return false;
        }
    }

    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    @Override
    public void onFailure(String status) {
        onPrintComplete(false, status);
    }

    @Override
    protected void performPrint(Object data, boolean trueCopy, boolean isDuplication) {
        printDepositReceipt((Deposit) data, trueCopy, isDuplication);
    }

    /**
     * The first pass always prints the plain receipt, and trueCopy adds a second pass marked as a
     * true copy. If either pass fails the method returns before printData is called, so nothing is
     * sent.
     */
    protected void printDepositReceipt(Deposit deposit, boolean trueCopy, boolean isDuplication) {
        if (printerHelper.initializePrinter() && printDeposit(deposit, false)) {

            if (trueCopy) {
                if (!printDeposit(deposit, true)) {
                    return;
                }
            }

            printerHelper.printData();
        }
    }
}
