/*
 * A SparseArray of Parcelable values that can be written to and rebuilt from a Parcel.
 * writeToParcel writes the entry count, then a copy of the key-value pairs. The Parcel constructor
 * reads the count and the copied array, then puts the first N pairs back by index, so each key
 * keeps its value.
 */
package com.talvovo.devotion.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class ParcelableSparseArray<T extends Parcelable> extends SparseArray<T> implements Parcelable {
    public ParcelableSparseArray() {}

    public ParcelableSparseArray(int capacity) {
        super(capacity);
    }

    public ParcelableSparseArray(Parcel in) {
        final int N = in.readInt();
        SparseArray<T> sparseArray = in.readSparseArray(ParcelableSparseArray.class.getClassLoader());
        // Relies on the count written before the array matching that array's size.
        for(int i = 0; i < N; i++){
            this.put(sparseArray.keyAt(i), sparseArray.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = size();
        out.writeInt(size);
        SparseArray<T> arrayList = new SparseArray<>(size);
        for(int i = 0; i < size; i++){
            arrayList.put(keyAt(i), valueAt(i));
        }
        out.writeSparseArray(arrayList);
    }

    public static final Creator<ParcelableSparseArray> CREATOR = new Creator<ParcelableSparseArray>() {
        @Override
        public ParcelableSparseArray createFromParcel(Parcel in) {
            return new ParcelableSparseArray(in);
        }

        @Override
        public ParcelableSparseArray[] newArray(int size) {
            return new ParcelableSparseArray[size];
        }
    };
}
