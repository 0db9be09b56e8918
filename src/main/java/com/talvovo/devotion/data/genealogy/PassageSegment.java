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

	public long aliasId;
	public final String label;
	public final int verseId;
	public final int isName;
	public final CrossRefs refs;

	/**
	 * The int cast keeps only the low 32 bits of aliasId when building CrossRefs.
	 */
	public PassageSegment(long aliasId, String label, int isName, int verseId)
		{
		this.aliasId = aliasId;
		this.label = label;
		this.isName = isName;
		this.verseId = verseId;
		this.refs = new CrossRefs((int) aliasId);
		}

	/**
	 * Must read in the same order that writeToParcel writes.
	 */
	private PassageSegment(Parcel in)
		{
		aliasId = in.readLong();
		label = in.readString();
		isName = in.readInt();
		verseId = in.readInt();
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
		dest.writeLong(aliasId);
		dest.writeString(label);
		dest.writeInt(isName);
		dest.writeInt(verseId);
		dest.writeParcelable(refs, flags);
		}
	}
