/*
 * Describes one stock-take session at a branch: who ran it, when, its per-item counts, whether
 * inventory was updated, and whether it is saved for later or complete. It totals the value
 * variance by summing item variances. It also builds a key-value map for storage that nests each
 * item's own map. The object round-trips through a Parcel in a fixed field order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockTake implements Parcelable {
    public long id;
    public String branch;
    public long timestamp;
    public String user;
    public String externalRef;
    public List<StockTakeItem> items = new ArrayList<>();
    public boolean inventoryUpdated;
    public StockTakeStatus status;

    public enum StockTakeStatus {
        SAVED_FOR_LATER, COMPLETE
    }

    /**
     * Example: branch "B1" and id 7 give "StockAdjustment_B1_7".
     */
    public String getDocumentId() {
        return "StockAdjustment_" + branch + "_" + id;
    }

    /**
     * Sums each item's stored valueVariance without recomputing it from quantities and price.
     * Items with variances 12.5 and -4 give 8.5, and an empty list gives 0.
     */
    public double getTotalValueVariance() {
        double total = 0;

        for (StockTakeItem stockTakeItem : items) {
            total += stockTakeItem.valueVariance;
        }

        return total;
    }

    /**
     * The status goes in as the enum value itself, not its name, and id and timestamp are boxed
     * longs. items becomes a list of maps built by StockTakeItem.toValueMap.
     */
    public Map<String, Object> toValueMap() {
        Map<String, Object> valueMap = new HashMap<>();

        valueMap.put("id", id);
        valueMap.put("branch", branch);
        valueMap.put("timestamp", timestamp);
        valueMap.put("user", user);
        valueMap.put("externalRef", externalRef);
        List<Map<String, Object>> list = new ArrayList<>();
        for (StockTakeItem stockTakeItem : items) {
            list.add(stockTakeItem.toValueMap());
        }
        valueMap.put("items", list);
        valueMap.put("inventoryUpdated", inventoryUpdated);
        valueMap.put("status", status);

        return valueMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(branch);
        dest.writeLong(timestamp);
        dest.writeString(user);
        dest.writeString(externalRef);
        dest.writeTypedList(items);
        // The boolean is stored as one byte, 1 for true and 0 for false. The constructor treats
        // any non-zero byte as true.
        dest.writeByte((byte) (inventoryUpdated ? 1 : 0));
        // The enum travels as a Serializable and is cast back to StockTakeStatus after
        // readSerializable.
        dest.writeSerializable(status);
    }

    public StockTake() {
    }

    protected StockTake(Parcel in) {
        id = in.readLong();
        branch = in.readString();
        timestamp = in.readLong();
        user = in.readString();
        externalRef = in.readString();
        // Builds each item with StockTakeItem.CREATOR, replacing the empty list from the field
        // initializer.
        items = in.createTypedArrayList(StockTakeItem.CREATOR);
        inventoryUpdated = in.readByte() != 0;
        status = (StockTakeStatus) in.readSerializable();
    }

    public static final Parcelable.Creator<StockTake> CREATOR = new Parcelable.Creator<StockTake>() {
        @Override
        public StockTake createFromParcel(Parcel source) {
            return new StockTake(source);
        }

        @Override
        public StockTake[] newArray(int size) {
            return new StockTake[size];
        }
    };
}
