/*
 * Holds a cheque's date as a long and its number. It can be copied, and a null source gives date 0
 * and a null number. It can also be sent through a Parcel.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Cheque implements Parcelable {

    public long chequeDate;

    public String chequeNumber;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.chequeDate);
        dest.writeString(this.chequeNumber);
    }

    public Cheque() {
    }

    public Cheque(Cheque cheque) {
        if (cheque != null) {
            this.chequeDate = cheque.chequeDate;
            this.chequeNumber = cheque.chequeNumber;
        }
    }

    /**
     * Reads the date, then the number, in the order writeToParcel writes them.
     */
    private Cheque(Parcel in) {
        this.chequeDate = in.readLong();
        this.chequeNumber = in.readString();
    }

    public static final Creator<Cheque> CREATOR = new Creator<Cheque>() {
        @Override
        public Cheque createFromParcel(Parcel in) {
            return new Cheque(in);
        }

        @Override
        public Cheque[] newArray(int size) {
            return new Cheque[size];
        }
    };
}
