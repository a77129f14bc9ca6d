/*
 * Holds one line of a sales receipt: an item with its prices, quantity, discounts, categories,
 * collect location, and priced additions kept in three maps keyed by addition name. The line can
 * be copied, sent through an Android Parcel, or round-tripped through JSON with fromJson and
 * toJson. Amount methods build gross, discount, net and margin figures from itemPrice, the
 * additions and the discount fields. Several methods look the item up by itemName in the
 * application database to refresh cost, category, collect location and BOM data. toJson, and so
 * toString, equals and hashCode, first call calculateUnitCost, which overwrites itemPurchasePrice
 * and unitCost on this object.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.PosHelper;

import com.alrirel.pos.core.ApplicationEx;

import receipt.pricing.AmountCalculator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptItem implements Parcelable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptItem.class);

    /**
     * JSON keys for the receipt line, shared by toJson and fromJson, so renaming one changes the
     * stored format in both directions.
     */
    private static final String J_ITEM_NAME = "itemName";
    private static final String J_ITEM_DISPLAY_NAME = "itemDisplayName";
    private static final String J_RECEIPT_REF = "receiptRef";
    private static final String J_ITEM_PRICE = "itemPrice";
    private static final String J_ITEM_PURCHASE_PRICE = "itemPurchasePrice";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_QUANTITY = "quantity";
    private static final String J_DISCOUNT = "discount";
    private static final String J_PROMOTIONAL_DISCOUNT = "promotionalDiscount";
    private static final String J_NO_SERVICE_CHARGE = "noServiceCharge";
    private static final String J_IS_PERCENTAGE_DISCOUNT = "isPercentageDiscount";
    private static final String J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT = "isPercentagePromotionalDiscount";
    private static final String J_COLLECT_LOCATION = "collectLocation";
    private static final String J_PROMOTION = "promotion";
    private static final String J_TAXABLE = "taxable";
    private static final String J_PRINTED_QUANTITY = "printedQuantity";
    private static final String J_ADDITIONS = "additions";
    private static final String J_MENU = "menu";
    private static final String J_MEAL_COURSE = "mealCourse";
    private static final String J_CATEGORY_NAME = "categoryName";
    private static final String J_CATEGORY_NAME_2 = "categoryName2";
    private static final String J_CATEGORY_NAME_3 = "categoryName3";
    private static final String J_BOM = "bom";
    private static final String J_PRODUCED = "produced";
    private static final String J_UNIT_COST = "unitCost";
    private static final String J_VALUATION_METHOD = "valuationMethod";
    private static final String J_GIFT_CARD_CODE = "giftCardCode";

    /**
     * Keys used inside each addition object; addition objects also reuse J_QUANTITY,
     * J_COLLECT_LOCATION, J_BOM and J_UNIT_COST.
     */
    private static final String J_NAME = "name";
    private static final String J_PRICE = "price";

    public long receiptRef;
    public String itemName;
    public String itemDisplayName;
    public String categoryName;
    public String categoryName2;
    public String categoryName3;
    public String menu;
    public double itemPrice;
    public double itemPurchasePrice;
    public double originalPrice = 0;
    public double quantity = 0;
    /**
     * A fraction of the gross amount when isPercentageDiscount is set (0.1 is shown as 10),
     * otherwise an amount taken off each unit, as getDiscountAmount and getDiscountText read it.
     */
    public double discount;
    /**
     * Same two readings as discount, chosen by isPercentagePromotionalDiscount, and applied after
     * discount in getNetAmount.
     */
    public double promotionalDiscount;
    public boolean isPercentageDiscount;
    public boolean isPercentagePromotionalDiscount;
    public String promotion;
    public String collectLocation;
    public double printedQuantity = 0;
    public boolean taxable;
    public boolean noServiceCharge;
    public String mealCourse;
    public String valuationMethod;
    /**
     * Overwritten from the catalog item by calculateUnitCost, which toJson calls, so a value set
     * by hand does not survive serialization.
     */
    public double unitCost = 0;
    public String giftCardCode;

    // additions
    public LinkedHashMap<String, Double> additions = new LinkedHashMap<>();
    /**
     * Addition name to the location it is collected from; empty locations are not stored by
     * loadAdditions.
     */
    public HashMap<String, String> additionCollectLocations = new HashMap<>();
    /**
     * Addition name to how many of that addition go on one unit of the item; a missing entry is
     * read as 1 everywhere in this class.
     */
    public HashMap<String, Double> additionQuantities = new HashMap<>();

    public ReceiptItem() {
    }

    /**
     * A null source leaves every field at its default; the three maps are copied into new maps, so
     * changes to the copy's maps do not reach the source.
     */
    public ReceiptItem(ReceiptItem receiptItem) {
        if (receiptItem != null) {
            receiptRef = receiptItem.receiptRef;
            itemName = receiptItem.itemName;
            itemDisplayName = receiptItem.itemDisplayName;
            categoryName = receiptItem.categoryName;
            categoryName2 = receiptItem.categoryName2;
            categoryName3 = receiptItem.categoryName3;
            menu = receiptItem.menu;
            itemPrice = receiptItem.itemPrice;
            itemPurchasePrice = receiptItem.itemPurchasePrice;
            originalPrice = receiptItem.originalPrice;
            quantity = receiptItem.quantity;
            discount = receiptItem.discount;
            promotionalDiscount = receiptItem.promotionalDiscount;
            isPercentageDiscount = receiptItem.isPercentageDiscount;
            isPercentagePromotionalDiscount = receiptItem.isPercentagePromotionalDiscount;
            promotion = receiptItem.promotion;
            collectLocation = receiptItem.collectLocation;
            printedQuantity = receiptItem.printedQuantity;
            taxable = receiptItem.taxable;
            noServiceCharge = receiptItem.noServiceCharge;
            mealCourse = receiptItem.mealCourse;
            valuationMethod = receiptItem.valuationMethod;
            unitCost = receiptItem.unitCost;
            giftCardCode = receiptItem.giftCardCode;

            // additions
            additions = new LinkedHashMap<>(receiptItem.additions);
            additionCollectLocations = new HashMap<>(receiptItem.additionCollectLocations);
            additionQuantities = new HashMap<>(receiptItem.additionQuantities);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change in one must be made
     * in the other or later fields are read from the wrong bytes.
     */
    protected ReceiptItem(Parcel in) {
        receiptRef = in.readLong();
        itemName = in.readString();
        itemDisplayName = in.readString();
        categoryName = in.readString();
        categoryName2 = in.readString();
        categoryName3 = in.readString();
        menu = in.readString();
        itemPrice = in.readDouble();
        itemPurchasePrice = in.readDouble();
        originalPrice = in.readDouble();
        quantity = in.readDouble();
        discount = in.readDouble();
        promotionalDiscount = in.readDouble();
        // Booleans travel as one byte each, any non-zero byte meaning true.
        isPercentageDiscount = in.readByte() != 0;
        isPercentagePromotionalDiscount = in.readByte() != 0;
        promotion = in.readString();
        collectLocation = in.readString();
        printedQuantity = in.readDouble();
        taxable = in.readByte() != 0;
        noServiceCharge = in.readByte() != 0;
        mealCourse = in.readString();
        valuationMethod = in.readString();
        unitCost = in.readDouble();
        giftCardCode = in.readString();

        // additions
        additions = (LinkedHashMap<String, Double>) in.readSerializable();
        additionCollectLocations = (HashMap<String, String>) in.readSerializable();
        additionQuantities = (HashMap<String, Double>) in.readSerializable();
    }

    /**
     * Android rebuilds parcelled items through this static field; it hands each Parcel to the
     * protected constructor.
     */
    public static final Creator<ReceiptItem> CREATOR = new Creator<ReceiptItem>() {
        @Override
        public ReceiptItem createFromParcel(Parcel in) {
            return new ReceiptItem(in);
        }

        @Override
        public ReceiptItem[] newArray(int size) {
            return new ReceiptItem[size];
        }
    };

    /**
     * itemName, itemDisplayName, itemPrice and quantity are required and throw JSONException when
     * missing; every other key is optional and, when absent or JSON null, leaves the field
     * default.
     */
    public static ReceiptItem fromJson(JSONObject jdata) throws JSONException {
        ReceiptItem item = new ReceiptItem();
        item.itemName = jdata.getString(J_ITEM_NAME);
        item.itemDisplayName = jdata.getString(J_ITEM_DISPLAY_NAME);

        if (!jdata.isNull(J_RECEIPT_REF)) {
            item.receiptRef = jdata.getLong(J_RECEIPT_REF);
        }

        if (!jdata.isNull(J_CATEGORY_NAME)) {
            item.categoryName = jdata.getString(J_CATEGORY_NAME);
        }

        if (!jdata.isNull(J_CATEGORY_NAME_2)) {
            item.categoryName2 = jdata.getString(J_CATEGORY_NAME_2);
        }

        if (!jdata.isNull(J_CATEGORY_NAME_3)) {
            item.categoryName3 = jdata.getString(J_CATEGORY_NAME_3);
        }

        if (!jdata.isNull(J_MENU)) {
            item.menu = jdata.getString(J_MENU);
        }

        item.itemPrice = jdata.getDouble(J_ITEM_PRICE);

        if (!jdata.isNull(J_ITEM_PURCHASE_PRICE)) {
            item.itemPurchasePrice = jdata.getDouble(J_ITEM_PURCHASE_PRICE);
        }

        if (!jdata.isNull(J_ORIGINAL_PRICE))
            item.originalPrice = jdata.getDouble(J_ORIGINAL_PRICE);

        item.quantity = jdata.getDouble(J_QUANTITY);

        if (!jdata.isNull(J_DISCOUNT))
            item.discount = jdata.getDouble(J_DISCOUNT);

        if (!jdata.isNull(J_PROMOTIONAL_DISCOUNT))
            item.promotionalDiscount = jdata.getDouble(J_PROMOTIONAL_DISCOUNT);

        if (!jdata.isNull(J_IS_PERCENTAGE_DISCOUNT))
            item.isPercentageDiscount = jdata.getBoolean(J_IS_PERCENTAGE_DISCOUNT);

        if (!jdata.isNull(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT))
            item.isPercentagePromotionalDiscount = jdata.getBoolean(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT);

        if (!jdata.isNull(J_PROMOTION))
            item.promotion = jdata.getString(J_PROMOTION);

        if (!jdata.isNull(J_COLLECT_LOCATION))
            item.collectLocation = jdata.getString(J_COLLECT_LOCATION);

        if (!jdata.isNull(J_PRINTED_QUANTITY))
            item.printedQuantity = jdata.getDouble(J_PRINTED_QUANTITY);

        if (!jdata.isNull(J_TAXABLE))
            item.taxable = jdata.getBoolean(J_TAXABLE);

        if (!jdata.isNull(J_NO_SERVICE_CHARGE))
            item.noServiceCharge = jdata.getBoolean(J_NO_SERVICE_CHARGE);

        if (!jdata.isNull(J_MEAL_COURSE))
            item.mealCourse = jdata.getString(J_MEAL_COURSE);

        if (!jdata.isNull(J_VALUATION_METHOD))
            item.valuationMethod = jdata.getString(J_VALUATION_METHOD);

        if (!jdata.isNull(J_UNIT_COST))
            item.unitCost = jdata.getDouble(J_UNIT_COST);

        if (!jdata.isNull(J_GIFT_CARD_CODE))
            item.giftCardCode = jdata.getString(J_GIFT_CARD_CODE);

        // additions
        if (!jdata.isNull(J_ADDITIONS)) {
            item.loadAdditions(jdata.getJSONArray(J_ADDITIONS));
        }

        return item;
    }

    /**
     * Parses one addition text such as "Cheese (1,50) x 2" with itemName "Cheese": the name is
     * removed leaving "(1,50) x 2", the first pattern gives amount "1,50" and quantity " x 2", and
     * the result carries quantity 2.0 and amount 1.5. The returned entry carries the itemName
     * argument as its name.
     */
    public static ReceiptItemAddition getAdditionEntry(String itemName, String additionText) {
        String strippedText = additionText.replace(itemName, "").trim();

        // An amount must contain a dot or comma to match, so "(2)" is not read as an amount by
        // this pattern or the next one.
        String patternString1 = "\\((-?[0-9]*[.,][0-9]*)\\)( x [0-9]+)";
        Matcher matcher1 = Pattern.compile(patternString1).matcher(strippedText);

        String amount = null;
        String qty = null;
        if (matcher1.find()) {
            if (matcher1.groupCount() > 1) {
                qty = matcher1.group(2);
            }

            if (matcher1.groupCount() > 0) {
                amount = matcher1.group(1);
            }
        } else {
            String patternString2 = "\\((-?[0-9]*[.,][0-9]*)\\)";
            Matcher matcher2 = Pattern.compile(patternString2).matcher(strippedText);
            if (matcher2.find()) {
                if (matcher2.groupCount() > 0) {
                    amount = matcher2.group(1);
                }
            } else {
                // Quantity alone, as in "x 3", with the amount left to default to 0.
                String patternString3 = "(x [0-9]+)";
                Matcher matcher3 = Pattern.compile(patternString3).matcher(strippedText);
                if (matcher3.find()) {
                    if (matcher3.groupCount() > 0) {
                        qty = matcher3.group(1);
                    }
                } else {
                    // assuming there is no amount or qty
                    return new ReceiptItemAddition(itemName, 1.0, 0.0);
                }
            }
        }

        double amountAsDouble = 0;
        if (!TextUtils.isEmpty(amount)) {
            // A comma decimal separator is turned into a dot before parsing, so "1,50" and "1.50"
            // both give 1.5.
            amountAsDouble = Double.parseDouble(amount.replace(',', '.'));
        }

        double qtyAsDouble = 1;
        if (!TextUtils.isEmpty(qty)) {
            // Removing "x " leaves a leading space from the first pattern's group;
            // Double.parseDouble ignores surrounding whitespace.
            qtyAsDouble = Double.parseDouble(qty.replace("x ", ""));
        }

        return new ReceiptItemAddition(itemName, qtyAsDouble, amountAsDouble);
    }

    /**
     * Builds the display text for one addition: the price in parentheses only when it is non-zero,
     * and " x n" only when the quantity is above 1, so a quantity of 1 or less adds nothing.
     */
    public static String getAdditionString(String name, Double value, double quantity) {
        if (!PosHelper.doublesEqual(value, 0.0)) {
            name += " (" + PosHelper.formatPrice(value) + ")";
        }

        if (quantity > 1) {
            name += " x " + PosHelper.formatDecimal(quantity);
        }

        return name;
    }

    /**
     * Writes each addition as an object with name, quantity (1 when absent from
     * additionQuantities) and price only when non-zero; BOM, unit cost and collect location are
     * added from the catalog item when both item and addition are found. loadAdditions reads back
     * only name, price, collect location and quantity.
     */
    private JSONArray getAdditionsJson() {
        JSONArray j = new JSONArray();

        Item item = ApplicationEx.getDatabase().getItem(itemName);
        if (item == null) {
            LOGGER.warn("Item {} not found to load additions", itemName);
        }

        for (Map.Entry<String, Double> entry : additions.entrySet()) {
            try {
                JSONObject jsonObject = new JSONObject();
                String additionName = entry.getKey();
                jsonObject.put(J_NAME, additionName);

                Double additionPrice = entry.getValue();
                if (!PosHelper.doublesEqual(additionPrice, 0.0)) {
                    jsonObject.put(J_PRICE, entry.getValue());
                }

                Double additionQuantity = additionQuantities.get(additionName);
                if (additionQuantity == null) {
                    additionQuantity = 1d;
                }
                jsonObject.put(J_QUANTITY, additionQuantity.doubleValue());

                if (item != null) {
                    ItemAddition itemAddition = item.allAdditions.get(additionName);
                    if (itemAddition != null) {
                        jsonObject.put(J_BOM, itemAddition.getBomJson());
                        jsonObject.put(J_UNIT_COST, itemAddition.getUnitCost());

                        if (!TextUtils.isEmpty(itemAddition.collectLocation)) {
                            jsonObject.put(J_COLLECT_LOCATION, itemAddition.collectLocation);
                        }
                    } else {
                        LOGGER.warn("Addition {} not found in item {}", additionName, itemName);
                    }
                }

                // Reached only when every put above succeeded; an entry that throws is logged and
                // left out of the array.
                j.put(jsonObject);
            } catch (Exception e) {
                LOGGER.warn("Exception occurred when creating additions json. {}", e.getLocalizedMessage(), e);
            }
        }
        return j;
    }

    /**
     * Joins the text of each addition with ", " in map order, treating a missing quantity as 1.
     */
    public static String getAdditionsStringStatic(LinkedHashMap<String, Double> additions, Map<String, Double> additionQuantities) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> entry : additions.entrySet()) {
            String name = entry.getKey();
            if (sb.length() > 0) {
                sb.append(", ");
            }

            Double quantity = additionQuantities.get(name);
            if (quantity == null) quantity = 1d;

            sb.append(getAdditionString(name, entry.getValue(), quantity));
        }

        return sb.toString();
    }

    /**
     * Returns null when the item is not in the database or has an empty BOM; toJson passes that
     * null to put, which in org.json drops the key instead of writing a value.
     */
    private JSONArray getBomJson() {
        Item item = ApplicationEx.getDatabase().getItem(itemName);

        if (item == null) {
            LOGGER.warn("Item {} not found to load bom", itemName);
        } else if (!item.bom.isEmpty()) {
            return item.getBomJson();
        }

        return null;
    }

    /**
     * A missing item or a null produced flag both count as not produced.
     */
    private boolean isProduced() {
        Item item = ApplicationEx.getDatabase().getItem(itemName);

        if (item != null && item.produced != null) {
            return item.produced;
        }

        return false;
    }

    /**
     * Adds to the existing maps rather than replacing them; a repeated name overwrites the earlier
     * price and quantity but keeps its first position in the linked map.
     */
    private void loadAdditions(JSONArray additionsArr) {
        for (int i = 0; i < additionsArr.length(); i++) {
            try {
                JSONObject additionObj = additionsArr.getJSONObject(i);
                String additionName = additionObj.getString(J_NAME);

                // A missing price means a free addition and a missing quantity means one, matching
                // the defaults used when writing.
                Double additionPrice = 0d;
                if (!additionObj.isNull(J_PRICE))
                    additionPrice = additionObj.getDouble(J_PRICE);

                additions.put(additionName, additionPrice);

                if (!additionObj.isNull(J_COLLECT_LOCATION)) {
                    String additionCollectLoc = additionObj.getString(J_COLLECT_LOCATION);
                    if (!TextUtils.isEmpty(additionCollectLoc)) {
                        additionCollectLocations.put(additionName, additionCollectLoc);
                    }
                }

                Double additionQuantity = 1d;
                if (!additionObj.isNull(J_QUANTITY))
                    additionQuantity = additionObj.getDouble(J_QUANTITY);
                additionQuantities.put(additionName, additionQuantity);
            } catch (Exception e) {
                LOGGER.warn("Exception occurred when iterating additions json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Resets itemPurchasePrice and unitCost from the catalog item, both to 0 when the item is not
     * found. For each addition present on the item, the cost of that addition's BOM is added once
     * to unitCost, with no multiplication by the addition's quantity.
     */
    public void calculateUnitCost() {
        Item item = ApplicationEx.getDatabase().getItem(this.itemName);

        this.itemPurchasePrice = (item != null && item.purchasePrice != null) ? item.purchasePrice : 0;
        this.unitCost = item != null ? item.getUnitCost() : 0;

        // additions
        if (this.additions != null && !this.additions.isEmpty() && item != null) {
            for (String additionName : this.additions.keySet()) {
                ItemAddition itemAddition = item.allAdditions.get(additionName);
                if (itemAddition != null) {
                    this.unitCost += Item.calculateBomUnitCost(itemAddition.bom, item.name);
                }
            }
        }
    }

    /**
     * No file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two items are equal when the other object is of this class or a subclass and their JSON
     * texts match; building that text runs toJson on both, with its database lookups and its
     * overwrite of cost fields.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass().isAssignableFrom(obj.getClass())
                && this.toString().equals(obj.toString());
    }

    /**
     * Uses the same JSON text as equals so equal items share a hash code; the result can change
     * when catalog costs change.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    public String getAdditionsString() {
        return getAdditionsStringStatic(additions, additionQuantities);
    }

    /**
     * For a percentage, discount times the gross amount; otherwise discount per unit times
     * quantity. With gross 42 and discount 0.1 the result is 4.2; with a fixed discount of 1.5 and
     * quantity 3 it is 4.5.
     */
    public double getDiscountAmount() {
        double gross = this.isPercentageDiscount ? this.getGrossAmount() : this.quantity;
        return this.discount * gross;
    }

    /**
     * Percentage discounts are stored as fractions and scaled by 100 for display, so 0.1 is
     * formatted as 10.
     */
    public String getDiscountText() {
        double discountText;
        if (this.isPercentageDiscount) {
            discountText = this.discount * 100.00;
        } else {
            discountText = this.discount;
        }

        return PosHelper.formatDecimal(discountText);
    }

    /**
     * Gross unit price times quantity, so additions count once per unit: unit price 14 and
     * quantity 3 give 42.
     */
    public double getGrossAmount() {
        return this.getGrossUnitPrice() * this.quantity;
    }

    public double getGrossAmountWithoutAdditions() {
        return this.itemPrice * this.quantity;
    }

    /**
     * itemPrice plus each addition's price times its quantity: itemPrice 10 with one addition
     * priced 2 at quantity 2 gives 10 + 2 × 2 = 14.
     */
    public double getGrossUnitPrice() {
        double unitPrice = this.itemPrice;

        // additions
        Set<Map.Entry<String, Double>> entrySet = this.additions.entrySet();
        for (Map.Entry<String, Double> entry : entrySet) {
            Double additionQuantity = additionQuantities.get(entry.getKey());
            if (additionQuantity == null) additionQuantity = 1d;

            Double addtnPrice = entry.getValue();
            unitPrice += (addtnPrice * additionQuantity);
        }

        return unitPrice;
    }

    /**
     * Net amount minus refreshed unit cost times quantity: net 35.91, unit cost 4 and quantity 3
     * give 35.91 − 12 = 23.91. Calling this overwrites unitCost and itemPurchasePrice from the
     * catalog.
     */
    public double getMargin() {
        double netAmount = this.getNetAmount();
        calculateUnitCost();
        return (netAmount - (this.unitCost * this.quantity));
    }

    /**
     * The regular discount is taken first, then the promotional discount; a percentage promotion
     * applies to the already discounted amount. Gross 42 with a 10% discount gives 37.8, and a 5%
     * promotion then takes 1.89, leaving 35.91.
     */
    public double getNetAmount() {
        double gross = this.getGrossAmount();

        // discount
        double discountAmount = discount * (isPercentageDiscount ? gross : quantity);

        // promotion
        double netAmount = gross - discountAmount;
        netAmount -= promotionalDiscount * (isPercentagePromotionalDiscount ? netAmount : quantity);
        return netAmount;
    }

    /**
     * Same scaling as getDiscountText, applied to the promotional discount.
     */
    public String getPromotionalDiscountText() {
        double promotionalDiscountText;
        if (this.isPercentagePromotionalDiscount) {
            promotionalDiscountText = this.promotionalDiscount * 100.00;
        } else {
            promotionalDiscountText = this.promotionalDiscount;
        }

        return PosHelper.formatDecimal(promotionalDiscountText);
    }

    /**
     * TextUtils.equals is null-safe, so a null argument matches any of the three category slots
     * that is unset.
     */
    public boolean isOfCategory(String categoryName) {
        return TextUtils.equals(this.categoryName, categoryName)
                || TextUtils.equals(this.categoryName2, categoryName)
                || TextUtils.equals(this.categoryName3, categoryName);
    }

    /**
     * ALL_ITEMS accepts every line; the kitchen and bar types defer to the collect location
     * helpers on Item; every other type returns false.
     */
    public boolean matchesPriceType(AmountCalculator.PriceType priceType) {
        if (priceType == AmountCalculator.PriceType.ALL_ITEMS)
            return true;

        if (priceType == AmountCalculator.PriceType.KITCHEN_ITEMS_ONLY && Item.CollectLocation.needKotPrint(this, false))
            return true;

        if (priceType == AmountCalculator.PriceType.BAR_ITEMS_ONLY && Item.CollectLocation.needBotPrint(this, false))
            return true;

        return false;
    }

    /**
     * Copies the three categories from the catalog item; when the item is not found the current
     * values stay as they are.
     */
    public void stampCategory() {
        Item item = ApplicationEx.getDatabase().getItem(this.itemName);
        if (item == null) {
            LOGGER.warn("stampCategory - item not found: {}", itemName);
            return;
        }
        this.categoryName = item.category;
        this.categoryName2 = item.category2;
        this.categoryName3 = item.category3;
    }

    /**
     * Copies the item's collect location and rebuilds the per-addition locations from the same
     * catalog item; a missing item leaves everything unchanged.
     */
    public void stampCollectLocation() {
        Item item = ApplicationEx.getDatabase().getItem(this.itemName);
        if (item == null) {
            LOGGER.warn("stampCollectLocation - item not found: {}", itemName);
            return;
        }
        this.collectLocation = item.collectLocation;

        this.updateAdditionCollectLocations(item);
    }

    /**
     * Unit cost is recomputed before writing, so the written itemPurchasePrice and unitCost come
     * from the catalog at call time and are also stored on this object. Null string fields are
     * dropped by org.json's put, and fromJson treats missing keys as null, so those still
     * round-trip.
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            calculateUnitCost();

            j.put(J_ITEM_NAME, itemName);
            j.put(J_ITEM_DISPLAY_NAME, itemDisplayName);
            j.put(J_RECEIPT_REF, receiptRef);
            j.put(J_CATEGORY_NAME, categoryName);
            j.put(J_CATEGORY_NAME_2, categoryName2);
            j.put(J_CATEGORY_NAME_3, categoryName3);
            j.put(J_MENU, menu);
            j.put(J_ITEM_PRICE, itemPrice);
            j.put(J_ITEM_PURCHASE_PRICE, itemPurchasePrice);
            j.put(J_ORIGINAL_PRICE, originalPrice);
            j.put(J_QUANTITY, quantity);
            j.put(J_DISCOUNT, discount);
            // The promotional amount and its percentage flag are written only when positive;
            // fromJson then leaves them at false and 0.
            if (promotionalDiscount > 0)
                j.put(J_PROMOTIONAL_DISCOUNT, promotionalDiscount);
            j.put(J_IS_PERCENTAGE_DISCOUNT, isPercentageDiscount);
            if (promotionalDiscount > 0)
                j.put(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT, isPercentagePromotionalDiscount);
            if (!TextUtils.isEmpty(promotion))
                j.put(J_PROMOTION, promotion);
            j.put(J_COLLECT_LOCATION, collectLocation);
            j.put(J_PRINTED_QUANTITY, printedQuantity);
            j.put(J_TAXABLE, taxable);
            j.put(J_NO_SERVICE_CHARGE, noServiceCharge);
            j.put(J_MEAL_COURSE, mealCourse);
            j.put(J_VALUATION_METHOD, valuationMethod);
            j.put(J_UNIT_COST, unitCost);
            if (!TextUtils.isEmpty(giftCardCode))
                j.put(J_GIFT_CARD_CODE, giftCardCode);

            if (!additions.isEmpty()) {
                j.put(J_ADDITIONS, getAdditionsJson());
            }

            j.put(J_BOM, getBomJson());

            if (isProduced()) {
                j.put(J_PRODUCED, true);
            }
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return j;
    }

    @NonNull
    @Override
    public String toString() {
        return this.toJson().toString();
    }

    /**
     * Clears all per-addition locations, then stores one for each addition the catalog item knows,
     * keyed by the catalog addition's own name; additions not on the item lose their location. The
     * item argument must be non-null whenever additions is non-empty.
     */
    public void updateAdditionCollectLocations(Item item) {
        additionCollectLocations.clear();

        for (Map.Entry<String, Double> entry : additions.entrySet()) {
            ItemAddition itemAddition = item.allAdditions.get(entry.getKey());
            if (itemAddition != null)
                additionCollectLocations.put(itemAddition.name, itemAddition.collectLocation);
        }
    }

    /**
     * Field order here defines the Parcel layout read by the protected constructor; the two must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(receiptRef);
        dest.writeString(itemName);
        dest.writeString(itemDisplayName);
        dest.writeString(categoryName);
        dest.writeString(categoryName2);
        dest.writeString(categoryName3);
        dest.writeString(menu);
        dest.writeDouble(itemPrice);
        dest.writeDouble(itemPurchasePrice);
        dest.writeDouble(originalPrice);
        dest.writeDouble(quantity);
        dest.writeDouble(discount);
        dest.writeDouble(promotionalDiscount);
        dest.writeByte((byte) (isPercentageDiscount ? 1 : 0));
        dest.writeByte((byte) (isPercentagePromotionalDiscount ? 1 : 0));
        dest.writeString(promotion);
        dest.writeString(collectLocation);
        dest.writeDouble(printedQuantity);
        dest.writeByte((byte) (taxable ? 1 : 0));
        dest.writeByte((byte) (noServiceCharge ? 1 : 0));
        dest.writeString(mealCourse);
        dest.writeString(valuationMethod);
        dest.writeDouble(unitCost);
        dest.writeString(giftCardCode);

        // additions
        dest.writeSerializable(additions);
        dest.writeSerializable(additionCollectLocations);
        dest.writeSerializable(additionQuantities);
    }
}
