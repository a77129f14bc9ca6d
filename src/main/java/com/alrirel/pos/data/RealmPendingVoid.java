/*
 * Stores a PendingVoid in Realm as JSON, keyed by the receipt's client reference. Two of its
 * values are also copied into indexed columns. fromPendingVoid fills the columns and the JSON from
 * one object, and toPendingVoid rebuilds the object from the JSON alone.
 */
package com.alrirel.pos.data;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmPendingVoid extends RealmObject {
	@PrimaryKey
	public String receiptClientRef;
	/**
	 * Copied from the object so queries can filter on it without parsing pendingVoidJson; it must
	 * be rewritten whenever the JSON changes.
	 */
	@Index
	public String permanentlyFailedReason;
	/**
	 * Indexed copy of the first attempt time, for ordering or range queries.
	 */
	@Index
	public long initialAttemptTime;
	public String pendingVoidJson;

	@NonNull
	public static RealmPendingVoid fromPendingVoid(@NonNull PendingVoid pendingVoid) {
		RealmPendingVoid realmPendingVoid = new RealmPendingVoid();
		realmPendingVoid.receiptClientRef = pendingVoid.receiptClientRef;
		realmPendingVoid.permanentlyFailedReason = pendingVoid.permanentlyFailedReason;
		realmPendingVoid.initialAttemptTime = pendingVoid.initialAttemptTime;
		realmPendingVoid.pendingVoidJson = pendingVoid.toJson().toString();
		return realmPendingVoid;
	}

	@NonNull
	public PendingVoid toPendingVoid() {
		try {
			return PendingVoid.fromJson(new JSONObject(pendingVoidJson));
		} catch (JSONException e) {
			// Unparseable stored JSON becomes an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
