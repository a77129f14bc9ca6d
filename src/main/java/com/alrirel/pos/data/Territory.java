/*
 * Names a sales territory with its branch and rep, parcels those three strings in order, and sorts
 * territories by name. IgnoreExtraProperties lets Firestore map documents that carry additional
 * fields onto this class.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Territory implements Parcelable, Comparable<Territory> {

	public String name;
	public String branch;
	public String rep;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.branch);
		dest.writeString(this.rep);
	}

	public Territory() {
	}

	private Territory(Parcel in) {
		this.name = in.readString();
		this.branch = in.readString();
		this.rep = in.readString();
	}

	public static final Creator<Territory> CREATOR = new Creator<Territory>() {
		@Override
		public Territory createFromParcel(Parcel in) {
			return new Territory(in);
		}

		@Override
		public Territory[] newArray(int size) {
			return new Territory[size];
		}
	};

	/**
	 * Example: a null name against "North" gives -1, and two null names give 0. Otherwise the
	 * result is String.compareTo, which is case-sensitive.
	 */
	@Override
	public int compareTo(@NonNull Territory other) {
		if (name != null) {
			// territories without a name sort first
			return other.name == null ? 1 : name.compareTo(other.name);
		} else {
			return other.name == null ? 0 : -1;
		}
	}

    /**
     * A null source leaves name, branch and rep all null.
     */
    public Territory(Territory territory) {
        if (territory == null) {
            return;
        }

        this.name = territory.name;
        this.branch = territory.branch;
        this.rep = territory.rep;
    }
}
