/*
 * Represents one customer deposit record that can be copied, parcelled between Android components
 * and printed as a customer receipt. time is formatted as epoch milliseconds, and getDocumentKey
 * joins the branch and reference number into one key. Printing checks for an available receipt
 * printer and then chooses a dummy or real deposit printer. The Parcel constructor and
 * writeToParcel must list the fields in the same order.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import java.text.DateFormat;
import java.util.Date;

import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyDepositPrinter;

import printing.DepositReceiptPrinter;

public class Deposit implements Parcelable {

    public long refNumber;
    public String customer;
    public String cashier;
    public String terminalId;
    public String branch;
    public long time;
    public double amount;
    public long refundTime;
    public String refundUser;
    public String refundTerminalId;
    public Receipt.PaymentType paymentType;
    public double creditCardExcess;
    public String creditCardPaymentRef;

    public Deposit() { }

    public String getCreatedTime() {

        // Formats time with the device's default locale and time zone. Date takes epoch
        // milliseconds, so a time of 0 formats as the 1970 epoch.
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    /**
     * Joins branch and reference number with an underscore: branch "B1" and refNumber 42 give
     * "B1_42".
     */
    public String getDocumentKey() { return branch + "_" + refNumber; }

    public void printCustomerReceipt(Context context, boolean duplicateCopy) {
        printCustomerReceipt(context, duplicateCopy, true, null);
    }


    /**
     * If there is no printer object, no USB or Bluetooth receipt device, and this is not a PAX
     * device, a configuration dialog is shown and the method returns without calling whenFinish.
     * Otherwise legacy builds use the dummy deposit printer and other builds use
     * DepositReceiptPrinter.
     */
    public void printCustomerReceipt(Context context, boolean duplicateCopy, boolean showDialog, BackendApi.SingleCallback whenFinish) {

        Printer receiptPrinter = ApplicationEx.getReceiptPrinter();
        if (receiptPrinter == null && ApplicationEx.getReceiptUsbDevice() == null
                && ApplicationEx.getReceiptBluetoothDevice() == null && !PosHelper.isPaxDevice()) {
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
            return;
        }

        CreditSettlementPrinter printer;
        if (ApplicationEx.isLegacyBuild()) {
            printer = new DummyDepositPrinter(context);
        } else {
            printer = new DepositReceiptPrinter(context, receiptPrinter);
        }
        printer.setShowDialog(showDialog);
        // duplicateCopy is passed through to the printer, and the flag after it is always false
        // here.
        printer.print(this, duplicateCopy, false, whenFinish);
    }

    /**
     * A null source leaves every field at its default, which yields an empty deposit instead of
     * throwing an exception.
     */
    public Deposit(Deposit d) {

        if (d != null) {
            this.refNumber = d.refNumber;
            this.customer = d.customer;
            this.cashier = d.cashier;
            this.terminalId = d.terminalId;
            this.branch = d.branch;
            this.time = d.time;
            this.amount = d.amount;
            this.refundTime = d.refundTime;
            this.refundUser = d.refundUser;
            this.refundTerminalId = d.refundTerminalId;
            this.paymentType = d.paymentType;
            this.creditCardExcess = d.creditCardExcess;
            this.creditCardPaymentRef = d.creditCardPaymentRef;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both lists must change
     * together.
     */
    private Deposit(Parcel in) {
        refNumber = in.readLong();
        customer = in.readString();
        cashier = in.readString();
        terminalId = in.readString();
        branch = in.readString();
        time = in.readLong();
        amount = in.readDouble();
        refundTime = in.readLong();
        refundUser = in.readString();
        refundTerminalId = in.readString();
        // paymentType travels as a Serializable enum, so a null type survives the round trip.
        paymentType = (Receipt.PaymentType) in.readSerializable();
        creditCardExcess = in.readDouble();
        creditCardPaymentRef = in.readString();
    }

    /**
     * Lets Android rebuild Deposit objects and arrays from a Parcel.
     */
    public static final Creator<Deposit> CREATOR = new Creator<Deposit>() {
        @Override
        public Deposit createFromParcel(Parcel in) { return new Deposit(in); }

        @Override
        public Deposit[] newArray(int size) { return new Deposit[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(refNumber);
        dest.writeString(customer);
        dest.writeString(cashier);
        dest.writeString(terminalId);
        dest.writeString(branch);
        dest.writeLong(time);
        dest.writeDouble(amount);
        dest.writeLong(refundTime);
        dest.writeString(refundUser);
        dest.writeString(refundTerminalId);
        dest.writeSerializable(paymentType);
        dest.writeDouble(creditCardExcess);
        dest.writeString(creditCardPaymentRef);
    }
}
