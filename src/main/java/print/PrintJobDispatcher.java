/*
 * Base for printer drivers that run a single job. printOrder or printCommand checks the running
 * flag, stores the job and callback, and calls the subclass hook startOrderPrint or
 * startCommandPrint; the subclass later calls onPrintComplete, which writes an audit record on
 * success, marks the job complete with its error, and passes the job to the stored callback.
 */
package print;

import android.content.Context;
import android.text.TextUtils;

import app.callback.BackendApi;
import app.printing.ReceiptFormatter;

import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrintJobDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(PrintJobDispatcher.class);

    /**
     * Set by printOrder and printCommand; either of them throws IllegalStateException while it is
     * true.
     */
    private boolean running = false;
    protected PrintJob job;
    private BackendApi.SingleCallback callback;

    /**
     * Filled by subclasses; OrderPrintJob exposes it to KotPrinter after printing.
     */
    protected Map printInfo = new HashMap();
    protected Context context;
    protected Map extraInfo = new HashMap();

    private Printer printer;

    public PrintJobDispatcher(Context context, Printer printer) {
        this.context = context;
        this.printer = printer;
    }

    /**
     * Characters left for the item name: the formatter's line width, halved for double-width text,
     * minus 6. For instance a line width of 48 gives 42, or 18 at double width.
     */
    protected static int computeNameColumnWidth(boolean smallWidth, boolean doubleWidth) {
        return (ReceiptFormatter.lineWidth(smallWidth) / (doubleWidth ? 2 : 1)) - 6;
    }

    protected Printer getPrinter() {
        return printer;
    }

    /**
     * Only valid after printOrder or printCommand has set job and callback. A failed print gets no
     * audit record and keeps its errorMessage; a success clears it to null.
     */
    protected void onPrintComplete(boolean successful, String errorMessage) {
        logger.info("Kitchen print complete. successful: {}, error message: {}", successful, errorMessage);
        if (successful)
            if (job instanceof KitchenCommandJob) {
                BackendApi.getInstance().addAuditRecord("kitchen_command_print", "Kitchen command printed. Receipt: " + job.getReceipt().clientRef + ", location: " + job.getCollectLocation());
            } else {
                BackendApi.getInstance().addAuditRecord("kot_bot_print", "KOT/BOT printed. Receipt: " + job.getReceipt().clientRef + ", location: " + job.getCollectLocation());
            }
        job.setComplete(true);
        job.setErrorMessage(successful ? null : errorMessage);
        callback.accept(job);
    }

    protected abstract void startCommandPrint(Receipt receipt, String command, boolean printToKitchen);

    protected abstract void startOrderPrint(boolean printTrueCopy);

    public void printCommand(KitchenCommandJob job, BackendApi.SingleCallback callback) {
        if (running) {
            logger.warn("printCommand - A print job is already in progress");
            throw new IllegalStateException("A print job is already in progress");
        }

        // Checked before any state changes, so an empty command leaves the dispatcher idle.
        if (TextUtils.isEmpty(job.getCommand())) {
            logger.warn("printKitchenCommand is empty");
            throw new IllegalArgumentException("printKitchenCommand is empty");
        }

        logger.info("Printing command. command: {}, receipt: {}", job.getCommand(), job.getReceipt());

        this.job = job;
        this.callback = callback;
        running = true;

        startCommandPrint(job.getReceipt(), job.getCommand(), job.isKitchenLocation());
    }

    public void printOrder(OrderPrintJob job, BackendApi.SingleCallback callback) {
        if (running) {
            logger.warn("printOrder - A print job is already in progress");
            throw new IllegalStateException("A print job is already in progress");
        }

        logger.info("Printing order. printTrueCopy: {}, receipt:\n{}", job.isTrueCopy(), job.getReceipt().toFormattedJsonString());

        this.job = job;
        this.callback = callback;
        running = true;

        startOrderPrint(job.isTrueCopy());
    }
}
