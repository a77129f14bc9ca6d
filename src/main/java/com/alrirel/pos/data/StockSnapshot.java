/*
 * Records one item's stock level at a branch at a given time: total quantity, expired quantity and
 * stock value, plus a display name. Instances come from JSON through fromJson, from a Parcel
 * through CREATOR, or as field copies of another snapshot. toJson and writeToParcel emit the same
 * seven fields. setItemDisplayName reads the database held by ApplicationEx to turn the item key
 * into a readable name.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alrirel.pos.core.ApplicationEx;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StockSnapshot implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(StockSnapshot.class);

    public static final String J_BRANCH = "branch";
    public static final String J_UPDATED_TIMESTAMP = "updatedTimestamp";
    public static final String J_ITEM = "item";
    public static final String J_ITEM_DISPLAY_NAME = "itemDisplayName";
    public static final String J_QUANTITY = "quantity";
    public static final String J_EXPIRED_QUANTITY = "expiredQuantity";
    public static final String J_VALUE_OF_STOCK = "valueOfStock";

    public String branch;
    public long updatedTimestamp;
    public String item;
    public String itemDisplayName;
    public double quantity;
    public double expiredQuantity;
    public double valueOfStock;


    /**
     * Every key except itemDisplayName is required, and a missing one throws JSONException. A
     * missing or null display name leaves the field null, which setItemDisplayName can fill later.
     */
    public static StockSnapshot fromJson(JSONObject jsonObject) throws JSONException {
        StockSnapshot item = new StockSnapshot();
        item.updatedTimestamp = jsonObject.getLong(J_UPDATED_TIMESTAMP);
        item.branch = jsonObject.getString(J_BRANCH);

        item.item = jsonObject.getString(J_ITEM);
        if (!jsonObject.isNull(J_ITEM_DISPLAY_NAME)) {
            item.itemDisplayName = jsonObject.getString(J_ITEM_DISPLAY_NAME);
        }

        item.quantity = jsonObject.getDouble(J_QUANTITY);
        item.expiredQuantity = jsonObject.getDouble(J_EXPIRED_QUANTITY);
        item.valueOfStock = jsonObject.getDouble(J_VALUE_OF_STOCK);

        return item;
    }

    /**
     * Looks up the item by its key. When no item comes back, the key itself becomes the display
     * name, so an unknown key "SKU1" yields display name "SKU1".
     */
    public void setItemDisplayName() {
        Item item = ApplicationEx.getDatabase().getItem(this.item);
        this.itemDisplayName = item != null ? item.displayName : this.item;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(J_BRANCH, branch);
            jsonObject.put(J_UPDATED_TIMESTAMP, updatedTimestamp);
            jsonObject.put(J_ITEM, item);
            // A null display name removes the key from the output, and fromJson's isNull guard
            // treats it as absent.
            jsonObject.put(J_ITEM_DISPLAY_NAME, itemDisplayName);
            jsonObject.put(J_QUANTITY, quantity);
            jsonObject.put(J_EXPIRED_QUANTITY, expiredQuantity);
            // put throws for NaN or infinite doubles, so a non-finite quantity or value stops the
            // remaining puts and a partial object is returned.
            jsonObject.put(J_VALUE_OF_STOCK, valueOfStock);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }

        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

    public static final Creator<StockSnapshot> CREATOR = new Creator<StockSnapshot>() {
        @Override
        public StockSnapshot createFromParcel(Parcel in) {
            return new StockSnapshot(in);
        }

        @Override
        public StockSnapshot[] newArray(int size) {
            return new StockSnapshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The timestamp is written before branch, which differs from the field declaration order;
        // the Parcel constructor must read in this same order.
        dest.writeLong(updatedTimestamp);
        dest.writeString(branch);
        dest.writeString(item);
        dest.writeString(itemDisplayName);
        dest.writeDouble(quantity);
        dest.writeDouble(expiredQuantity);
        dest.writeDouble(valueOfStock);
    }

    public StockSnapshot() {
    }


    /**
     * Used only by CREATOR; it reads two strings after the long and then the name and three
     * doubles, mirroring writeToParcel.
     */
    private StockSnapshot(Parcel in) {
        updatedTimestamp = in.readLong();
        branch = in.readString();
        item = in.readString();
        itemDisplayName = in.readString();
        quantity = in.readDouble();
        expiredQuantity = in.readDouble();
        valueOfStock = in.readDouble();
    }

    /**
     * A null source leaves every field at its default, giving an empty snapshot instead of
     * throwing. The string fields share the source's immutable String references.
     */
    public StockSnapshot(StockSnapshot stockSnapshot) {
        if (stockSnapshot == null) {
            return;
        }

        this.updatedTimestamp = stockSnapshot.updatedTimestamp;
        this.branch = stockSnapshot.branch;
        this.item = stockSnapshot.item;
        this.itemDisplayName =  stockSnapshot.itemDisplayName;
        this.quantity = stockSnapshot.quantity;
        this.expiredQuantity = stockSnapshot.expiredQuantity;
        this.valueOfStock = stockSnapshot.valueOfStock;
    }



}
