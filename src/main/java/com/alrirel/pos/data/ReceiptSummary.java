/*
 * Summarizes one receipt by its client reference, numeric reference, display reference, amount and
 * bill category, and converts it to and from org.json objects and Parcels. Its J_ key names are
 * public, so other code can use the same JSON keys. toString renders the toJson output, and the
 * Parcel constructor reads the five fields in the order writeToParcel writes them.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptSummary implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptSummary.class);

    public static final Parcelable.Creator<ReceiptSummary> CREATOR = new Parcelable.Creator<ReceiptSummary>() {

        @Override
        public ReceiptSummary createFromParcel(Parcel source) {
            return new ReceiptSummary(source);
        }

        @Override
        public ReceiptSummary[] newArray(int size) {
            return new ReceiptSummary[size];
        }
    };

    public String receiptClientRef;

    public long receiptRef;

    public long receiptDisplayRef;

    public double amount;

    public String billCategory;

    public static final String J_RECEIPT_CLIENT_REF = "receiptClientRef";

    public static final String J_RECEIPT_REF = "receiptRef";

    public static final String J_RECEIPT_DISPLAY_REF = "receiptDisplayRef";

    public static final String J_AMOUNT = "amount";

    public static final String J_BILL_CATEGORY = "billCategory";

    /**
     * receiptRef, receiptDisplayRef and amount are required and throw JSONException when missing.
     * The two string fields are optional and stay null when absent or JSON null. For example,
     * {"receiptRef":5,"receiptDisplayRef":12,"amount":9.5} yields a summary with a null
     * receiptClientRef and a null billCategory.
     */
    public static ReceiptSummary fromJson(JSONObject json) throws JSONException {
        ReceiptSummary rs = new ReceiptSummary();

        if (!json.isNull(J_RECEIPT_CLIENT_REF)) {
            rs.receiptClientRef = json.getString(J_RECEIPT_CLIENT_REF);
        }

        rs.receiptRef = json.getLong(J_RECEIPT_REF);
        rs.receiptDisplayRef = json.getLong(J_RECEIPT_DISPLAY_REF);
        rs.amount = json.getDouble(J_AMOUNT);

        if (!json.isNull(J_BILL_CATEGORY)) {
            rs.billCategory = json.getString(J_BILL_CATEGORY);
        }

        return rs;
    }

    /**
     * put drops null strings, and fromJson treats those absent keys as null, so such an object
     * round-trips unchanged. The numeric fields are always written, 0 included.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_RECEIPT_CLIENT_REF, receiptClientRef);
            json.put(J_RECEIPT_REF, receiptRef);
            json.put(J_RECEIPT_DISPLAY_REF, receiptDisplayRef);
            json.put(J_AMOUNT, amount);
            json.put(J_BILL_CATEGORY, billCategory);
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
        dest.writeString(receiptClientRef);
        dest.writeLong(receiptRef);
        dest.writeLong(receiptDisplayRef);
        dest.writeDouble(amount);
        dest.writeString(billCategory);
    }

    public ReceiptSummary() {}

    public ReceiptSummary(ReceiptSummary rs) {
        if (rs != null) {
            receiptClientRef = rs.receiptClientRef;
            receiptRef = rs.receiptRef;
            receiptDisplayRef = rs.receiptDisplayRef;
            amount = rs.amount;
            billCategory = rs.billCategory;
        }
    }

    private ReceiptSummary(Parcel in) {
        receiptClientRef = in.readString();
        receiptRef = in.readLong();
        receiptDisplayRef = in.readLong();
        amount = in.readDouble();
        billCategory = in.readString();
    }
}
