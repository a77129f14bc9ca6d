/*
 * Prints a free-text command, rather than the order items, for one collect location's printer. The
 * constructor picks a dispatcher by build type, and executeAsync hands the job to that
 * dispatcher's printCommand, running the given listener when the dispatcher reports back.
 */
package print;

import android.content.Context;

import app.printing.dummy.DummyKitchenOrderPrinter;
import app.util.ItemPredicate;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

import printing.KitchenOrderPrinter;

public class KitchenCommandJob extends PrintJob {

    private PrintJobDispatcher dispatcher;
    private String command;

    KitchenCommandJob(Context context,
                      Item.CollectLocation collectLocation,
                      Receipt receipt,
                      String printerId,
                      Printer printer,
                      ItemPredicate receiptItemPredicate,
                      ItemPredicate additionLocationFilter,
                      boolean considerUnPrintedItemsOnly,
                      String command) {
        super(context, collectLocation, receipt, printerId, printer, receiptItemPredicate, considerUnPrintedItemsOnly);

        this.command = command;
        // Legacy builds get a DummyKitchenOrderPrinter, which receives only the context and
        // printer; the item predicate, addition filter and location go only to
        // KitchenOrderPrinter.
        if (ApplicationEx.isLegacyBuild())
            dispatcher = new DummyKitchenOrderPrinter(getContext(), getPrinter());
        else
            dispatcher = new KitchenOrderPrinter(getContext(), getPrinter(), getPredicate(), additionLocationFilter, collectLocation);
    }

    @Override
    protected void executeAsync(Runnable onCompleteListener) {
        dispatcher.printCommand(this, job -> {
            onCompleteListener.run();
        });
    }

    public String getCommand() {
        return command;
    }
}
