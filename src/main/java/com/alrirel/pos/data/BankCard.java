/*
 * Carries a card's type and reference between Android components through a Parcel, and can also be
 * built empty or copied from another card.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BankCard implements Parcelable {
	public String type;
	public String reference;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(reference);
	}

	@SuppressWarnings("unused")
	public static final Creator<BankCard> CREATOR = new Creator<BankCard>() {
		@Override
		public BankCard createFromParcel(Parcel in) {
			return new BankCard(in);
		}

		@Override
		public BankCard[] newArray(int size) {
			return new BankCard[size];
		}
	};

	public BankCard() {
	}

	/**
	 * A null source leaves both fields null rather than throwing.
	 */
	public BankCard(BankCard source) {
		if (source != null) {
			type = source.type;
			reference = source.reference;
		}
	}

	/**
	 * Reads the two strings in the same order writeToParcel writes them, type then reference;
	 * changing one order without the other swaps the fields.
	 */
	private BankCard(Parcel in) {
		type = in.readString();
		reference = in.readString();
	}
}
