/*
 * Holds the inputs and outcome of one print for one collect location on one printer. The manager
 * creates it with a receipt, printer id and item predicate; a subclass's executeAsync runs the
 * print, the dispatcher marks it complete and sets the error message through the package-private
 * setters, and the manager then reads the outcome.
 */
package print;

import android.content.Context;

import app.util.ItemPredicate;

import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

public abstract class PrintJob {

    private Context context;
    private Receipt receipt;
    private String printerId;
    private Item.CollectLocation collectLocation;
    private Printer printer;
    private ItemPredicate predicate;
    private boolean considerUnPrintedItemsOnly;

    /**
     * Stays false until the dispatcher reports back; errorMessage stays null on success.
     */
    private boolean complete = false;
    private String errorMessage;

    public PrintJob(Context context,
                    Item.CollectLocation collectLocation,
                    Receipt receipt,
                    String printerId,
                    Printer printer,
                    ItemPredicate predicate,
                    boolean considerUnPrintedItemsOnly) {

        this.context = context;
        this.collectLocation = collectLocation;
        this.receipt = receipt;
        this.printerId = printerId;
        this.printer = printer;
        this.predicate = predicate;
        this.considerUnPrintedItemsOnly = considerUnPrintedItemsOnly;
    }

    public Item.CollectLocation getCollectLocation() {
        return collectLocation;
    }

    public Context getContext() {
        return context;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ItemPredicate getPredicate() {
        return predicate;
    }

    public Printer getPrinter() {
        return printer;
    }

    public String getPrinterId() {
        return printerId;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isConsiderUnPrintedItemsOnly() {
        return considerUnPrintedItemsOnly;
    }

    /**
     * Prefix match, so KITCHEN, KITCHEN_2 and KITCHEN_3 all count as kitchen while the bar
     * locations do not.
     */
    public boolean isKitchenLocation() {
        return collectLocation.name().startsWith(Item.CollectLocation.KITCHEN.name());
    }

    void setComplete(boolean complete) {
        this.complete = complete;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Implementations must run onCompleteListener once the print finishes; the manager relies on
     * it to start the next job for the same printer.
     */
    protected abstract void executeAsync(Runnable onCompleteListener);

    @Override
    public String toString() {
        return "collectLocation: " + collectLocation
                + ", printerId: " + printerId
                + ", considerUnPrintedItemsOnly: " + considerUnPrintedItemsOnly
                + ", complete: " + complete
                + ", errorMessage: " + errorMessage;
    }
}
