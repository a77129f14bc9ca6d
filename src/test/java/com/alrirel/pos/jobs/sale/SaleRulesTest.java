/*
 * Checks the pricing, rounding, promise-chain and input-filter rules behind the sale screen by
 * calling them directly, with no screen involved. The pricing test builds one two-line receipt and
 * changes a field or two between checks, so each check depends on the field values set before it.
 * The rounding test changes the "Price Decimal Points" setting and ends by putting the settings
 * back to empty.
 */
package com.alrirel.pos.jobs.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptReturn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.cache.PrintResult;
import app.util.DecimalDigitsInputFilter;
import app.util.PosHelper;
import app.util.RangeInputFilter;
import receipt.pricing.AmountCalculator.PriceType;
import receipt.pricing.DefaultAmountCalculator;

/** The rules the sale screen rests on: pricing, rounding, the app's promise and its input filters. */
public class SaleRulesTest extends AppTest {
    /**
     * Builds a taxable receipt line with a name, unit price, quantity and collect location.
     * Callers then override only the fields a case needs, such as discounts, taxability or the
     * service charge exemption.
     */
    private static ReceiptItem line(String name, double price, double quantity, String location) {
        ReceiptItem item = new ReceiptItem();
        item.itemName = name;
        item.itemPrice = price;
        item.quantity = quantity;
        item.taxable = true;
        item.collectLocation = location;
        return item;
    }

    @Test
    public void pricingAppliesDiscountsServiceChargeAndTaxesInOrder() {
        DefaultAmountCalculator calc = DefaultAmountCalculator.INSTANCE;
        ReceiptItem tea = line("Tea", 100, 2, "BAR");
        tea.discount = 0.1;
        tea.isPercentageDiscount = true;
        ReceiptItem cake = line("Cake", 50, 1, "KITCHEN");
        cake.discount = 5;
        cake.taxable = false;
        cake.noServiceCharge = true;
        Receipt receipt = new Receipt();
        receipt.items = new ReceiptItem[]{tea, cake};
        // a fixed bill discount of 30 is shared by gross: 24 on Tea's 200, 6 on Cake's 50
        receipt.discount = 30;
        receipt.isPercentageDiscount = false;
        receipt.serviceCharge = 0.1;
        receipt.isPostDiscountServiceCharge = true;
        receipt.tax1 = 0.1;
        receipt.tax2 = 0.05;

        // Tea's 44 is its own 10 % of 200 (20) plus its 24 share of the bill discount, so the line
        // and bill discounts add up.
        assertEquals(44, calc.discountAmount(receipt, tea, true), 1e-9);
        // Cake's fixed 5 plus its 6 share of the bill discount gives 11.
        assertEquals(11, calc.discountAmount(receipt, cake, true), 1e-9);
        // Service charge falls on Tea alone because Cake is exempt: 10 % of Tea's 156 after
        // discounts is 15.6.
        assertEquals(15.6, calc.serviceChargeTotal(receipt, PriceType.ALL_ITEMS), 1e-9);
        // Cake is not taxable, so tax 1 is 10 % of Tea's 156 plus its 15.6 service charge: 171.6
        // gives 17.16.
        assertEquals(17.16, calc.tax1Total(receipt, PriceType.ALL_ITEMS), 1e-9);
        // tax 2 is charged on tax 1 as well
        assertEquals(9.438, calc.itemTaxableTotal(receipt, PriceType.ALL_ITEMS), 1e-9);
        // Net is both lines after discounts (156 + 39 = 195) plus 15.6 service, 17.16 tax 1 and
        // 9.438 tax 2.
        assertEquals(237.198, receipt.getNetAmount(PriceType.ALL_ITEMS), 1e-9);
        // The bar total holds only Tea, the BAR line, with all its charges. The kitchen total
        // below is Cake's 50 less 11, with no service charge and no tax.
        assertEquals(156 + 15.6 + 17.16 + 9.438, calc.totalAmount(receipt, PriceType.BAR_ITEMS_ONLY), 1e-9);
        assertEquals(39, calc.totalAmount(receipt, PriceType.KITCHEN_ITEMS_ONLY), 1e-9);

        // service charge before discount is charged on the gross
        receipt.isPostDiscountServiceCharge = false;
        // Service charge is now 20 on Tea's gross 200. Tax 1 becomes 17.6 on 176 and tax 2 becomes
        // 9.68 on 193.6, so the net is 195 + 20 + 17.6 + 9.68.
        assertEquals(242.28, receipt.getNetAmount(PriceType.ALL_ITEMS), 1e-9);
        // percentage bill discount on what the item discount leaves: 180 less 10 % is 162
        receipt.discount = 0.1;
        receipt.isPercentageDiscount = true;
        // Tea's 20 item discount plus 18 (10 % of 180) gives 38.
        assertEquals(38, calc.discountAmount(receipt, tea, true), 1e-9);
        // the card fee scales the total; returns come off it, never below zero
        receipt.discount = 0;
        receipt.creditCardExcess = 0.02;
        double total = calc.totalAmount(receipt, PriceType.ALL_ITEMS);
        ReceiptReturn goodsReturn = new ReceiptReturn();
        goodsReturn.amount = 100;
        receipt.returns = new ReceiptReturn[]{goodsReturn};
        // Totals are taken before and after setting the return, so whatever the 2 % fee does, the
        // return of 100 comes straight off.
        assertEquals(total - 100, calc.totalAmount(receipt, PriceType.ALL_ITEMS), 1e-9);
        goodsReturn.amount = total + 1;
        // A return one more than the total would go negative, and the calculator gives exactly
        // zero, hence the zero tolerance.
        assertEquals(0, calc.totalAmount(receipt, PriceType.ALL_ITEMS), 0);
    }

    @Test
    public void pricesRoundHalfUpToTheConfiguredDecimals() {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("Price Decimal Points", "2");
        PosHelper.saveSettings(settings);
        PosHelper.resetCaches();
        // The assertion expects 2.68. A plain rounding of the binary double nearest 2.675, which
        // lies just below it, would give 2.67.
        assertEquals("2.68", PosHelper.formatPrice(2.675));
        // With the flag set, this call gives no decimals even though the setting asks for two, and
        // 1234.5 rounds up.
        assertEquals("1235", PosHelper.formatAmount(1234.5, true));
        // lines merge when their prices are equal once rounded
        assertEquals(PosHelper.buildItemKeyFromParts("Tea", new java.util.LinkedHashMap<>(), new HashMap<>(), null, 10.004, null),
                PosHelper.buildItemKeyFromParts("Tea", new java.util.LinkedHashMap<>(), new HashMap<>(), null, 10.001, null));
        // Both keys are built from prices that round to 10.00 at two decimals, so two lines at
        // these prices count as one line.
        settings.put("Price Decimal Points", "0");
        PosHelper.saveSettings(settings);
        PosHelper.resetCaches();
        // With zero decimals, 2.5 rounds up to 3, where half-to-even rounding would give 2.
        assertEquals("3", PosHelper.formatPrice(2.5));
        // Puts the settings back to empty and clears the caches, so later tests format with no
        // decimal setting.
        PosHelper.saveSettings(new HashMap<>());
        PosHelper.resetCaches();
    }

    @Test
    public void printResultChainsValuesAndPassesFailuresOn() {
        List<Object> seen = new ArrayList<>();
        // 2 times 3 is 6. The next step returns a resolved result of 7, and the chain passes on
        // its value, not the result object.
        PrintResult.resolved(2)
                .then(v -> (Integer) v * 3)
                .then(v -> PrintResult.resolved((Integer) v + 1))
                .then(v -> seen.add(v));
        assertEquals(List.of(7), seen);

        // a thrown callback rejects the chain; later steps are skipped, fail sees the error
        PrintResult.resolved(1)
                .then(v -> {
                    throw new IllegalStateException("broken");
                })
                .then(v -> seen.add("skipped"))
                .fail(seen::add);
        // The callback threw, so the chain is rejected, the "skipped" step never runs, and fail
        // receives the message "broken", not the exception.
        assertEquals(List.of(7, "broken"), seen);

        // settles once; all rejects with the first error; a pending result runs its callbacks when settled
        PrintResult pending = new PrintResult();
        // One input is already rejected, so the combined result fails with "late" as soon as fail
        // is attached, before pending settles.
        PrintResult all = PrintResult.all(PrintResult.resolved("a"), pending, PrintResult.rejected("late"));
        all.fail(seen::add);
        // The first settle wins: pending stays rejected with "first", resolve is ignored, and the
        // combined result does not report a second error.
        pending.reject("first").resolve("ignored");
        assertEquals(List.of(7, "broken", "late"), seen);
        // continueWith runs on a rejected result too and is passed the error, which gives "then
        // first".
        pending.continueWith(v -> seen.add("then " + v));
        assertEquals("then first", seen.get(3));

        // tasks in turn stop at the first rejection
        List<String> started = new ArrayList<>();
        // The first task rejects, so the second task never starts and the combined result fails
        // with that task's error.
        PrintResult.runTasks(false, 0,
                () -> {
                    started.add("one");
                    return PrintResult.rejected("no paper");
                },
                () -> {
                    started.add("two");
                    return PrintResult.resolved(null);
                }).fail(seen::add);
        // Idles the main looper so the queued tasks run before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(List.of("one"), started);
        assertEquals("no paper", seen.get(4));
    }

    @Test
    public void discountFieldsKeepTheirLimits() {
        EditText amount = new EditText(RuntimeEnvironment.getApplication());
        // Both filters apply to each edit: the range allows 0 to 120 and the digit filter allows
        // two decimals.
        amount.setFilters(new InputFilter[]{new RangeInputFilter(0, 120), new DecimalDigitsInputFilter(8, 2)});
        for (char c : "12.345".toCharArray()) {
            amount.getText().append(c);
        }
        // Characters are typed one at a time, so only the third decimal, the final 5, is refused.
        assertEquals("12.34", amount.getText().toString());
        amount.setText("12");
        amount.getText().append("1");
        // Appending 1 would make 121, which is over the range, so the edit is refused.
        assertEquals("12", amount.getText().toString());
        amount.getText().append("0");
        // 120 is let in, so the upper bound is inclusive.
        assertEquals("120", amount.getText().toString());

        EditText whole = new EditText(RuntimeEnvironment.getApplication());
        whole.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 0)});
        for (char c : "1.5".toCharArray()) {
            whole.getText().append(c);
        }
        // With zero decimals the dot is refused and the digits on either side join as 15.
        assertEquals("15", whole.getText().toString());
        whole.getText().append("99");
        // "99" arrives as one insertion, and 1599 has more than three digits, so the whole
        // insertion is refused.
        assertEquals("15", whole.getText().toString());
        // Inserting "1" at the end of "10" would give 101. An empty return is how an Android input
        // filter refuses an edit.
        assertTrue(new RangeInputFilter(0, 100).filter("1", 0, 1, new android.text.SpannableString("10"), 2, 2).length() == 0);
    }
}
