/*
 * Describes a product category with a name, menu, color, optional sort order and a flag for hiding
 * it on the POS terminal. Its Nitrite id, uniqueName, is never stored in JSON or a parcel.
 * Instead, fromJson, the copy constructor and the parcel constructor all rebuild it from name and
 * menu through deriveUniqueName. compareTo puts categories that have a sort order first, ranked by
 * that value, and breaks ties by name ignoring case.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.dizitart.no2.objects.Id;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Category implements Parcelable, Comparable<Category> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Category.class);

    public static final String J_NAME = "name";
    public static final String J_MENU = "menu";
    public static final String J_COLOR = "color";
    public static final String J_SORT_ORDER = "sortOrder";
    public static final String J_HIDE_IN_POS_TERMINAL = "hiddenInPosTerminal";
    /**
     * Joins name and menu into uniqueName, so a category of the same name under another menu gets
     * a different id.
     */
    private static final String CATEGORY_UNIQUE_NAME_SEPARATOR = "_|_";

    /**
     * Stays stale if name or menu change until deriveUniqueName is called again.
     */
    @Id
    public String uniqueName;
    public String name;
    public String menu;
    public String color;
    public Double sortOrder;
    public boolean hiddenInPosTerminal;

    public static Category fromJson(JSONObject jsonObject) throws JSONException {
        Category category = new Category();
        // name and color are required, and getString throws JSONException when they are missing.
        // menu, sortOrder and the hidden flag are optional.
        category.name = jsonObject.getString(J_NAME);
        if (!jsonObject.isNull(J_MENU)) {
            category.menu = jsonObject.getString(J_MENU);
        }
        if (!jsonObject.isNull(J_SORT_ORDER)) {
            category.sortOrder = jsonObject.getDouble(J_SORT_ORDER);
        }

        if (!jsonObject.isNull(J_HIDE_IN_POS_TERMINAL)) {
            category.hiddenInPosTerminal = jsonObject.getBoolean(J_HIDE_IN_POS_TERMINAL);
        }
        category.color = jsonObject.getString(J_COLOR);
        category.deriveUniqueName();
        return category;
    }

    /**
     * Example: name "Drinks" with menu "Lunch" gives "Drinks_|_Lunch". A null menu gives
     * "Drinks_|_", and a null name gives "null_|_…".
     */
    public static String getUniqueName(String name, String menu) {
        return name + CATEGORY_UNIQUE_NAME_SEPARATOR + (menu == null ? "" : menu);
    }

    public void deriveUniqueName() {
        this.uniqueName = getUniqueName(this.name, this.menu);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(J_NAME, this.name);
            json.put(J_MENU, this.menu);
            json.put(J_COLOR, this.color);
            json.put(J_SORT_ORDER, this.sortOrder);
            // A null menu or sortOrder removes the key, which fromJson treats as absent.
            json.put(J_HIDE_IN_POS_TERMINAL, this.hiddenInPosTerminal);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        return jsonObject.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.menu);
        dest.writeString(this.color);
        // sortOrder is a Double written as a Serializable so that null is kept.
        dest.writeSerializable(this.sortOrder);
        dest.writeByte((byte) (this.hiddenInPosTerminal ? 1 : 0));
    }

    public Category() {
    }

    @Override
    public int compareTo(Category category) {
        // Three cases: only one side has a sort order (it sorts first), both have one (numeric
        // order, ties by name), neither has one (name only). Example: 1.0 "b" precedes 2.0 "a",
        // and 1.0 "Apple" precedes 1.0 "banana". Names must be non-null in the branches that
        // compare them.
        if (this.sortOrder != null && category.sortOrder == null) {
            return -1;
        } else if (this.sortOrder == null && category.sortOrder != null) {
            return 1;
        } else if (this.sortOrder != null && category.sortOrder != null) {
            if (this.sortOrder.equals(category.sortOrder)) {
                return this.name.compareToIgnoreCase(category.name);
            } else {
                return this.sortOrder.compareTo(category.sortOrder);
            }
        } else {
            return this.name.compareToIgnoreCase(category.name);
        }
    }

    public Category(Category category) {
        if (category != null) {
            this.name = category.name;
            this.menu = category.menu;
            this.color = category.color;
            this.sortOrder = category.sortOrder;
            this.hiddenInPosTerminal = category.hiddenInPosTerminal;
            // A null source leaves every field null or false, including uniqueName.
            this.deriveUniqueName();
        }
    }

    private Category(Parcel in) {
        this.name = in.readString();
        this.menu = in.readString();
        this.color = in.readString();
        this.sortOrder = (Double) in.readSerializable();
        this.hiddenInPosTerminal = in.readByte() != 0;
        // uniqueName is not in the parcel, so it is recomputed from the name and menu just read.
        this.deriveUniqueName();
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
