/*
 * Prints the order items for one collect location. The constructor picks a dispatcher by build
 * type, executeAsync passes the job to the dispatcher's printOrder, and after completion the
 * dispatcher's print info is read back through getPrintInfo.
 */
package print;

import android.content.Context;

import app.printing.dummy.DummyKitchenOrderPrinter;
import app.util.ItemPredicate;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

import java.util.Map;

import printing.KitchenOrderPrinter;

public class OrderPrintJob extends PrintJob {

    private PrintJobDispatcher dispatcher;
    private boolean trueCopy;

    OrderPrintJob(Context context,
                  Item.CollectLocation collectLocation,
                  Receipt receipt,
                  String printerId,
                  Printer printer,
                  ItemPredicate receiptItemPredicate,
                  ItemPredicate additionLocationFilter,
                  boolean trueCopy,
                  boolean considerUnPrintedItemsOnly) {
        super(context, collectLocation, receipt, printerId, printer, receiptItemPredicate, considerUnPrintedItemsOnly);

        this.trueCopy = trueCopy;
        // Only KitchenOrderPrinter receives the item predicate, the addition location filter and
        // the collect location.
        if (ApplicationEx.isLegacyBuild())
            dispatcher = new DummyKitchenOrderPrinter(getContext(), getPrinter());
        else
            dispatcher = new KitchenOrderPrinter(getContext(), getPrinter(), getPredicate(), additionLocationFilter, collectLocation);
    }

    @Override
    protected void executeAsync(Runnable onCompleteListener) {
        dispatcher.printOrder(this, job -> {
            onCompleteListener.run();
        });
    }

    /**
     * Returns the dispatcher's own map, not a copy; KotPrinter merges it after a successful job.
     */
    Map getPrintInfo() {
        return dispatcher.printInfo;
    }

    public boolean isTrueCopy() {
        return trueCopy;
    }
}
