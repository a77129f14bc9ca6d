/*
 * Holds the combined receipt for one room booking: summaries of the receipts it covers, the
 * payments taken and a creditCardExcess rate, with conversion to and from JSON, Parcel and deep
 * copies. getTotalPayment sums the summaries and adds the excess, and getCreditCardExcessPayment
 * recovers the excess share from that total. printCustomerReceipt checks that some receipt printer
 * is reachable, picks a printer implementation by build type and hands this object to it together
 * with the caller's callback.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.callback.BackendApi;
import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyRoomReceiptPrinter;
import app.util.PosHelper;
import printing.RoomReceiptPrinter;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomReceipt implements Parcelable {
    public static final String J_BRANCH = "branch";
    public static final String J_ROOM_NUMBER = "roomNumber";
    public static final String J_ROOM_BOOKING = "roomBooking";
    public static final String J_CASHIER = "cashier";
    public static final String J_CREATED_TIMESTAMP = "createdTimestamp";
    public static final String J_REF_NUMBER = "refNumber";
    public static final String J_DISPLAY_REF_NUMBER = "displayRefNumber";
    public static final String J_CUSTOMER_NAME = "customerName";
    public static final String J_CREDIT_CARD_EXCESS = "creditCardExcess";
    public static final String J_PAYMENTS = "payments";
    public static final String J_RECEIPTS = "receipts";

    private static final Logger LOGGER = LoggerFactory.getLogger(RoomReceipt.class);

    public String branch;
    public int roomNumber;
    public long roomBooking;
    public String cashier;
    public long createdTimestamp;
    public long refNumber;
    public long displayRefNumber;
    public String customerName;
    /**
     * Fraction added on top of the summed receipt amounts, e.g. 0.03 adds 3 percent; stays 0 when
     * the JSON omits it.
     */
    public double creditCardExcess;
    /**
     * Null when the JSON had no entry or an empty array; fromJson never leaves a zero-length
     * array.
     */
    public ReceiptPayment[] payments;
    public ReceiptSummary[] receipts;

    /**
     * Branch, room number, booking, created time and both reference numbers are required and throw
     * JSONException when missing; cashier, customer name, excess rate, payments and receipts are
     * optional.
     */
    public static RoomReceipt fromJson(JSONObject jsonObject) throws JSONException {
        RoomReceipt roomReceipt = new RoomReceipt();

        roomReceipt.branch = jsonObject.getString(J_BRANCH);
        roomReceipt.roomNumber = jsonObject.getInt(J_ROOM_NUMBER);
        roomReceipt.roomBooking = jsonObject.getLong(J_ROOM_BOOKING);
        if (!jsonObject.isNull(J_CASHIER)) {
            roomReceipt.cashier = jsonObject.getString(J_CASHIER);
        }
        roomReceipt.createdTimestamp = jsonObject.getLong(J_CREATED_TIMESTAMP);
        roomReceipt.refNumber = jsonObject.getLong(J_REF_NUMBER);
        roomReceipt.displayRefNumber = jsonObject.getLong(J_DISPLAY_REF_NUMBER);
        if (!jsonObject.isNull(J_CUSTOMER_NAME)) {
            roomReceipt.customerName = jsonObject.getString(J_CUSTOMER_NAME);
        }
        if (!jsonObject.isNull(J_CREDIT_CARD_EXCESS)) {
            roomReceipt.creditCardExcess = jsonObject.getDouble(J_CREDIT_CARD_EXCESS);
        }
        if (!jsonObject.isNull(J_PAYMENTS)) {
            JSONArray jPayments = jsonObject.getJSONArray(J_PAYMENTS);
            int paymentLength = jPayments.length();
            if (paymentLength > 0) {
                roomReceipt.payments = new ReceiptPayment[paymentLength];
                for (int i = 0; i < paymentLength; i++) {
                    roomReceipt.payments[i] = ReceiptPayment.fromJson(jPayments.getJSONObject(i));
                }
            }
        }
        if (!jsonObject.isNull(J_RECEIPTS)) {
            JSONArray jReceipts = jsonObject.getJSONArray(J_RECEIPTS);
            int receiptLength = jReceipts.length();
            if (receiptLength > 0) {
                roomReceipt.receipts = new ReceiptSummary[receiptLength];
                for (int i = 0; i < receiptLength; i++) {
                    roomReceipt.receipts[i] = ReceiptSummary.fromJson(jReceipts.getJSONObject(i));
                }
            }
        }
        return roomReceipt;
    }

    public String getCreatedTime() {
        // createdTimestamp is taken as milliseconds since the epoch and formatted with the
        // device's default locale and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(createdTimestamp));
    }

    /**
     * The total already includes the excess, so total × excess / (1 + excess) gives back net ×
     * excess. E.g. summaries of 100 with excess 0.03: total 103, and 103 × 0.03 / 1.03 = 3.
     */
    public double getCreditCardExcessPayment() {
        double totalPayment = getTotalPayment();
        return totalPayment * (creditCardExcess / (1 + creditCardExcess));
    }

    /**
     * Returns 0 with no summaries; otherwise the sum of summary amounts scaled by 1 +
     * creditCardExcess, e.g. 60 + 40 with 0.05 gives 105. The payments array is not consulted.
     */
    public double getTotalPayment() {
        if (receipts == null) {
            return 0d;
        }

        double netPayment = 0d;
        for (ReceiptSummary receipt : receipts) {
            netPayment += receipt.amount;
        }
        return netPayment * (1 + creditCardExcess);
    }

    /**
     * Lets the printer show its dialog, leaves the default error message off and passes no
     * callback.
     */
    public void printCustomerReceipt(Context context, boolean isTrueCopy) {
        printCustomerReceipt(context, isTrueCopy, true, false, null);
    }

    public void printCustomerReceipt(Context context,
                                     boolean isTrueCopy,
                                     boolean showDialog,
                                     boolean showDefaultErrorMessage,
                                     final BackendApi.SingleCallback printFailCallback) {
        Printer printer = ApplicationEx.getReceiptPrinter();
        // A missing printer object alone does not stop printing: a USB or Bluetooth receipt
        // device, or PosHelper.isPaxDevice() being true, also counts as available.
        if (printer == null
                && ApplicationEx.getReceiptUsbDevice() == null
                && ApplicationEx.getReceiptBluetoothDevice() == null
                && !PosHelper.isPaxDevice()) {
            // Only the configure-printer dialog is shown on this path; printFailCallback is not
            // invoked, so a caller chaining on it gets no result.
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
        } else {
            CreditSettlementPrinter receiptPrinter;
            // Legacy builds use the dummy printer, which takes no printer object; other builds
            // pass printer on, and it may be null when only a USB, Bluetooth or isPaxDevice path
            // made the check pass.
            if (ApplicationEx.isLegacyBuild()) {
                receiptPrinter = new DummyRoomReceiptPrinter(context);
            } else { receiptPrinter = new RoomReceiptPrinter(context, printer); }

            receiptPrinter.setShowDialog(showDialog);
            receiptPrinter.print(this, isTrueCopy, showDefaultErrorMessage, printFailCallback);
        }
    }

    /**
     * Unlike Room.toJson, the arrays are written whenever they are non-null, even when empty, and
     * null strings drop out because put removes a key given null. A JSONException is logged and
     * the partial object returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(J_BRANCH, branch);
            jsonObject.put(J_ROOM_NUMBER, roomNumber);
            jsonObject.put(J_ROOM_BOOKING, roomBooking);
            jsonObject.put(J_CASHIER, cashier);
            jsonObject.put(J_CREATED_TIMESTAMP, createdTimestamp);
            jsonObject.put(J_REF_NUMBER, refNumber);
            jsonObject.put(J_DISPLAY_REF_NUMBER, displayRefNumber);
            jsonObject.put(J_CUSTOMER_NAME, customerName);
            jsonObject.put(J_CREDIT_CARD_EXCESS, creditCardExcess);
            if (payments != null) {
                JSONArray jPayments = new JSONArray();
                for (ReceiptPayment payment : payments) {
                    jPayments.put(payment.toJson());
                }
                jsonObject.put(J_PAYMENTS, jPayments);
            }
            if (receipts != null) {
                JSONArray jReceipts = new JSONArray();
                for (ReceiptSummary receipt : receipts) {
                    jReceipts.put(receipt.toJson());
                }
                jsonObject.put(J_RECEIPTS, jReceipts);
            }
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

    /** Parcelable Code **/
    public static final Creator<RoomReceipt> CREATOR = new Creator<RoomReceipt>() {
        @Override
        public RoomReceipt createFromParcel(Parcel in) {
            return new RoomReceipt(in);
        }

        @Override
        public RoomReceipt[] newArray(int size) {
            return new RoomReceipt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(branch);
        dest.writeInt(roomNumber);
        dest.writeLong(roomBooking);
        dest.writeString(cashier);
        dest.writeLong(createdTimestamp);
        dest.writeLong(refNumber);
        dest.writeLong(displayRefNumber);
        dest.writeString(customerName);
        dest.writeDouble(creditCardExcess);
        // Payments, then summaries, in the order the Parcel constructor reads them; a null array
        // comes back as null.
        dest.writeTypedArray(payments, flags);
        dest.writeTypedArray(receipts, flags);
    }

    public RoomReceipt() {
    }

    /**
     * Deep copy through the ReceiptPayment and ReceiptSummary copy constructors; null arrays stay
     * null, and a null source gives an empty receipt.
     */
    public RoomReceipt(RoomReceipt from) {
        if(from != null) {
            this.branch = from.branch;
            this.roomNumber = from.roomNumber;
            this.roomBooking = from.roomBooking;
            this.cashier = from.cashier;
            this.createdTimestamp = from.createdTimestamp;
            this.refNumber = from.refNumber;
            this.displayRefNumber = from.displayRefNumber;
            this.customerName = from.customerName;
            this.creditCardExcess = from.creditCardExcess;

            if (from.payments != null) {
                this.payments = new ReceiptPayment[from.payments.length];
                for (int i = 0; i < this.payments.length; i++) {
                    this.payments[i] = new ReceiptPayment(from.payments[i]);
                }
            }

            if (from.receipts != null) {
                this.receipts = new ReceiptSummary[from.receipts.length];
                for (int i = 0; i < this.receipts.length; i++) {
                    this.receipts[i] = new ReceiptSummary(from.receipts[i]);
                }
            }
        }
    }

    private RoomReceipt(Parcel in) {
        this.branch = in.readString();
        this.roomNumber = in.readInt();
        this.roomBooking = in.readLong();
        this.cashier = in.readString();
        this.createdTimestamp = in.readLong();
        this.refNumber = in.readLong();
        this.displayRefNumber = in.readLong();
        this.customerName = in.readString();
        this.creditCardExcess = in.readDouble();
        this.payments = in.createTypedArray(ReceiptPayment.CREATOR);
        this.receipts = in.createTypedArray(ReceiptSummary.CREATOR);
    }
}
