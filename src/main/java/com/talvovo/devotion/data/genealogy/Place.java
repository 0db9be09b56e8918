/*
 * A map location with an id, name strings, a marker string, a coordinate pair and two sets of
 * alternate names and codes, passed between components as a Parcelable. The parcel constructor
 * reads the fields in the order writeToParcel writes them and rebuilds both sets from arrays.
 * getMarkerKind turns the marker text into a small code.
 */
package com.talvovo.devotion.data.genealogy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Place implements Parcelable
	{
	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>()
		{
		public Place createFromParcel(Parcel source)
			{
			return new Place(source);
			}

		public Place[] newArray(int size)
			{
			return new Place[size];
			}
		};

	public long placeId;
	public String name;
	public String region;
	public String country;
	public String marker;
	public Set<String> names = new HashSet<>();
	public Set<Integer> codes = new HashSet<>();
	public double latitude;
	public double longitude;

	public Place()
		{
		}

	public Place(Parcel in)
		{
		placeId = in.readLong();
		name = in.readString();
		region = in.readString();
		country = in.readString();
		marker = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		// readArray always yields an Object[], so its items are copied into typed arrays
		Object[] strVals = in.readArray(String.class.getClassLoader());
		// Sets are written in no fixed order, but rebuilding them as sets makes that order
		// irrelevant.
		names = new HashSet<>(Arrays.asList(Arrays.copyOf(strVals, strVals.length, String[].class)));
		Object[] intVals = in.readArray(Integer.class.getClassLoader());
		codes = new HashSet<>(Arrays.asList(Arrays.copyOf(intVals, intVals.length, Integer[].class)));
		}

	// -2 for "?", -1 for "~", 1 for "<", 2 for ">", else 0
	public int getMarkerKind()
		{
		int ret = 0;
		if (!TextUtils.isEmpty(marker))
			{
			// The checks run in this order, so a marker holding several symbols takes the first
			// match: "<?" gives -2 and "~>" gives -1. A null or empty marker gives 0.
			if (marker.contains("?"))
				ret = -2;
			else if (marker.contains("~"))
				ret = -1;
			else if (marker.contains("<"))
				ret = 1;
			else if (marker.contains(">"))
				ret = 2;
			}
		return ret;
		}

	@Override
	public int describeContents()
		{
		return 0;
		}

	@Override
	public String toString()
		{
		// Locale.ENGLISH keeps the decimal point a dot, and %f prints six decimals, so a latitude
		// of 31.5 shows as 31.500000.
		return String.format(Locale.ENGLISH, "%s (%f,%f)", name, latitude, longitude);
		}

	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeLong(placeId);
		dest.writeString(name);
		dest.writeString(region);
		dest.writeString(country);
		dest.writeString(marker);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeArray(names.toArray());
		dest.writeArray(codes.toArray());
		}
	}
