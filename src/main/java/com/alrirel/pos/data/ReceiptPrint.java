/*
 * Records one print event of a receipt as a user, an optional timestamp and an optional status,
 * and converts it to and from org.json objects and Parcels. toString and equals are built on
 * toJson, and the Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptPrint implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptPrint.class);

    public static final Parcelable.Creator<ReceiptPrint> CREATOR = new Parcelable.Creator<ReceiptPrint>() {

        @Override
        public ReceiptPrint createFromParcel(Parcel source) {
            return new ReceiptPrint(source);
        }

        @Override
        public ReceiptPrint[] newArray(int size) {
            return new ReceiptPrint[size];
        }
    };

    public String user;

    /**
     * Boxed so it can be null; toJson leaves a null timestamp out, and writeValue carries it
     * through a Parcel.
     */
    public Long timestamp;

    public String status;

    private static final String J_USER = "user";

    private static final String J_TIMESTAMP = "timestamp";

    private static final String J_STATUS = "status";

    /**
     * user and timestamp are required and throw JSONException when missing, so JSON produced from
     * an instance with a null user or null timestamp cannot be read back. status stays null when
     * it is absent or JSON null.
     */
    public static ReceiptPrint fromJson(JSONObject json) throws JSONException {
        ReceiptPrint rp = new ReceiptPrint();

        rp.user = json.getString(J_USER);
        rp.timestamp = json.getLong(J_TIMESTAMP);

        if (!json.isNull(J_STATUS)) {
            rp.status = json.getString(J_STATUS);
        }

        return rp;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the JSON text of both objects, and instances of subclasses pass the class
        // check.
        return obj != null && getClass().isAssignableFrom(obj.getClass())
                && toString().equals(obj.toString());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_USER, user);
            json.put(J_TIMESTAMP, timestamp);
            json.put(J_STATUS, status);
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
        dest.writeString(user);
        // writeValue keeps a null timestamp. The order here must match the Parcel constructor.
        dest.writeValue(timestamp);
        dest.writeString(status);
    }

    public ReceiptPrint() {}

    public ReceiptPrint(ReceiptPrint rp) {
        if (rp != null) {
            user = rp.user;
            timestamp = rp.timestamp;
            status = rp.status;
        }
    }

    private ReceiptPrint(Parcel in) {
        user = in.readString();
        // readValue with the Long class loader returns either the boxed value or null, matching
        // what writeValue stored.
        timestamp = (Long) in.readValue(Long.class.getClassLoader());
        status = in.readString();
    }
}
