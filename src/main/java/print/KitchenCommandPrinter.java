/*
 * Sends a kitchen command through the shared job-manager flow, which creates one KitchenCommandJob
 * per collect location that has matching items. The command is stored on the manager and copied
 * into every job that createJob builds.
 */
package print;

import android.content.Context;

import app.callback.BackendApi;
import app.util.ItemPredicate;

import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

public class KitchenCommandPrinter extends PrintJobManager {

    private String command;

    public String printKitchenCommand(Context context,
                                      Receipt receipt,
                                      boolean considerUnPrintedItemsOnly,
                                      boolean printKitchenOrder,
                                      boolean printBarOrder,
                                      BackendApi.SingleCallback callback,
                                      String command) {
        // Must be set before startPrint, because startPrint calls createJob while it builds the
        // jobs and each job reads the command in its constructor; a later call replaces it only
        // for jobs created afterwards.
        this.command = command;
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
        return new KitchenCommandJob(context, collectLocation, receipt, printerId, printer, receiptItemPredicate, additionLocationFilter, considerUnPrintedItemsOnly, command);
    }
}
