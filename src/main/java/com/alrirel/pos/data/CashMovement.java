/*
 * Records one cash-in or cash-out entry made at a terminal: who owns it, its branch and user,
 * amount, reason, external reference and creation time. getDocId builds its storage key from
 * terminal and time. The copy constructor and the parcel pair move the same nine fields, and the
 * parcel constructor must read them in the order writeToParcel writes them.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CashMovement implements Parcelable {
    public enum CashMovementType {
        CASH_IN,
        CASH_OUT
    }

    private String owner;
    private CashMovementType type;
    private long createdTime;

    private String branch;
    private String user;
    private String terminalId;

    private double amount;
    private String reason;
    private String externalRef;

    /**
     * The key is the terminal id and creation time joined by "|", so terminal "T1" at time
     * 1700000000000 gives "T1|1700000000000". Two movements on one terminal in the same
     * millisecond share a key, and a null terminal id yields "null|…".
     */
    public String getDocId() {
        // composite keys
        return this.terminalId + "|" + this.createdTime;
    }

    public CashMovement() {
    }

    /**
     * amount is a primitive double, so the boxed result is never null and defaults to 0.0.
     */
    public Double getAmount() {
        return amount;
    }

    public String getBranch() {
        return branch;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public String getOwner() {
        return owner;
    }

    public String getReason() {
        return reason;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public CashMovementType getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    /**
     * The Double is unboxed into the primitive field, so passing null throws NullPointerException.
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setType(CashMovementType type) {
        this.type = type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.owner);
        // The enum goes through writeSerializable, which also carries a null type.
        dest.writeSerializable(this.type);
        dest.writeLong(this.createdTime);
        dest.writeString(this.branch);
        dest.writeString(this.user);
        dest.writeString(this.terminalId);
        dest.writeDouble(this.amount);
        dest.writeString(this.reason);
        dest.writeString(this.externalRef);
    }

    /**
     * Every field is a string, enum or primitive, so a field-by-field copy is independent of the
     * source. The source must be non-null.
     */
    public CashMovement(CashMovement cashMovement) {
        this.owner = cashMovement.owner;
        this.type = cashMovement.type;

        this.createdTime = cashMovement.createdTime;
        this.branch = cashMovement.branch;
        this.user = cashMovement.user;
        this.terminalId = cashMovement.terminalId;

        this.amount = cashMovement.amount;
        this.reason = cashMovement.reason;
        this.externalRef = cashMovement.externalRef;
    }

    /**
     * Any new field has to be added at the same position here and in writeToParcel, or every later
     * field is misread.
     */
    public CashMovement(Parcel in) {
        this.owner = in.readString();
        this.type = (CashMovementType) in.readSerializable();
        this.createdTime = in.readLong();
        this.branch = in.readString();
        this.user = in.readString();
        this.terminalId = in.readString();
        this.amount = in.readDouble();
        this.reason = in.readString();
        this.externalRef = in.readString();
    }
    public static final Creator<CashMovement> CREATOR = new Creator<CashMovement>() {
        @Override
        public CashMovement createFromParcel(Parcel source) {
            return new CashMovement(source);
        }

        @Override
        public CashMovement[] newArray(int size) {
            return new CashMovement[size];
        }
    };
}
