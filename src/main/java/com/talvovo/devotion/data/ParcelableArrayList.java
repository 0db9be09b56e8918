/*
 * An ArrayList of Parcelable items that can itself travel in a Parcel. writeToParcel writes the
 * size and, only when it is above zero, a copy of the items. The Parcel constructor reads that
 * count and reads the list back only when it is positive, so an empty list is written as the count
 * alone.
 */
package com.talvovo.devotion.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableArrayList<T extends Parcelable> extends ArrayList<T> implements Parcelable {
    public ParcelableArrayList() {}

    public ParcelableArrayList(int capacity) {
        super(capacity);
    }

    public ParcelableArrayList(Parcel in) {
        if (in.readInt() > 0) {
            // Elements are resolved with this class's own class loader.
            ArrayList<T> list = in.readArrayList(ParcelableArrayList.class.getClassLoader());
            this.addAll(list);
        }
    }

    public ParcelableArrayList(List<T> list) {
        this.addAll(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = this.size();
        out.writeInt(size);
        if (size > 0) {
            ArrayList<T> arrayList = new ArrayList<>(size);
            arrayList.addAll(this);
            out.writeList(arrayList);
        }
    }

    public static final Creator<ParcelableArrayList> CREATOR = new Creator<ParcelableArrayList>() {
        @Override
        public ParcelableArrayList createFromParcel(Parcel in) {
            return new ParcelableArrayList(in);
        }

        @Override
        public ParcelableArrayList[] newArray(int size) {
            return new ParcelableArrayList[size];
        }
    };
}
