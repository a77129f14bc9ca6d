/*
 * Records which steward serves a numbered table and when that was last updated. It converts to and
 * from JSON and a Parcel and can copy another table's fields. fromJson requires the table number
 * and steward name and treats the timestamp as optional.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table implements Parcelable {

	private static final Logger LOGGER = LoggerFactory.getLogger(Table.class);

	public static final String J_TABLE_NUMBER = "tableNumber";
	/**
	 * The JSON key is "stewardName" while the Java field is servingSteward, so the two names
	 * differ between JSON and code.
	 */
	public static final String J_SERVING_STEWARD = "stewardName";
	public static final String J_TABLE_COUNT = "tableCount";
	public static final String J_UPDATED_TIMESTAMP = "updatedTimestamp";

	public int tableNumber;
	public String servingSteward;
	public long updatedTimestamp;


	/**
	 * getInt throws JSONException when tableNumber is missing or not numeric. A missing or null
	 * timestamp leaves updatedTimestamp at 0.
	 */
	public static Table fromJson(JSONObject jsonObject) throws JSONException {
		Table table = new Table();
		table.tableNumber = jsonObject.getInt(J_TABLE_NUMBER);
		table.servingSteward = jsonObject.getString(J_SERVING_STEWARD);
		if (!jsonObject.isNull(J_UPDATED_TIMESTAMP)) {
			table.updatedTimestamp = jsonObject.getLong(J_UPDATED_TIMESTAMP);
		}
		return table;
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(J_TABLE_NUMBER, tableNumber);
			// A null servingSteward drops this key, and fromJson requires the key, so such an
			// object is not read back by fromJson.
			jsonObject.put(J_SERVING_STEWARD, servingSteward);
			jsonObject.put(J_UPDATED_TIMESTAMP, updatedTimestamp);
		} catch (JSONException e) {
			LOGGER.warn("Exception occurred when creating json. "
					+ e.getLocalizedMessage(), e);
		}

		return jsonObject;
	}

	@NonNull
	@Override
	public String toString() {
		return toJson().toString();
	}

	public static final Parcelable.Creator<Table> CREATOR = new Parcelable.Creator<Table>() {
		@Override
		public Table createFromParcel(Parcel in) {
			return new Table(in);
		}

		@Override
		public Table[] newArray(int size) {
			return new Table[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields go out as int, string, long, and the Parcel constructor must read them in
		// that order.
		dest.writeInt(tableNumber);
		dest.writeString(servingSteward);
		dest.writeLong(updatedTimestamp);
	}

	public Table() {
	}

	/**
	 * A null source yields table 0 with a null steward and timestamp 0.
	 */
	public Table(Table table) {
		if (table == null) {
			return;
		}

		this.tableNumber = table.tableNumber;
		this.servingSteward = table.servingSteward;
		this.updatedTimestamp = table.updatedTimestamp;
	}

	private Table(Parcel in) {
		tableNumber = in.readInt();
		servingSteward = in.readString();
		updatedTimestamp = in.readLong();
	}
}
