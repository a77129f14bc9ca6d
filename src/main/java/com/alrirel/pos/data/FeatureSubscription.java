/*
 * Holds the switches and numeric limits of one subscription plan: a name, a display name, fifteen
 * boolean feature flags and four long limits. It moves this data in three ways: to and from
 * org.json objects through fromJson and toJson, across Android Parcels through writeToParcel and
 * the Parcel constructor, and by copying through the copy constructor. The Parcel write order and
 * read order must match field for field, because Parcels carry no keys. In JSON only name and
 * displayName are required, and any absent flag or limit stays false or 0.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureSubscription implements Parcelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureSubscription.class);

    /**
     * JSON keys used by both fromJson and toJson, so renaming one changes the stored format in
     * both directions.
     */
    private static final String J_NAME = "name";
    private static final String J_DISPLAY_NAME = "displayName";
    private static final String J_INVENTORY = "inventory";
    private static final String J_STOCK_ISSUANCE = "stockIssuance";
    private static final String J_STOCK_TAKE = "stockTake";
    private static final String J_STOCK_RETURN = "stockReturn";
    private static final String J_UPLOAD_INVENTORY = "uploadInventory";
    private static final String J_HISTORIC_INVENTORY = "historicInventory";
    private static final String J_BOM = "bom";
    private static final String J_PURCHASING = "purchasing";
    private static final String J_LABEL_PRINTING = "labelPrinting";
    private static final String J_CUSTOMER_CHEQUES = "customerCheques";
    private static final String J_CREDIT_CARD_EXCESS = "creditCardExcess";
    private static final String J_DAILY_SEQUENCE = "dailySequence";
    private static final String J_MULTIPLE_CATEGORY = "multipleCategory";
    private static final String J_MULTIPLE_KITCHENS = "multipleKitchens";
    private static final String J_MEAL_COURSES = "mealCourses";
    private static final String J_BRANCH_LIMIT = "branchLimit";
    private static final String J_USER_LIMIT = "userLimit";
    private static final String J_ITEM_LIMIT = "itemLimit";
    private static final String J_CUSTOMER_LIMIT = "customerLimit";

    /**
     * Flags default to false and limits to 0 whenever a source leaves them out.
     */
    public String name;
    public String displayName;
    public boolean inventory;
    public boolean stockIssuance;
    public boolean stockTake;
    public boolean stockReturn;
    public boolean uploadInventory;
    public boolean historicInventory;
    public boolean bom;
    public boolean purchasing;
    public boolean labelPrinting;
    public boolean customerCheques;
    public boolean creditCardExcess;
    public boolean dailySequence;
    public boolean multipleCategory;
    public boolean multipleKitchens;
    public boolean mealCourses;
    public long branchLimit;
    public long userLimit;
    public long itemLimit;
    public long customerLimit;

    /**
     * Empty instance with default values, used by fromJson as the object it fills.
     */
    public FeatureSubscription() {
    }

    /**
     * getString throws JSONException when name or displayName is missing, so a record without them
     * fails as a whole instead of loading half filled.
     */
    public static FeatureSubscription fromJson(JSONObject jsonObject) throws JSONException {
        FeatureSubscription featureSubscription = new FeatureSubscription();

        featureSubscription.name = jsonObject.getString(J_NAME);
        featureSubscription.displayName = jsonObject.getString(J_DISPLAY_NAME);

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // keeps the default false. getBoolean also accepts the strings "true" and "false".
        if (!jsonObject.isNull(J_INVENTORY)) {
            featureSubscription.inventory = jsonObject.getBoolean(J_INVENTORY);
        }

        if (!jsonObject.isNull(J_STOCK_ISSUANCE)) {
            featureSubscription.stockIssuance = jsonObject.getBoolean(J_STOCK_ISSUANCE);
        }

        if (!jsonObject.isNull(J_STOCK_TAKE)) {
            featureSubscription.stockTake = jsonObject.getBoolean(J_STOCK_TAKE);
        }

        if (!jsonObject.isNull(J_STOCK_RETURN)) {
            featureSubscription.stockReturn = jsonObject.getBoolean(J_STOCK_RETURN);
        }

        if (!jsonObject.isNull(J_UPLOAD_INVENTORY)) {
            featureSubscription.uploadInventory = jsonObject.getBoolean(J_UPLOAD_INVENTORY);
        }

        if (!jsonObject.isNull(J_HISTORIC_INVENTORY)) {
            featureSubscription.historicInventory = jsonObject.getBoolean(J_HISTORIC_INVENTORY);
        }

        if (!jsonObject.isNull(J_BOM)) {
            featureSubscription.bom = jsonObject.getBoolean(J_BOM);
        }

        if (!jsonObject.isNull(J_PURCHASING)) {
            featureSubscription.purchasing = jsonObject.getBoolean(J_PURCHASING);
        }

        if (!jsonObject.isNull(J_LABEL_PRINTING)) {
            featureSubscription.labelPrinting = jsonObject.getBoolean(J_LABEL_PRINTING);
        }

        if (!jsonObject.isNull(J_CUSTOMER_CHEQUES)) {
            featureSubscription.customerCheques = jsonObject.getBoolean(J_CUSTOMER_CHEQUES);
        }

        if (!jsonObject.isNull(J_CREDIT_CARD_EXCESS)) {
            featureSubscription.creditCardExcess = jsonObject.getBoolean(J_CREDIT_CARD_EXCESS);
        }

        if (!jsonObject.isNull(J_DAILY_SEQUENCE)) {
            featureSubscription.dailySequence = jsonObject.getBoolean(J_DAILY_SEQUENCE);
        }

        if (!jsonObject.isNull(J_MULTIPLE_CATEGORY)) {
            featureSubscription.multipleCategory = jsonObject.getBoolean(J_MULTIPLE_CATEGORY);
        }

        if (!jsonObject.isNull(J_MULTIPLE_KITCHENS)) {
            featureSubscription.multipleKitchens = jsonObject.getBoolean(J_MULTIPLE_KITCHENS);
        }

        if (!jsonObject.isNull(J_MEAL_COURSES)) {
            featureSubscription.mealCourses = jsonObject.getBoolean(J_MEAL_COURSES);
        }

        // Limits are read as long; a missing or null key leaves the limit at 0.
        if (!jsonObject.isNull(J_BRANCH_LIMIT)) {
            featureSubscription.branchLimit = jsonObject.getLong(J_BRANCH_LIMIT);
        }

        if (!jsonObject.isNull(J_USER_LIMIT)) {
            featureSubscription.userLimit = jsonObject.getLong(J_USER_LIMIT);
        }

        if (!jsonObject.isNull(J_ITEM_LIMIT)) {
            featureSubscription.itemLimit = jsonObject.getLong(J_ITEM_LIMIT);
        }

        if (!jsonObject.isNull(J_CUSTOMER_LIMIT)) {
            featureSubscription.customerLimit = jsonObject.getLong(J_CUSTOMER_LIMIT);
        }

        return featureSubscription;
    }

    /**
     * Writes every field, so a round trip through fromJson restores all values as long as name and
     * displayName are set.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();

        try {
            // put with a null value removes the key, so a null name or display name is left out,
            // and fromJson on the result would then throw.
            jsonObject.put(J_NAME, this.name);
            jsonObject.put(J_DISPLAY_NAME, this.displayName);
            jsonObject.put(J_INVENTORY, this.inventory);
            jsonObject.put(J_STOCK_ISSUANCE, this.stockIssuance);
            jsonObject.put(J_STOCK_TAKE, this.stockTake);
            jsonObject.put(J_STOCK_RETURN, this.stockReturn);
            jsonObject.put(J_UPLOAD_INVENTORY, this.uploadInventory);
            jsonObject.put(J_HISTORIC_INVENTORY, this.historicInventory);
            jsonObject.put(J_BOM, this.bom);
            jsonObject.put(J_PURCHASING, this.purchasing);
            jsonObject.put(J_LABEL_PRINTING, this.labelPrinting);
            jsonObject.put(J_CUSTOMER_CHEQUES, this.customerCheques);
            jsonObject.put(J_CREDIT_CARD_EXCESS, this.creditCardExcess);
            jsonObject.put(J_DAILY_SEQUENCE, this.dailySequence);
            jsonObject.put(J_MULTIPLE_CATEGORY, this.multipleCategory);
            jsonObject.put(J_MULTIPLE_KITCHENS, this.multipleKitchens);
            jsonObject.put(J_MEAL_COURSES, this.mealCourses);
            jsonObject.put(J_BRANCH_LIMIT, this.branchLimit);
            jsonObject.put(J_USER_LIMIT, this.userLimit);
            jsonObject.put(J_ITEM_LIMIT, this.itemLimit);
            jsonObject.put(J_CUSTOMER_LIMIT, this.customerLimit);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. {}", e.getLocalizedMessage(), e);
        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings first, then one byte per flag, then the four limits. The Parcel constructor
        // reads in exactly this order, so adding a field means changing both places in the same
        // position.
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        // Each boolean is stored as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte(this.inventory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.stockIssuance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.stockTake ? (byte) 1 : (byte) 0);
        dest.writeByte(this.stockReturn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.uploadInventory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.historicInventory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.bom ? (byte) 1 : (byte) 0);
        dest.writeByte(this.purchasing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.labelPrinting ? (byte) 1 : (byte) 0);
        dest.writeByte(this.customerCheques ? (byte) 1 : (byte) 0);
        dest.writeByte(this.creditCardExcess ? (byte) 1 : (byte) 0);
        dest.writeByte(this.dailySequence ? (byte) 1 : (byte) 0);
        dest.writeByte(this.multipleCategory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.multipleKitchens ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mealCourses ? (byte) 1 : (byte) 0);
        dest.writeLong(this.branchLimit);
        dest.writeLong(this.userLimit);
        dest.writeLong(this.itemLimit);
        dest.writeLong(this.customerLimit);
    }

    /**
     * Copies each field; a null argument gives an instance with default values instead of
     * throwing.
     */
    public FeatureSubscription(FeatureSubscription other) {
        if (other != null) {
            this.name = other.name;
            this.displayName = other.displayName;
            this.inventory = other.inventory;
            this.stockIssuance = other.stockIssuance;
            this.stockTake = other.stockTake;
            this.stockReturn = other.stockReturn;
            this.uploadInventory = other.uploadInventory;
            this.historicInventory = other.historicInventory;
            this.bom = other.bom;
            this.purchasing = other.purchasing;
            this.labelPrinting = other.labelPrinting;
            this.customerCheques = other.customerCheques;
            this.creditCardExcess = other.creditCardExcess;
            this.dailySequence = other.dailySequence;
            this.multipleCategory = other.multipleCategory;
            this.multipleKitchens = other.multipleKitchens;
            this.mealCourses = other.mealCourses;
            this.branchLimit = other.branchLimit;
            this.userLimit = other.userLimit;
            this.itemLimit = other.itemLimit;
            this.customerLimit = other.customerLimit;
        }
    }

    /**
     * Reads values in the same order writeToParcel wrote them; any mismatch would shift every
     * later field.
     */
    protected FeatureSubscription(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
        this.inventory = in.readByte() != 0;
        this.stockIssuance = in.readByte() != 0;
        this.stockTake = in.readByte() != 0;
        this.stockReturn = in.readByte() != 0;
        this.uploadInventory = in.readByte() != 0;
        this.historicInventory = in.readByte() != 0;
        this.bom = in.readByte() != 0;
        this.purchasing = in.readByte() != 0;
        this.labelPrinting = in.readByte() != 0;
        this.customerCheques = in.readByte() != 0;
        this.creditCardExcess = in.readByte() != 0;
        this.dailySequence = in.readByte() != 0;
        this.multipleCategory = in.readByte() != 0;
        this.multipleKitchens = in.readByte() != 0;
        this.mealCourses = in.readByte() != 0;
        this.branchLimit = in.readLong();
        this.userLimit = in.readLong();
        this.itemLimit = in.readLong();
        this.customerLimit = in.readLong();
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to create typed arrays of them.
     */
    public static final Parcelable.Creator<FeatureSubscription> CREATOR = new Parcelable.Creator<FeatureSubscription>() {
        @Override
        public FeatureSubscription createFromParcel(Parcel source) {
            return new FeatureSubscription(source);
        }

        @Override
        public FeatureSubscription[] newArray(int size) {
            return new FeatureSubscription[size];
        }
    };
}
