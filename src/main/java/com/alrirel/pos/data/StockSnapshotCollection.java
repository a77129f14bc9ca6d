/*
 * Wraps an array of stock snapshots so it can be passed through a Parcel, deep-copied, and printed
 * on the receipt printer. printStockSnapshot first checks that some receipt printer is available
 * and otherwise shows a configuration dialog. When one is available, it picks a dummy printer for
 * legacy builds and StockSnapshotPrinter otherwise, then hands this collection to it.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.callback.BackendApi;
import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyStockSnapshotPrinter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import printing.StockSnapshotPrinter;

public class StockSnapshotCollection implements Parcelable {
    /**
     * The field initializer and the public constructors each start from an empty array, so a fresh
     * collection can be iterated without a null check.
     */
    public StockSnapshot[] stockSnapshots = new StockSnapshot[0];

    public void printStockSnapshot(Context context, boolean showDialog, BackendApi.SingleCallback callback) {
        Printer printer = ApplicationEx.getReceiptPrinter();
        // The dialog is shown only when all four are absent: no printer object, no USB device, no
        // Bluetooth device, and the device is not a Pax device. Any one of them lets printing go
        // ahead.
        if (printer == null && ApplicationEx.getReceiptUsbDevice() == null && ApplicationEx.getReceiptBluetoothDevice() == null &&
                !PosHelper.isPaxDevice()) {
            // On this branch the callback is not passed anywhere, so this method never invokes it.
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
        } else {
            CreditSettlementPrinter creditSettlementPrinter;
            if (ApplicationEx.isLegacyBuild()) {
                creditSettlementPrinter = new DummyStockSnapshotPrinter(context);
            } else {
                creditSettlementPrinter = new StockSnapshotPrinter(context, printer);
            }
            creditSettlementPrinter.setShowDialog(showDialog);
            creditSettlementPrinter.print(this, false, false, callback);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element is written through StockSnapshot.writeToParcel. The Parcel constructor
        // pairs this with createTypedArray and StockSnapshot.CREATOR.
        dest.writeTypedArray(stockSnapshots, flags);
    }

    public StockSnapshotCollection() {
        this.stockSnapshots = new StockSnapshot[0];
    }

    /**
     * Makes a deep copy: each element is rebuilt through the StockSnapshot copy constructor, so
     * editing a copied snapshot leaves the source untouched. A null element becomes an empty
     * snapshot rather than null, and a null source or null array gives an empty collection.
     */
    public StockSnapshotCollection(StockSnapshotCollection stockSnapshotCollection) {
        this.stockSnapshots = new StockSnapshot[0];
        if (stockSnapshotCollection == null || stockSnapshotCollection.stockSnapshots == null) {
            return;
        }

        this.stockSnapshots = new StockSnapshot[stockSnapshotCollection.stockSnapshots.length];

        for (int i = 0; i < this.stockSnapshots.length; i++) {
            this.stockSnapshots[i] = new StockSnapshot(stockSnapshotCollection.stockSnapshots[i]);
        }
    }

    private StockSnapshotCollection(Parcel in) {
        this.stockSnapshots = new StockSnapshot[0];
        stockSnapshots = in.createTypedArray(StockSnapshot.CREATOR);
    }

    public static final Creator<StockSnapshotCollection> CREATOR = new Creator<StockSnapshotCollection>() {
        @Override
        public StockSnapshotCollection createFromParcel(Parcel in) {
            return new StockSnapshotCollection(in);
        }

        @Override
        public StockSnapshotCollection[] newArray(int size) {
            return new StockSnapshotCollection[size];
        }
    };

}
