/*
 * Holds one item's line in a stock take: the recorded and counted quantities, the adjustment
 * between them, the unit purchase price and the value variance. All seven fields are plain values
 * set by callers, and none is derived here. toValueMap and the Parcel methods copy them unchanged,
 * under fixed keys or in fixed order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class StockTakeItem implements Parcelable {
    public String itemName;
    public String itemDisplayName;
    public double currentQuantity;
    public double newQuantity;
    public double adjustment;
    public double purchasePrice;
    public double valueVariance;

    /**
     * Keys match the field names exactly, and the doubles are boxed, so a reader of the map gets
     * Double values. StockTake.toValueMap nests these maps under its "items" key.
     */
    public Map<String, Object> toValueMap() {
        Map<String, Object> valueMap = new HashMap<>();

        valueMap.put("itemName", itemName);
        valueMap.put("itemDisplayName", itemDisplayName);
        valueMap.put("currentQuantity", currentQuantity);
        valueMap.put("newQuantity", newQuantity);
        valueMap.put("adjustment", adjustment);
        valueMap.put("purchasePrice", purchasePrice);
        valueMap.put("valueVariance", valueVariance);

        return valueMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is two strings followed by five doubles, and the protected constructor
        // must read them back in this same sequence.
        dest.writeString(this.itemName);
        dest.writeString(this.itemDisplayName);
        dest.writeDouble(this.currentQuantity);
        dest.writeDouble(this.newQuantity);
        dest.writeDouble(this.adjustment);
        dest.writeDouble(this.purchasePrice);
        dest.writeDouble(this.valueVariance);
    }

    public StockTakeItem() {
    }

    /**
     * Used by CREATOR, and through it by StockTake's createTypedArrayList when a whole stock take
     * is unparcelled.
     */
    protected StockTakeItem(Parcel in) {
        this.itemName = in.readString();
        this.itemDisplayName = in.readString();
        this.currentQuantity = in.readDouble();
        this.newQuantity = in.readDouble();
        this.adjustment = in.readDouble();
        this.purchasePrice = in.readDouble();
        this.valueVariance = in.readDouble();
    }

    public static final Parcelable.Creator<StockTakeItem> CREATOR = new Parcelable.Creator<StockTakeItem>() {
        @Override
        public StockTakeItem createFromParcel(Parcel source) {
            return new StockTakeItem(source);
        }

        @Override
        public StockTakeItem[] newArray(int size) {
            return new StockTakeItem[size];
        }
    };
}
