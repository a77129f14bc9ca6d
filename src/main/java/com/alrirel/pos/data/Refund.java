/*
 * Represents a refund as a timestamp and an array of receipt items, and converts it to and from
 * org.json objects and Parcels. Each conversion hands every item to ReceiptItem. fromJson and
 * toJson call ReceiptItem.fromJson and ReceiptItem.toJson, the Parcel path uses
 * ReceiptItem.CREATOR, and the copy constructor calls the ReceiptItem copy constructor.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Refund implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Refund.class);

    public static final Parcelable.Creator<Refund> CREATOR = new Parcelable.Creator<Refund>() {

        @Override
        public Refund createFromParcel(Parcel source) {
            return new Refund(source);
        }

        @Override
        public Refund[] newArray(int size) {
            return new Refund[size];
        }
    };

    public long timestamp;

    public ReceiptItem[] items;

    private static final String J_TIMESTAMP = "timestamp";

    private static final String J_ITEMS = "items";

    /**
     * timestamp and items are required. A missing key, or an array element that is not an object,
     * throws JSONException, so no partial refund is returned.
     */
    public static Refund fromJson(JSONObject json) throws JSONException {
        Refund refund = new Refund();

        refund.timestamp = json.getLong(J_TIMESTAMP);
        JSONArray jsonItems = json.getJSONArray(J_ITEMS);
        int size = jsonItems.length();
        refund.items = new ReceiptItem[size];

        for (int i = 0; i < size; i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            refund.items[i] = ReceiptItem.fromJson(jsonItem);
        }

        return refund;
    }

    /**
     * items must be non-null here, because the loop iterates it without a check. An empty array
     * gives "items":[].
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_TIMESTAMP, timestamp);

            JSONArray itemsArr = new JSONArray();

            for (ReceiptItem item : items) {
                itemsArr.put(item.toJson());
            }

            json.put(J_ITEMS, itemsArr);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }

        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeTypedArray(items, flags);
    }

    public Refund() {}

    /**
     * Makes a deep copy: each item goes through its own copy constructor, so changing the copy's
     * items leaves the source untouched. The source's items array must be non-null.
     */
    public Refund(Refund refund) {
        if (refund != null) {
            timestamp = refund.timestamp;
            items = new ReceiptItem[refund.items.length];

            for (int i = 0; i < items.length; i++) {
                items[i] = new ReceiptItem(refund.items[i]);
            }
        }
    }

    private Refund(Parcel in) {
        timestamp = in.readLong();
        items = in.createTypedArray(ReceiptItem.CREATOR);
    }
}
