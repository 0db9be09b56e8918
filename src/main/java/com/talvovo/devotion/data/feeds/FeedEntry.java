package com.talvovo.devotion.data.feeds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class for storing a site in the firebase database
 *
 */
@com.google.firebase.database.IgnoreExtraProperties
public final class FeedEntry implements Parcelable {
    /**
     * Entries are rebuilt through the Parcel constructor, which must read fields in write order.
     */
    public static final Creator<FeedEntry> CREATOR = new Creator<FeedEntry>() {
        @Override
        public FeedEntry createFromParcel(Parcel source) {
            return new FeedEntry(source);
        }

        @Override
        public FeedEntry[] newArray(int size) {
            return new FeedEntry[size];
        }
    };
    //The key to the site in fire-base
    @com.google.firebase.database.Exclude
    public String key;
    //If the site is enabled for download
    public boolean enabled = false;
    //The position in the list of sites
    public int position = 0;
    //The site URL
    public String url;
    public List<String> tags;

    public FeedEntry() {

    }

    //Recreating the object from saved state
    public FeedEntry(Parcel in) {
        // Reads must follow writeToParcel exactly: key, enabled as a 0 or 1 int, position, url,
        // tag count, then tags.
        key = in.readString();
        enabled = in.readInt() == 1;
        position = in.readInt();
        url = in.readString();
        // The count is only used as the list's starting capacity. readStringList fills the list
        // itself.
        int tagCount = in.readInt();
        tags = new ArrayList<>(tagCount);
        in.readStringList(tags);
    }

    @com.google.firebase.database.Exclude
    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        //Make sure we're not null, and we're of the
        //same class
        if (other == null) return false;
        if (!FeedEntry.class.equals(other.getClass())) return false;
        FeedEntry that = (FeedEntry) other;
        return Objects.equals(key, that.key) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, url);
    }

    @Override
    public String toString() {
        // Returns the url, which is null until one is set.
        return getUrl();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(position);
        dest.writeString(url);
        // tags must be set before parceling, since its size is written first.
        dest.writeInt(tags.size());
        dest.writeStringList(tags);
    }
}
