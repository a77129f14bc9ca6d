/*
 * Declares the receipt amount calculations: component totals and a grand total, each taken over
 * one receipt. All but the returns and gift-card totals take a PriceType that selects kitchen
 * items, bar items or all items.
 */
package receipt.pricing;

import com.alrirel.pos.data.Receipt;

public interface AmountCalculator {

    double itemTaxableTotal(Receipt receipt, PriceType priceType);

    double totalReturns(Receipt receipt);

    double totalGiftCards(Receipt receipt);

    double discountTotal(Receipt receipt, PriceType priceType);

    double totalAmount(Receipt receipt, PriceType priceType);

    double tax1Total(Receipt receipt, PriceType priceType);

    double serviceChargeTotal(Receipt receipt, PriceType priceType);

    double promotionalDiscountTotal(Receipt receipt, PriceType priceType);

    public enum PriceType {
        KITCHEN_ITEMS_ONLY,
        BAR_ITEMS_ONLY,
        ALL_ITEMS
    }

}
