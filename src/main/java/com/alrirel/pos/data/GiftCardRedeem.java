/*
 * Records one gift card redemption as a code and an amount. It converts to and from JSON and
 * across Android Parcels, and can be copied; toString returns the JSON text. Parcel reads follow
 * the write order: code, then amount.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GiftCardRedeem implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GiftCardRedeem.class);

    private static final String J_CODE = "code";
    private static final String J_AMOUNT = "amount";

    public String code;
    public double amount;

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    public static GiftCardRedeem fromJson(JSONObject jsonObject) throws JSONException {
        GiftCardRedeem giftCardRedeem = new GiftCardRedeem();

        giftCardRedeem.code = jsonObject.getString(J_CODE);
        giftCardRedeem.amount = jsonObject.getDouble(J_AMOUNT);

        return giftCardRedeem;
    }

    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(J_CODE, this.code);
            // put throws for NaN or infinite amounts; the error is caught and logged, and the
            // result then holds only the code.
            jsonObject.put(J_AMOUNT, this.amount);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. {}", e.getLocalizedMessage(), e);
        }

        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // Uses the JSON form, so logs show the same keys as the stored data.
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeDouble(this.amount);
    }

    public GiftCardRedeem() {
    }

    /**
     * A null argument leaves code null and amount 0.
     */
    public GiftCardRedeem(GiftCardRedeem other) {
        if (other != null) {
            this.code = other.code;
            this.amount = other.amount;
        }
    }

    private GiftCardRedeem(Parcel in) {
        this.code = in.readString();
        this.amount = in.readDouble();
    }

    public static final Parcelable.Creator<com.alrirel.pos.data.GiftCardRedeem> CREATOR = new Parcelable.Creator<com.alrirel.pos.data.GiftCardRedeem>() {
        @Override
        public com.alrirel.pos.data.GiftCardRedeem createFromParcel(Parcel source) {
            return new com.alrirel.pos.data.GiftCardRedeem(source);
        }

        @Override
        public com.alrirel.pos.data.GiftCardRedeem[] newArray(int size) {
            return new com.alrirel.pos.data.GiftCardRedeem[size];
        }
    };
}
