/*
 * Holds one returned line item and moves it between three forms: a JSON object through fromJson
 * and toJson, an Android Parcel through writeToParcel and the Parcel constructor, and a
 * field-by-field copy. The text produced by toJson is the basis for toString, equals and hashCode,
 * so two items compare equal when their serialized fields match. getNetAmount derives the line
 * value from price and quantity; the purchase price and inventory flag are carried along but take
 * no part in any calculation here.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnItem implements Parcelable {

    /**
     * Key names shared by fromJson and toJson; renaming one changes the format in both directions,
     * and data written under the old key would no longer be read.
     */
    private final static String J_ITEM_NAME = "itemName";
    private final static String J_ITEM_DISPLAY_NAME = "itemDisplayName";
    private final static String J_RECEIPT_REF = "receiptClientRef";
    private final static String J_CATEGORY_NAME = "categoryName";
    private final static String J_CATEGORY_NAME_2 = "categoryName2";
    private final static String J_CATEGORY_NAME_3 = "categoryName3";
    private final static String J_MENU = "menu";
    private final static String J_ITEM_PRICE = "itemPrice";
    private final static String J_QUANTITY = "quantity";
    private final static String J_CREDIT_INVENTORY = "creditInventory";
    private final static String J_ITEM_PURCHASE_PRICE = "itemPurchasePrice";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnItem.class);

    public String receiptClientRef;
    public String itemName;
    public String itemDisplayName;
    public String categoryName;
    public String categoryName2;
    public String categoryName3;
    public String menu;
    public double itemPrice;
    public double itemPurchasePrice;
    /**
     * Starts at zero, so an item from the no-argument constructor or copied from null has a net
     * amount of 0 until a quantity is set.
     */
    public double quantity = 0;
    public boolean creditInventory;

    public ReturnItem() {
    }

    /**
     * Item name, display name, price and quantity use the strict getters, so a missing key throws
     * JSONException; every other key may be absent or JSON null and then leaves its field at the
     * Java default (null, 0 or false).
     */
    public static ReturnItem fromJson(JSONObject jsonObject) throws JSONException {
        ReturnItem returnItem = new ReturnItem();
        returnItem.itemName = jsonObject.getString(J_ITEM_NAME);
        returnItem.itemDisplayName = jsonObject.getString(J_ITEM_DISPLAY_NAME);
        if (!jsonObject.isNull(J_RECEIPT_REF)) {
            returnItem.receiptClientRef = jsonObject.getString(J_RECEIPT_REF);
        }
        if (!jsonObject.isNull(J_CATEGORY_NAME)) {
            returnItem.categoryName = jsonObject.getString(J_CATEGORY_NAME);
        }
        if (!jsonObject.isNull(J_CATEGORY_NAME_2)) {
            returnItem.categoryName2 = jsonObject.getString(J_CATEGORY_NAME_2);
        }
        if (!jsonObject.isNull(J_CATEGORY_NAME_3)) {
            returnItem.categoryName3 = jsonObject.getString(J_CATEGORY_NAME_3);
        }
        if (!jsonObject.isNull(J_MENU)) {
            returnItem.menu = jsonObject.getString(J_MENU);
        }
        returnItem.itemPrice = jsonObject.getDouble(J_ITEM_PRICE);
        if (!jsonObject.isNull(J_ITEM_PURCHASE_PRICE)) {
            returnItem.itemPurchasePrice = jsonObject.getDouble(J_ITEM_PURCHASE_PRICE);
        }
        returnItem.quantity = jsonObject.getDouble(J_QUANTITY);
        if (!jsonObject.isNull(J_CREDIT_INVENTORY)) {
            returnItem.creditInventory = jsonObject.getBoolean(J_CREDIT_INVENTORY);
        }

        return returnItem;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the JSON text of both objects, so every field written by toJson takes part,
        // doubles included as printed; the class check accepts obj when it is this class or a
        // subclass of it.
        return obj != null && getClass().isAssignableFrom(obj.getClass()) && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares.
        return toString().hashCode();
    }

    /**
     * Multiplies unit price by quantity, e.g. a price of 4.5 with quantity 2 gives 9.0;
     * itemPurchasePrice is not used.
     */
    public double getNetAmount() {
        return itemPrice * quantity;
    }

    /**
     * Null string fields drop out of the object, since org.json's put removes a key when given
     * null, and fromJson treats a missing optional key like JSON null. A failed put is only
     * logged, so the returned object may hold just the keys written before it.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(J_ITEM_NAME, itemName);
            jsonObject.put(J_ITEM_DISPLAY_NAME, itemDisplayName);
            jsonObject.put(J_RECEIPT_REF, receiptClientRef);
            jsonObject.put(J_CATEGORY_NAME, categoryName);
            jsonObject.put(J_CATEGORY_NAME_2, categoryName2);
            jsonObject.put(J_CATEGORY_NAME_3, categoryName3);
            jsonObject.put(J_MENU, menu);
            jsonObject.put(J_ITEM_PRICE, itemPrice);
            jsonObject.put(J_ITEM_PURCHASE_PRICE, itemPurchasePrice);
            jsonObject.put(J_QUANTITY, quantity);
            jsonObject.put(J_CREDIT_INVENTORY, creditInventory);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // Compact single-line JSON; equals and hashCode depend on this text being the same for
        // equal field values.
        return toJson().toString();
    }

    /** Parcelable Code **/
    public static final Creator<ReturnItem> CREATOR = new Creator<ReturnItem>() {
        @Override
        public ReturnItem createFromParcel(Parcel in) {
            return new ReturnItem(in);
        }

        @Override
        public ReturnItem[] newArray(int size) {
            return new ReturnItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values carry no names, so this write order must match the read order in the
        // Parcel constructor field for field.
        dest.writeString(receiptClientRef);
        dest.writeString(itemName);
        dest.writeString(itemDisplayName);
        dest.writeString(categoryName);
        dest.writeString(categoryName2);
        dest.writeString(categoryName3);
        dest.writeString(menu);
        dest.writeDouble(itemPrice);
        dest.writeDouble(itemPurchasePrice);
        dest.writeDouble(quantity);
        // Stored as one byte, 1 for true and 0 for false; the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (creditInventory ? 1 : 0));
    }

    /**
     * Copies every field one to one; a null source yields an empty item with quantity 0 instead of
     * throwing.
     */
    public ReturnItem(ReturnItem from) {
        if (from != null) {
            this.receiptClientRef = from.receiptClientRef;
            this.itemName = from.itemName;
            this.itemDisplayName = from.itemDisplayName;
            this.categoryName = from.categoryName;
            this.categoryName2 = from.categoryName2;
            this.categoryName3 = from.categoryName3;
            this.menu = from.menu;
            this.itemPrice = from.itemPrice;
            this.itemPurchasePrice = from.itemPurchasePrice;
            this.quantity = from.quantity;
            this.creditInventory = from.creditInventory;
        }
    }

    protected ReturnItem(Parcel in) {
        this.receiptClientRef = in.readString();
        this.itemName = in.readString();
        this.itemDisplayName = in.readString();
        this.categoryName = in.readString();
        this.categoryName2 = in.readString();
        this.categoryName3 = in.readString();
        this.menu = in.readString();
        this.itemPrice = in.readDouble();
        this.itemPurchasePrice = in.readDouble();
        this.quantity = in.readDouble();
        this.creditInventory = in.readByte() != 0;
    }
}
