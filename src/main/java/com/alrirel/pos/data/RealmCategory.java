/*
 * Stores a Category in Realm as its JSON text, keyed by uniqueName. fromCategory serializes a
 * category into a new, unmanaged row, and toCategory parses the stored text back into a Category.
 */
package com.alrirel.pos.data;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmCategory extends RealmObject {
	@PrimaryKey
	public String uniqueName;
	public String categoryJson;

	@NonNull
	public static RealmCategory fromCategory(@NonNull Category category) {
		RealmCategory realmCategory = new RealmCategory();
		realmCategory.uniqueName = category.uniqueName;
		realmCategory.categoryJson = category.toJson().toString();
		return realmCategory;
	}

	@NonNull
	public Category toCategory() {
		try {
			return Category.fromJson(new JSONObject(categoryJson));
		} catch (JSONException e) {
			// Wraps a JSONException in a RuntimeException, so callers never handle a checked
			// exception.
			throw new RuntimeException(e);
		}
	}
}
