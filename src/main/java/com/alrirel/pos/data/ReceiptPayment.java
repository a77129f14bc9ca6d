/*
 * Holds one payment line of a receipt: a type and amount plus optional card, reference, cash and
 * cheque details. It converts that line to and from org.json objects and Android Parcels. fromJson
 * and toJson share the same J_ key constants, and toString, and therefore equals, are built on the
 * toJson output. writeToParcel and the Parcel constructor move the eight fields in one fixed
 * order, which CREATOR relies on when it rebuilds instances.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptPayment implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptPayment.class);

    /**
     * CREATOR rebuilds an instance through the private Parcel constructor and sizes arrays for the
     * Parcelable framework.
     */
    public static final Parcelable.Creator<ReceiptPayment> CREATOR = new Parcelable.Creator<ReceiptPayment>() {

        @Override
        public ReceiptPayment createFromParcel(Parcel source) {
            return new ReceiptPayment(source);
        }

        @Override
        public ReceiptPayment[] newArray(int size) {
            return new ReceiptPayment[size];
        }
    };

    public String type;

    public double amount;

    public String cardNumber;

    public String cardType;

    public String paymentRef;

    public double cashPaid;

    public long chequeDate;

    public String chequeNumber;

    private static final String J_TYPE = "type";

    private static final String J_AMOUNT = "amount";

    private static final String J_CARD_NUMBER = "cardNumber";

    private static final String J_CARD_TYPE = "cardType";

    private static final String J_PAYMENT_REF = "paymentRef";

    private static final String J_CASH_PAID = "cashPaid";

    private static final String J_CHEQUE_DATE = "chequeDate";

    private static final String J_CHEQUE_NUMBER = "chequeNumber";

    /**
     * type and amount are required, because getString and getDouble throw JSONException when
     * either key is missing. Every other key is read only when it is present and not JSON null, so
     * an absent cashPaid or chequeDate stays 0 and an absent string stays null.
     */
    public static ReceiptPayment fromJson(JSONObject json) throws JSONException {
        ReceiptPayment payment = new ReceiptPayment();

        payment.type = json.getString(J_TYPE);
        payment.amount = json.getDouble(J_AMOUNT);

        if (!json.isNull(J_CARD_NUMBER)) {
            payment.cardNumber = json.getString(J_CARD_NUMBER);
        }

        if (!json.isNull(J_CARD_TYPE)) {
            payment.cardType = json.getString(J_CARD_TYPE);
        }

        if (!json.isNull(J_PAYMENT_REF)) {
            payment.paymentRef = json.getString(J_PAYMENT_REF);
        }

        if (!json.isNull(J_CASH_PAID)) {
            payment.cashPaid = json.getDouble(J_CASH_PAID);
        }

        if (!json.isNull(J_CHEQUE_DATE)) {
            payment.chequeDate = json.getLong(J_CHEQUE_DATE);
        }

        if (!json.isNull(J_CHEQUE_NUMBER)) {
            payment.chequeNumber = json.getString(J_CHEQUE_NUMBER);
        }

        return payment;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by comparing the JSON text from toString, so two payments are equal
        // when every serialized field matches. The class check also accepts instances of
        // subclasses.
        return obj != null && getClass().isAssignableFrom(obj.getClass())
                && toString().equals(obj.toString());
    }

    /**
     * JSONObject.put drops a key whose value is null, so null string fields do not appear in the
     * output. amount, cashPaid and chequeDate are always written, including when they are 0.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_TYPE, type);
            // put throws JSONException for a NaN or infinite double; the catch then logs it and
            // returns the object holding only the keys added so far.
            json.put(J_AMOUNT, amount);
            json.put(J_CARD_NUMBER, cardNumber);
            json.put(J_CARD_TYPE, cardType);
            json.put(J_PAYMENT_REF, paymentRef);
            json.put(J_CASH_PAID, cashPaid);
            json.put(J_CHEQUE_DATE, chequeDate);

            // chequeNumber is left out when it is null or empty, so an empty string reads back
            // through fromJson as null.
            if (!TextUtils.isEmpty(chequeNumber)) {
                json.put(J_CHEQUE_NUMBER, chequeNumber);
            }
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
        dest.writeString(type);
        dest.writeDouble(amount);
        dest.writeString(cardNumber);
        dest.writeString(cardType);
        dest.writeString(paymentRef);
        dest.writeDouble(cashPaid);
        dest.writeLong(chequeDate);
        dest.writeString(chequeNumber);
    }

    public ReceiptPayment() {}

    /**
     * Copies field by field, and a null source leaves every field at its default. Strings are
     * immutable, so sharing the references is enough.
     */
    public ReceiptPayment(ReceiptPayment payment) {
        if (payment != null) {
            type = payment.type;
            amount = payment.amount;
            cardNumber = payment.cardNumber;
            cardType = payment.cardType;
            paymentRef = payment.paymentRef;
            cashPaid = payment.cashPaid;
            chequeDate = payment.chequeDate;
            chequeNumber = payment.chequeNumber;
        }
    }

    private ReceiptPayment(Parcel in) {
        type = in.readString();
        amount = in.readDouble();
        cardNumber = in.readString();
        cardType = in.readString();
        paymentRef = in.readString();
        cashPaid = in.readDouble();
        chequeDate = in.readLong();
        chequeNumber = in.readString();
    }
}
