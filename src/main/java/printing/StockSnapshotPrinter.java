/*
 * Prints a stock snapshot list: a header with print time, branch and user, then one row per item
 * with its quantity right-aligned, and an "End" rule before the cut. It initializes a per-instance
 * PrinterController, builds the whole job through its PrinterWrapper, and calls printData only if
 * the build succeeded. onSuccess and onFailure, handed to the controller as its callback, forward
 * to onPrintComplete.
 */
package printing;

import android.content.Context;

import app.printing.CreditSettlementPrinter;
import app.printing.ReceiptFormatter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.StockSnapshot;
import com.alrirel.pos.data.StockSnapshotCollection;

import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StockSnapshotPrinter extends CreditSettlementPrinter implements PrinterController.PrintCallback {
    private static final Logger LOG = LoggerFactory.getLogger(StockSnapshotPrinter.class);
    private final PrinterController session;

    public StockSnapshotPrinter(Context context, Printer printer) {
        super(context);
        session = new PrinterController(printer, context, this);
    }

    @Override
    protected void performPrint(Object data, boolean forceDispose, boolean unpaid) {
        // data must be a StockSnapshotCollection; forceDispose and unpaid are passed on but not
        // used.
        printStockSnapshot((StockSnapshotCollection) data, forceDispose, unpaid);
    }

    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    @Override
    public void onFailure(String error) {
        onPrintComplete(false, error);
    }

    protected void printStockSnapshot(StockSnapshotCollection stockSnapshotCollection, boolean forceDispose, boolean unpaid) {
        // Short-circuit: nothing is built when initialization fails, and nothing is sent when the
        // build fails.
        if(session.initializePrinter() && buildStockReceipt(stockSnapshotCollection)) {
            session.printData();
        }
    }

    private boolean buildStockReceipt(StockSnapshotCollection stockSnapshotCollection) {
        // Returns false without calling onPrintComplete when there is no wrapper.
        if (session.getPrinterWrapper() == null) {
            return false;
        }

        try {
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().setTextAlign(1);

            StringBuilder sb = new StringBuilder();

            // Print time uses the default locale's date and time format at the moment of building.
            sb.append("Print time: ").append(DateFormat.getDateTimeInstance().format(new Date())).append("\n");
            Branch branch = ApplicationEx.getBranch();
            if(branch != null) {
                sb.append("Branch: ").append(branch.name).append("\n");
            }
            // Printed whether or not a branch is set.
            sb.append("Printed By: ").append(ApplicationEx.getUserName()).append("\n");

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            session.getPrinterWrapper().printText("\n");
            session.getPrinterWrapper().setTextSize(2, 2);
            session.getPrinterWrapper().printText("Stock Snapshot");
            session.getPrinterWrapper().setTextSize(1, 1);
            session.getPrinterWrapper().printText("\n\n");

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());

            String colHeader1 = "Item";
            String colHeader2 = "   Qty";
            sb.append(colHeader1);
            ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(session.isSmallWidth()) - colHeader1.length() -
                    colHeader2.length());
            sb.append(colHeader2);
            sb.append("\n");

            ReceiptFormatter.appendDashLine(sb, session.isSmallWidth());

            // First pass finds the widest formatted quantity so every row shares one quantity
            // column; an empty list leaves it at 0 and writes no rows.
            int maxAmountWidth = 0;
            for(StockSnapshot ss : stockSnapshotCollection.stockSnapshots) {
                String qty = PosHelper.formatDecimal(ss.quantity);
                if(qty.length() > maxAmountWidth) {
                    maxAmountWidth = qty.length();
                }
            }

            for(StockSnapshot ss : stockSnapshotCollection.stockSnapshots) {
                appendItemLine(sb, ss, maxAmountWidth);
            }

            session.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            String end = "End";
            // "End" centred in a line of dashes as wide as the printable line.
            session.getPrinterWrapper().printText(ReceiptFormatter.center(end, '-', ReceiptFormatter.lineWidth(session.isSmallWidth())));
            session.getPrinterWrapper().printText("\n");

            session.getPrinterWrapper().cutPaper(1);

            return true;
        } catch (Exception e) {
            LOG.warn("Exception occurred when printing receipt. " + e.getLocalizedMessage(), e);
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
            return false;
        }
    }

    private void appendItemLine(StringBuilder sb, StockSnapshot stockSnapshot, int maxQtyLength) {
        // The quantity column is at least two characters plus one for the gap before it: a widest
        // quantity of "12.5" gives 5, one of "3" gives 3.
        maxQtyLength = Math.max(maxQtyLength, 2);
        maxQtyLength++;

        String item = stockSnapshot.itemDisplayName;
        String qtyString = PosHelper.formatDecimal(stockSnapshot.quantity);

        int len = availableWidth(session.isSmallWidth(), maxQtyLength);

        // Names longer than the name column are cut at its width, and the quantity follows on the
        // same row.
        String temp = item.substring(0, Math.min(item.length(), len));

        sb.append(ReceiptFormatter.padRight(temp, len));
        sb.append(ReceiptFormatter.padLeft(qtyString, maxQtyLength));
        sb.append("\n");

        // Names that do not fit continue on their own line
        if(!temp.equals(item)) {
            int offset = temp.length();
            // The rest of the name is trimmed and written alone, padded to the full line width; at
            // most one continuation line is added.
            temp = item.substring(offset).trim();
            sb.append(ReceiptFormatter.padRight(temp, ReceiptFormatter.lineWidth(session.isSmallWidth())));
            sb.append("\n");
        }
    }

    /**
     * Width left for the item name once the quantity column is taken.
     */
    private static int availableWidth(boolean narrow, int maxQtyLength) {
        return ReceiptFormatter.lineWidth(narrow) - maxQtyLength;
    }
}
