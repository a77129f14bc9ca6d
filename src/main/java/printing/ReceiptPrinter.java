/*
 * Formats a sale receipt as text and drives a PrinterController to print it, either as one bill
 * for all items or as separate kitchen and bar bills. performPrint initializes the printer, then
 * calls printReceiptPart once per bill and again for each true copy. It calls printData only after
 * every part has been built without error. printReceiptPart writes its sections in a fixed order,
 * switching text size around emphasized lines and cutting paper at the end. appendItemLine lays
 * out each item row against column widths that printReceiptPart measures first, and print results
 * come back through the PrintCallback methods to onPrintComplete.
 */
package printing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptPayment;

import app.printing.BaseReceiptPrinter;
import app.printing.ReceiptFormatter;
import receipt.pricing.AmountCalculator;
import receipt.pricing.DefaultAmountCalculator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PrintCallback so the controller created in the constructor reports success or failure
 * back to this same object.
 */
public class ReceiptPrinter extends BaseReceiptPrinter implements PrinterController.PrintCallback
{
    private static final Logger LOG = LoggerFactory.getLogger(ReceiptPrinter.class);

    /**
     * Created once per instance and shared by every print call; it supplies the printer wrapper
     * that all text goes to and the small-width flag that picks the line width everywhere below.
     */
    private final PrinterController printJob;

    public ReceiptPrinter(Context context, Printer printer)
    {
        super(context);
        // Passing this as the callback routes controller results into onSuccess and onFailure
        // below.
        printJob = new PrinterController(printer, context, this);
    }

    /**
     * Appends one item row plus any continuation, addition and discount lines; longestQuantity,
     * gLength and mLength come from printReceiptPart so each row's columns line up with the header
     * printed above them.
     */
    private void appendItemLine(StringBuilder sb, ReceiptItem i,
                                boolean includePrice, int longestQuantity,
                                int gLength, int mLength, boolean roundAmounts)
    {
        // The quantity column is at least 3 chars wide: a longest quantity of "12" gives
        // max(2,2)+1 = 3, and "1.5" gives 4.
        int quantityColumnWidth = Math.max(longestQuantity, 2) + 1;
        // When every quantity is a single char, the number is right-aligned in two chars and
        // followed by a space; otherwise it is right-aligned across the full column, so the spare
        // char falls before it.
        String qStr = longestQuantity == 1 ? ReceiptFormatter.padLeft(PosHelper.formatDecimal(i.quantity), quantityColumnWidth - 1) + " " :
                ReceiptFormatter.padLeft(PosHelper.formatDecimal(i.quantity), quantityColumnWidth);
        String itemName = i.itemDisplayName;

        // The price column width is passed as zero when item prices are left out, so the name
        // column is sized without a price column.
        int itemWidth = padding(printJob.isSmallWidth(),(includePrice ? mLength : 0), quantityColumnWidth, gLength);

        // Cuts the name to the column width; the min keeps substring in range for names shorter
        // than the column.
        String firstLine = itemName.substring(0,Integer.min(itemName.length(),itemWidth));

        sb.append(ReceiptFormatter.padRight(firstLine, itemWidth));
        sb.append(qStr);

        if (includePrice)
            sb.append(ReceiptFormatter.padLeft(ReceiptFormatter.formatItemPrice(i,roundAmounts), mLength));

        sb.append(ReceiptFormatter.padLeft(ReceiptFormatter.formatGrossAmount(i,roundAmounts),gLength));
        sb.append("\n");

        int lineWidth = ReceiptFormatter.lineWidth(printJob.isSmallWidth());

        // The rest of a long name goes on a single following line, trimmed, instead of being
        // wrapped over several lines.
        if (!firstLine.equals(itemName)) {
            sb.append(ReceiptFormatter.padRight(itemName.substring(firstLine.length()).trim(), lineWidth));
            sb.append("\n");
        }

        // Each addition is indented two spaces; its price is shown only when non-zero and its
        // quantity only when above 1.
        for(Map.Entry<String, Double> addition : i.additions.entrySet()) {
            String addString = "  " + addition.getKey();
            if (!PosHelper.doublesEqual(addition.getValue(), 0.0)) {
                addString += " (" + PosHelper.formatPrice(addition.getValue()) + ")";
            }
            Double additionQuantity = i.additionQuantities.get(addition.getKey());
            if (additionQuantity != null && additionQuantity > 1) {
                addString += " x " + PosHelper.formatDecimal(additionQuantity);
            }
            sb.append(ReceiptFormatter.padRight(addString, lineWidth));
            sb.append("\n");
        }

        if(i.discount > 0 ) {
            // A fixed item discount is per unit and is multiplied by quantity (0.50 off with
            // quantity 3 gives 1.50); a percentage is stored as a fraction, so 0.1 prints as 10%
            // followed by the amount from getDiscountAmount.
            String discountStr = !i.isPercentageDiscount ? PosHelper.formatPrice(i.discount * i.quantity) :
                    PosHelper.formatDecimal(i.discount * 100) + "% (" + PosHelper.formatPrice(i.getDiscountAmount()) + ")";
            sb.append(ReceiptFormatter.padRight("  " + discountStr + " discount applicable", lineWidth));
            sb.append("\n");
        }

        if (i.promotionalDiscount > 0) {
            // Promotional discounts follow the same rule, but a percentage is printed without a
            // money amount.
            String discountStr = !i.isPercentagePromotionalDiscount ? PosHelper.formatPrice(i.promotionalDiscount * i.quantity) :
                    PosHelper.formatDecimal(i.promotionalDiscount * 100) + "%";
            sb.append(ReceiptFormatter.padRight("  " + discountStr + " discount applicable", lineWidth));
            sb.append("\n");
        }
    }

    /**
     * Process the received receipt for printing
     * @param r - The receipt object with all receipt data
     **/
    private boolean printReceiptPart(Receipt r, AmountCalculator.PriceType priceType, boolean isTrueCopy, boolean isUnPaidReceipt)
    {
        // Without a printer wrapper nothing can be written, so this returns false and performPrint
        // stops before printData.
        if (printJob.getPrinterWrapper() == null) {
            return false;
        }

        try {
            // Resets the text size first so settings left by a previous part do not carry into
            // this one.
            printJob.getPrinterWrapper().setTextSize(1, 1);
            printJob.getPrinterWrapper().setTextAlign(1);

            // When a daily sequence exists it is printed large at the top, and the "Ref Number:"
            // label is dropped at the bottom.
            boolean hasSequence = !TextUtils.isEmpty(r.dailySequence);
            if (hasSequence) {
                printJob.getPrinterWrapper().setTextSize(2, 2);
                printJob.getPrinterWrapper().printText("Order: " + r.dailySequence);
                printJob.getPrinterWrapper().setTextSize(1, 1);
                printJob.getPrinterWrapper().printText("\n");
            }

            // Notices come before the header in this order: refund, true copy, unpaid.
            if (r.refundTimestamp > 0)
                ReceiptSections.printRefund(printJob);

            if (isTrueCopy)
               ReceiptSections.printTrueCopy(printJob);

            if (isUnPaidReceipt)
                ReceiptSections.printUnpaidNotice(printJob);

            // Unpaid receipts never get the header; true copies get it only when
            // printLogoInTrueCopy allows.
            if (!isUnPaidReceipt && (!isTrueCopy || PosHelper.printLogoInTrueCopy()))
                ReceiptSections.printHeader(printJob);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(r.getCreatedTime());
            stringBuilder.append("\n");

            // Table 0 is printed (>= 0) but room 0 is not (> 0); the table line also needs
            // restaurant mode.
            if (ApplicationEx.isRestaurant() && r.tableNumber >= 0) {
                stringBuilder.append("Table ");
                stringBuilder.append(r.tableNumber);
                stringBuilder.append("\n");
            }

            if (r.roomNumber > 0){
                stringBuilder.append("Room ");
                stringBuilder.append(r.roomNumber);
                stringBuilder.append("\n");
            }

            String customerDisplayName = r.getCustomerDisplayName();
            if (!TextUtils.isEmpty(customerDisplayName)) {
                stringBuilder.append("Customer: ").append(customerDisplayName).append("\n");
            }

            // Custom fields print only when they have a value, and use a generic label when no
            // display name is set.
            if (!TextUtils.isEmpty(r.custom1)) {
                stringBuilder.append(TextUtils.isEmpty(r.custom1DisplayName) ? "Custom Field 1" : r.custom1DisplayName).append(": ").append(r.custom1).append("\n");
            }
            if (!TextUtils.isEmpty(r.custom2)) {
                stringBuilder.append(TextUtils.isEmpty(r.custom2DisplayName) ? "Custom Field 2" : r.custom2DisplayName).append(": ").append(r.custom2).append("\n");
            }
            if (!TextUtils.isEmpty(r.custom3)) {
                stringBuilder.append(TextUtils.isEmpty(r.custom3DisplayName) ? "Custom Field 3" : r.custom3DisplayName).append(": ").append(r.custom3).append("\n");
            }

            // Cashier and steward share one line; the cashier part ends with a space so the two
            // stay apart.
            if (!TextUtils.isEmpty(r.cashier) || !TextUtils.isEmpty(r.steward)) {
                String details = "";
                if (!TextUtils.isEmpty(r.cashier)) {
                    details = "Cashier: " + r.cashier + " ";
                }

                if (!TextUtils.isEmpty(r.steward)) {
                    details += PosHelper.getStewardOrSalespersonLabel() + ": " + r.steward;
                }

                stringBuilder.append(details);
                stringBuilder.append("\n");
            }

            if (r.refundTimestamp > 0){
                stringBuilder.append("Refund Time: ");
                stringBuilder.append(DateFormat.getDateTimeInstance().format(new Date(r.refundTimestamp)));
                stringBuilder.append("\n");

                stringBuilder.append("Refund By: ");
                stringBuilder.append(r.refundUser);
                stringBuilder.append("\n");
            }

            if (!TextUtils.isEmpty(r.tags)) {
                stringBuilder.append(r.tags);
                stringBuilder.append("\n");
            }

            // The details block goes out in one printText call and the builder is cleared for
            // reuse; each later section follows the same append, print, clear pattern.
            String receiptStr = stringBuilder.toString();
            printJob.getPrinterWrapper().printText(receiptStr);
            stringBuilder.setLength(0);

            if (!TextUtils.isEmpty(r.deliveryType)) {
                printJob.getPrinterWrapper().setTextSize(2, 2);
                printJob.getPrinterWrapper().printText(r.deliveryType + "\n");
                printJob.getPrinterWrapper().setTextSize(1, 1);
            }

            // Split bills get a title naming the kitchen or bar part; the full bill has none.
            if (priceType != AmountCalculator.PriceType.ALL_ITEMS) {
                stringBuilder.append(priceType == AmountCalculator.PriceType.BAR_ITEMS_ONLY ? "Bar Bill" : "Kitchen Bill").append("\n");
            }

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());

            boolean roundAmounts = PosHelper.isRoundPrices();

            // The first pass over matching items finds the widest quantity, total and price
            // strings so the header and every row share column widths.
            int maximumQuantityLength = 1;
            int maximumTotalLength = 1;
            int maximumItemPriceLength = 1;

            for(ReceiptItem i : r.items){
                if(i.matchesPriceType(priceType)) {
                    int quantityLength = PosHelper.formatDecimal(i.quantity).length();
                    int totalLength = ReceiptFormatter.formatGrossAmount(i,roundAmounts).length();
                    int priceLength =  ReceiptFormatter.formatItemPrice(i,roundAmounts).length();

                    if(quantityLength > maximumQuantityLength)
                        maximumQuantityLength = quantityLength;
                    if(totalLength > maximumTotalLength)
                        maximumTotalLength = totalLength;
                    if(priceLength > maximumItemPriceLength)
                        maximumItemPriceLength = priceLength;
                }
            }

            // Columns are at least 5 wide to fit the "Total" and "Price" headers, plus one
            // separating space: a widest total of 8 chars gives 9, so "Total" is padded to 9.
            int gLength = Math.max(5, maximumTotalLength) + 1;
            int mLength = Math.max(5, maximumItemPriceLength) + 1;

            String totalHeader = ReceiptFormatter.padLeft("Total", gLength);
            String priceHeader = ReceiptFormatter.padLeft("Price", mLength);

            boolean includeItemPrice = PosHelper.includeItemPriceInReceipt();

            stringBuilder.append("Item");
            // Spaces fill the line after "Item" (4 chars), leaving room for "   Qty" (6 chars) and
            // the total and optional price headers, so the headers end at the right edge.
            ReceiptFormatter.appendSpaces(stringBuilder, ReceiptFormatter.lineWidth(printJob.isSmallWidth()) - 4 - 6 -
                    totalHeader.length() - (includeItemPrice ? priceHeader.length() : 0));
            stringBuilder.append("   Qty");

            if (includeItemPrice)
                stringBuilder.append(priceHeader);

            stringBuilder.append(totalHeader);
            stringBuilder.append("\n");
            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            for(ReceiptItem i : r.items){
                if(i.matchesPriceType(priceType)) {
                   // Header lengths equal gLength and mLength because the headers were padded to
                   // exactly those widths.
                   appendItemLine(stringBuilder, i, includeItemPrice, maximumQuantityLength, totalHeader.length(), priceHeader.length(), roundAmounts);
                }
            }

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            // Each summary amount is requested for this bill's priceType, and each optional line
            // prints only when its amount is positive.
            ReceiptFormatter.appendLine(stringBuilder, "Gross Amount", r.getGrossAmount(priceType), 1, printJob.isSmallWidth());

            double serviceCharge = r.getServiceChargeAmount(priceType);
            if (serviceCharge > 0) {
                ReceiptFormatter.appendLine(stringBuilder, "Service Charge", serviceCharge, 1, printJob.isSmallWidth());
            }

            double tax1 = r.getTax1(priceType);
            double tax2 = r.getTax2(priceType);

            // Tax labels fall back to string resources when the receipt has no display name.
            if(tax1 > 0)
                ReceiptFormatter.appendLine(stringBuilder, TextUtils.isEmpty(r.tax1DisplayName) ? context.getString(R.string.tax1) : r.tax1DisplayName, tax1, 1, printJob.isSmallWidth());
            if(tax2 > 0)
                ReceiptFormatter.appendLine(stringBuilder, TextUtils.isEmpty(r.tax2DisplayName) ? context.getString(R.string.tax2) : r.tax2DisplayName, tax2, 1, printJob.isSmallWidth());

            double totalDiscount = r.getTotalDiscountAmount(priceType);
            double totalPromotionalDiscount = r.getTotalPromotionalDiscountAmount(priceType);

            // Item and promotional discounts are shown together as one combined line.
            if (totalDiscount > 0 || totalPromotionalDiscount > 0) {
                String text = "Discounts";
                // The percentage is added to the label only when the receipt discount is a
                // percentage, no promotional discount applies and no item has its own discount;
                // for example, r.discount 0.15 gives "Discounts (15%)".
                if (r.discount > 0 && r.isPercentageDiscount && PosHelper.doublesEqual(totalPromotionalDiscount, 0.0)) {
                    boolean itemDiscount = false;

                    for(ReceiptItem i : r.items){
                        if (i.discount > 0) {
                            itemDiscount = true;
                            break;
                        }
                    }
                    if (!itemDiscount) {
                        text += " (" + PosHelper.formatDecimal(r.discount * 100) + "%)";
                    }
                }

                ReceiptFormatter.appendLine(stringBuilder, text, totalDiscount + totalPromotionalDiscount, 1, printJob.isSmallWidth());
            }

            double creditCardExcess = r.getCreditCardExcessPayment(priceType);
            if (creditCardExcess > 0) {
                ReceiptFormatter.appendLine(stringBuilder, "Credit Card Fee", creditCardExcess, 1, printJob.isSmallWidth());
            }

            double totalReturn = r.getTotalReturns();
            if(totalReturn > 0)
                ReceiptFormatter.appendLine(stringBuilder, "Goods Returns", totalReturn,1, printJob.isSmallWidth());

            double totalGiftCards = r.getTotalGiftCards();
            if(totalGiftCards > 0)
                ReceiptFormatter.appendLine(stringBuilder, "Gift Cards", totalGiftCards,1, printJob.isSmallWidth());

            stringBuilder.append("\n");
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            // TOTAL is printed at double size, and the size is set back to normal right after.
            printJob.getPrinterWrapper().setTextSize(2, 2);

            double amount = r.getNetAmount(priceType);
            ReceiptFormatter.appendAmountLine(stringBuilder, "TOTAL ", amount, 2, printJob.isSmallWidth(), true);

            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            printJob.getPrinterWrapper().setTextSize(1, 1);

            // The tip goes into the builder and is sent with whichever block next prints the
            // builder.
            if (r.tip > 0) {
                ReceiptFormatter.appendLine(stringBuilder, "Tip", r.tip, 1, printJob.isSmallWidth());
            }

            // Payments are listed only on the full bill, not on kitchen or bar parts; zero and
            // negative payments are skipped.
            if(r.payments != null && priceType == AmountCalculator.PriceType.ALL_ITEMS){
                printJob.getPrinterWrapper().printText("\n");

                double cashSum = 0; // Paid amount
                double actualCashSum = 0;
                for(ReceiptPayment p : r.payments) {
                    if(p.amount > 0) {
                        // Cash payments are merged: cashSum is the amount applied to the bill, and
                        // actualCashSum is what was tendered.
                        if(p.type.equals(Receipt.PaymentType.CASH.name())) {
                            cashSum += p.amount;
                            actualCashSum += p.cashPaid;
                        } else {
                            String type = p.type;
                            // Room payments carry the receipt's room number in their label.
                            if (type.equals(Receipt.PaymentType.ROOM.name())) {
                                type += " (" + r.roomNumber + ")";
                            }

                            ReceiptFormatter.appendLine(stringBuilder, type, p.amount, 1, printJob.isSmallWidth());
                        }
                    }
                }

                if(cashSum > 0) {
                    // Shows the tendered cash when it was recorded, else the applied amount; the
                    // balance is the change, so 20 tendered against 17.50 applied prints Balance
                    // 2.50.
                    ReceiptFormatter.appendLine(stringBuilder, Receipt.PaymentType.CASH.name(), actualCashSum > 0 ? actualCashSum : cashSum, 1, printJob.isSmallWidth());
                    double balance = actualCashSum - cashSum;
                    if(balance > 0)
                        ReceiptFormatter.appendLine(stringBuilder, "Balance", balance,1, printJob.isSmallWidth());
                }
                printJob.getPrinterWrapper().printText(stringBuilder.toString());
                stringBuilder.setLength(0);
            }

            String line = "Total Items: " + r.getTotalItemCount() + "  Total Units: " + PosHelper.formatDecimal(r.getTotalUnitCount());
            printJob.getPrinterWrapper().printText(ReceiptFormatter.padRight(line, ReceiptFormatter.lineWidth(printJob.isSmallWidth())) + "\n");

            if (!TextUtils.isEmpty(r.notes)) {
                printJob.getPrinterWrapper().printText(r.notes + "\n");
            }

            // The loyalty block needs loyalty enabled and a customer name; a negative point
            // balance is shown as 0.
            if (PosHelper.isLoyaltyEnabled() && !TextUtils.isEmpty(r.customerName)) {
                String pointsHeader = ReceiptFormatter.center("Loyalty Points", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth()));
                String earnedPointsString = PosHelper.formatPrice(r.loyaltyPointsEarned);
                String totalPointsString = PosHelper.formatPrice(Math.max(r.loyaltyPointBalance, 0));
                printJob.getPrinterWrapper().printText(pointsHeader + "\n" +
                        "Earned Points: " + earnedPointsString + "\n" +
                        "Total Points: " + totalPointsString + "\n");

                ReceiptFormatter.appendSeparator(stringBuilder, '-', printJob.isSmallWidth());
                printJob.getPrinterWrapper().printText(stringBuilder.toString());
                stringBuilder.setLength(0);
            }

            double savings = 0;
            // The map runs from promotion name to a pair whose first value is the saving; a Total
            // line appears only when there are two or more promotions.
            Map<String, ? extends Pair<Double, ?>> promotions = DefaultAmountCalculator.INSTANCE.promotionsByName(r,true);
            if (!promotions.isEmpty()) {
                printJob.getPrinterWrapper().printText("\n" + ReceiptFormatter.center("Promotions Applied", '-', ReceiptFormatter.lineWidth(printJob.isSmallWidth())) + "\n");
                for(Map.Entry<String, ? extends Pair<Double, ?>> p : promotions.entrySet()) {
                    ReceiptFormatter.appendLine(stringBuilder, p.getKey(), p.getValue().first, 1, printJob.isSmallWidth());
                    savings += p.getValue().first;
                }

                if (promotions.size() > 1) {
                    ReceiptFormatter.appendLine(stringBuilder, "Total", savings, 1, printJob.isSmallWidth());
                }

                ReceiptFormatter.appendSeparator(stringBuilder, '-', printJob.isSmallWidth());
                printJob.getPrinterWrapper().printText(stringBuilder.toString());
                stringBuilder.setLength(0);
            }

            // With a bottom message, a dash line and the wrapped message are printed; without one,
            // only a blank line is printed.
            String message = PosHelper.getReceiptBottomMessage1();

            if(!TextUtils.isEmpty(message)) {
                ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
                printJob.getPrinterWrapper().printText(stringBuilder.toString());
                stringBuilder.setLength(0);
            } else {
                printJob.getPrinterWrapper().printText("\n");
            }

            if(!TextUtils.isEmpty(message))
                printJob.getPrinterWrapper().printText(ReceiptFormatter.wrapText(message, printJob.isSmallWidth()) + "\n");

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            // "Thank You" is printed at double size between two dash lines.
            printJob.getPrinterWrapper().setTextSize(2, 2);
            printJob.getPrinterWrapper().printText("Thank You\n");
            printJob.getPrinterWrapper().setTextSize(1, 1);

            ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
            printJob.getPrinterWrapper().printText(stringBuilder.toString());
            stringBuilder.setLength(0);

            // The customer block with its signature line prints only when the setting is on and a
            // customer name exists; a missing address or phone prints as an empty value.
            if (PosHelper.includeCustomerInfoInReceipt() && !TextUtils.isEmpty(customerDisplayName)) {

                int fullLineWidth = ReceiptFormatter.lineWidth(printJob.isSmallWidth());

                stringBuilder.append(ReceiptFormatter.padRight("Customer: " + customerDisplayName, fullLineWidth));
                stringBuilder.append("\n");

                String address = r.customerAddress;
                if (TextUtils.isEmpty(address)) {
                    address = "";
                }

                int currentPosition, endPosition;
                int addressLength = address.length();
                // Ten chars are reserved for the "Address : " label and the matching indent, so a
                // 32-char line gives 22-char chunks, and a 50-char address prints as 0–22, 22–44
                // and 44–50.
                int lineWidth = fullLineWidth - 10;

                currentPosition = 0;
                endPosition = Math.min(lineWidth, addressLength);

                stringBuilder.append(ReceiptFormatter.padRight("Address : " + address.substring(currentPosition, endPosition), fullLineWidth));
                stringBuilder.append("\n");

                currentPosition += lineWidth;
                while (currentPosition < addressLength) {
                    // endPosition is a chunk length here, which is added to currentPosition to get
                    // the substring end.
                    endPosition = Math.min(lineWidth, addressLength - currentPosition);
                    stringBuilder.append(ReceiptFormatter.padRight("          " + address.substring(currentPosition, endPosition + currentPosition), fullLineWidth));
                    stringBuilder.append("\n");
                    currentPosition += lineWidth;
                }

                String customerPhone = TextUtils.isEmpty(r.customerTelephone) ? "" : r.customerTelephone;
                stringBuilder.append(ReceiptFormatter.padRight("Phone   : " + customerPhone, fullLineWidth));
                stringBuilder.append("\n");

                stringBuilder.append("\n\n.........................\nCustomer Signature\n");
                ReceiptFormatter.appendDashLine(stringBuilder, printJob.isSmallWidth());
                printJob.getPrinterWrapper().printText(stringBuilder.toString());
                stringBuilder.setLength(0);
            }

            String prefix = hasSequence ? "" : "Ref Number: ";
            printJob.getPrinterWrapper().printText(prefix + r.clientRef + "\n");

            // An aggregator order shows its aggregator and id at double size.
            if (!TextUtils.isEmpty(r.aggregatorId)) {
                printJob.getPrinterWrapper().setTextSize(2, 2);
                printJob.getPrinterWrapper().printText(r.aggregator + "-" + r.aggregatorId + "\n");
                printJob.getPrinterWrapper().setTextSize(1, 1);
            }

            // The footer and a paper cut close each part, so an original and its copy come out as
            // separate slips.
            ReceiptSections.printFooter(printJob);
            printJob.getPrinterWrapper().cutPaper(1);

            // The cash drawer opens only for an original, paid receipt that has a cash payment, so
            // true copies and unpaid bills never open it.
            if (!isTrueCopy && !isUnPaidReceipt && hasCashPayment(r)) {
                printJob.getPrinterWrapper().pulseDrawer(0, -2);
            }
        } catch (Exception e) {
            LOG.warn("Exception occurred when printing receipt. " + e.getLocalizedMessage(), e);
            onPrintComplete(false, context.getString(R.string.failed_to_build_print_receipt_data));
            return false;
        }

        return true;
    }

    /**
     * Returns true if any payment is cash, whatever its amount; null payments count as none.
     */
    private boolean hasCashPayment(Receipt r) {
        if (r.payments != null) {
            for(ReceiptPayment p : r.payments) {
                if(p.type.equals(Receipt.PaymentType.CASH.name())) {
                   return true;
                }
            }
        }

        return false;
    }

    /**
     * Success is passed to onPrintComplete with no message.
     */
    @Override
    public void onSuccess() {
        onPrintComplete(true, null);
    }

    /**
     * Failure is passed on with the controller's message.
     */
    @Override
    public void onFailure(String message) {
        onPrintComplete(false, message);
    }

    @Override
    protected void performPrint(Receipt data, boolean asKitchenBill, boolean trueCopy, boolean isUnPaidReceipt) {
        // Nothing is printed when initializePrinter fails.
        if (printJob.initializePrinter()) {
            if (asKitchenBill){
                // first tells whether kitchen items exist and second whether bar items exist; each
                // kind present gets its own bill, kitchen before bar.
                Pair<Boolean, Boolean> kitchenBarBills = data.hasKitchenBarItems(false);
                if(kitchenBarBills.first) {
                    AmountCalculator.PriceType priceType = AmountCalculator.PriceType.KITCHEN_ITEMS_ONLY;
                    // Each part's true copy follows it directly, and any failed part returns
                    // before printData.
                    if (!printReceiptPart(data, priceType, false, isUnPaidReceipt)) {
                        return;
                    }

                    if (trueCopy) {
                        if (!printReceiptPart(data, priceType, true, isUnPaidReceipt))
                        {
                            return;
                        }
                    }
                }
                if(kitchenBarBills.second) {
                    AmountCalculator.PriceType priceType = AmountCalculator.PriceType.BAR_ITEMS_ONLY;
                    if (!printReceiptPart(data, priceType, false, isUnPaidReceipt)) {
                        return;
                    }

                    if (trueCopy) {
                        if (!printReceiptPart(data, priceType, true, isUnPaidReceipt))
                        {
                            return;
                        }
                    }
                }

                // Reached only when every kitchen and bar part was built, including copies.
                printJob.printData();
            } else {
                // A regular receipt is one ALL_ITEMS bill, optionally followed by its true copy.
                AmountCalculator.PriceType priceType = AmountCalculator.PriceType.ALL_ITEMS;
                if (!printReceiptPart(data, priceType, false, isUnPaidReceipt)) {
                    return;
                }

                if (trueCopy) {
                    if (!printReceiptPart(data, priceType, true, isUnPaidReceipt))
                    {
                        return;
                    }
                }

                printJob.printData();
            }
        }
    }
}
