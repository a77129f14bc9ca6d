/*
 * Prints kitchen and bar order tickets and then records what was printed. Each successful job adds
 * its dispatcher's print info and, for the receipt items and void items its predicate accepts, the
 * current quantity keyed by item key. When the last active location finishes,
 * updatePrintedQuantities either saves the pending prints for a completed receipt and requests an
 * upload, or writes the recorded quantities into a copy of the receipt and saves it as ongoing.
 * The three maps fill up across the jobs of a print run.
 */
package print;

import android.content.Context;
import android.text.TextUtils;

import app.callback.BackendApi;
import app.util.ItemPredicate;
import app.util.PosHelper;

import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import receipt.upload.ReceiptUploader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KotPrinter extends PrintJobManager {

    private static final Logger logger = LoggerFactory.getLogger(KotPrinter.class);

    private boolean printTrueCopy;
    /**
     * Print info merged from each successful OrderPrintJob's dispatcher.
     */
    private final Map printInfoMap = new HashMap();
    /**
     * Item key to quantity at print time for receipt items a successful job accepted; a later job
     * accepting the same key overwrites the entry.
     */
    private final Map printedQuantities = new HashMap();
    /**
     * Same mapping for void items.
     */
    private final Map voidPrintedQuantities = new HashMap();

    private void updatePrintedQuantities(Receipt receipt) {
        // A completed receipt is not rewritten; its quantities only go to savePendingKotBotPrints.
        final boolean completeState = receipt.status == Receipt.Status.COMPLETED;

        // Pending prints are saved whenever any job succeeded; the quantity maps are passed only
        // for a completed receipt, and the void map only when the receipt has a void list.
        if (!printInfoMap.isEmpty())
            PosHelper.savePendingKotBotPrints(receipt.clientRef, printInfoMap, completeState ? printedQuantities : null, completeState && receipt.voidItems != null ? voidPrintedQuantities : null);

        if (completeState) {
            logger.info("All KOT/BOTs printed. Receipt status is COMPLETE. No need to update printed quantities. Receipt:\n{}", receipt.toFormattedJsonString());
            if (!printInfoMap.isEmpty()) {
                logger.info("Receipt is in completed state. starting receipt upload task to upload kot/bot prints.");
                ReceiptUploader.requestUpload();
            } else
                logger.info("printInfoMap empty. No need to upload kot/bot prints.");
        } else {
            logger.info("All KOT/BOTs printed. Updating printed quantity. Before updating:\n{}", receipt.toFormattedJsonString());
            // Works on a copy made by the Receipt copy constructor. Items whose key no successful
            // job recorded keep their old printedQuantity, e.g. an item with quantity 3 and
            // printedQuantity 1 stays at 1 and is picked again when only unprinted items are
            // considered.
            Receipt updated = new Receipt(receipt);
            for (ReceiptItem item : updated.items) {
                Double printedQty = (Double) printedQuantities.get(PosHelper.buildItemKey(item));
                if (printedQty != null)
                    item.printedQuantity = printedQty;
            }
            if (updated.voidItems != null) {
                for (ReceiptItem item : updated.voidItems) {
                    Double printedQty = (Double) voidPrintedQuantities.get(PosHelper.buildItemKey(item));
                    if (printedQty != null)
                        item.printedQuantity = printedQty;
                }
            }
            logger.info("Printed quantities updated in receipt. Adding as ongoing receipt. After updating:\n{}", updated.toFormattedJsonString());
            PosHelper.saveReceiptAndSync(updated, true);
        }
    }

    @Override
    protected void onJobComplete(PrintJob job, boolean allComplete) {
        // A job counts as successful when its error message is null or empty; failed jobs add
        // nothing here but still count toward allComplete.
        if (TextUtils.isEmpty(job.getErrorMessage())) {
            // The cast holds because createJob in this class only builds OrderPrintJob.
            printInfoMap.putAll(((OrderPrintJob) job).getPrintInfo());

            for (ReceiptItem item : job.getReceipt().items) {
                // Only items this job's location predicate accepts are recorded, with their full
                // quantity as the printed quantity.
                if (job.getPredicate().test(item))
                    printedQuantities.put(PosHelper.buildItemKey(item), item.quantity);
            }

            if (job.getReceipt().voidItems != null) {
                for (ReceiptItem voidItem : job.getReceipt().voidItems)
                    if (job.getPredicate().test(voidItem))
                        voidPrintedQuantities.put(PosHelper.buildItemKey(voidItem), voidItem.quantity);
            }
        }

        // allComplete is true once every location started by startPrint has finished, successfully
        // or not.
        if (allComplete) {
            logger.info("All KOT/BOT print jobs complete. Calling updatePrintedItemQuantities().");
            updatePrintedQuantities(job.getReceipt());
        }
    }

    public String printKot(Context context,
                           Receipt receipt,
                           boolean considerUnPrintedItemsOnly,
                           boolean printKitchenOrder,
                           boolean printBarOrder,
                           boolean printTrueCopy,
                           BackendApi.SingleCallback callback) {

        logger.info("Printing KOT. {}, considerUnPrintedItemsOnly: {}, printKitchenOrder: {}, printBarOrder: {}, printTrueCopy: {}", receipt.clientRef, considerUnPrintedItemsOnly, printKitchenOrder, printBarOrder, printTrueCopy);

        // Stored before startPrint because createJob reads it while the jobs are being built.
        this.printTrueCopy = printTrueCopy;

        return startPrint(context, receipt, considerUnPrintedItemsOnly, printKitchenOrder, printBarOrder, callback);
    }

    @Override
    protected PrintJob createJob(Context context,
                                 Receipt receipt,
                                 String printerId,
                                 Printer printer,
                                 Item.CollectLocation collectLocation,
                                 ItemPredicate receiptItemPredicate,
                                 ItemPredicate additionLocationFilter,
                                 boolean considerUnPrintedItemsOnly) {
        return new OrderPrintJob(context, collectLocation, receipt, printerId, printer, receiptItemPredicate, additionLocationFilter, printTrueCopy, considerUnPrintedItemsOnly);
    }
}
