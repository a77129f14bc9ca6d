/*
 * Holds a company's account profile: client id, name, contact details, bill logo, restaurant flag,
 * feature subscription, two external identifiers and a free-trial window. fromJson requires only
 * client id and company name, and the other keys stay at their defaults when absent or null.
 * isInFreeTrial combines the subscription name with the current clock and the trial bounds. The
 * copy constructor duplicates the nested subscription. The parcel constructor reads fields in the
 * exact order writeToParcel writes them.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Company implements Parcelable {
    public static final String J_CLIENT_ID = "clientId";
    public static final String J_COMPANY_NAME = "companyName";
    public static final String J_CONTACT_NUMBER = "contactNumber";
    public static final String J_ADDRESS= "address";
    public static final String J_BILL_LOGO = "billLogo";
    public static final String J_IS_RESTAURANT = "isRestaurant";
    public static final String J_FEATURE_SUBSCRIPTION = "featureSubscription";
    public static final String J_URBAN_PIPER_BIZ_ID = "urbanPiperBizId";
    public static final String J_DIALOG_SMS_USER = "dialogSmsUser";
    public static final String J_FREE_TRIAL_START = "freeTrialStart";
    public static final String J_FREE_TRIAL_END = "freeTrialEnd";

    private static final Logger LOGGER = LoggerFactory.getLogger(Company.class);

    public String mClientId;
    public String mCompanyName;
    public String mContactNumber;
    public String mAddress;
    public String mBillLogo;
    public boolean isRestaurant;
    public FeatureSubscription featureSubscription;
    public boolean hasInventory;
    public String urbanPiperBizId;
    public String dialogSmsUser;
    public long freeTrialStart;
    public long freeTrialEnd;

    public static Company fromJson(JSONObject jsonObject) throws JSONException {
        Company company = new Company();

        // Both keys are required, and getString throws JSONException when either is missing,
        // aborting the whole parse.
        company.mClientId = jsonObject.getString(J_CLIENT_ID);
        company.mCompanyName = jsonObject.getString(J_COMPANY_NAME);
        if (!jsonObject.isNull(J_CONTACT_NUMBER)) {
            company.mContactNumber = jsonObject.getString(J_CONTACT_NUMBER);
        }
        if (!jsonObject.isNull(J_ADDRESS)) {
            company.mAddress = jsonObject.getString(J_ADDRESS);
        }
        if (!jsonObject.isNull(J_BILL_LOGO)) {
            company.mBillLogo = jsonObject.getString(J_BILL_LOGO);
        }
        if (!jsonObject.isNull(J_IS_RESTAURANT)) {
            company.isRestaurant = jsonObject.getBoolean(J_IS_RESTAURANT);
        }
        if (!jsonObject.isNull(J_FEATURE_SUBSCRIPTION)) {
            // The nested object is parsed by FeatureSubscription.fromJson, and any JSONException
            // from it propagates out of this method.
            company.featureSubscription = FeatureSubscription.fromJson(jsonObject.getJSONObject(J_FEATURE_SUBSCRIPTION));
        }
        if (!jsonObject.isNull(J_URBAN_PIPER_BIZ_ID)) {
            company.urbanPiperBizId = jsonObject.getString(J_URBAN_PIPER_BIZ_ID);
        }
        if (!jsonObject.isNull(J_DIALOG_SMS_USER)) {
            company.dialogSmsUser = jsonObject.getString(J_DIALOG_SMS_USER);
        }

        // When absent, both trial bounds stay 0. That makes isInFreeTrial false, since now < 0
        // never holds.
        if (!jsonObject.isNull(J_FREE_TRIAL_START)) {
            company.freeTrialStart = jsonObject.getLong(J_FREE_TRIAL_START);
        }
        if (!jsonObject.isNull(J_FREE_TRIAL_END)) {
            company.freeTrialEnd = jsonObject.getLong(J_FREE_TRIAL_END);
        }
        return company;
    }

    /**
     * True only when the subscription name is exactly "free" and the clock lies strictly between
     * the bounds. With start 1000 and end 2000, now 1500 gives true, while now 2000 or 1000 gives
     * false.
     */
    public boolean isInFreeTrial() {
        long now = System.currentTimeMillis();
        return (this.featureSubscription != null && "free".equals(this.featureSubscription.name)) &&
                now > this.freeTrialStart && now < this.freeTrialEnd;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(J_CLIENT_ID, this.mClientId);
            json.put(J_COMPANY_NAME, this.mCompanyName);
            json.put(J_CONTACT_NUMBER, this.mContactNumber);
            json.put(J_ADDRESS, this.mAddress);
            json.put(J_BILL_LOGO, this.mBillLogo);
            json.put(J_IS_RESTAURANT, this.isRestaurant);
            // The subscription key is written only when present. Its nested JSON comes from
            // FeatureSubscription.toJson.
            if (this.featureSubscription != null) {
                json.put(J_FEATURE_SUBSCRIPTION, this.featureSubscription.toJson());
            }
            // Null strings passed to put remove the key, so absent identifiers round-trip as
            // absent.
            json.put(J_URBAN_PIPER_BIZ_ID, this.urbanPiperBizId);
            json.put(J_DIALOG_SMS_USER, this.dialogSmsUser);
            json.put(J_FREE_TRIAL_START, this.freeTrialStart);
            json.put(J_FREE_TRIAL_END, this.freeTrialEnd);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. {}", e.getLocalizedMessage(), e);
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
        dest.writeString(this.mClientId);
        dest.writeString(this.mCompanyName);
        dest.writeString(this.mContactNumber);
        dest.writeString(this.mAddress);
        dest.writeString(this.mBillLogo);
        dest.writeByte((byte) (this.isRestaurant ? 1 : 0));
        // writeParcelable records the class along with the object and accepts null. The read side
        // passes FeatureSubscription's class loader to rebuild it.
        dest.writeParcelable(this.featureSubscription, flags);
        dest.writeString(this.urbanPiperBizId);
        dest.writeString(this.dialogSmsUser);
        dest.writeLong(this.freeTrialStart);
        dest.writeLong(this.freeTrialEnd);
    }

    public Company() {
    }

    public Company(Company company) {
        if (company != null) {
            this.mClientId = company.mClientId;
            this.mCompanyName = company.mCompanyName;
            this.mContactNumber = company.mContactNumber;
            this.mAddress = company.mAddress;
            this.mBillLogo = company.mBillLogo;
            this.isRestaurant = company.isRestaurant;
            if (company.featureSubscription != null) {
                // A new FeatureSubscription is built from the source's, so the copy does not share
                // that object.
                this.featureSubscription = new FeatureSubscription(company.featureSubscription);
            }
            this.urbanPiperBizId = company.urbanPiperBizId;
            this.dialogSmsUser = company.dialogSmsUser;

            this.freeTrialStart = company.freeTrialStart;
            this.freeTrialEnd = company.freeTrialEnd;
        }
    }

    /**
     * Reads must follow writeToParcel's order exactly. A field added to one side must be added at
     * the same position on the other.
     */
    private Company(Parcel in) {
        this.mClientId = in.readString();
        this.mCompanyName = in.readString();
        this.mContactNumber = in.readString();
        this.mAddress = in.readString();
        this.mBillLogo = in.readString();
        this.isRestaurant = in.readByte() != 0;
        this.featureSubscription = in.readParcelable(FeatureSubscription.class.getClassLoader());
        this.urbanPiperBizId = in.readString();
        this.dialogSmsUser = in.readString();
        this.freeTrialStart = in.readLong();
        this.freeTrialEnd = in.readLong();
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
