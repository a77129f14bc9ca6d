/*
 * The choices made when an item is added are bundled into one Parcelable object so it can pass
 * between Android components. These choices are the additions, the quantity of each addition, the
 * meal course, the quantity, whether a price was picked and a gift card code. writeToParcel and
 * the Parcel constructor must handle the fields in exactly the same order, and the nullable
 * quantity is preceded by a presence byte.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddItemContext implements Parcelable {
    public Item item;
    public LinkedHashMap<String, Double> additions;
    public HashMap<String, Double> additionQuantities;
    public String mealCourse;
    public Double quantity;
    public boolean pricePicked;
    public String giftCardCode;

    public AddItemContext(Item item, LinkedHashMap<String, Double> additions, Map<String, Double> additionQuantities, String mealCourse, Double quantity, boolean pricePicked, String giftCardCode) {
        this.item = item;
        this.additions = additions;
        // The quantities map is copied, so later changes to the caller's map do not affect this
        // object, and null becomes an empty map. The additions map, by contrast, is stored as
        // given and may be null.
        this.additionQuantities = additionQuantities == null ? new HashMap<>() : new HashMap<>(additionQuantities);
        this.mealCourse = mealCourse;
        this.quantity = quantity;
        this.pricePicked = pricePicked;
        this.giftCardCode = giftCardCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.item, flags);
        // Both maps go through Java serialization. The reader casts them back to LinkedHashMap and
        // HashMap, so these fields must keep those concrete types for reading to succeed.
        dest.writeSerializable(this.additions);
        dest.writeSerializable(this.additionQuantities);
        dest.writeString(this.mealCourse);
        // A flag byte 0 stands for null and 1 means a double follows. For example, quantity 2.5
        // writes the byte 1 and then 2.5, while a null quantity writes only the byte 0.
        if (this.quantity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.quantity);
        }
        dest.writeByte((byte) (this.pricePicked ? 1 : 0));
        dest.writeString(this.giftCardCode);
    }

    protected AddItemContext(Parcel in) {
        this.item = in.readParcelable(Item.class.getClassLoader());
        this.additions = (LinkedHashMap<String, Double>) in.readSerializable();
        this.additionQuantities = (HashMap<String, Double>) in.readSerializable();
        this.mealCourse = in.readString();
        if (in.readByte() == 0) {
            this.quantity = null;
        } else {
            this.quantity = in.readDouble();
        }
        // Any nonzero byte reads as true, which matches the 1 or 0 written for pricePicked.
        this.pricePicked = in.readByte() != 0;
        this.giftCardCode = in.readString();
    }

    public static final Creator<AddItemContext> CREATOR = new Creator<AddItemContext>() {
        @Override
        public AddItemContext createFromParcel(Parcel source) {
            return new AddItemContext(source);
        }

        @Override
        public AddItemContext[] newArray(int size) {
            return new AddItemContext[size];
        }
    };
}
