/*
 * Holds a named group of item names with an update time. Groups can be sorted by name, copied and
 * passed through a Parcel, and Firestore ignores extra stored properties when mapping a document
 * onto the class.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class ItemGroup implements Parcelable, Comparable<ItemGroup> {

    public static final Creator<ItemGroup> CREATOR = new Creator<ItemGroup>() {
        @Override
        public ItemGroup createFromParcel(Parcel in) {
            return new ItemGroup(in);
        }

        @Override
        public ItemGroup[] newArray(int size) {
            return new ItemGroup[size];
        }
    };

    public String name;

    public List<String> items = new ArrayList<>();

    public Timestamp updatedTime;

    public ItemGroup() {
    }

    public long getUpdatedTime() {
        // Converts to milliseconds, e.g. 12 s and 345,678,901 ns give 12,345. A null time gives 0.
        return updatedTime == null ? 0 : updatedTime.getSeconds() * 1000 + updatedTime.getNanoseconds() / (1000 * 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only name and items are written, and updatedTime is not, so a copy read back from a
        // parcel reports 0.
        dest.writeString(name);
        dest.writeList(items);
    }

    @Override
    public int compareTo(@NonNull ItemGroup o) {
        // Null names sort first, and two null names compare equal.
        return name != null ? (o.name != null ? name.compareTo(o.name) : 1) :
                o.name == null ? 0 : -1;
    }

    public ItemGroup(ItemGroup ig) {
        if (ig != null) {
            name = ig.name;
            items = new ArrayList<>(ig.items);
        }
    }

    public ItemGroup(Parcel in) {
        name = in.readString();
        in.readList(items, getClass().getClassLoader());
    }
}
