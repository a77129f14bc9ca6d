/*
 * Stores a Receipt in Realm keyed by clientRef. The complete receipt goes into receiptJson, and
 * status, branch, synced and the three timestamps are copied into indexed columns for queries.
 * fromReceipt builds an unmanaged row from a receipt, and toReceipt reads back only the JSON, so
 * the indexed columns never feed into the rebuilt receipt.
 */
package com.alrirel.pos.data;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmReceipt extends RealmObject {
	@PrimaryKey
	public String clientRef;
	@Index
	public String status;
	@Index
	public String branch;
	@Index
	public boolean synced;

	@Index
	public long createdTimestamp;

	@Index
	public long openedTimestamp;

	@Index
	public long lastSeenTimestamp;

	/** Full receipt as json; the indexed fields above duplicate parts of it for querying */
	public String receiptJson;

	@NonNull
	public static RealmReceipt fromReceipt(@NonNull Receipt receipt) {
		RealmReceipt realmReceipt = new RealmReceipt();
		realmReceipt.clientRef = receipt.clientRef;
		// The status enum is stored by its constant name, and a null status stays null; renaming
		// an enum constant breaks queries on rows saved earlier.
		realmReceipt.status = receipt.status == null ? null : receipt.status.name();
		realmReceipt.branch = receipt.branch;
		realmReceipt.synced = receipt.synced;
		realmReceipt.createdTimestamp = receipt.createdTimestamp;
		realmReceipt.openedTimestamp = receipt.openedTimestamp;
		realmReceipt.lastSeenTimestamp = receipt.lastSeenTimestamp;
		// This JSON must be regenerated together with the indexed columns, or queries and the
		// restored receipt disagree.
		realmReceipt.receiptJson = receipt.toJson(true).toString();
		return realmReceipt;
	}

	@NonNull
	public Receipt toReceipt() {
		try {
			return Receipt.fromJson(new JSONObject(receiptJson));
		} catch (JSONException e) {
			// Malformed receiptJson is rethrown as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
