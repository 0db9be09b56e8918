/*
 * Font whose file lives under the Grace fonts directory at a relative path, carried both as a
 * Firebase database record and as a Parcelable. Fields marked @Exclude, such as key, id and
 * download state, stay out of the database mapping but are still written to the parcel. The
 * Typeface is loaded from getLocalFile() on the first getTypeface call.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;

public class GraceFont extends BaseFont implements Parcelable {
    /**
     * Public so a caller can set it back to true and let getTypeface try the load again.
     */
    @Exclude
    public boolean tryLoad = true;

    @Exclude
    public long id;

    @Exclude
    public String key;
    public String link;
    public String path;
    public String author;
    public boolean enabled;

    public String subset;
    public String language;

    @Exclude
    private Typeface typeface;

    @Exclude
    public long downloadId;

    @Exclude
    public int downloadProgress;

    public GraceFont() {
    }

    public GraceFont(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; Java evaluates the super
        // arguments left to right, so title, size and lineSpacing come first.
        super(in.readString(), in.readFloat(), in.readFloat());
        downloadId = in.readLong();
        downloadProgress = in.readInt();
        key = in.readString();
        enabled = in.readInt() == 1;
        author = in.readString();
        link = in.readString();
        language = in.readString();
        path = in.readString();
        subset = in.readString();
    }

    public GraceFont(String title, float size, float lineSpacing, String key, String path,
                     String language, String subset) {
        super(title, size, lineSpacing);
        this.key = key;
        this.path = path;
        this.language = language;
        this.subset = subset;
    }

    @Exclude
    public File getLocalFile() {
        // path is relative to the Grace fonts directory.
        return new File(BookPaths.getGraceFontsDir(), path);
    }

    @Override
    public Typeface getTypeface() {
        if (typeface == null && tryLoad) {
            try {
                File file = getLocalFile();
                // A missing file leaves typeface null, and since tryLoad is still cleared in
                // finally, later calls return null until tryLoad is reset.
                if (file.exists()) {
                    typeface = Typeface.createFromFile(file);
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
                return null;
            } finally {
                tryLoad = false;
            }
        }

        return typeface;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; enabled is written as 1 or 0.
        dest.writeString(title);
        dest.writeFloat(size);
        dest.writeFloat(lineSpacing);
        dest.writeLong(downloadId);
        dest.writeInt(downloadProgress);
        dest.writeString(key);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(author);
        dest.writeString(link);
        dest.writeString(language);
        dest.writeString(path);
        dest.writeString(subset);
    }

    public static final Creator<GraceFont> CREATOR = new Creator<GraceFont>() {
        @Override
        public GraceFont createFromParcel(Parcel source) {
            return new GraceFont(source);
        }

        @Override
        public GraceFont[] newArray(int size) {
            return new GraceFont[size];
        }
    };
}
