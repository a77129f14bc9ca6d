/*
 * Prints kitchen and bar order tickets and short kitchen or bar commands for a receipt, buffering
 * text through a PrinterController and reporting completion through onPrintComplete. The
 * dispatcher base class drives it through startOrderPrint and startCommandPrint. Each of these
 * points the controller at the current printer, initialises it, lays out the slip and then calls
 * printData. Order tickets pick items with itemFilter and additions with additionFilter, group
 * items by meal course, and record what was printed in the inherited printInfo and extraInfo maps,
 * keyed by item key. The controller's callbacks lead back into onPrintComplete.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;

import app.printing.ReceiptFormatter;
import app.util.ItemPredicate;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.ItemKotBotPrintInfo;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import print.PrintJobDispatcher;

public class KitchenOrderPrinter extends PrintJobDispatcher implements PrinterController.PrintCallback{

    private static final Logger log = LoggerFactory.getLogger(KitchenOrderPrinter.class);

    private final Item.CollectLocation collectLocation;
    private final PrinterController printerHelper;
    private final ItemPredicate itemFilter;
    private final ItemPredicate additionFilter;
    /**
     * Only labels the log messages in the callbacks; startCommandPrint sets it to true.
     */
    private boolean isKitchenCommand = false;

    public KitchenOrderPrinter(Context context, Printer printer, ItemPredicate itemFilter, ItemPredicate additionFilter, Item.CollectLocation collectLocation) {
        super(context, printer);
        this.itemFilter = itemFilter;
        this.additionFilter = additionFilter;
        this.collectLocation = collectLocation;
        printerHelper = new PrinterController(printer, context, this);
    }

    /**
     * Lays out a command slip: the command in double size, then date, table and steward, then the
     * client reference large and the display reference small, ending in a cut. When the large-font
     * setting is on, the details stay in double size. kitchenCmd only chooses which failure
     * message is reported if an exception occurs.
     */
    private boolean printCommand(Receipt receipt, String cmd, boolean kitchenCmd) {

        if (printerHelper.getPrinterWrapper() == null) {
            return false;
        }

        try {
            printerHelper.getPrinterWrapper().setTextAlign(1);
            StringBuilder sb = new StringBuilder();

            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            printerHelper.getPrinterWrapper().printText(cmd);
            printerHelper.getPrinterWrapper().printText("\n");
            if (!PosHelper.useLargeFontForKotBot()) {
                printerHelper.getPrinterWrapper().setTextSize(1, 1);
            }

            sb.append("\n").append(receipt.getCreatedTime()).append("\n");
            sb.append("Table ").append(receipt.tableNumber).append("\n");
            sb.append("Steward: ").append(receipt.steward).append("\n");

            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            printerHelper.getPrinterWrapper().printText("\n" + receipt.clientRef + "\n");
            printerHelper.getPrinterWrapper().setTextSize(1, 1);
            printerHelper.getPrinterWrapper().printText(receipt.displayRefNumber + "\n");

            printerHelper.getPrinterWrapper().cutPaper(1);

            return true;
        } catch (Exception exc) {
            log.warn("Exception occurred when printing command. " + exc.getLocalizedMessage(), exc);
            onPrintComplete(false, context.getString(kitchenCmd ? R.string.failed_to_build_kitchen_command_print_data : R.string.failed_to_build_bar_command_print_data));
            return false;
        }
    }

    /**
     * Builds the order ticket for the current job. trueCopy adds a banner between dash lines;
     * otherwise a single blank line starts the slip. After the header come item lines grouped by
     * meal course, a void items block, notes and an aggregator reference, then a cut.
     */
    private boolean printKotReceipt(boolean trueCopy) {
        if (printerHelper.getPrinterWrapper() == null) {
            return false;
        }

        try {
            boolean largeFont = PosHelper.useLargeFontForKotBot();

            printerHelper.getPrinterWrapper().setTextSize(1, 1);
            printerHelper.getPrinterWrapper().setTextAlign(1);

            StringBuilder sb = new StringBuilder();
            if (trueCopy) {
                ReceiptFormatter.appendDashLine(sb, printerHelper.isSmallWidth());
                printerHelper.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);

                printerHelper.getPrinterWrapper().setTextSize(2, 2);
                printerHelper.getPrinterWrapper().printText("TRUE COPY\n");
                printerHelper.getPrinterWrapper().setTextSize(1, 1);

                ReceiptFormatter.appendDashLine(sb, printerHelper.isSmallWidth());
                printerHelper.getPrinterWrapper().printText(sb.append("\n").toString());
                sb.setLength(0);
            } else {
                printerHelper.getPrinterWrapper().printText("\n");
            }

            printerHelper.getPrinterWrapper().setTextSize(2, 2);
            // The title is KOT or BOT depending on the job's location, except that non-restaurant
            // setups print JOB TICKET for kitchen jobs. The line below shows the daily sequence
            // when it is set and falls back to the client reference otherwise.
            printerHelper.getPrinterWrapper().printText(job.isKitchenLocation() ? ApplicationEx.isRestaurant() ? "KOT" : "JOB TICKET" : "BOT");
            printerHelper.getPrinterWrapper().printText("\n");
            printerHelper.getPrinterWrapper().printText(TextUtils.isEmpty(job.getReceipt().dailySequence) ? job.getReceipt().clientRef : "Order: " + job.getReceipt().dailySequence);
            printerHelper.getPrinterWrapper().printText("\n");
            printerHelper.getPrinterWrapper().setTextSize(1, 1);

            sb.append(job.getReceipt().getCreatedTime()).append("\n");

            if (largeFont) {
                printerHelper.getPrinterWrapper().setTextSize(2, 2);
            }

            sb.append("Table ").append(job.getReceipt().tableNumber).append("\n");
            if (job.getReceipt().roomNumber > 0) {
                sb.append("Room: ").append(job.getReceipt().roomNumber).append("\n");
            }

            sb.append("Steward: ").append(job.getReceipt().steward).append("\n");

            String customer = job.getReceipt().getCustomerDisplayName();
            if (!TextUtils.isEmpty(customer)) {
                sb.append("Customer: ").append(customer).append("\n");
            }

            // Tags are printed on their own in double size, so the pending header text is flushed
            // first to keep the lines in order. The size then returns to normal unless large font
            // is on.
            if (!TextUtils.isEmpty(job.getReceipt().tags)) {
                printerHelper.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);
                printerHelper.getPrinterWrapper().setTextSize(2, 2);
                printerHelper.getPrinterWrapper().printText(job.getReceipt().tags + "\n");
                if (!largeFont) {
                    printerHelper.getPrinterWrapper().setTextSize(1, 1);
                }
            }

            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            if (!TextUtils.isEmpty(job.getReceipt().deliveryType)) {
                printerHelper.getPrinterWrapper().setTextSize(2, 2);
                printerHelper.getPrinterWrapper().printText(job.getReceipt().deliveryType + "\n");

                if (!largeFont) {
                    printerHelper.getPrinterWrapper().setTextSize(1, 1);
                }
            }

            ReceiptFormatter.appendDashes(sb, largeFont ? 2 : 1, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            if (largeFont) {
                printerHelper.getPrinterWrapper().setTextSize(2, 2);
            }

            sb.append("Item");
            // The header fills one printed line: 4 characters of Item, the usable width minus 10
            // in spaces, and 6 characters of '   Qty'. With a line width of 48 in large-font mode
            // the usable width is 24, giving 14 spaces and 24 characters in all.
            ReceiptFormatter.appendSpaces(sb, ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1) - 10);
            sb.append("   Qty").append("\n");

            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            ReceiptFormatter.appendDashes(sb, largeFont ? 2 : 1, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            // Items that pass itemFilter are bucketed by meal course, and a null course is stored
            // under the empty string. courses records each course once, in the order first seen,
            // so the list can be sorted.
            Map<String, List<ReceiptItem>> itemsByCourse = new HashMap<>();
            List<String> courses = new ArrayList<>();
            for (ReceiptItem item : job.getReceipt().items) {
                if (itemFilter.test(item)) {

                    String course = item.mealCourse == null ? "" : item.mealCourse;
                    List<ReceiptItem> courseItems = itemsByCourse.get(course);
                    if (courseItems == null) {
                        courseItems = new ArrayList<>();
                        itemsByCourse.put(course, courseItems);
                        courses.add(course);
                    }
                    courseItems.add(item);
                }
            }

            List<String> mealCourses = PosHelper.getMealCourses();
            Collections.sort(courses, (o1, o2) -> compareMealCourse(mealCourses, o1, o2));

            int numberOfItems = 0;
            int groupCount = 0;
            for (String course : courses) {
                // A banner is skipped only when the sole group is the uncoursed one. With two or
                // more groups even the empty course gets a No Meal Course banner, and each group
                // after the first is preceded by a blank line.
                if (!course.isEmpty() || courses.size() > 1) {
                    if (groupCount > 0) {
                        printerHelper.getPrinterWrapper().printText("\n");
                    }

                    String title = " " + (course.isEmpty() ? "No Meal Course" : course) + " ";
                    printerHelper.getPrinterWrapper().printText(ReceiptFormatter.center(title, '*', ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1)));
                    printerHelper.getPrinterWrapper().printText("\n");
                    groupCount++;
                }

                // Only lines with a positive quantity to print are counted, so in unprinted-only
                // mode a ticket whose items were all printed before shows No Items.
                for (ReceiptItem item : itemsByCourse.get(course)) {
                    if (appendItemLines(sb, item, job.isConsiderUnPrintedItemsOnly(), largeFont, false)) {
                        numberOfItems++;
                    }
                }

                printerHelper.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);
            }

            if (numberOfItems == 0) {
                printerHelper.getPrinterWrapper().printText("No Items\n");
            }

            // Void items use the same filter, but they are not counted in numberOfItems and their
            // print info goes to extraInfo instead of printInfo.
            List<ReceiptItem> filteredVoidItems = new ArrayList<>();
            if (job.getReceipt().voidItems != null && job.getReceipt().voidItems.length > 0) {
                for (ReceiptItem item : job.getReceipt().voidItems) {
                    if (itemFilter.test(item)) {
                        filteredVoidItems.add(item);
                    }
                }
            }

            if (!filteredVoidItems.isEmpty()) {
                printerHelper.getPrinterWrapper().printText("\n");
                printerHelper.getPrinterWrapper().printText(ReceiptFormatter.center("Void Items", '-', ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1)));
                printerHelper.getPrinterWrapper().printText("\n");
                for (ReceiptItem item : filteredVoidItems) {
                    appendItemLines(sb, item, job.isConsiderUnPrintedItemsOnly(), largeFont, true);
                }

                printerHelper.getPrinterWrapper().printText(sb.toString());
                sb.setLength(0);
            }

            ReceiptFormatter.appendDashes(sb, largeFont ? 2 : 1, printerHelper.isSmallWidth());
            printerHelper.getPrinterWrapper().printText(sb.toString());
            sb.setLength(0);

            if (!TextUtils.isEmpty(job.getReceipt().notes)) {
                printerHelper.getPrinterWrapper().printText(job.getReceipt().notes + "\n");
            }

            if (!TextUtils.isEmpty(job.getReceipt().aggregatorId)) {
                printerHelper.getPrinterWrapper().setTextSize(2, 2);
                printerHelper.getPrinterWrapper().printText(job.getReceipt().aggregator + "-" + job.getReceipt().aggregatorId + "\n");
                printerHelper.getPrinterWrapper().setTextSize(1, 1);
            }

            printerHelper.getPrinterWrapper().cutPaper(1);

            return true;
        } catch (Exception exc) {
            log.warn("Exception occurred when printing receipt. " + exc.getLocalizedMessage(), exc);
            // The failure message depends on setup: restaurant setups get the kitchen or bar order
            // message by location, and others get the job ticket message.
            onPrintComplete(false, context.getString(ApplicationEx.isRestaurant() ? job.isKitchenLocation() ? R.string.failed_to_build_kitchen_order_print_data : R.string.failed_to_build_bar_order_print_data : R.string.failed_to_build_job_ticket_data));
            return false;
        }
    }

    /**
     * Formats one addition line. The default branch prints the indented name with its own
     * quantity, padded to the usable width. When the company name matches the one value checked
     * below, the quantity column shows the addition quantity times the parent item quantity
     * instead, and a trailing ' x N' in the name multiplies that further.
     */
    private String formatAddition(String name, double qty, double parentQty, boolean largeFont) {

        if ("masma".equals(ApplicationEx.getCompanyName())) {
            name = "  " + name;
            // Example: name 'Cheese x 2', qty 1 and parentQty 3 finds ' x ' and parses 2, so
            // parentQty becomes 6 and the column shows 6. A suffix that doesn't parse is logged
            // and leaves parentQty unchanged.
            int index = name.lastIndexOf(" x ");
            if (index >= 0) {
                String multiplierText = name.substring(index + 3);
                if (!TextUtils.isEmpty(multiplierText)) {
                    try {
                        parentQty *= Double.parseDouble(multiplierText);
                    } catch (Exception exc) {
                        log.warn("Failed to parse double from multiplier {}. Error: {}", multiplierText, exc.getLocalizedMessage(), exc);
                    }
                }
            }

            String quantity = ReceiptFormatter.padLeft(PosHelper.formatDecimal(parentQty * qty), 5) + " ";

            String processed = name.substring(0, Math.min(name.length(), computeNameColumnWidth(printerHelper.isSmallWidth(), largeFont)));
            String padded = ReceiptFormatter.padRight(processed, computeNameColumnWidth(printerHelper.isSmallWidth(), largeFont));
            StringBuilder sb = new StringBuilder(padded).append(quantity);

            // A name longer than the column is cut at the column width, and the rest goes on a
            // second line padded to the usable width.
            if (!processed.equals(name)) {
                sb.append("\n").append(ReceiptFormatter.padRight(name.substring(processed.length()), ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1)));
            }

            return sb.toString();
        } else {
            return ReceiptFormatter.padRight("  " + name + " x " + PosHelper.formatDecimal(qty), ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1));
        }
    }

    /**
     * Appends an item's lines and returns true, or appends nothing and returns false when the
     * quantity to print is zero or less. In deltaMode only the part not yet printed counts:
     * quantity 5 with printedQuantity 3 prints 2. Additions take their quantity from
     * additionQuantities, with 1 as the default, and are kept only when additionFilter accepts
     * their collect location.
     */
    private boolean appendItemLines(StringBuilder sb, ReceiptItem item, boolean deltaMode, boolean largeFont, boolean isVoidItem) {

        double qty = item.quantity;
        if (deltaMode) {
            qty -= item.printedQuantity;
        }

        if (qty > 0.0) {
            String quantity = ReceiptFormatter.padLeft(PosHelper.formatDecimal(qty), 5) + " ";
            String itemName = item.itemDisplayName;
            String processed = itemName.substring(0, Math.min(itemName.length(), computeNameColumnWidth(printerHelper.isSmallWidth(), largeFont)));
            sb.append(ReceiptFormatter.padRight(processed, computeNameColumnWidth(printerHelper.isSmallWidth(), largeFont))).append(quantity).append("\n");

            if (!processed.equals(itemName)) {
                sb.append(ReceiptFormatter.padRight(itemName.substring(processed.length()), ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) / (largeFont ? 2 : 1))).append("\n");
            }

            boolean addLineBreak = false;
            for (Map.Entry<String, Double> additionEntry : item.additions.entrySet()) {
                String name = additionEntry.getKey();
                String deptName = item.additionCollectLocations.get(name);
                if (additionFilter.test(deptName)) {
                    double addQty = 1.0;
                    Double q = item.additionQuantities.get(name);
                    if (q != null) {
                        addQty = q;
                    }

                    sb.append(formatAddition(additionEntry.getKey(), addQty, qty, largeFont)).append("\n");
                    addLineBreak = true;
                }
            }

            // After any printed addition, a rule indented by two spaces and spanning the full line
            // width minus two closes the block.
            if (addLineBreak) {
                sb.append("  ");
                for (int i = 0; i < ReceiptFormatter.lineWidth(printerHelper.isSmallWidth()) - 2; i++) {
                    sb.append('-');
                }
                sb.append("\n");
            }

            // The quantity recorded is the one just printed, so in deltaMode it is the delta and
            // not the item total.
            String key = PosHelper.buildItemKey(item);
            if (isVoidItem) {
                extraInfo.put(key, new ItemKotBotPrintInfo(job.getReceipt().clientRef, item, qty));
            } else {
                printInfo.put(key, new ItemKotBotPrintInfo(job.getReceipt().clientRef, item, qty));
            }

            return true;
        }

        return false;
    }

    /**
     * Sorts by position in the configured course list. Courses missing from the list, including
     * the empty course, get index -1 and sort first: with the list [Starter, Main], the courses
     * [Main, '', Starter] become ['', Starter, Main].
     */
    private static int compareMealCourse(List<String> ordered, String s1, String s2) {
        return Integer.compare(ordered.indexOf(s1), ordered.indexOf(s2));
    }

    @Override
    public void onSuccess() {
        log.info("Print successful. Type: {}", isKitchenCommand ? "Kitchen Command" : "KOT");
        onPrintComplete(true, null);
    }

    @Override
    public void onFailure(String status) {
        log.warn("Print failed. Type: {}, Error: {}", isKitchenCommand ? "Kitchen Command" : "KOT", status);
        onPrintComplete(false, status);
    }

    @Override
    protected void startCommandPrint(Receipt receipt, String command, boolean isForKitchen) {
        log.info("performCommandPrint - receipt: {}, command: {}, isForKitchen: {}", receipt.getLogString(), command, isForKitchen);
        isKitchenCommand = true;
        printerHelper.setPrinter(getPrinter());
        if (printerHelper.initializePrinter() && printCommand(receipt, command, isForKitchen)) {
            printerHelper.printData();
        }
    }

    @Override
    protected void startOrderPrint(boolean isDuplication) {
        log.info("performKotPrint - receipt: {}", job.getReceipt().getLogString());
        printerHelper.setPrinter(getPrinter());
        if (printerHelper.initializePrinter() && printKotReceipt(false)) {

            if (isDuplication) {
                if (!printKotReceipt(true)) {
                    return;
                }
            }

            printerHelper.printData();
        }
    }
}
