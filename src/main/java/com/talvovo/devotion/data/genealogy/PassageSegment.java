/*
 * A parcelable piece of a passage that holds a number, a label, an offset, a span and a CrossRefs
 * built from the number. The constructor and the parcel round trip both fill the same five fields.
 */
package com.talvovo.devotion.data.genealogy;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvovo.devotion.data.reader.CrossRefs;

public class PassageSegment implements Parcelable
	{
	public static final Parcelable.Creator<PassageSegment> CREATOR = new Parcelable.Creator<PassageSegment>()
		{
		@Override
		public PassageSegment createFromParcel(Parcel source)
			{
			return new PassageSegment(source);
			}

		@Override
		public PassageSegment[] newArray(int size)
			{
			return new PassageSegment[size];
			}
		};

	public long number;
	public final String label;
	public final int span;
	public final int offset;
	public final CrossRefs refs;

	/**
	 * The href argument is stored in offset and span in span. The number is cast to int for
	 * CrossRefs, so only its low 32 bits reach it.
	 */
	public PassageSegment(long ref, String label, int href, int span)
		{
		this.number = ref;
		this.label = label;
		this.offset = href;
		this.span = span;
		this.refs = new CrossRefs((int) ref);
		}

	/**
	 * Reads long, string, int, int, then the parcelable, exactly as writeToParcel writes them;
	 * reordering either side alone misreads every later field.
	 */
	private PassageSegment(Parcel in)
		{
		number = in.readLong();
		label = in.readString();
		offset = in.readInt();
		span = in.readInt();
		refs = in.readParcelable(CrossRefs.class.getClassLoader());
		}

	@Override
	public int describeContents()
		{
		return 0;
		}

	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeLong(number);
		dest.writeString(label);
		dest.writeInt(offset);
		dest.writeInt(span);
		dest.writeParcelable(refs, flags);
		}
	}
