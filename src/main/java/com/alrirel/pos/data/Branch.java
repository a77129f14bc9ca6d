/*
 * A branch's contact details and receipt header lines are held here, together with an optional
 * root branch nested as a full Branch and an optional array of serving tables. fromJson builds a
 * Branch from JSON, calling itself for the root branch and Table.fromJson for each table, and
 * toJson reverses this. The copy constructor deep-copies the root branch and the tables. The
 * Parcel writer and the private Parcel constructor must keep the same field order.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Branch implements Parcelable {
    /**
     * This key is public, unlike the other key names, so it can be referred to from outside the
     * class.
     */
    public static final String J_SERVING_TABLES = "servingTables";

    private static final Logger LOGGER = LoggerFactory.getLogger(Branch.class);

    private static final String J_NAME = "name";
    private static final String J_ADDRESS = "address";
    private static final String J_CONTACT_NUMBER = "contactNumber";
    private static final String J_PARENT_BRANCH = "parentBranch";
    private static final String J_ROOT_BRANCH = "rootBranch";
    private static final String J_RECEIPT_COMPANY_NAME = "receiptCompanyName";
    private static final String J_RECEIPT_TOP_LINE_1 = "receiptTopLine1";
    private static final String J_RECEIPT_TOP_LINE_2 = "receiptTopLine2";

    public String name;
    public String address;
    public String contactNumber;
    public String parentBranch;
    public Branch rootBranch;
    public String receiptCompanyName;
    public String receiptTopLine1;
    public String receiptTopLine2;
    public Table[] servingTables;

    /**
     * Only name is required, and a missing name throws JSONException. Every other key is read only
     * when present and not JSON null, so a missing key leaves its field null.
     */
    public static Branch fromJson(JSONObject json) throws JSONException {
        Branch branch = new Branch();
        branch.name = json.getString(J_NAME);
        if (!json.isNull(J_ADDRESS)) {
            branch.address = json.getString(J_ADDRESS);
        }
        if (!json.isNull(J_CONTACT_NUMBER)) {
            branch.contactNumber = json.getString(J_CONTACT_NUMBER);
        }
        if (!json.isNull(J_PARENT_BRANCH)) {
            branch.parentBranch = json.getString(J_PARENT_BRANCH);
        }
        if (!json.isNull(J_ROOT_BRANCH)) {
            // The root branch is parsed by this same method, so it needs its own name and may
            // itself hold a further root branch.
            branch.rootBranch = Branch.fromJson(json.getJSONObject(J_ROOT_BRANCH));
        }
        if (!json.isNull(J_RECEIPT_COMPANY_NAME)) {
            branch.receiptCompanyName = json.getString(J_RECEIPT_COMPANY_NAME);
        }
        if (!json.isNull(J_RECEIPT_TOP_LINE_1)) {
            branch.receiptTopLine1 = json.getString(J_RECEIPT_TOP_LINE_1);
        }
        if (!json.isNull(J_RECEIPT_TOP_LINE_2)) {
            branch.receiptTopLine2 = json.getString(J_RECEIPT_TOP_LINE_2);
        }
        if (!json.isNull(J_SERVING_TABLES)) {
            JSONArray tablesArr = json.getJSONArray(J_SERVING_TABLES);
            int len = tablesArr.length();
            // An empty tables array leaves servingTables null rather than creating a zero-length
            // array. For example, "servingTables": [] parses to null, and toJson then leaves the
            // key out.
            if (len > 0) {
                branch.servingTables = new Table[len];
                for (int i = 0; i < len; i++) {
                    branch.servingTables[i] = Table.fromJson(tablesArr.getJSONObject(i));
                }
            }
        }
        return branch;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(J_NAME, this.name);
            // Null fields are passed straight to put. In org.json, putting a null value removes
            // the key, so these fields are simply absent from the output rather than written as
            // JSON null.
            json.put(J_ADDRESS, this.address);
            json.put(J_CONTACT_NUMBER, this.contactNumber);
            json.put(J_PARENT_BRANCH, this.parentBranch);
            json.put(J_ROOT_BRANCH, this.rootBranch == null ? null : this.rootBranch.toJson());
            json.put(J_RECEIPT_COMPANY_NAME, this.receiptCompanyName);
            json.put(J_RECEIPT_TOP_LINE_1, this.receiptTopLine1);
            json.put(J_RECEIPT_TOP_LINE_2, this.receiptTopLine2);
            // A non-null but zero-length array is still written, as []. Every element must be
            // non-null, because table.toJson is called on each one and a NullPointerException is
            // not caught by the JSONException handler.
            if (this.servingTables != null) {
                JSONArray tablesArr = new JSONArray();
                for (Table table : this.servingTables) {
                    tablesArr.put(table.toJson());
                }
                json.put(J_SERVING_TABLES, tablesArr);
            }
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        // Each call builds the full JSON again, including the nested root branch and all tables.
        return this.toJson().toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.contactNumber);
        dest.writeString(this.parentBranch);
        // writeParcelable records the class, so readParcelable can restore the nested root branch,
        // or null, with the Branch class loader passed on the read side.
        dest.writeParcelable(this.rootBranch, flags);
        dest.writeString(this.receiptCompanyName);
        dest.writeString(this.receiptTopLine1);
        dest.writeString(this.receiptTopLine2);
        // A null array is written in a form that createTypedArray reads back as null, so a missing
        // tables array stays missing after the round trip.
        dest.writeTypedArray(this.servingTables, flags);
    }

    public Branch() {
    }

    public Branch(Branch branch) {
        // A null source leaves every field null instead of throwing.
        if(branch == null) return;

        this.name = branch.name;
        this.address = branch.address;
        this.contactNumber = branch.contactNumber;
        this.parentBranch = branch.parentBranch;
        // This is a deep copy. The root branch and each table become new objects, so editing the
        // copy never reaches the source. The strings are shared, which is harmless because strings
        // are immutable.
        this.rootBranch = branch.rootBranch == null ? null : new Branch(branch.rootBranch);
        this.receiptCompanyName = branch.receiptCompanyName;
        this.receiptTopLine1 = branch.receiptTopLine1;
        this.receiptTopLine2 = branch.receiptTopLine2;

        if(branch.servingTables != null) {
            this.servingTables = new Table[branch.servingTables.length];
            for (int i = 0; i < this.servingTables.length; i++) {
                // Each table is copied through Table's copy constructor instead of the reference
                // being shared.
                this.servingTables[i] = new Table(branch.servingTables[i]);
            }
        }
    }

    /**
     * Only CREATOR builds a Branch from a Parcel, and each read here must follow writeToParcel's
     * order exactly, or the fields shift into the wrong places.
     */
    private Branch(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.contactNumber = in.readString();
        this.parentBranch = in.readString();
        this.rootBranch = in.readParcelable(Branch.class.getClassLoader());
        this.receiptCompanyName = in.readString();
        this.receiptTopLine1 = in.readString();
        this.receiptTopLine2 = in.readString();
        // createTypedArray rebuilds each table with Table.CREATOR, matching writeTypedArray above.
        this.servingTables = in.createTypedArray(Table.CREATOR);
    }

    public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
        @Override
        public Branch createFromParcel(Parcel source) {
            return new Branch(source);
        }

        @Override
        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };
}
