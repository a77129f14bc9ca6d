/*
 * Holds one till shift's start and end data and converts it to and from JSON and an Android
 * Parcel. fromJson requires the start time, terminal id and starter. It leaves the end time, ender
 * and both cash amounts at their defaults when those keys are missing or JSON null. toJson writes
 * all seven fields back out. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shift implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Shift.class);

    private static final String J_STARTING_CASH = "startingCash";
    private static final String J_END_TIME = "endTime";
    private static final String J_TERMINAL_ID = "terminalId";
    private static final String J_START_TIME = "startTime";
    private static final String J_ENDING_CASH = "endingCash";
    private static final String J_STARTED_BY = "startedBy";
    private static final String J_ENDED_BY = "endedBy";

    public long startTime;
    public String terminalId;
    public long endTime;
    public String startedBy;
    public String endedBy;
    public double startingCash;
    public double endingCash;


    public Shift() {

    }

    /**
     * A missing startTime, terminalId or startedBy throws JSONException. isNull is also true for
     * an absent key, so an open shift parsed here keeps endTime 0, endedBy null and zero cash
     * amounts.
     */
    public static Shift fromJson(JSONObject jsonObject) throws JSONException {
        Shift shift = new Shift();
        shift.startTime = jsonObject.getLong(J_START_TIME);
        shift.terminalId = jsonObject.getString(J_TERMINAL_ID);

        if (!jsonObject.isNull(J_END_TIME)) {
            shift.endTime = jsonObject.getLong(J_END_TIME);
        }
        shift.startedBy = jsonObject.getString(J_STARTED_BY);

        if (!jsonObject.isNull(J_ENDED_BY)) {
            shift.endedBy = jsonObject.getString(J_ENDED_BY);
        }

        if (!jsonObject.isNull(J_STARTING_CASH)) {
            shift.startingCash = jsonObject.getDouble(J_STARTING_CASH);
        }
        if (!jsonObject.isNull(J_ENDING_CASH)) {
            shift.endingCash = jsonObject.getDouble(J_ENDING_CASH);
        }
        return shift;
    }

    /**
     * Joins terminal and start time into a key: terminal "T1" starting at 1000 gives "T1|1000",
     * and a null terminalId gives "null|1000".
     */
    public String getDocId() {
        return terminalId + "|" + startTime;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(J_START_TIME, startTime);
            jsonObject.put(J_TERMINAL_ID, terminalId);
            // An endTime of 0 is written as the number 0, so fromJson reads it back as 0 rather
            // than treating it as absent.
            jsonObject.put(J_END_TIME, endTime);
            jsonObject.put(J_STARTED_BY, startedBy);
            // put with a null value removes the key instead of storing JSON null; fromJson's
            // isNull check treats that missing key the same way.
            jsonObject.put(J_ENDED_BY, endedBy);
            jsonObject.put(J_STARTING_CASH, startingCash);
            jsonObject.put(J_ENDING_CASH, endingCash);
        } catch (JSONException e) {
            LOGGER.warn("Failed to convert shift to json. {}", e.getLocalizedMessage(), e);
        }

        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // The string form is the JSON text, so logging a shift shows the same fields that toJson
        // produces.
        return toJson().toString();
    }

    public static final Creator<Shift> CREATOR = new Creator<Shift>() {
        @Override
        public Shift createFromParcel(Parcel in) {
            return new Shift(in);
        }

        @Override
        public Shift[] newArray(int size) {
            return new Shift[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeString(terminalId);
        dest.writeLong(endTime);
        dest.writeString(startedBy);
        dest.writeString(endedBy);
        dest.writeDouble(startingCash);
        dest.writeDouble(endingCash);
    }

    protected Shift(Parcel in) {
        startTime = in.readLong();
        terminalId = in.readString();
        endTime = in.readLong();
        startedBy = in.readString();
        endedBy = in.readString();
        startingCash = in.readDouble();
        endingCash = in.readDouble();
    }


}
