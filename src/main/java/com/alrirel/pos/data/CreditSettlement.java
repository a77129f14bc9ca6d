/*
 * Records a settlement of a customer's credit: branch, cashier, creation time, reference numbers,
 * customer name, remaining balance and the receipts paid. It converts to and from JSON and an
 * Android Parcel and totals the receipt amounts. It prints a customer receipt by checking for a
 * configured printer and then choosing a printer implementation. Receipts are handled as
 * ReceiptSummary objects through their own fromJson, toJson, copy constructor and CREATOR.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyCreditSettlementPrinter;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditSettlement implements Parcelable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreditSettlement.class);

    public static final String J_BRANCH = "branch";
    public static final String J_CASHIER = "cashier";
    public static final String J_CREATED_TIMESTAMP = "createdTimestamp";
    public static final String J_REF_NUMBER = "refNumber";
    public static final String J_DISPLAY_REF_NUMBER = "displayRefNumber";
    public static final String J_CUSTOMER_NAME = "customerName";
    public static final String J_BALANCE_CREDIT = "balanceCredit";
    public static final String J_RECEIPTS = "receipts";

    public String branch;

    public String cashier;

    public Long createdTimestamp;

    public Long refNumber;

    public Long displayRefNumber;

    public String customerName;

    public double balanceCredit;

    public ReceiptSummary[] receipts;

    public static CreditSettlement fromJson(JSONObject jsonObject) throws JSONException {
        CreditSettlement creditSettlement = new CreditSettlement();

        creditSettlement.branch = jsonObject.getString(J_BRANCH);
        creditSettlement.cashier = jsonObject.getString(J_CASHIER);

        // These three keys are required, and getLong throws JSONException when one is missing.
        creditSettlement.createdTimestamp = jsonObject.getLong(J_CREATED_TIMESTAMP);
        creditSettlement.refNumber = jsonObject.getLong(J_REF_NUMBER);
        creditSettlement.displayRefNumber = jsonObject.getLong(J_DISPLAY_REF_NUMBER);
        creditSettlement.customerName = jsonObject.getString(J_CUSTOMER_NAME);

        if (!jsonObject.isNull(J_BALANCE_CREDIT)) {
            creditSettlement.balanceCredit = jsonObject.getDouble(J_BALANCE_CREDIT);
        }
        if (!jsonObject.isNull(J_RECEIPTS)) {
            JSONArray receiptsArray = jsonObject.getJSONArray(J_RECEIPTS);
            int length = receiptsArray.length();
            // An empty array leaves receipts null rather than zero-length, so later code sees null
            // in both cases.
            if (length > 0) {
                creditSettlement.receipts = new ReceiptSummary[length];
                for (int i = 0; i < length; ++i) {
                    creditSettlement.receipts[i] = ReceiptSummary.fromJson(receiptsArray.getJSONObject(i));
                }
            }
        }

        return creditSettlement;
    }

    /**
     * Formats with the default locale's date-time style. createdTimestamp must be set, since
     * unboxing a null Long throws.
     */
    public String getCreatedTime() {
        final DateFormat createdTimeFormatter = DateFormat.getDateTimeInstance();
        return createdTimeFormatter.format(new Date(createdTimestamp));
    }

    /**
     * Adds up each receipt's amount. Receipts of 100.0 and 50.5 give 150.5, and null receipts give
     * 0.
     */
    public double getTotalPayment() {
        if (receipts == null) {
            return 0d;
        }

        double paymentAmount = 0;

        for (ReceiptSummary receiptSummary : receipts) {
            paymentAmount += receiptSummary.amount;
        }

        return paymentAmount;
    }

    /**
     * Shortcut that shows the printer's dialog and passes no callback.
     */
    public void printCustomerReceipt(Context context, boolean trueCopy) {
        printCustomerReceipt(context, trueCopy, true, null);
    }

    public void printCustomerReceipt(Context context, boolean trueCopy, boolean showDialog, BackendApi.SingleCallback responseCallback) {
        Printer printer = ApplicationEx.getReceiptPrinter();
        // Printing proceeds when any one of these holds: a printer object, a USB device, a
        // Bluetooth device or PosHelper.isPaxDevice(). Otherwise the user is asked to configure a
        // receipt printer.
        if (printer == null && ApplicationEx.getReceiptUsbDevice() == null && ApplicationEx.getReceiptBluetoothDevice() == null && PosHelper.isPaxDevice() == false) {
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
        } else {
            CreditSettlementPrinter creditSettlementPrinter;
            // Legacy builds use the dummy printer. Otherwise the printer from ApplicationEx is
            // passed on and may be null when only a USB or Bluetooth device or the device check
            // let printing proceed.
            if (ApplicationEx.isLegacyBuild()) {
                creditSettlementPrinter = new DummyCreditSettlementPrinter(context);
            } else {
                creditSettlementPrinter = new printing.CreditSettlementPrinter(context, printer);
            }
            creditSettlementPrinter.setShowDialog(showDialog);
            // Passes this settlement with the trueCopy flag, and responseCallback may be null.
            creditSettlementPrinter.print(CreditSettlement.this, trueCopy, false, responseCallback);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(J_BRANCH, this.branch);
            json.put(J_CASHIER, this.cashier);
            json.put(J_CREATED_TIMESTAMP, this.createdTimestamp);
            json.put(J_REF_NUMBER, this.refNumber);
            json.put(J_DISPLAY_REF_NUMBER, this.displayRefNumber);
            json.put(J_CUSTOMER_NAME, this.customerName);
            json.put(J_BALANCE_CREDIT, this.balanceCredit);

            // The receipts key is written only when the array is non-null, matching fromJson's
            // optional handling.
            if (this.receipts != null) {
                JSONArray receiptsArray = new JSONArray();
                for (ReceiptSummary receiptSummary : this.receipts) {
                    receiptsArray.put(receiptSummary.toJson());
                }

                json.put(J_RECEIPTS, receiptsArray);
            }
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        return jsonObject.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.branch);
        dest.writeString(this.cashier);
        // writeLong unboxes, so createdTimestamp, refNumber and displayRefNumber must all be
        // non-null before parceling.
        dest.writeLong(this.createdTimestamp);
        dest.writeLong(this.refNumber);
        dest.writeLong(this.displayRefNumber);
        dest.writeString(this.customerName);
        dest.writeDouble(this.balanceCredit);
        // writeTypedArray accepts a null array, and createTypedArray then returns null, so null
        // receipts survive the round trip.
        dest.writeTypedArray(this.receipts, flags);
    }

    public CreditSettlement() {
    }

    public CreditSettlement(CreditSettlement creditSettlement) {
        if (creditSettlement != null) {
            this.branch = creditSettlement.branch;
            this.cashier = creditSettlement.cashier;
            this.createdTimestamp = creditSettlement.createdTimestamp;
            this.refNumber = creditSettlement.refNumber;
            this.displayRefNumber = creditSettlement.displayRefNumber;
            this.customerName = creditSettlement.customerName;
            this.balanceCredit = creditSettlement.balanceCredit;

            if (creditSettlement.receipts != null) {
                this.receipts = new ReceiptSummary[creditSettlement.receipts.length];
                for (int i = 0; i < this.receipts.length; ++i) {
                    // Each receipt is rebuilt through ReceiptSummary's copy constructor, so the
                    // two settlements do not share the array.
                    this.receipts[i] = new ReceiptSummary(creditSettlement.receipts[i]);
                }
            }
        }
    }

    private CreditSettlement(Parcel in) {
        this.branch = in.readString();
        this.cashier = in.readString();
        this.createdTimestamp = in.readLong();
        this.refNumber = in.readLong();
        this.displayRefNumber = in.readLong();
        this.customerName = in.readString();
        this.balanceCredit = in.readDouble();
        // The fields are read in writeToParcel's order, and ReceiptSummary.CREATOR rebuilds each
        // receipt.
        this.receipts = in.createTypedArray(ReceiptSummary.CREATOR);
    }

    public static final Creator<CreditSettlement> CREATOR = new Creator<CreditSettlement>() {
        @Override
        public CreditSettlement createFromParcel(Parcel in) {
            return new CreditSettlement(in);
        }

        @Override
        public CreditSettlement[] newArray(int size) {
            return new CreditSettlement[size];
        }
    };
}
