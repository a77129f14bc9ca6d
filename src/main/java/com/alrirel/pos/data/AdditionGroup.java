/*
 * A named, titled group of item additions is modelled here, with optional minimum and maximum
 * selection counts and a multi-select flag, and it is converted to and from JSON and Parcel form.
 * fromJson reads each addition through ItemAddition.fromJson, and toJson writes each one through
 * ItemAddition.toJson. Optional values are read only when present and not JSON null, and are
 * written only when set, so a JSON round trip keeps absent values absent. The Parcel writer and
 * the Parcel constructor must process the fields in the same order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdditionGroup implements Parcelable, Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdditionGroup.class);
    private static final String J_NAME = "name";
    private static final String J_TITLE = "title";
    private static final String J_MIN_SELECTION = "minSelection";
    private static final String J_MAX_SELECTION = "maxSelection";
    private static final String J_MULTI_SELECT_ALLOWED = "multiSelectAllowed";
    private static final String J_ADDITIONS = "additions";

    public String name;
    public String title;
    public Integer minSelection;
    public Integer maxSelection;
    public Boolean multiSelectAllowed;
    public ArrayList<ItemAddition> additions = new ArrayList<>();

    /**
     * fromJson throws JSONException if name or title is missing or JSON null. The limits and the
     * flag can also throw if they are present but of the wrong type, because getInt and getBoolean
     * do not fall back to a default.
     */
    public static AdditionGroup fromJson(JSONObject jsonObject) throws JSONException {
        AdditionGroup additionGroup = new AdditionGroup();
        additionGroup.name = jsonObject.getString(J_NAME);
        additionGroup.title = jsonObject.getString(J_TITLE);
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the field null.
        if (!jsonObject.isNull(J_MIN_SELECTION)) {
            additionGroup.minSelection = jsonObject.getInt(J_MIN_SELECTION);
        }
        if (!jsonObject.isNull(J_MAX_SELECTION)) {
            additionGroup.maxSelection = jsonObject.getInt(J_MAX_SELECTION);
        }
        if (!jsonObject.isNull(J_MULTI_SELECT_ALLOWED)) {
            additionGroup.multiSelectAllowed = jsonObject.getBoolean(J_MULTI_SELECT_ALLOWED);
        }

        // A fresh list is assigned, so a group with no additions key ends up with an empty list
        // and never null.
        additionGroup.additions = new ArrayList<>();
        if (!jsonObject.isNull(J_ADDITIONS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(J_ADDITIONS);
            for (int i = 0; i < jsonArray.length(); i++) {
                additionGroup.additions.add(ItemAddition.fromJson(jsonArray.getJSONObject(i)));
            }
        }
        return additionGroup;
    }

    /**
     * Errors are logged rather than thrown, so callers always get an object back, which may be
     * only partly filled if a put failed.
     */
    public JSONObject toJson() {
        JSONObject additionGroupJson = new JSONObject();
        try {
            additionGroupJson.put(J_NAME, name);
            additionGroupJson.put(J_TITLE, title);
            if (minSelection != null) {
                additionGroupJson.put(J_MIN_SELECTION, minSelection);
            }
            if (maxSelection != null) {
                additionGroupJson.put(J_MAX_SELECTION, maxSelection);
            }
            if (multiSelectAllowed != null) {
                additionGroupJson.put(J_MULTI_SELECT_ALLOWED, multiSelectAllowed);
            }
            // An empty list is left out of the JSON. fromJson reads a missing key back as an empty
            // list, so the round trip stays equal.
            if (!additions.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (ItemAddition addition : additions) {
                    jsonArray.put(addition.toJson());
                }
                additionGroupJson.put(J_ADDITIONS, jsonArray);
            }
        } catch (Exception ex) {
            LOGGER.warn("Exception occurred when creating additions json. {}", ex.getLocalizedMessage(), ex);
        }
        return additionGroupJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.title);
        // The boxed values are written as serializables rather than primitives so that null
        // survives. For example, a null minSelection reads back as null, not as 0.
        dest.writeSerializable(this.minSelection);
        dest.writeSerializable(this.maxSelection);
        dest.writeSerializable(this.multiSelectAllowed);
        dest.writeTypedList(this.additions);
    }

    /**
     * fromJson uses this no-argument constructor. The fields start null, and the additions list
     * starts empty.
     */
    public AdditionGroup() {
    }

    protected AdditionGroup(Parcel in) {
        this.name = in.readString();
        this.title = in.readString();
        this.minSelection = (Integer) in.readSerializable();
        this.maxSelection = (Integer) in.readSerializable();
        this.multiSelectAllowed = (Boolean) in.readSerializable();
        // This read must come last to mirror writeTypedList, the last write in writeToParcel.
        this.additions = in.createTypedArrayList(ItemAddition.CREATOR);
    }

    public static final Parcelable.Creator<AdditionGroup> CREATOR = new Parcelable.Creator<AdditionGroup>() {
        @Override
        public AdditionGroup createFromParcel(Parcel source) {
            return new AdditionGroup(source);
        }

        @Override
        public AdditionGroup[] newArray(int size) {
            return new AdditionGroup[size];
        }
    };
}
