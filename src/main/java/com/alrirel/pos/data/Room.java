/*
 * Represents a room with its current and previous booking values, the receipts of each booking and
 * an optional room receipt, and converts it to and from JSON, Parcel and deep copies.
 * printReceipts is the entry point for printing: it takes the current receipts or, if there are
 * none, the previous ones, and printNextReceipt prints them one at a time, starting each print
 * only from the success callback of the one before. After the last receipt it prints the room
 * receipt when its booking matches, and it ends with either a success dialog or the first error
 * message.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.util.PosHelper;

import com.flexi.pos.steward.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Room implements Parcelable {
    public static final String J_ROOMS = "rooms";
    public static final String J_ROOM_NUMBER = "roomNumber";
    public static final String J_CURRENT_BOOKING = "currentBooking";
    public static final String J_PREVIOUS_BOOKING = "previousBooking";
    public static final String J_ROOM_RECEIPTS = "receipts";
    public static final String J_ROOM_PREVIOUS_RECEIPTS = "previousReceipts";
    public static final String J_ROOM_RECEIPT = "roomReceipt";

    private static final Logger LOGGER = LoggerFactory.getLogger(Room.class);

    public int roomNumber;
    public long currentBooking;
    public long previousBooking;
    /**
     * Receipts of the current booking; null when the JSON had no receipts key. toJson omits an
     * empty array, so a zero-length array comes back as null after a JSON round trip.
     */
    public Receipt[] receipts;
    /**
     * Fallback list that printReceipts uses when receipts is null or empty.
     */
    public Receipt[] previousReceipts;
    public RoomReceipt roomReceipt;

    /**
     * Only roomNumber is required; a missing or null key for the others leaves the booking value
     * at 0 and the arrays and room receipt null. An empty receipts array in the JSON gives a
     * zero-length array, not null.
     */
    public static Room fromJson(JSONObject jsonObject) throws JSONException {
        Room room = new Room();

        room.roomNumber = jsonObject.getInt(J_ROOM_NUMBER);
        if (!jsonObject.isNull(J_CURRENT_BOOKING)) {
            room.currentBooking = jsonObject.getLong(J_CURRENT_BOOKING);
        }
        if (!jsonObject.isNull(J_PREVIOUS_BOOKING)) {
            room.previousBooking = jsonObject.getLong(J_PREVIOUS_BOOKING);
        }
        if (!jsonObject.isNull(J_ROOM_RECEIPTS)) {
            JSONArray jRoomReceipts = jsonObject.getJSONArray(J_ROOM_RECEIPTS);
            room.receipts = new Receipt[jRoomReceipts.length()];
            for (int i = 0; i < room.receipts.length; i++) {
                room.receipts[i] = Receipt.fromJson(jRoomReceipts.getJSONObject(i));
            }
        }
        if (!jsonObject.isNull(J_ROOM_PREVIOUS_RECEIPTS)) {
            JSONArray jRoomPreviousReceipts = jsonObject.getJSONArray(J_ROOM_PREVIOUS_RECEIPTS);
            room.previousReceipts = new Receipt[jRoomPreviousReceipts.length()];
            for (int i = 0; i < room.previousReceipts.length; i++) {
                room.previousReceipts[i] = Receipt.fromJson(jRoomPreviousReceipts.getJSONObject(i));
            }
        }
        if (!jsonObject.isNull(J_ROOM_RECEIPT)) {
            room.roomReceipt = RoomReceipt.fromJson(jsonObject.getJSONObject(J_ROOM_RECEIPT));
        }
        return room;
    }

    // Prints the receipts one after another; once all are done, prints the matching room receipt if any.
    private static void printNextReceipt(final Room room, final Receipt[] receipts, final int currentIndex, final Context context, final boolean isTrueCopy) {
        // Reached once the index passes the end. Reading receipts[length - 1] holds only because
        // printReceipts never calls this with an empty array.
        if (currentIndex >= receipts.length) {
            final Receipt lastReceipt = receipts[receipts.length - 1];
            RoomReceipt roomReceipt = room.roomReceipt;
            // The room receipt is printed only when it belongs to the same booking as the last
            // receipt in the list; a room receipt from another booking, or none at all, goes
            // straight to the success message.
            if (roomReceipt != null && roomReceipt.roomBooking == lastReceipt.roomBooking) {
                // The callback result is read as an error string, null meaning success; the dialog
                // shown here closes the whole chain.
                roomReceipt.printCustomerReceipt(context, PosHelper.isReceiptTrueCopy(), false, isTrueCopy, (Object result) -> {
                    String errorMessage = (String) result;
                    if (errorMessage != null) {
                        showReceiptPrintErrorMessage(context, errorMessage);
                    } else {
                        showReceiptsPrintedMessage(context);
                    }
                });
            } else {
                LOGGER.info("No matching room receipt found to print. roomReceipt: {}, lastReceiptBooking: {}. Showing success message.", roomReceipt, lastReceipt.roomBooking);
                showReceiptsPrintedMessage(context);
            }
        } else {
            // Each print starts from the callback of the one before, so prints never overlap, and
            // the first error message stops the chain. E.g. with three receipts, an error on the
            // second leaves the third receipt and the room receipt unprinted.
            receipts[currentIndex].printCustomerReceipt(context, false, PosHelper.isReceiptTrueCopy(), false, isTrueCopy, (Object result) -> {
                String errorMessage = (String) result;
                if (errorMessage != null) {
                    showReceiptPrintErrorMessage(context, errorMessage);
                } else {
                    printNextReceipt(room, receipts, currentIndex + 1, context, isTrueCopy);
                }
            });
        }
    }

    private static void showReceiptPrintErrorMessage(Context context, String message) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIconAttribute(android.R.attr.alertDialogIcon));
    }

    private static void showReceiptsPrintedMessage(Context context) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setMessage(R.string.receipts_printed)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Returns the one non-empty customer name shared by all receipts that carry a name, or null
     * when none has a name or two names differ. Empty names are skipped and never cause a
     * mismatch. Trace: names "A", "", "A" give "A"; "A", "B" set multipleCustomers and give null.
     */
    public String getCurrentCustomer() {
        String customerName = null;
        boolean multipleCustomers = false;

        if (receipts != null && receipts.length > 0) {
            for (Receipt receipt : receipts) {
                if (customerName != null && !TextUtils.isEmpty(receipt.customerName) && !customerName.equals(receipt.customerName)) {
                    multipleCustomers = true;
                } else if (!TextUtils.isEmpty(receipt.customerName)) {
                    customerName = receipt.customerName;
                }
            }
        }
        if (multipleCustomers) {
            return null;
        } else {
            return customerName;
        }
    }

    /**
     * When both lists are null or empty nothing is printed and a short toast is shown instead.
     */
    public void printReceipts(Context context, boolean isLastFirst, boolean isTrueCopy) {
        Receipt[] roomReceipts = receipts;
        if (roomReceipts == null || roomReceipts.length == 0) {
            roomReceipts = previousReceipts;
        }

        if (roomReceipts == null || roomReceipts.length == 0) {
            Toast.makeText(context, R.string.no_receipts_to_print, Toast.LENGTH_SHORT).show();
        } else {
            // With isLastFirst the index starts at the last receipt, so only that receipt is
            // printed before the room-receipt step.
            printNextReceipt(this, roomReceipts, isLastFirst ? roomReceipts.length - 1 : 0, context, isTrueCopy);
        }
    }

    /**
     * Arrays are written only when non-null and non-empty, and the room receipt only when present;
     * both booking values are always written, even when 0. A JSONException is logged and the
     * partly built object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(J_ROOM_NUMBER, roomNumber);
            jsonObject.put(J_CURRENT_BOOKING, currentBooking);
            jsonObject.put(J_PREVIOUS_BOOKING, previousBooking);
            if (receipts != null && receipts.length > 0) {
                JSONArray jReceipts = new JSONArray();
                for (Receipt receipt : receipts) {
                    jReceipts.put(receipt.toJson());
                }
                jsonObject.put(J_ROOM_RECEIPTS, jReceipts);
            }
            if (previousReceipts != null && previousReceipts.length > 0) {
                JSONArray jReceipts = new JSONArray();
                for (Receipt receipt : previousReceipts) {
                    jReceipts.put(receipt.toJson());
                }
                jsonObject.put(J_ROOM_PREVIOUS_RECEIPTS, jReceipts);
            }
            if (roomReceipt != null) {
                jsonObject.put(J_ROOM_RECEIPT, roomReceipt.toJson());
            }
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        try {
            // Indented by two spaces for readable logs; the compact form is the fallback if
            // indenting throws.
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return jsonObject.toString();
        }
    }

    /** Parcelable Code **/
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roomNumber);
        dest.writeLong(currentBooking);
        dest.writeLong(previousBooking);
        // writeTypedArray marks a null array so that createTypedArray in the Parcel constructor
        // reads it back as null; the order here must match that constructor.
        dest.writeTypedArray(receipts, flags);
        dest.writeTypedArray(previousReceipts, flags);
        // Read back in the Parcel constructor with RoomReceipt's class loader.
        dest.writeParcelable(roomReceipt, flags);
    }

    public Room() {
    }

    /**
     * Deep copy: each receipt and the room receipt become new objects through their own copy
     * constructors, so the arrays are not shared with the source. Null arrays stay null, and a
     * null source gives an empty room.
     */
    public Room(Room from) {
        if(from != null) {
            this.roomNumber = from.roomNumber;
            this.currentBooking = from.currentBooking;
            this.previousBooking = from.previousBooking;

            if (from.receipts != null) {
                this.receipts = new Receipt[from.receipts.length];
                for (int i = 0; i < this.receipts.length; i++) {
                    this.receipts[i] = new Receipt(from.receipts[i]);
                }
            }

            if (from.previousReceipts != null) {
                this.previousReceipts = new Receipt[from.previousReceipts.length];
                for (int i = 0; i < this.previousReceipts.length; i++) {
                    this.previousReceipts[i] = new Receipt(from.previousReceipts[i]);
                }
            }

            if (from.roomReceipt != null) {
                this.roomReceipt = new RoomReceipt(from.roomReceipt);
            }
        }
    }

    private Room(Parcel in) {
        this.roomNumber = in.readInt();
        this.currentBooking = in.readLong();
        this.previousBooking = in.readLong();
        this.receipts = in.createTypedArray(Receipt.CREATOR);
        this.previousReceipts = in.createTypedArray(Receipt.CREATOR);
        this.roomReceipt = in.readParcelable(RoomReceipt.class.getClassLoader());
    }
}
