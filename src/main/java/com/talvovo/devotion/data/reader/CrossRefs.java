/*
 * Groups the cross references of one source id in a parcelable list, and lets several such groups
 * be folded into the first. merge drops later entries whose refStart is already present and slots
 * the rest into place by refStart.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvovo.devotion.data.ParcelableArrayList;

import java.util.ArrayList;

public class CrossRefs implements Parcelable {
    public final int source;

    /**
     * Private, yet merge reaches into other instances' lists directly, which code of the same
     * class may do.
     */
    private CrossRefArray crossRefs = new CrossRefArray();

    public CrossRefs(int source) {
        this.source = source;
    }

    private CrossRefs(Parcel in) {
        source = in.readInt();
        crossRefs = in.readParcelable(CrossRefArray.class.getClassLoader());
    }

    public void add(CrossRef crossReff) {
        crossRefs.add(crossReff);
    }

    public CrossRef get(int pos) {
        return crossRefs.get(pos);
    }

    public int size() { return crossRefs.size(); }

    /**
     * Returns null for a null or empty argument and returns the first argument itself. The first
     * array's list is changed in place, ordered by refStart, and the later arrays are emptied.
     */
    public static CrossRefs merge(CrossRefs ... crossRefsArray) {
        if (crossRefsArray == null || crossRefsArray.length <= 0) {
            return null;
        }

        // With a single argument nothing changes and that argument is returned.
        if (crossRefsArray.length > 1) {
            CrossRefs first = crossRefsArray[0];
            ArrayList<CrossRef> mergeRefs = first.crossRefs;

            for (int i=1; i<crossRefsArray.length; i++) {
                CrossRefs secondArray = crossRefsArray[i];
                ArrayList<CrossRef> otherRefs = secondArray.crossRefs;

                // Removes from the later list every ref whose refStart already exists in the
                // merged list, so the first array wins ties. The loop walks backwards so a removal
                // does not shift entries still to be checked.
                for (CrossRef mergeRef: mergeRefs) {
                    for (int j=otherRefs.size()-1; j>=0; j--) {
                        if (otherRefs.get(j).refStart == mergeRef.refStart) {
                            otherRefs.remove(j);
                        }
                    }
                }

                // Each remaining ref goes after the last merged ref that starts at or before it.
                for (CrossRef otherRef: otherRefs) {
                    // Trace: merged refStarts 10, 30 and other refStarts 20, 30, 5. 30 was dropped
                    // above; 20 stops at j=1, giving 10, 20, 30; 5 walks down to j=0, giving 5,
                    // 10, 20, 30.
                    int j = mergeRefs.size();
                    while (j > 0 && mergeRefs.get(j-1).refStart > otherRef.refStart) {
                        j--;
                    }
                    mergeRefs.add(j, otherRef);
                }
                // The moved refs are no longer listed in the later array as well.
                otherRefs.clear();
            }
        }

        return crossRefsArray[0];
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(source);
        dest.writeParcelable(crossRefs, flags);
    }

    /**
     * ParcelableArrayList subclass with its own CREATOR, so the Parcel constructor's
     * readParcelable can rebuild the list.
     */
    public static class CrossRefArray extends ParcelableArrayList<CrossRef> implements Parcelable {
        CrossRefArray() {}

        CrossRefArray(Parcel in) {
            super(in);
        }

        public static final Creator<CrossRefArray> CREATOR = new Creator<CrossRefArray>() {
            @Override
            public CrossRefArray createFromParcel(Parcel in) {
                return new CrossRefArray(in);
            }

            @Override
            public CrossRefArray[] newArray(int size) {
                return new CrossRefArray[size];
            }
        };
    }

    public static final Creator<CrossRefs> CREATOR = new Creator<CrossRefs>() {
        @Override
        public CrossRefs createFromParcel(Parcel in) {
            return new CrossRefs(in);
        }

        @Override
        public CrossRefs[] newArray(int size) {
            return new CrossRefs[size];
        }
    };
}
