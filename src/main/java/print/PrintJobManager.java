/*
 * Splits one receipt into print jobs per collect location (three kitchen and three bar locations),
 * groups them by printer id and runs them. startPrint checks that every needed printer is
 * configured, builds the jobs through the subclass's createJob, and starts the first job of each
 * printer on its own thread, so different printers print in parallel while jobs sharing a printer
 * run in the order they were added. Each job's completion is posted to the main looper, where
 * completeJob starts that printer's next job, tells the subclass through onJobComplete and sends
 * the whole job list to the callback.
 */
package print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.callback.BackendApi;
import app.util.ItemPredicate;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrintJobManager {

    private static final Logger logger = LoggerFactory.getLogger(PrintJobManager.class);

    /**
     * Completion handling is posted here so completeJob and the shared collections it touches run
     * on the main thread, one completion at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both flags are read once, when the manager is created, not on each print.
     */
    private final boolean kitchenEnabled = PosHelper.printAllKitchenItems();
    private final boolean barEnabled = PosHelper.printAllBarItems();

    private Context context;
    /**
     * Printer id to that printer's jobs in start order; the list position decides which job runs
     * next.
     */
    private final Map<String, List<PrintJob>> jobsByPrinter = new HashMap<>();
    /**
     * Locations with a job not yet finished; once it is empty the run is complete.
     */
    private final Set<Item.CollectLocation> activeLocations = new HashSet<>();
    private BackendApi.SingleCallback callback;

    /**
     * Filters addition locations for the main kitchen job. An empty location matches; with
     * kitchenEnabled any location starting with KITCHEN matches, so KITCHEN_2 is accepted; with
     * barEnabled any BAR-prefixed one; otherwise only KITCHEN exactly. For example BAR_2 matches
     * only when barEnabled is on.
     */
    private boolean matchesKitchen(String location) {
        if (TextUtils.isEmpty(location))
            return true;
        if (kitchenEnabled && location.startsWith(Item.CollectLocation.KITCHEN.name()))
            return true;
        if (barEnabled && location.startsWith(Item.CollectLocation.BAR.name()))
            return true;
        return TextUtils.equals(location, Item.CollectLocation.KITCHEN.name());
    }

    /**
     * An empty addition location counts as belonging to every location filter, here and in the
     * other exact-match filters.
     */
    private static boolean isKitchen2Location(String location) {
        return TextUtils.isEmpty(location) || TextUtils.equals(location, Item.CollectLocation.KITCHEN_2.name());
    }

    private static boolean isKitchen3Location(String location) {
        return TextUtils.isEmpty(location) || TextUtils.equals(location, Item.CollectLocation.KITCHEN_3.name());
    }

    private static boolean isBarLocation(String location) {
        return TextUtils.isEmpty(location) || TextUtils.equals(location, Item.CollectLocation.BAR.name());
    }

    private void finishJob(PrintJob job) {
        completeJob(job);
    }

    private void postFinish(PrintJob job) {
        handler.post(() -> finishJob(job));
    }

    private void runJobAsync(PrintJob job) {
        // The listener is called from whatever thread the dispatcher completes on, so finishing is
        // posted rather than run in place.
        job.executeAsync(() -> postFinish(job));
    }

    /**
     * Both lookups only log and return if the job is not registered, leaving activeLocations and
     * the callback untouched.
     */
    private void completeJob(PrintJob job) {
        List<PrintJob> jobsArray = jobsByPrinter.get(job.getPrinterId());
        if (jobsArray == null) {
            logger.warn("Failed to find job array by printer id {}. This shouldn't happen. collect location: {}, map size: {}, map: {}", job.getPrinterId(), job.getCollectLocation().name(), jobsByPrinter.size(), job);
            return;
        }

        final int index = jobsArray.indexOf(job);
        if (index < 0) {
            logger.warn("Failed to find job in job array. This shouldn't happen. printer id: {}, collect location: {}, job array size: {}, job array: {}", job.getPrinterId(), job.getCollectLocation().name(), jobsArray.size(), jobsArray);
            return;
        }

        // Removed by location, which is unique within a run because startPrint adds each location
        // at most once.
        activeLocations.remove(job.getCollectLocation());
        logger.info("Print job complete. collect location: {}, printer id: {}. {} more to go.", job.getCollectLocation().name(), job.getPrinterId(), activeLocations.size());

        // Jobs of the same printer run one after another
        if (index == jobsArray.size() - 1)
            logger.info("All jobs of printer {} complete", job.getPrinterId());
        else {
            // The next job of this printer starts on a new thread before this one is reported,
            // e.g. finishing KITCHEN at index 0 of a printer that also holds BAR starts BAR at
            // index 1.
            logger.info("Starting job at index {} of printer {}", index + 1, job.getPrinterId());
            startJob(jobsArray.get(index + 1));
        }

        // allComplete covers all printers, not just this job's list.
        onJobComplete(job, activeLocations.isEmpty());

        notifyCallback();
    }

    /**
     * Hook for subclasses, called on the main thread after each job finishes; the default does
     * nothing.
     */
    protected void onJobComplete(PrintJob job, boolean allComplete) {

    }

    /**
     * The callback receives a fresh flat list of every job of the run, finished or not, in no set
     * printer order.
     */
    private void notifyCallback() {
        if (callback != null)
            callback.accept(collectJobs());
    }

    /**
     * True when the item itself or any of its additions is collected at exactly this location;
     * unlike isKitchenItem it uses exact name matches only.
     */
    private boolean hasLocation(ReceiptItem item, Item.CollectLocation location) {
        if (location.name().equals(item.collectLocation))
            return true;

        for (Map.Entry<String, Double> addition : item.additions.entrySet()) {
            String additionCollectLocation = item.additionCollectLocations.get(addition.getKey());
            if (location.name().equals(additionCollectLocation))
                return true;
        }

        return false;
    }

    /**
     * Each job is started on a new thread of its own.
     */
    private void startJob(PrintJob job) {
        new Thread(() -> runJobAsync(job)).start();
    }

    private void addJob(Receipt receipt,
                        Printer printer,
                        Item.CollectLocation location,
                        ItemPredicate receiptItemPredicate,
                        ItemPredicate additionFilter,
                        boolean considerUnPrintedItemsOnly) {

        // Jobs without a configured printer share the fixed id "__attached_printer__", so they
        // form one queue; jobs whose printers have the same ipAddress also share a queue.
        String printerId = printer != null ? printer.ipAddress : "__attached_printer__";
        List<PrintJob> existingJobs = jobsByPrinter.get(printerId);
        if (existingJobs == null) {
            existingJobs = new ArrayList<>();
            jobsByPrinter.put(printerId, existingJobs);
        }
        // createJob runs here, while startPrint is still building jobs, so any subclass field it
        // reads must be set before startPrint.
        existingJobs.add(createJob(context, receipt, printerId, printer, location, receiptItemPredicate, additionFilter, considerUnPrintedItemsOnly));

        activeLocations.add(location);
    }

    private List collectJobs() {
        List<PrintJob> jobs = new ArrayList<>();
        Collection<List<PrintJob>> jobArrays = jobsByPrinter.values();
        for (List<PrintJob> eachJobArray : jobArrays)
            jobs.addAll(eachJobArray);
        return jobs;
    }

    /**
     * Accepts items for the main kitchen job. When only unprinted items count, an item whose
     * printedQuantity has reached its quantity is skipped, e.g. quantity 2 and printed 2 is
     * skipped but printed 1 is kept. With kitchenEnabled or barEnabled, a KITCHEN- or BAR-prefixed
     * location on the item or any addition is enough; otherwise only an exact KITCHEN location
     * matches.
     */
    private boolean isKitchenItem(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        if (considerUnPrintedItemsOnly && item.printedQuantity >= item.quantity)
            return false;
        if (kitchenEnabled) {
            if (item.collectLocation != null && item.collectLocation.startsWith(Item.CollectLocation.KITCHEN.name()))
                return true;
            for (Map.Entry<String, Double> addition : item.additions.entrySet()) {
                String collectLocation = item.additionCollectLocations.get(addition.getKey());
                if (collectLocation != null && collectLocation.startsWith(Item.CollectLocation.KITCHEN.name()))
                    return true;
            }
        }
        if (barEnabled) {
            if (item.collectLocation != null && item.collectLocation.startsWith(Item.CollectLocation.BAR.name()))
                return true;
            for (Map.Entry<String, Double> addition : item.additions.entrySet()) {
                String collectLocation = item.additionCollectLocations.get(addition.getKey());
                if (collectLocation != null && collectLocation.startsWith(Item.CollectLocation.BAR.name()))
                    return true;
            }
        }
        return hasLocation(item, Item.CollectLocation.KITCHEN);
    }


    /**
     * Like the other single-location predicates, needs an exact location match and, when only
     * unprinted items count, a quantity strictly above printedQuantity.
     */
    private boolean isKitchen2Item(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        return hasLocation(item, Item.CollectLocation.KITCHEN_2) && (!considerUnPrintedItemsOnly || item.quantity > item.printedQuantity);
    }

    private static boolean isBar2Location(String location) {
        return TextUtils.isEmpty(location) || TextUtils.equals(location, Item.CollectLocation.BAR_2.name());
    }

    private static boolean isBar3Location(String location) {
        return TextUtils.isEmpty(location) || TextUtils.equals(location, Item.CollectLocation.BAR_3.name());
    }

    private boolean isKitchen3Item(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        return hasLocation(item, Item.CollectLocation.KITCHEN_3) && (!considerUnPrintedItemsOnly || item.quantity > item.printedQuantity);
    }

    private boolean isBarItem(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        return hasLocation(item, Item.CollectLocation.BAR) && (!considerUnPrintedItemsOnly || item.quantity > item.printedQuantity);
    }

    private boolean isBar2Item(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        return hasLocation(item, Item.CollectLocation.BAR_2) && (!considerUnPrintedItemsOnly || item.quantity > item.printedQuantity);
    }

    private boolean isBar3Item(boolean considerUnPrintedItemsOnly, ReceiptItem item) {
        return hasLocation(item, Item.CollectLocation.BAR_3) && (!considerUnPrintedItemsOnly || item.quantity > item.printedQuantity);
    }

    /**
     * Returns null after starting the jobs, or a localized not-configured message for the first
     * missing printer, in which case nothing is started. Once the checks pass, the previous run's
     * jobs are dropped.
     */
    protected String startPrint(Context context,
                                Receipt receipt,
                                boolean considerUnPrintedItemsOnly,
                                boolean printKitchenOrder,
                                boolean printBarOrder,
                                BackendApi.SingleCallback callback) {
        // Stored first because addJob passes this context to createJob.
        this.context = context;
        this.callback = callback;

        Printer kitchenPrinter = ApplicationEx.getKitchenPrinter();
        Printer kitchen2Printer = ApplicationEx.getKitchenPrinter2();
        Printer kitchen3Printer = ApplicationEx.getKitchenPrinter3();
        Printer barPrinter = ApplicationEx.getBarPrinter();
        Printer bar2Printer = ApplicationEx.getBarPrinter2();
        Printer bar3Printer = ApplicationEx.getBarPrinter3();

        // Each predicate captures considerUnPrintedItemsOnly; the same predicates drive the
        // existence checks below and go into the jobs.
        ItemPredicate receiptItemKitchenPredicate = item -> isKitchenItem(considerUnPrintedItemsOnly, (ReceiptItem) item);
        ItemPredicate receiptItemKitchen2Predicate = item -> isKitchen2Item(considerUnPrintedItemsOnly, (ReceiptItem) item);
        ItemPredicate receiptItemKitchen3Predicate = item -> isKitchen3Item(considerUnPrintedItemsOnly, (ReceiptItem) item);
        ItemPredicate receiptItemBarPredicate = item -> isBarItem(considerUnPrintedItemsOnly, (ReceiptItem) item);
        ItemPredicate receiptItemBar2Predicate = item -> isBar2Item(considerUnPrintedItemsOnly, (ReceiptItem) item);
        ItemPredicate receiptItemBar3Predicate = item -> isBar3Item(considerUnPrintedItemsOnly, (ReceiptItem) item);

        // Passed to createJob as the addition location filter; each tests a collect location
        // string.
        ItemPredicate kitchenLocationFilter = location -> matchesKitchen((String) location);
        ItemPredicate kitchen2LocationFilter = location -> isKitchen2Location((String) location);
        ItemPredicate kitchen3LocationFilter = location -> isKitchen3Location((String) location);
        ItemPredicate barLocationFilter = location -> isBarLocation((String) location);
        ItemPredicate bar2LocationFilter = location -> isBar2Location((String) location);
        ItemPredicate bar3LocationFilter = location -> isBar3Location((String) location);

        boolean hasKitchenItems = receipt.hasMatchingItems(receiptItemKitchenPredicate, true);
        boolean hasKitchen2Items = receipt.hasMatchingItems(receiptItemKitchen2Predicate, true);
        boolean hasKitchen3Items = receipt.hasMatchingItems(receiptItemKitchen3Predicate, true);
        boolean hasBarItems = receipt.hasMatchingItems(receiptItemBarPredicate, true);
        boolean hasBar2Items = receipt.hasMatchingItems(receiptItemBar2Predicate, true);
        boolean hasBar3Items = receipt.hasMatchingItems(receiptItemBar3Predicate, true);

        // The printer configuration check is skipped in these cases
        boolean skipPrinterCheck = ApplicationEx.getReceiptUsbDevice() != null
                || ApplicationEx.getReceiptBluetoothDevice() != null
                || PosHelper.isPaxDevice();

        // Checks run kitchen 1 to 3, then bar 1 to 3, and the first failing one returns. They are
        // skipped when a USB or Bluetooth receipt device is set or PosHelper.isPaxDevice() is
        // true. Restaurant builds get kitchen wording, others job-printer wording.
        if (printKitchenOrder && hasKitchenItems && kitchenPrinter == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(ApplicationEx.isRestaurant() ? R.string.kitchen_printer_not_configured : R.string.job_printer_not_configured);
        if (printKitchenOrder && hasKitchen2Items && kitchen2Printer == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(ApplicationEx.isRestaurant() ? R.string.kitchen_printer_2_not_configured : R.string.job_printer_2_not_configured);
        if (printKitchenOrder && hasKitchen3Items && kitchen3Printer == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(ApplicationEx.isRestaurant() ? R.string.kitchen_printer_3_not_configured : R.string.job_printer_3_not_configured);
        if (printBarOrder && hasBarItems && barPrinter == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(R.string.bar_printer_not_configured);
        if (printBarOrder && hasBar2Items && bar2Printer == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(R.string.bar_printer_2_not_configured);
        if (printBarOrder && hasBar3Items && bar3Printer == null && !skipPrinterCheck)
            return ApplicationEx.getInstance().getString(R.string.bar_printer_3_not_configured);

        // Cleared only after validation, so a rejected call leaves the previous run's jobs in
        // place.
        jobsByPrinter.clear();
        activeLocations.clear();

        // The adding order fixes each printer's queue order: kitchen, kitchen 2, kitchen 3, bar,
        // bar 2, bar 3. When skipPrinterCheck lets a missing printer through, all such jobs land
        // in the attached-printer queue.
        if (printKitchenOrder && hasKitchenItems)
            addJob(receipt, kitchenPrinter, Item.CollectLocation.KITCHEN, receiptItemKitchenPredicate, kitchenLocationFilter, considerUnPrintedItemsOnly);
        if (printKitchenOrder && hasKitchen2Items)
            addJob(receipt, kitchen2Printer, Item.CollectLocation.KITCHEN_2, receiptItemKitchen2Predicate, kitchen2LocationFilter, considerUnPrintedItemsOnly);
        if (printKitchenOrder && hasKitchen3Items)
            addJob(receipt, kitchen3Printer, Item.CollectLocation.KITCHEN_3, receiptItemKitchen3Predicate, kitchen3LocationFilter, considerUnPrintedItemsOnly);
        if (printBarOrder && hasBarItems)
            addJob(receipt, barPrinter, Item.CollectLocation.BAR, receiptItemBarPredicate, barLocationFilter, considerUnPrintedItemsOnly);
        if (printBarOrder && hasBar2Items)
            addJob(receipt, bar2Printer, Item.CollectLocation.BAR_2, receiptItemBar2Predicate, bar2LocationFilter, considerUnPrintedItemsOnly);
        if (printBarOrder && hasBar3Items)
            addJob(receipt, bar3Printer, Item.CollectLocation.BAR_3, receiptItemBar3Predicate, bar3LocationFilter, considerUnPrintedItemsOnly);

        Collection<List<PrintJob>> jobArrays = jobsByPrinter.values();
        for (List<PrintJob> eachJobsArray : jobArrays) {
            // Only index 0 of each printer starts here; completeJob chains the rest.
            PrintJob printJob = eachJobsArray.get(0);
            logger.info("Starting job at index 0 of printer {}", printJob.getPrinterId());
            startJob(printJob);
        }

        // Reports the job list right after starting; if no location had items, no job exists, the
        // list is empty and no completion follows.
        notifyCallback();

        return null;
    }

    protected abstract PrintJob createJob(Context context,
                                          Receipt receipt,
                                          String printerId,
                                          Printer printer,
                                          Item.CollectLocation collectLocation,
                                          ItemPredicate receiptItemPredicate,
                                          ItemPredicate additionLocationFilter,
                                          boolean considerUnPrintedItemsOnly);
}
