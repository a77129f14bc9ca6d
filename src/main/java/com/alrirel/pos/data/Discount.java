/*
 * Holds a discount rule read from a Firestore document and answers two questions about a receipt:
 * whether the rule applies, through isEligible, and how much it takes off one receipt line,
 * through getDiscountAmount. fromDataSnapshot is the only code that fills the lookup maps, the day
 * set and the time-of-day window, so instances must come from it before the other methods run.
 * isEligible returns -1 when the rule does not apply, otherwise a match count. getDiscountAmount
 * takes a multiplier `times` and returns 0 unless the type is item-level.
 */
package com.alrirel.pos.data;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.alrirel.pos.core.ApplicationEx;

import receipt.pricing.DefaultAmountCalculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IgnoreExtraProperties
public class Discount {

    private static final Logger LOGGER = LoggerFactory.getLogger(Discount.class);

    /**
     * A stored branch equal to this text passes the branch check for any current branch, just as a
     * null or empty branch does.
     */
    public static final String ALL_BRANCHES = "All Branches";

    /**
     * Values stored in `type`. isItemLevel accepts only 3 and 4, so getDiscountAmount returns 0
     * for types 1 and 2.
     */
    public static final int DISCOUNT_TYPE_PERCENTAGE_OF_TOTAL_BILL_AMOUNT_GRANT_FOR_CURRENT_BILL = 1;
    public static final int DISCOUNT_TYPE_PERCENTAGE_OF_TOTAL_BILL_AMOUNT_GRANT_FOR_NEXT_BILL = 2;
    public static final int DISCOUNT_TYPE_PERCENTAGE_OF_ITEM_PRICE = 3;

    public static final int DISCOUNT_CATEGORY_MINIMUM_BILL_AMOUNT = 1;
    public static final int DISCOUNT_CATEGORY_MINIMUM_BILL_AMOUNT_WITH_MANDATORY_ITEMS_OR_ITEM_CATEGORY = 2;
    public static final int DISCOUNT_CATEGORY_ITEMS_OR_ITEM_CATEGORY = 3;

    /**
     * A value for `type`, not for `discountCategory`, even though it sits after the category
     * codes.
     */
    public static final int DISCOUNT_TYPE_SELECTED_ITEMS_FOR_FREE = 4;

    @Nullable
    public static Discount fromDataSnapshot(DocumentSnapshot documentSnapshot) {
        // Returns null when the document does not exist. Otherwise every public field without
        // @Exclude is copied from the matching document key.
        Discount discount = documentSnapshot.toObject(Discount.class);

        if (discount == null) {
            return null;
        }

        // Keyed by itemName: when two entries share a name, the later one wins. A null list is
        // replaced with an empty one so later code can use the maps and lists without null checks.
        discount.eligibleItemsMap = new HashMap<>();
        if (discount.eligibleItems != null) {
            for (EligibleItem item : discount.eligibleItems) {
                discount.eligibleItemsMap.put(item.itemName, item);
            }
        } else {
            discount.eligibleItems = new ArrayList<>();
        }

        discount.freeItemsMap = new HashMap<>();
        if (discount.selectedItems != null) {
            for (SelectedItem item : discount.selectedItems) {
                discount.freeItemsMap.put(item.itemName, item);
            }
        } else {
            discount.selectedItems = new ArrayList<>();
        }

        // These excluded fields are read from the raw map because Firestore gives whole numbers as
        // Long and fractional ones as Double; casting to Number accepts both. A missing key leaves
        // the value at 0.
        Object minimumBillAmountObj = documentSnapshot.getData().get("minimumBillAmount");
        if (minimumBillAmountObj != null) {
            discount.minimumBillAmount = ((Number) minimumBillAmountObj).doubleValue();
        }

        Object percentageObj = documentSnapshot.getData().get("percentage");
        if (percentageObj != null) {
            discount.percentage = ((Number) percentageObj).doubleValue();
        }

        Object amountObj = documentSnapshot.getData().get("amount");
        if (amountObj != null) {
            discount.amount = ((Number) amountObj).doubleValue();
        }

        // An empty set means the rule is valid on every day of the week.
        discount.validDaysSet = new HashSet<>();
        if (discount.validDays != null) {
            discount.validDaysSet.addAll(discount.validDays);
        }

        // Any other size leaves both bounds at -1, and isEligible then skips the time-of-day
        // check.
        if (discount.validTimeRange != null && discount.validTimeRange.size() == 2) {
            String from = discount.validTimeRange.get(0);
            String to = discount.validTimeRange.get(1);

            try {
                // split takes a regular expression, so the dot is quoted to match literally:
                // "9.30" gives ["9", "30"].
                String[] fromComponents = from.split(Pattern.quote("."));
                String[] toComponents = to.split(Pattern.quote("."));

                if (fromComponents.length != 2 || toComponents.length != 2) {
                    throw new Exception("Invalid pattern");
                }

                int fromHour = Integer.parseInt(fromComponents[0]);
                int fromMinute = Integer.parseInt(fromComponents[1]);
                int toHour = Integer.parseInt(toComponents[0]);
                int toMinute = Integer.parseInt(toComponents[1]);

                // Milliseconds since midnight: "9.30" gives (9*60+30)*60*1000 = 34,200,000. The
                // 60L keeps the arithmetic in long.
                discount.validTimeOfDayFrom = (fromHour * 60L + fromMinute) * 60 * 1000;
                discount.validTimeOfDayTo = (toHour * 60L + toMinute) * 60 * 1000;
            } catch (Exception e) {
                LOGGER.warn("Failed to parse validTimeRange. from: {}, to: {}, {}", from, to, e.getLocalizedMessage(), e);
            }
        }

        return discount;
    }

    public int type;
    public long id;

    public String name;

    public int discountCategory;
    public List<EligibleItem> eligibleItems;
    public List<SelectedItem> selectedItems;

    /**
     * Compared with Calendar.getTimeInMillis(), so these are epoch milliseconds, and both ends are
     * inclusive.
     */
    public long validFrom;
    public long validTo;

    public String branch;

    public long timestamp;
    public String user;

    public String updatedBy;
    public Timestamp updatedTime;

    @Exclude
    public double minimumBillAmount;
    @Exclude
    public double percentage;

    @Exclude
    public double amount;

    @Exclude
    private Map<String, EligibleItem> eligibleItemsMap;

    @Exclude
    private Map<String, SelectedItem> freeItemsMap;

    public List<Integer> validDays;
    @Exclude
    private Set<Integer> validDaysSet = new HashSet<>();

    public List<String> validTimeRange;
    /**
     * -1 marks a window that was never parsed.
     */
    @Exclude
    private long validTimeOfDayFrom = -1,validTimeOfDayTo = -1;

    /**
     * For one receipt line, returns free quantity times net unit price when free items are
     * configured, otherwise a percentage of the line's net amount. `times` caps how often the free
     * quantity repeats.
     */
    public double getDiscountAmount(Receipt receipt, ReceiptItem receiptItem, int times) {
        if (receipt.items == null || !isItemLevel()) {
            return 0;
        }

        String itemCategory = getEligibleCategory();

        // Net unit price: the list price minus this line's discount from DefaultAmountCalculator,
        // spread over its quantity.
        double itemNetAmount = receiptItem.itemPrice - DefaultAmountCalculator.INSTANCE.discountAmount(receipt, receiptItem, true) / receiptItem.quantity;
        // When any free items are configured, this branch decides the result and `percentage` is
        // not used.
        if (!freeItemsMap.isEmpty()) {
            double freeQty = 0;
            SelectedItem freeItem = freeItemsMap.get(receiptItem.itemName);
            if (freeItem == null) {
                return 0;
            }

            EligibleItem matchingEligibleItem;
            // A matching eligible entry is looked up only when eligibility is by item, not by
            // category, so the same product can be both the one bought and the one given free.
            if (TextUtils.isEmpty(itemCategory) && !eligibleItemsMap.isEmpty()) {
                matchingEligibleItem = eligibleItemsMap.get(receiptItem.itemName);
            } else {
                matchingEligibleItem = null;
            }

            if (matchingEligibleItem != null) {
                freeQty = -1;
                // Step the multiplier down while that still yields a larger free quantity
                while (true) {
                    // Example with eligible qty 2, free qty 1, quantity 5 and times 2:
                    // min(max(5-4,0),2)=1 is larger than -1, so times drops to 1; then min(3,1)=1
                    // is not larger, so the loop stops with freeQty 1.
                    final double qty = Math.min(
                            Math.max(receiptItem.quantity - matchingEligibleItem.qty * times, 0),
                            freeItem.qty * times
                    );

                    if (qty > freeQty && times > 0) {
                        freeQty = qty;
                        times--;
                    } else {
                        break;
                    }
                }

                // If times starts at 0, the loop never accepts a value and freeQty stays -1, which
                // this clamps to 0.
                freeQty = Math.max(0, freeQty);
            } else {
                // A free item that is not itself eligible is capped by the line quantity only, not
                // scaled by times: free qty 1 on a line of 3 gives 1.
                freeQty = Math.min(receiptItem.quantity, freeItem.qty);
            }

            return itemNetAmount * freeQty;
        }

        // Example: net unit price 200, quantity 2 and 10 percent give 200*2*10/100 = 40.
        if (!TextUtils.isEmpty(itemCategory)) {
            if (!receiptItem.isOfCategory(itemCategory)) {
                return 0;
            } else {
                return itemNetAmount * receiptItem.quantity * percentage / 100;
            }
        } else {
            EligibleItem eligibleItem = eligibleItemsMap.get(receiptItem.itemName);
            if (eligibleItem == null) {
                return 0;
            } else {
                return itemNetAmount * receiptItem.quantity * percentage / 100;
            }
        }
    }

    /**
     * Returns a category name only when there is exactly one eligible entry and its type is
     * ItemCategory; its itemName then holds the category. Otherwise it returns null.
     */
    public String getEligibleCategory() {
        if (eligibleItemsMap.size() == 1) {
            EligibleItem item = eligibleItemsMap.values().iterator().next();
            if (TextUtils.equals(item.type, EligibleItem.ELIGIBLE_ITEM_TYPE_CATEGORY)) {
                return item.itemName;
            }
        }

        return null;
    }

    /**
     * Converts to epoch milliseconds: 1 second and 500,000,000 nanoseconds give 1000 + 500 = 1500.
     * A null time gives 0.
     */
    public long getUpdatedTime() {
        if (updatedTime == null) {
            return 0;
        } else {
            return updatedTime.getSeconds() * 1000 + updatedTime.getNanoseconds() / 1000000;
        }
    }

    /**
     * Runs its checks in order and returns -1 at the first one that fails. It returns 1 when no
     * items are required or the category matches, and otherwise the count of whole
     * eligible-quantity sets that every required item covers.
     */
    public int isEligible(Calendar calendar, double billTotal, ReceiptItem[] items) {
        // A bill exactly equal to the minimum passes.
        if (minimumBillAmount > billTotal) {
            return -1;
        }

        if (!TextUtils.isEmpty(branch) &&
                !TextUtils.equals(branch, ALL_BRANCHES) &&
                !TextUtils.equals(branch, ApplicationEx.getBranch().name)
        ) {
            return -1;
        }

        if (calendar.getTimeInMillis() < validFrom || calendar.getTimeInMillis() > validTo) {
            return -1;
        }

        if (!validDaysSet.isEmpty()) {
            // Calendar numbers days 1 (Sunday) to 7 (Saturday), so validDays must use that
            // numbering.
            if (!validDaysSet.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                return -1;
            }
        }

        // Both bounds must be above zero, so an unparsed window (-1) or one that starts or ends at
        // 0.00 skips this check.
        if (validTimeOfDayFrom > 0 && validTimeOfDayTo > 0) {
            final int hours = calendar.get(Calendar.HOUR_OF_DAY);
            final int minutes = calendar.get(Calendar.MINUTE);
            final int seconds = calendar.get(Calendar.SECOND);
            final int millis = calendar.get(Calendar.MILLISECOND);
            // Milliseconds since midnight, on the same scale as the parsed bounds; the largest
            // value, 86,399,999, fits in int arithmetic.
            final long value = ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;

            // A normal window such as 9.00 to 17.00 is inclusive at both ends. When the end comes
            // before the start, as with 22.00 to 2.00, the last branch rejects only times strictly
            // between 2:00 and 22:00.
            if (validTimeOfDayTo > validTimeOfDayFrom) {
                if (value < validTimeOfDayFrom || value > validTimeOfDayTo) {
                    return -1;
                }
            } else if (validTimeOfDayFrom == validTimeOfDayTo) {
                if (value != validTimeOfDayFrom) {
                    return -1;
                }
            } else if (value < validTimeOfDayFrom && value > validTimeOfDayTo) {
                // range wraps past midnight
                return -1;
            }
        }

        // With no required items, passing the checks above is enough.
        if (eligibleItemsMap.isEmpty()) {
            return 1;
        }

        String eligibleCategory = getEligibleCategory();

        // For a category rule, one receipt line in the category is enough, and no count is
        // computed.
        if (!TextUtils.isEmpty(eligibleCategory)) {
            for (ReceiptItem receiptItem : items) {
                if (receiptItem.isOfCategory(eligibleCategory)) {
                    return 1;
                }
            }
            return -1;
        } else {
            // how many times every eligible item is present in the receipt
            Set<String> matchingItemNames = new HashSet<>();
            // Starts at the largest int so the first matching line sets the minimum.
            int result = Integer.MAX_VALUE;
            for (ReceiptItem receiptItem : items) {
                EligibleItem eligibleItem = eligibleItemsMap.get(receiptItem.itemName);
                if (eligibleItem != null && receiptItem.quantity >= eligibleItem.qty) {
                    // Whole sets only: a quantity of 5 against an eligible qty of 2 gives 2. Each
                    // receipt line must reach the qty on its own, because lines with the same name
                    // are not added together.
                    int resultValue = (int) (receiptItem.quantity / eligibleItem.qty);
                    if (resultValue < result) {
                        result = resultValue;
                    }
                    matchingItemNames.add(receiptItem.itemName);
                }
            }

            // Example: if items A (qty 2) and B (qty 1) are required and the receipt has A×5 and
            // B×3, the counts are 2 and 3, so the result is 2. Without B, one name matches out of
            // two and the result is -1.
            if (eligibleItemsMap.size() == matchingItemNames.size()) {
                return result;
            } else {
                return -1;
            }
        }
    }

    public boolean isFreeItemsOffered() {
        return !freeItemsMap.isEmpty();
    }

    /**
     * Only these two types reach the amount logic in getDiscountAmount.
     */
    public boolean isItemLevel() {
        return this.type == DISCOUNT_TYPE_PERCENTAGE_OF_ITEM_PRICE || this.type == DISCOUNT_TYPE_SELECTED_ITEMS_FOR_FREE;
    }

    /**
     * One required entry: either a single item or, when type is ItemCategory, a category named by
     * itemName. qty is the quantity needed for one match.
     */
    public static class EligibleItem {

        public static final String ELIGIBLE_ITEM_TYPE_CATEGORY = "ItemCategory";
        public static final String ELIGIBLE_ITEM_TYPE_ITEM = "item";

        public String itemName;
        public String itemDisplayName;
        public String type;
        public Double qty;
    }

    /**
     * An item given free; qty is the free quantity for each multiple in getDiscountAmount.
     */
    public static class SelectedItem {

        public String itemName;
        public String itemDisplayName;
        public double qty;
    }
}
