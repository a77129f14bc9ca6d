/*
 * Holds a return document: its creation times, branch, user, references, an optional void record
 * and its ReturnItem lines. It converts the document to and from org.json objects and Parcels. The
 * return code joins clientRef with the net amount summed from the items; stampCode writes that
 * code, and decodeReturnCode splits such a code back into its two parts. printCustomerReceipt
 * first checks that some receipt printer is configured, then picks a printer class by build type
 * and hands this object to it.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.callback.BackendApi;
import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyReturnPrinter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import printing.ReturnPrinter;

public class Return implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Return.class);

    public static final Parcelable.Creator<Return> CREATOR = new Parcelable.Creator<Return>() {

        @Override
        public Return createFromParcel(Parcel source) {
            return new Return(source);
        }

        @Override
        public Return[] newArray(int size) {
            return new Return[size];
        }
    };

    public long clientCreatedTime;

    public long serverCreatedTime;

    public String branch;

    public String user;

    public String clientRef;

    public String code;

    public String receiptClientRef;

    public String voidReason;

    public String voidBy;

    public long voidTimestamp;

    public ReturnItem[] items;

    public static final String J_CLIENT_CREATED_TIME = "clientCreatedTime";

    public static final String J_SERVER_CREATED_TIME = "serverCreatedTime";

    public static final String J_BRANCH = "branch";

    public static final String J_USER = "user";

    public static final String J_CLIENT_REF = "clientRef";

    public static final String J_CODE = "code";

    public static final String J_RECEIPT_CLIENT_REF = "receiptClientRef";

    public static final String J_VOID_REASON = "voidReason";

    public static final String J_VOID_BY = "voidBy";

    public static final String J_VOID_TIMESTAMP = "voidTimestamp";

    public static final String J_ITEMS = "items";

    /**
     * clientCreatedTime, clientRef, code and items are required and throw JSONException when
     * missing. Every other key is optional and keeps its default of 0 or null when absent or JSON
     * null. Items are parsed in array order through ReturnItem.fromJson.
     */
    public static Return fromJson(JSONObject json) throws JSONException {
        Return ret = new Return();
        ret.clientCreatedTime = json.getLong(J_CLIENT_CREATED_TIME);

        if (!json.isNull(J_SERVER_CREATED_TIME)) {
            ret.serverCreatedTime = json.getLong(J_SERVER_CREATED_TIME);
        }

        if (!json.isNull(J_BRANCH)) {
            ret.branch = json.getString(J_BRANCH);
        }

        if (!json.isNull(J_USER)) {
            ret.user = json.getString(J_USER);
        }

        ret.clientRef = json.getString(J_CLIENT_REF);
        ret.code = json.getString(J_CODE);

        if (!json.isNull(J_RECEIPT_CLIENT_REF)) {
            ret.receiptClientRef = json.getString(J_RECEIPT_CLIENT_REF);
        }

        if (!json.isNull(J_VOID_REASON)) {
            ret.voidReason = json.getString(J_VOID_REASON);
        }

        if (!json.isNull(J_VOID_BY)) {
            ret.voidBy = json.getString(J_VOID_BY);
        }

        if (!json.isNull(J_VOID_TIMESTAMP)) {
            ret.voidTimestamp = json.getLong(J_VOID_TIMESTAMP);
        }

        JSONArray jsonItems = json.getJSONArray(J_ITEMS);
        int size = jsonItems.length();
        ret.items = new ReturnItem[size];

        for (int i = 0; i < size; i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            ret.items[i] = ReturnItem.fromJson(jsonItem);
        }

        return ret;
    }

    // A return code has the form "<clientRef>-<amount>".
    public static Pair<String, Double> decodeReturnCode(String returnCode) {
        // lastIndexOf lets clientRef itself contain hyphens. For example, "AB-12-3.50" splits at
        // the last hyphen into clientRef "AB-12" and amount 3.5.
        int index = returnCode.lastIndexOf('-');

        // Rejects a code with no hyphen (index -1), a code that starts with the hyphen (index 0)
        // and a code that ends with it, so both parts are non-empty.
        if (index < 1 || index >= returnCode.length() - 1) {
            LOGGER.warn("Invalid return code: {}", returnCode);
            return null;
        }

        String clientRef = returnCode.substring(0, index);
        String amountStr = returnCode.substring(index + 1);

        double amount;

        // A non-numeric amount part, as in "AB-x", makes parseDouble throw, and the method then
        // returns null.
        try {
            amount = Double.parseDouble(amountStr);
        } catch (Exception e) {
            LOGGER.warn("Invalid return code: {}. Amount string: {}", returnCode, amountStr);
            return null;
        }

        return new Pair<>(clientRef, amount);
    }

    /**
     * Builds the form that decodeReturnCode splits: clientRef, a hyphen, then the amount as
     * formatted by PosHelper.formatDecimal.
     */
    public static String encodeReturnCode(String clientRef, double amount) {
        return clientRef + "-" + PosHelper.formatDecimal(amount);
    }

    public Return() {}

    /**
     * Uses the default locale's date-time style and the default time zone, so the text can differ
     * between devices.
     */
    public String getClientCreatedTimeString() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(new Date(clientCreatedTime));
    }

    /**
     * Sums each item's net amount. A null or empty items array gives 0.
     */
    public double getNetAmount() {
        double result = 0;

        if (items != null) {
            for (ReturnItem item : items) {
                result += item.getNetAmount();
            }
        }

        return result;
    }

    /**
     * An unset voidTimestamp of 0 formats as the start of the epoch, not as an empty string.
     */
    public String getVoidTimeString() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(new Date(voidTimestamp));
    }

    /**
     * Void status depends only on voidBy; voidReason and voidTimestamp are not checked.
     */
    public boolean isVoid() {
        return !TextUtils.isEmpty(voidBy);
    }

    /**
     * Calls the full overload with showDialog set to true and no callback.
     */
    public void printCustomerReceipt(Context context, boolean customerDuplicate) {
        printCustomerReceipt(context, customerDuplicate, true, null);
    }

    /**
     * Run this only after items are final: the code holds the net amount at call time and is not
     * refreshed when items change later. fromJson requires code, so a return saved through toJson
     * without a code cannot be read back.
     */
    public void stampCode() {
        code = encodeReturnCode(clientRef, getNetAmount());
    }

    /**
     * put drops null strings, while the three time fields are always written. A null items array
     * is written as an empty array, so fromJson reads it back as zero items rather than null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(J_CLIENT_CREATED_TIME, clientCreatedTime);
            json.put(J_SERVER_CREATED_TIME, serverCreatedTime);
            json.put(J_BRANCH, branch);
            json.put(J_USER, user);
            json.put(J_CLIENT_REF, clientRef);
            json.put(J_CODE, code);
            json.put(J_RECEIPT_CLIENT_REF, receiptClientRef);
            json.put(J_VOID_REASON, voidReason);
            json.put(J_VOID_BY, voidBy);
            json.put(J_VOID_TIMESTAMP, voidTimestamp);

            JSONArray itemsArr = new JSONArray();

            if (items != null) {
                for (ReturnItem item : items) {
                    itemsArr.put(item.toJson());
                }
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
        dest.writeLong(clientCreatedTime);
        dest.writeLong(serverCreatedTime);
        dest.writeString(branch);
        dest.writeString(user);
        dest.writeString(clientRef);
        dest.writeString(code);
        dest.writeString(receiptClientRef);
        dest.writeString(voidReason);
        dest.writeString(voidBy);
        dest.writeLong(voidTimestamp);
        dest.writeTypedArray(items, flags);
    }

    /**
     * Makes a deep copy: items are copied one by one through the ReturnItem copy constructor. The
     * source's items must be non-null here, whereas toJson and getNetAmount accept null.
     */
    public Return(Return ret) {
        if (ret != null) {
            clientCreatedTime = ret.clientCreatedTime;
            serverCreatedTime = ret.serverCreatedTime;
            branch = ret.branch;
            user = ret.user;
            clientRef = ret.clientRef;
            code = ret.code;
            receiptClientRef = ret.receiptClientRef;
            voidReason = ret.voidReason;
            voidBy = ret.voidBy;
            voidTimestamp = ret.voidTimestamp;

            items = new ReturnItem[ret.items.length];

            for (int i = 0; i < items.length; i++) {
                items[i] = new ReturnItem(ret.items[i]);
            }
        }
    }

    public void printCustomerReceipt(Context context, boolean customerDuplicate, boolean showDialog, BackendApi.SingleCallback callback) {
        Printer printer = ApplicationEx.getReceiptPrinter();

        // The configure-printer dialog appears only when there is no printer object, no USB device
        // and no Bluetooth device, and PosHelper.isPaxDevice is false. The method then returns
        // without calling the callback.
        if (printer == null && ApplicationEx.getReceiptUsbDevice() == null && ApplicationEx.getReceiptBluetoothDevice() == null && !PosHelper.isPaxDevice()) {
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
            return;
        }

        CreditSettlementPrinter returnPrinter;

        // Legacy builds use DummyReturnPrinter. Otherwise ReturnPrinter receives the printer
        // object, which can still be null when only a USB or Bluetooth device is configured.
        if (ApplicationEx.isLegacyBuild()) {
            returnPrinter = new DummyReturnPrinter(context);
        } else {
            returnPrinter = new ReturnPrinter(context, printer);
        }
        returnPrinter.setShowDialog(showDialog);
        // The dialog setting is applied before print so it takes effect for this print, and the
        // callback, which may be null, is passed on unchanged.
        returnPrinter.print(this, customerDuplicate, false, callback);
    }

    protected Return(Parcel in) {
        clientCreatedTime = in.readLong();
        serverCreatedTime = in.readLong();
        branch = in.readString();
        user = in.readString();
        clientRef = in.readString();
        code = in.readString();
        receiptClientRef = in.readString();
        voidReason = in.readString();
        voidBy = in.readString();
        voidTimestamp = in.readLong();
        items = in.createTypedArray(ReturnItem.CREATOR);
    }
}
