/*
 * Holds a promotion name, an item name, a total discount, a discount percentage and a free
 * quantity. It converts to and from org.json, prints as that JSON and copies field by field. It
 * crosses a Parcel with the five fields in one fixed order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromotionItem implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PromotionItem.class);

    private static final String J_PROMOTION_NAME = "promotionName";

    private static final String J_ITEM = "item";

    private static final String J_TOTAL_DISCOUNT = "totalDiscount";

    private static final String J_DISCOUNT_PERCENTAGE = "discountPercentage";

    private static final String J_FREE_QUANTITY = "freeQuantity";

    public static final Creator<PromotionItem> CREATOR = new Creator<PromotionItem>() {
        @Override
        public PromotionItem createFromParcel(Parcel in) {
            return new PromotionItem(in);
        }

        @Override
        public PromotionItem[] newArray(int size) {
            return new PromotionItem[size];
        }
    };

    public String promotionName;

    public String item;

    public double totalDiscount;

    public double discountPercentage;

    public double freeQuantity;

    /**
     * promotionName and totalDiscount are required, so a missing key throws JSONException. item
     * stays null, and the percentage and free quantity stay 0, when their keys are absent or JSON
     * null.
     */
    public static PromotionItem fromJson(JSONObject promotionItemJO) throws JSONException {
        PromotionItem item = new PromotionItem();
        item.promotionName = promotionItemJO.getString(J_PROMOTION_NAME);
        if(!promotionItemJO.isNull(J_ITEM)) {
            item.item = promotionItemJO.getString(J_ITEM);
        }
        item.totalDiscount = promotionItemJO.getDouble(J_TOTAL_DISCOUNT);
        if(!promotionItemJO.isNull(J_DISCOUNT_PERCENTAGE)) {
            item.discountPercentage = promotionItemJO.getDouble(J_DISCOUNT_PERCENTAGE);
        }
        if(!promotionItemJO.isNull(J_FREE_QUANTITY)) {
            item.freeQuantity = promotionItemJO.getDouble(J_FREE_QUANTITY);
        }
        return item;
    }

    /**
     * Writes all five fields, and a null item removes the item key under org.json's put rule,
     * which fromJson's isNull check accepts. Passing the exception as the last argument lets SLF4J
     * log its stack trace after filling the single placeholder.
     */
    public JSONObject toJson() {
        JSONObject promotionItemJO = new JSONObject();
        try {
            promotionItemJO.put(J_PROMOTION_NAME, promotionName);
            promotionItemJO.put(J_ITEM, item);
            promotionItemJO.put(J_TOTAL_DISCOUNT, totalDiscount);
            promotionItemJO.put(J_DISCOUNT_PERCENTAGE, discountPercentage);
            promotionItemJO.put(J_FREE_QUANTITY, freeQuantity);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. {}", e.getLocalizedMessage(), e);
        }
        return promotionItemJO;
    }

    @Override
    @NonNull
    public String toString() {
        return toJson().toString();
    }

    public PromotionItem() {
    }

    /**
     * A null source leaves the defaults: null strings and zero amounts.
     */
    public PromotionItem(PromotionItem pi) {
        if (pi != null) {
            promotionName = pi.promotionName;
            item = pi.item;
            totalDiscount = pi.totalDiscount;
            discountPercentage = pi.discountPercentage;
            freeQuantity = pi.freeQuantity;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotionName);
        dest.writeString(item);
        dest.writeDouble(totalDiscount);
        dest.writeDouble(discountPercentage);
        dest.writeDouble(freeQuantity);
    }

    /**
     * Must mirror writeToParcel exactly. All three doubles share a type, so reading them in
     * another order would swap the discount values without any error.
     */
    private PromotionItem(Parcel in) {
        promotionName = in.readString();
        item = in.readString();
        totalDiscount = in.readDouble();
        discountPercentage = in.readDouble();
        freeQuantity = in.readDouble();
    }
}
