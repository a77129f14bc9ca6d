/*
 * Holds one customer record that is mapped to and from Firestore documents, copied, compared by
 * name and passed between Android components as a Parcelable. Nullable numeric fields are private
 * boxed values, so an absent value stays null in the value map and the parcel while the public
 * getters report it as zero. toValueMap, the copy constructor, the Parcel constructor and
 * writeToParcel each list every field, so a new field has to be added to all four.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells Firestore's class mapper to ignore document properties that have no matching field or
 * setter in this class.
 */
@IgnoreExtraProperties
public class Customer implements Parcelable, Comparable<Customer> {

    public String name;
    public String displayName;
    public String contactNumber;
    public String email;
    public String address;
    /**
     * Boxed so a record with no credit limit keeps null; getCreditLimit turns that into 0 for
     * callers.
     */
    private Double creditLimit;
    public boolean membershipFeePaid;
    private Long membershipFeePaidTimestamp;
    public boolean blacklisted;
    private Long blacklistedTimestamp;
    public String blacklistedReason;
    public String branch;
    public String territory;
    public String notes;
    public Timestamp updatedTime;
    public String updatedBy;
    public Long birthDate;

    public Customer() { }

    @Override
    public int compareTo(@NonNull Customer c) {

        if (this.name != null) {
            return c.name == null ? 1 : this.name.compareTo(c.name);
        } else if (c.name == null) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Copies field by field, so the copy refers to the same Timestamp object as the source; a null
     * argument throws NullPointerException on the first read.
     */
    public Customer(Customer customer) {

        this.name = customer.name;
        this.displayName = customer.displayName;
        this.contactNumber = customer.contactNumber;
        this.email = customer.email;
        this.address = customer.address;
        this.creditLimit = customer.creditLimit;
        this.membershipFeePaid = customer.membershipFeePaid;
        this.membershipFeePaidTimestamp = customer.membershipFeePaidTimestamp;
        this.blacklisted = customer.blacklisted;
        this.blacklistedTimestamp = customer.blacklistedTimestamp;
        this.blacklistedReason = customer.blacklistedReason;
        this.branch = customer.branch;
        this.territory = customer.territory;
        this.notes = customer.notes;
        this.updatedTime = customer.updatedTime;
        this.updatedBy = customer.updatedBy;
        this.birthDate = customer.birthDate;
    }

    public long getBlacklistedTimestamp() {

        return blacklistedTimestamp == null ? 0L : blacklistedTimestamp;
    }

    public double getCreditLimit() {

        return creditLimit == null ? 0d : creditLimit;
    }

    public String getDisplayNameAndContactNumber() {

        // Adds the contact number in parentheses only when it is non-empty: "Ann" with "0771"
        // gives "Ann (0771)", while a null or "" contact number gives just "Ann".
        return String.format("%s%s", displayName, TextUtils.isEmpty(contactNumber) ? "" : " (" + contactNumber + ")");
    }

    public long getUpdatedTime() {

        // Converts the Firestore Timestamp to epoch milliseconds and drops sub-millisecond nanos:
        // 1 s and 500,000,000 ns gives 1000 + 500 = 1500. A null timestamp gives 0.
        return updatedTime == null ? 0 : updatedTime.getSeconds()*1000 + updatedTime.getNanoseconds()/1000000;
    }

    public void setBlacklistedTimestamp(Long blacklistedTimestamp) {

        this.blacklistedTimestamp = blacklistedTimestamp;
    }

    public void setCreditLimit(Double creditLimit) {

        this.creditLimit = creditLimit;
    }

    public void setMembershipFeePaidTimestamp(Long membershipFeePaidTimestamp) {

        this.membershipFeePaidTimestamp = membershipFeePaidTimestamp;
    }

    @NonNull
    @Override
    public String toString() {

        return "name: " + name + ", "
                + "displayName: " + displayName + ", "
                + "contactNumber: " + contactNumber + ", "
                + "email: " + email + ", "
                + "address: " + address;
    }

    public Map<String, Object> toValueMap() {

        // Keys match the field names. Null boxed fields are stored as null, not as the zero the
        // getters report.
        Map<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("displayName", displayName);
        result.put("contactNumber", contactNumber);
        result.put("email", email);
        result.put("address", address);
        result.put("creditLimit", creditLimit);
        result.put("membershipFeePaid", membershipFeePaid);
        result.put("membershipFeePaidTimestamp", membershipFeePaidTimestamp);
        result.put("blacklisted", blacklisted);
        result.put("blacklistedTimestamp", blacklistedTimestamp);
        result.put("blacklistedReason", blacklistedReason);
        result.put("branch", branch);
        result.put("territory", territory);
        result.put("notes", notes);
        result.put("updatedTime", updatedTime);
        result.put("updatedBy", updatedBy);
        result.put("birthDate", birthDate);
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * read onto the wrong data.
     */
    private Customer(Parcel in) {

        name = in.readString();
        displayName = in.readString();
        contactNumber = in.readString();
        email = in.readString();
        address = in.readString();
        // Boxed numbers go through readSerializable, so a null written by writeSerializable comes
        // back as null instead of 0.
        creditLimit = (Double) in.readSerializable();
        // Booleans travel as one byte, and any non-zero byte means true.
        membershipFeePaid = in.readByte() != 0;
        membershipFeePaidTimestamp = (Long) in.readSerializable();
        blacklisted = in.readByte() != 0;
        blacklistedTimestamp = (Long) in.readSerializable();
        blacklistedReason = in.readString();
        branch = in.readString();
        territory = in.readString();
        notes = in.readString();
        // Timestamp is itself Parcelable, and its class loader is needed to re-create it.
        updatedTime = in.readParcelable(Timestamp.class.getClassLoader());
        updatedBy = in.readString();
        birthDate = (Long) in.readSerializable();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(contactNumber);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeSerializable(creditLimit);
        dest.writeByte((byte) (membershipFeePaid ? 1 : 0));
        dest.writeSerializable(membershipFeePaidTimestamp);
        dest.writeByte((byte) (blacklisted ? 1 : 0));
        dest.writeSerializable(blacklistedTimestamp);
        dest.writeString(blacklistedReason);
        dest.writeString(branch);
        dest.writeString(territory);
        dest.writeString(notes);
        dest.writeParcelable(updatedTime, flags);
        dest.writeString(updatedBy);
        dest.writeSerializable(birthDate);
    }

    /**
     * Used by Android to rebuild Customer objects and arrays from a Parcel.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
}
