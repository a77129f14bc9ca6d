/*
 * Pairs a return's client reference with an amount and converts the pair between org.json objects,
 * JSON text and Parcels. It defines no equals, unlike the other receipt types here, so instances
 * compare by identity.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptReturn implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptReturn.class);

    public static final Parcelable.Creator<ReceiptReturn> CREATOR = new Parcelable.Creator<ReceiptReturn>() {

        @Override
        public ReceiptReturn createFromParcel(Parcel source) {
            return new ReceiptReturn(source);
        }

        @Override
        public ReceiptReturn[] newArray(int size) {
            return new ReceiptReturn[size];
        }
    };

    public String clientRef;

    public double amount;

    private static final String J_CLIENT_REF = "clientRef";

    private static final String J_AMOUNT = "amount";

    /**
     * Both keys are required, and getString and getDouble throw JSONException when a key is
     * missing. getString also turns a numeric clientRef into its text.
     */
    public static ReceiptReturn fromJson(JSONObject json) throws JSONException {
        ReceiptReturn rr = new ReceiptReturn();

        rr.clientRef = json.getString(J_CLIENT_REF);
        rr.amount = json.getDouble(J_AMOUNT);

        return rr;
    }

    /**
     * A null clientRef is left out because put removes null values. A NaN or infinite amount makes
     * put throw, and the catch then returns the object without the amount key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_CLIENT_REF, clientRef);
            json.put(J_AMOUNT, amount);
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
        dest.writeString(clientRef);
        dest.writeDouble(amount);
    }

    public ReceiptReturn() {}

    public ReceiptReturn(ReceiptReturn rr) {
        if (rr != null) {
            clientRef = rr.clientRef;
            amount = rr.amount;
        }
    }

    private ReceiptReturn(Parcel in) {
        clientRef = in.readString();
        amount = in.readDouble();
    }
}
