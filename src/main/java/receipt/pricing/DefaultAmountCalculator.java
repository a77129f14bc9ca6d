/*
 * Computes receipt amounts by summing per-item helpers over the items that match a PriceType, and
 * combines those sums in totalAmount. The per-item helpers build on each other. discountAmount is
 * the base step, and promotionalDiscountAmount applies after it. serviceCharge can deduct both
 * discounts. tax1 applies to gross plus service charge less discounts, and tax2 compounds on top
 * of tax1. Receipt rates such as serviceCharge, tax1 and tax2, and percentage discounts, are
 * fractions that are multiplied in directly. promotionsByName splits the promotional discount into
 * named entries for display.
 */
package receipt.pricing;

import android.text.TextUtils;
import android.util.Pair;

import app.util.PosHelper;

import com.alrirel.pos.data.GiftCardRedeem;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptReturn;

import java.util.HashMap;
import java.util.Map;

public class DefaultAmountCalculator implements AmountCalculator {

    /**
     * The class holds no fields, so one shared instance serves every caller, and the private
     * constructor keeps it the only one.
     */
    public static final DefaultAmountCalculator INSTANCE = new DefaultAmountCalculator();

    private DefaultAmountCalculator() {
        // singleton
    }

    @Override
    public double itemTaxableTotal(Receipt receipt, PriceType priceType) {
        // Sums tax2 of each matching item, with tax1 already compounded into its base; a null item
        // array gives 0.
        double total = 0;
        if (receipt.items == null) {
            return 0;
        }

        for (ReceiptItem item : receipt.items) {
            if (!item.matchesPriceType(priceType)) {
                continue;
            }
            total += tax2(receipt, item);
        }

        return total;
    }

    @Override
    public double totalReturns(Receipt receipt) {
        // Returns are not split by price type: each return's amount is summed, and a null array
        // counts as empty, giving 0.
        ReceiptReturn[] returnArray = receipt.returns;

        if (returnArray == null) {
            returnArray = new ReceiptReturn[0];
        }

        int length = returnArray.length;
        int i = 0;

        double totalReturns;
        for(totalReturns = 0.0D; i < length; ++i) {
            ReceiptReturn receiptReturn = returnArray[i];
            totalReturns += receiptReturn.amount;
        }

        return totalReturns;
    }

    @Override
    public double totalGiftCards(Receipt receipt) {
        // Summed the same way as returns, with no price-type filter and a null array giving 0.
        GiftCardRedeem[] items = receipt.giftCards;

        if (items == null) {
            items = new GiftCardRedeem[0];
        }

        int length = items.length;
        int i = 0;

        double totalAmount;
        for(totalAmount = 0.0D; i < length; ++i) {
            GiftCardRedeem giftCard = items[i];
            totalAmount += giftCard.amount;
        }

        return totalAmount;
    }

    @Override
    public double discountTotal(Receipt receipt, PriceType priceType) {
        double discountTotal = 0.0D;
        if (receipt.items == null) {
            return 0;
        }

        for (ReceiptItem item : receipt.items) {
            if (!item.matchesPriceType(priceType)) {
                continue;
            }
            // Always the with-additions amount, matching the gross used by getGrossAmount in
            // totalAmount.
            discountTotal += discountAmount(receipt, item, true);
        }

        return discountTotal;
    }

    @Override
    public double totalAmount(Receipt receipt, PriceType priceType) {
        // Example: gross 100 with service charge 0.1 gives 10, tax1 0.05 on 110 gives 5.5, and
        // with no tax2 or discounts the sum is 115.5.
        double sum = receipt.getGrossAmount(priceType) + this.serviceChargeTotal(receipt, priceType) + this.tax1Total(receipt, priceType) + this.itemTaxableTotal(receipt, priceType) - this.discountTotal(receipt, priceType) - this.promotionalDiscountTotal(receipt, priceType);
        // creditCardExcess is a fraction applied to the whole sum before returns and gift cards
        // come off; 115.5 with 0.02 becomes 117.81.
        sum *= 1.0D + receipt.creditCardExcess;

        // Returns and gift cards belong to the whole receipt, so they come off only the ALL_ITEMS
        // total, and only that total is floored at zero.
        if (priceType == PriceType.ALL_ITEMS) {
            sum -= this.totalReturns(receipt);
            sum -= this.totalGiftCards(receipt);
            sum = Math.max(sum, 0.0D);
        }

        return sum;
    }

    @Override
    public double tax1Total(Receipt receipt, PriceType priceType) {
        double total = 0;
        if (receipt.items == null) {
            return 0;
        }

        for (ReceiptItem item : receipt.items) {
            if (!item.matchesPriceType(priceType)) {
                continue;
            }
            total += tax1(receipt, item);
        }

        return total;
    }

    @Override
    public double serviceChargeTotal(Receipt receipt, PriceType priceType) {
        double total = 0;
        if (receipt.items == null) {
            return 0;
        }

        for (ReceiptItem item : receipt.items) {
            if (!item.matchesPriceType(priceType)) {
                continue;
            }
            total += serviceCharge(receipt, item, true);
        }

        return total;
    }

    @Override
    public double promotionalDiscountTotal(Receipt receipt, PriceType priceType) {
        double total = 0;
        if (receipt.items == null) {
            return 0;
        }

        for (ReceiptItem item : receipt.items) {
            if (!item.matchesPriceType(priceType)) {
                continue;
            }
            total += promotionalDiscountAmount(receipt, item, true);
        }

        return total;
    }

    /**
     * Per-item counterpart of totalAmount, without creditCardExcess; withAdditions changes the
     * base, service charge and discounts, but tax1 and tax2 always use the with-additions amounts.
     */
    public double itemTotal(Receipt receipt, ReceiptItem item, boolean withAdditions) {
        double base = (!withAdditions) ? item.getGrossAmountWithoutAdditions() : item.getGrossAmount();

        return base
                + serviceCharge(receipt, item, withAdditions)
                + tax1(receipt, item)
                + tax2(receipt, item)
                - discountAmount(receipt, item, withAdditions)
                - promotionalDiscountAmount(receipt, item, withAdditions);
    }

    public double serviceCharge(Receipt receipt, ReceiptItem receiptItem, boolean withAdditions) {
        // An exempt item or a zero service-charge rate yields 0 before any discount work.
        if (receiptItem.noServiceCharge || PosHelper.doublesEqual(receipt.serviceCharge, 0.0D)) {
            return 0.0D;
        }

        double d;
        if (withAdditions) {
            d = receiptItem.getGrossAmount();
        } else {
            d = receiptItem.getGrossAmountWithoutAdditions();
        }

        // In post-discount mode the charge is taken on the discounted amount: gross 50, discount
        // 5, rate 0.1 gives 4.5 instead of 5.
        if (receipt.isPostDiscountServiceCharge) {
            d -= discountAmount(receipt, receiptItem, withAdditions);
            d -= promotionalDiscountAmount(receipt, receiptItem, withAdditions);
        }

        d *= receipt.serviceCharge;
        return d;
    }

    public double tax1(Receipt receipt, ReceiptItem receiptItem) {
        // Non-taxable items and a zero rate give 0; otherwise the base is gross plus service
        // charge minus both discounts, e.g. (100 + 10 - 0 - 0) * 0.05 = 5.5.
        if (!receiptItem.taxable || PosHelper.doublesEqual(receipt.tax1, 0.0D)) {
            return 0.0D;
        }
        double d = receiptItem.getGrossAmount();
        d += serviceCharge(receipt, receiptItem, true);
        d -= discountAmount(receipt, receiptItem, true);
        d -= promotionalDiscountAmount(receipt, receiptItem, true);
        return d * receipt.tax1;
    }

    public double tax2(Receipt receipt, ReceiptItem receiptItem) {
        if ((!receiptItem.taxable) || (PosHelper.doublesEqual(receipt.tax2, 0.0D))) {
            return 0.0D;
        }
        double d = receiptItem.getGrossAmount();
        d += serviceCharge(receipt, receiptItem, true);
        d += tax1(receipt, receiptItem);
        d -= discountAmount(receipt, receiptItem, true);
        d -= promotionalDiscountAmount(receipt, receiptItem, true);
        return d * receipt.tax2;
    }

    public double discountAmount(Receipt receipt, ReceiptItem receiptItem, boolean withAdditions) {
        // Returns the total discount on the item, as gross minus what is left after item and bill
        // discounts.
        double gross = (!withAdditions) ? receiptItem.getGrossAmountWithoutAdditions() : receiptItem.getGrossAmount();

        // A percentage item discount is a fraction of gross; otherwise discount is a per-unit
        // amount times quantity, e.g. 2 off each of 3 units removes 6.
        double afterItemDiscount = gross - receiptItem.discount
                * (receiptItem.isPercentageDiscount ? gross : receiptItem.quantity);
        double afterBillDiscount;
        // A percentage bill discount scales what the item discount left: gross 40, item 0.1 leaves
        // 36, bill 0.5 leaves 18, so the result is 22.
        if (receipt.isPercentageDiscount) {
            afterBillDiscount = afterItemDiscount * (1.0D - receipt.discount);
        } else if (PosHelper.doublesEqual(0.0D, receipt.discount)) {
            return gross - afterItemDiscount;
        } else {
            // A fixed bill discount is spread by the item's share of the receipt's ALL_ITEMS
            // gross: 10 off a 200 receipt takes 2 from a 40 item.
            afterBillDiscount = afterItemDiscount - receipt.discount
                    * (gross / receipt.getGrossAmount(PriceType.ALL_ITEMS));
        }

        return gross - afterBillDiscount;
    }

    public double promotionalDiscountAmount(Receipt receipt, ReceiptItem receiptItem, boolean withAdditions) {
        // Same two-stage scheme as discountAmount, but on the amount left after the regular
        // discount; the result excludes that regular discount.
        double gross = (!withAdditions) ? receiptItem.getGrossAmountWithoutAdditions() : receiptItem.getGrossAmount();
        double afterDiscount = gross - discountAmount(receipt, receiptItem, withAdditions);

        // Example: gross 40, discount 4 leaves 36, and a 0.25 percentage item promotion leaves 27,
        // so the item part is 9.
        double afterItemPromotion = afterDiscount - receiptItem.promotionalDiscount
                * (receiptItem.isPercentagePromotionalDiscount ? afterDiscount : receiptItem.quantity);
        double afterBillPromotion;
        if (receipt.isPercentagePromotionalDiscount) {
            afterBillPromotion = afterItemPromotion * (1.0D - receipt.promotionalDiscount);
        } else if (PosHelper.doublesEqual(0.0D, receipt.promotionalDiscount)) {
            return afterDiscount - afterItemPromotion;
        } else {
            // The fixed bill promotion is shared by gross, not by the post-discount amount,
            // matching the fixed bill discount split.
            afterBillPromotion = afterItemPromotion - receipt.promotionalDiscount
                    * (gross / receipt.getGrossAmount(PriceType.ALL_ITEMS));
        }

        return afterDiscount - afterBillPromotion;
    }

    /**
     * Maps a promotion name to a Pair of (amount as Double, bill-level flag), covering every item
     * regardless of price type.
     */
    public Map promotionsByName(Receipt receipt, boolean withAdditions) {
        HashMap map = new HashMap();
        if (receipt.items == null) {
            return map;
        }

        double billLevelDiscount = 0.0D;

        for (ReceiptItem receiptItem : receipt.items) {
            double gross;
            if (withAdditions) {
                gross = receiptItem.getGrossAmount();
            } else {
                gross = receiptItem.getGrossAmountWithoutAdditions();
            }

            double afterDiscount = gross - discountAmount(receipt, receiptItem, withAdditions);
            // Repeats the item-level step of promotionalDiscountAmount so the amount can be filed
            // under the item's promotion name.
            double itemPromotion = receiptItem.promotionalDiscount
                    * (receiptItem.isPercentagePromotionalDiscount ? afterDiscount : receiptItem.quantity);
            double afterItemPromotion = afterDiscount - itemPromotion;

            // Only positive item promotions create or grow an entry; a blank name is filed as
            // "Unnamed", and equal names add up.
            if (itemPromotion > 0.0D) {
                String promotion;
                if (TextUtils.isEmpty(receiptItem.promotion)) {
                    promotion = "Unnamed";
                } else {
                    promotion = receiptItem.promotion;
                }

                Pair existingPromotion = (Pair) map.get(promotion);
                double existingAmount;

                if (existingPromotion == null) {
                    existingAmount = 0.0D;
                } else {
                    existingAmount = (Double) existingPromotion.first;
                }

                // false marks an item-level entry; only the bill-level entry below carries true.
                Pair updatedPair = new Pair(itemPromotion + existingAmount, false);
                map.put(promotion, updatedPair);
            }

            // The bill promotion is totalled across all items into one amount, using the same
            // percentage or gross-share rule as promotionalDiscountAmount.
            if (receipt.promotionalDiscount > 0.0D) {
                if (receipt.isPercentagePromotionalDiscount) {
                    billLevelDiscount += afterItemPromotion * receipt.promotionalDiscount;
                } else {
                    billLevelDiscount += receipt.promotionalDiscount * (gross / receipt.getGrossAmount(PriceType.ALL_ITEMS));
                }
            }
        }

        if (billLevelDiscount > 0.0D) {
            String receiptPromo;
            if (TextUtils.isEmpty(receipt.promotion)) {
                receiptPromo = "Unnamed";
            } else {
                receiptPromo = receipt.promotion;
            }

            // The suffix is added only when an item promotion already uses the same name, so
            // neither entry overwrites the other.
            Pair itemPromotionWithSameName = (Pair) map.get(receiptPromo);
            String suffix;
            if (itemPromotionWithSameName == null) {
                suffix = "";
            } else {
                suffix = " (Bill Level)";
            }

            StringBuilder sb = (new StringBuilder()).append(receiptPromo);
            sb.append(suffix);

            map.put(sb.toString(), (new Pair(billLevelDiscount, true)));
        }

        return map;
    }

}
