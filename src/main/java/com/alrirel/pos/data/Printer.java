/*
 * Describes a network printer by name, branch, address, port, model and three layout flags.
 * fromJson and toJson move it to and from org.json, and toString prints that JSON. The copy
 * constructor duplicates every field, and writeToParcel and the Parcel constructor carry the same
 * eight fields in one fixed order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Printer implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Printer.class);

    private static final String J_NAME = "name";

    private static final String J_BRANCH = "branch";

    private static final String J_IP_ADDRESS = "ipAddress";

    private static final String J_PORT = "port";

    private static final String J_MODEL = "model";

    private static final String J_NO_CUTTER = "noCutter";

    private static final String J_SMALL_WIDTH = "smallWidth";

    private static final String J_USE_SMALL_FONT = "useSmallFont";

    public static final Creator<Printer> CREATOR = new Creator<Printer>() {
        @Override
        public Printer createFromParcel(Parcel in) {
            return new Printer(in);
        }

        @Override
        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

    public String name;

    public String branch;

    public String ipAddress;

    public int port;

    public String model;

    public boolean noCutter = false;

    public boolean smallWidth = false;

    public boolean useSmallFont = false;

    /**
     * name, ipAddress and model are required and throw JSONException when absent. When a key is
     * missing or JSON null, branch stays null, port stays 0 and each flag stays false.
     */
    public static Printer fromJson(JSONObject printerJO) throws JSONException {
        Printer printer = new Printer();
        printer.name = printerJO.getString(J_NAME);
        if(!printerJO.isNull(J_BRANCH)) {
            printer.branch = printerJO.getString(J_BRANCH);
        }
        printer.ipAddress = printerJO.getString(J_IP_ADDRESS);
        if(!printerJO.isNull(J_PORT)) {
            printer.port = printerJO.getInt(J_PORT);
        }
        printer.model = printerJO.getString(J_MODEL);
        if(!printerJO.isNull(J_NO_CUTTER)){
            printer.noCutter = printerJO.getBoolean(J_NO_CUTTER);
        }
        if(!printerJO.isNull(J_SMALL_WIDTH)){
            printer.smallWidth = printerJO.getBoolean(J_SMALL_WIDTH);
        }
        if(!printerJO.isNull(J_USE_SMALL_FONT)){
            printer.useSmallFont = printerJO.getBoolean(J_USE_SMALL_FONT);
        }
        return printer;
    }

    /**
     * Writes every field so the result reads back through fromJson. org.json's put removes a key
     * whose value is null, and fromJson's isNull check accepts that for branch. A JSONException is
     * logged and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject printerJO = new JSONObject();
        try {
            printerJO.put(J_NAME, name);
            printerJO.put(J_BRANCH, branch);
            printerJO.put(J_IP_ADDRESS, ipAddress);
            printerJO.put(J_PORT, port);
            printerJO.put(J_MODEL, model);
            printerJO.put(J_NO_CUTTER, noCutter);
            printerJO.put(J_SMALL_WIDTH, smallWidth);
            printerJO.put(J_USE_SMALL_FONT, useSmallFont);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return printerJO;
    }

    /**
     * Returns the JSON text, so logging a printer shows all its settings.
     */
    @Override
    @NonNull
    public String toString() {
        return toJson().toString();
    }

    public Printer() {
    }

    /**
     * A null source leaves every field at its default instead of throwing.
     */
    public Printer(Printer p) {
        if (p != null) {
            name = p.name;
            branch = p.branch;
            ipAddress = p.ipAddress;
            port = p.port;
            model = p.model;
            noCutter = p.noCutter;
            smallWidth = p.smallWidth;
            useSmallFont = p.useSmallFont;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(branch);
        dest.writeString(ipAddress);
        dest.writeInt(port);
        dest.writeString(model);
        // Each boolean is one byte, 1 or 0, and any non-zero byte reads back as true. These three
        // bytes must stay in the order the Parcel constructor reads them.
        dest.writeByte((byte) (noCutter ? 1 : 0));
        dest.writeByte((byte) (smallWidth ? 1 : 0));
        dest.writeByte((byte) (useSmallFont ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes, so shifting one read misaligns every field
     * after it.
     */
    private Printer(Parcel in) {
        name = in.readString();
        branch = in.readString();
        ipAddress = in.readString();
        port = in.readInt();
        model = in.readString();
        noCutter = in.readByte() != 0;
        smallWidth = in.readByte() != 0;
        useSmallFont = in.readByte() != 0;
    }
}
