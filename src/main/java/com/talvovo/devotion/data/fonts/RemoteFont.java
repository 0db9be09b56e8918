/*
 * Web font described by a Webfont metadata object, stored on disk under the Google fonts directory
 * as the title without whitespace followed by the version key. The metadata can be turned to and
 * from JSON with a lazily created GsonFactory, and travels in a Parcel field by field.
 * getRegularUri gives the download address of the regular variant, and getTypeface loads the local
 * file once it exists. downloadId and downloadProgress are plain holders for caller state.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talvovo.devotion.util.BookPaths;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.webfonts.model.Webfont;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloadable font whose metadata object is held in meta. Its file is kept in the Google fonts
 * directory by title and version key, where its download is installed.
 */
public class RemoteFont extends BaseFont implements Parcelable {
    /**
     * Set once by the constructors; it forms the last part of the local file name.
     */
    public final String versionKey;
    public Webfont meta;
    /**
     * Public so a caller can set it back to true and let getTypeface attempt the load again.
     */
    public boolean tryLoad = true;

    public long downloadId;

    public int downloadProgress;

    private Typeface typeface;
    /**
     * Created on first use by getSerializer and shared by toJson and fromJson.
     */
    private GsonFactory serializer;


    public RemoteFont(Webfont namedLink, float size, float lineSpacing, String key) {
        // The title comes from the Webfont's family name.
        this(namedLink.getFamily(), size, lineSpacing, key);
        meta = namedLink;
    }

    public RemoteFont(String title, float size, float lineSpacing, String key) {
        super(title, size, lineSpacing);
        versionKey = key;
    }

    public RemoteFont(Parcel in) {
        // Reads in the same order writeToParcel writes; the metadata is rebuilt into a fresh
        // Webfont, with the last-modified value read back as milliseconds into a DateTime.
        super(in.readString(), in.readFloat(), in.readFloat());
        versionKey = in.readString();
        downloadId = in.readLong();
        downloadProgress = in.readInt();

        meta = new Webfont();
        meta.setCategory(in.readString());
        meta.setFamily(in.readString());

        HashMap<String, String> map = new HashMap<>();
        in.readMap(map, null);
        meta.setFiles(map);
        meta.setKind(in.readString());
        meta.setLastModified(new DateTime(in.readLong()));
        ArrayList<String> strings = new ArrayList<>();
        in.readStringList(strings);
        meta.setSubsets(strings);
        ArrayList<String> axes = new ArrayList<>();
        in.readStringList(axes);
        meta.setVariants(axes);
        meta.setVersion(in.readString());
    }

    private JsonFactory getSerializer() {
        if (serializer == null) {
            serializer = new GsonFactory();
        }
        return serializer;
    }

    public String toJson() {
        try {
            // A serialization failure is logged and gives an empty string.
            return getSerializer().toString(meta);
        } catch (Exception e) {
            timber.log.Timber.e(e);
            return "";
        }
    }

    public String getFileName() {
        // Whitespace is removed from the title only: "Open Sans" with key "v1" gives
        // "OpenSans/v1", a subdirectory per family.
        return String.format("%s/%s", title.replaceAll("\\s", ""), versionKey);
    }

    public Uri getRegularUri() {
        // Returns null when meta, its files map or the "regular" entry is missing or empty; every
        // "http:" in the link becomes "https:".
        if (meta != null && meta.getFiles() != null) {
            String link = meta.getFiles().get("regular");
            if (!TextUtils.isEmpty(link)) {
                return Uri.parse(link.replace("http:", "https:"));
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Webfont getMeta() {
        return meta;
    }

    public void fromJson(String json) {
        // meta is cleared first, so an empty string or a parse failure leaves it null rather than
        // holding the previous value.
        meta = null;

        if (!TextUtils.isEmpty(json)) {
            JsonFactory serializer = getSerializer();
            try {
                meta = serializer.fromString(json, Webfont.class);
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }
    }

    public File getLocalFile() {
        return new File(BookPaths.getGoogleFontsDir(), getFileName());
    }

    @Override
    public Typeface getTypeface() {
        // Single load attempt, as in GraceFont. The file must already be installed.
        if (typeface == null && tryLoad) {
            try {
                File file = getLocalFile();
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
    public void writeToParcel(Parcel dest, int flags) {

        // meta and its last-modified time must be non-null here, since their getters are called
        // without checks; the order must match the Parcel constructor.
        dest.writeString(title);
        dest.writeFloat(size);
        dest.writeFloat(lineSpacing);
        dest.writeString(versionKey);
        dest.writeLong(downloadId);
        dest.writeInt(downloadProgress);

        dest.writeString(meta.getCategory());
        dest.writeString(meta.getFamily());
        dest.writeMap(meta.getFiles());
        dest.writeString(meta.getKind());
        dest.writeLong(meta.getLastModified().getValue());
        dest.writeStringList(meta.getSubsets());
        dest.writeStringList(meta.getVariants());
        dest.writeString(meta.getVersion());
    }

    public static final Creator<RemoteFont> CREATOR = new Creator<RemoteFont>() {
        @Override
        public RemoteFont createFromParcel(Parcel source) {
            return new RemoteFont(source);
        }

        @Override
        public RemoteFont[] newArray(int size) {
            return new RemoteFont[size];
        }
    };
}
