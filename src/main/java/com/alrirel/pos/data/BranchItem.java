/*
 * Holds whether an item is available at a branch and its optional price, and converts it to and
 * from JSON and an Android Parcel. fromJson fills the fields, toJson writes them back, and the
 * parcel constructor reads exactly what writeToParcel wrote, in the same order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchItem implements Parcelable, Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BranchItem.class);

    private static final String J_AVAILABLE = "available";
    private static final String J_PRICE = "price";

    public boolean available;
    public Double price;

    public static BranchItem fromJson(JSONObject jsonObject) throws JSONException {
        BranchItem branchItem = new BranchItem();

        // available
        if (!jsonObject.isNull(J_AVAILABLE)) {
            branchItem.available = jsonObject.getBoolean(J_AVAILABLE);
        } else {
            // A missing or null "available" key means available, so an item is only unavailable
            // when the JSON says false.
            branchItem.available = true;
        }

        // price
        if (!jsonObject.isNull(J_PRICE)) {
            branchItem.price = jsonObject.getDouble(J_PRICE);
        }

        return branchItem;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(J_AVAILABLE, available);
            // A null price removes the key from the JSON object, and fromJson's isNull check reads
            // that back as null. A NaN or infinite price throws, and the caught exception leaves a
            // partial object.
            json.put(J_PRICE, price);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when creating branch item json. {}", e.getLocalizedMessage(), e);
        }
        return json;
    }

    public BranchItem() {
    }

    protected BranchItem(Parcel in) {
        this.available = in.readByte() != 0;
        // The order here must match writeToParcel: one byte for the flag, then the price as a
        // Serializable so that a null price survives the round trip.
        this.price = (Double) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.available ? 1 : 0));
        dest.writeSerializable(this.price);
    }

    public static final Creator<BranchItem> CREATOR = new Creator<BranchItem>() {
        @Override
        public BranchItem createFromParcel(Parcel in) {
            return new BranchItem(in);
        }

        @Override
        public BranchItem[] newArray(int size) {
            return new BranchItem[size];
        }
    };
}
