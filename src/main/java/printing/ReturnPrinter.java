/*
 * Prints a goods-return slip made of the header, issue time and user, an item table with fixed
 * columns, a double-size net total, the client reference and a barcode of the return code, and
 * ends with a paper cut. printReturn initializes the printer and builds the original through
 * buildReturnReceipt, then a true copy when asked. It calls printData only when every build
 * succeeded. Controller results come back through the PrintCallback methods to onPrintComplete.
 */
package printing;

import android.content.Context;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.ReturnItem;

import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnPrinter extends CreditSettlementPrinter implements PrinterController.PrintCallback {
    private static final Logger LOG = LoggerFactory.getLogger(ReturnPrinter.class);

    /**
     * Created once per instance with this as its callback, and used for every return print.
     */
    private final PrinterController printJob;

    public ReturnPrinter(Context context, Printer printer) {
        super(context);

        printJob = new PrinterController(printer, context, this);
    }

    /**
     * When rounding is on, the net amount is rounded to a whole number before formatting; the item
     * price, when enabled, is added to the name and can push it onto the second line.
     */
    private void appendReturnItem(StringBuilder sb, ReturnItem i, boolean roundAmounts)
    {

        String qStr;
        String amtStr;

        String itemName = i.itemDisplayName;
        double amount = i.getNetAmount();

        if(roundAmounts)
            amount = Math.round(amount);

        // Quantity is right-aligned in 5 chars plus a space and the amount in 8; getItemNameWidth
        // subtracts these same 14 chars from the line width.
        qStr = ReceiptFormatter.padLeft(PosHelper.formatDecimal(i.quantity), 5) + " ";
        amtStr = ReceiptFormatter.padLeft(PosHelper.formatAmount(amount, roundAmounts),8);

        if (PosHelper.includeItemPriceInReceipt())
            itemName += " (" + PosHelper.formatPrice(i.itemPrice) + ")";

        String firstLine = itemName.substring(0,Integer.min(itemName.length(), getItemNameWidth(printJob.isSmallWidth())));

        sb.append(ReceiptFormatter.padRight(firstLine,getItemNameWidth(printJob.isSmallWidth())));
        sb.append(qStr);
        sb.append(amtStr);
        sb.append("\n");

        // The rest of a long name goes untrimmed onto one extra line.
        if(!firstLine.equals(itemName)){
            sb.append(ReceiptFormatter.padRight(itemName.substring(firstLine.length()), ReceiptFormatter.lineWidth(printJob.isSmallWidth())));
            sb.append("\n");
        }
    }

    /**
     * Process the received return object for printing
     * @param r - The return object with all return data
     **/
    private boolean buildReturnReceipt(Return r, boolean isTrueCopy)
    {
        // Without a printer wrapper this returns false, so printReturn stops before printData.
        if (printJob.getPrinterWrapper() == null) {
            return false;
        }

        try {
            printJob.getPrinterWrapper().setTextSize(1, 1);
            printJob.getPrinterWrapper().setTextAlign(1);

            if (isTrueCopy) {
                ReceiptSections.printTrueCopy(printJob);
            }

            ReceiptSections.printHeader(printJob);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(r.getClientCreatedTimeString());
            stringBuilder.append("\n");

            stringBuilder.append("Issued by: ");
            stringBuilder.append(r.user);
            stringBuilder.append("\n");

            String receiptStr = stringBuilder.toString();
            printJob.getPrinterWrapper().printText(receiptStr);
            stringBuilder.setLength(0);
            printJob.getPrinterWrapper().printText("\n");

            printJob.getPrinterWrapper().setTextSize(2, 2);
            printJob.getPrinterWrapper().printText("Goods Return");
            printJob.getPrinterWrapper().setTextSize(1, 1);
            printJob.getPrinterWrapper().printText("\n");

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            stringBuilder.append("Item");
            // Subtracts 4 for "Item", 6 for "   Qty" and 8 for "   Total", which match the row
            // columns from appendReturnItem.
            ReceiptFormatter.appendSpaces(stringBuilder, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - 4 - 6 - 8);
            stringBuilder.append("   Qty");
            stringBuilder.append("   Total");
            stringBuilder.append("\n");
            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());

            boolean roundAmounts = PosHelper.isRoundPrices();

            for(ReturnItem i : r.items){
                appendReturnItem(stringBuilder, i, roundAmounts);
            }

            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            printJob.getPrinterWrapper().setTextSize(2, 2);

            double amount = r.getNetAmount();
            ReceiptFormatter.appendAmountLine(stringBuilder, "TOTAL ", amount, 2, printJob.isSmallWidth(), true);

            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            printJob.getPrinterWrapper().setTextSize(1, 1);
            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            printJob.getPrinterWrapper().printText(r.clientRef + "\n");

            // Prints the return's code as a barcode below the reference.
            printJob.getPrinterWrapper().printBarcode(r.code, 6, 2, 0, 2, 100);

            printJob.getPrinterWrapper().cutPaper(1);
        } catch (Exception e) {
            LOG.warn("Exception occurred when printing receipt. " + e.getLocalizedMessage(), e);
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
            return false;
        }

        return true;
    }

    private static int getItemNameWidth(boolean smallWidth) {
        return ReceiptFormatter.lineWidth(smallWidth) - 6 - 8;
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
    protected void performPrint(Object data, boolean isTrueCopy, boolean isUnPaidReceipt) {
        printReturn((Return) data, isTrueCopy, isUnPaidReceipt);
    }

    protected void printReturn(Return data, boolean isTrueCopy, boolean isUnPaidReceipt) {
        if (printJob.initializePrinter()) {
            // The original is always built first, and the copy is built only after it succeeds and
            // when isTrueCopy is set; any failure returns before printData.
            if (!buildReturnReceipt(data, false) ||
                    (isTrueCopy && !buildReturnReceipt(data, true)))
            {
                return;
            }

            printJob.printData();
        }
    }


}
