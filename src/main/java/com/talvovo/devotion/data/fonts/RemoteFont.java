package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talvovo.devotion.util.BookPaths;

import h.b.b.a.c.f_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloadable font whose metadata object is held in meta. Its file is cached under the cache
 * directory by title and version key.
 */
public class RemoteFont extends BaseFont implements Parcelable {
    public final String versionKey;
    public h.b.b.b.a.a.a meta;
    public boolean tryLoad = true;

    public long downloadId;

    public int downloadProgress;

    private Typeface typeface;
    private h.b.b.a.a.i.a serializer;


    public RemoteFont(h.b.b.b.a.a.a namedLink, float size, float lineSpacing, String key) {
        // The title is taken from namedLink, which is also kept as meta.
        this(namedLink.k(), size, lineSpacing, key);
        meta = namedLink;
    }

    public RemoteFont(String title, float size, float lineSpacing, String key) {
        super(title, size, lineSpacing);
        versionKey = key;
    }

    /**
     * Field order mirrors writeToParcel, including each value of meta. A new meta is always built
     * here, so an unparceled font never has a null meta.
     */
    public RemoteFont(Parcel in) {
        super(in.readString(), in.readFloat(), in.readFloat());
        versionKey = in.readString();
        downloadId = in.readLong();
        downloadProgress = in.readInt();

        meta = new h.b.b.b.a.a.a();
        meta.v(in.readString());
        meta.x(in.readString());

        HashMap<String, String> map = new HashMap<>();
        in.readMap(map, null);
        meta.z(map);
        meta.B(in.readString());
        meta.C(new f_2(in.readLong()));
        ArrayList<String> strings = new ArrayList<>();
        in.readStringList(strings);
        meta.D(strings);
        ArrayList<String> axes = new ArrayList<>();
        in.readStringList(axes);
        meta.E(axes);
        meta.F(in.readString());
    }

    /**
     * Created on first use and reused for every toJson and fromJson call.
     */
    private h.b.b.a.a.c getSerializer() {
        if (serializer == null) {
            serializer = new h.b.b.a.a.i.a();
        }
        return serializer;
    }

    /**
     * Returns an empty string if serialization throws.
     */
    public String toJson() {
        try {
            return getSerializer().e(meta);
        } catch (Exception e) {
            m.a.a.c(e);
            return "";
        }
    }

    /**
     * Whitespace is stripped from the title, so "Open Sans" with key "v3" gives "OpenSans/v3".
     * Each version gets its own file inside a per-font folder.
     */
    public String getFileName() {
        return String.format("%s/%s", title.replaceAll("\\s", ""), versionKey);
    }

    /**
     * Uses the "regular" entry only and rewrites http: to https:. Returns null when meta, its map
     * or that entry is missing or empty.
     */
    public Uri getRegularUri() {
        if (meta != null && meta.m() != null) {
            String link = meta.m().get("regular");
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

    public h.b.b.b.a.a.a getMeta() {
        return meta;
    }

    public void fromJson(String json) {
        // Cleared first, so an empty string or a failed parse leaves meta null.
        meta = null;

        if (!TextUtils.isEmpty(json)) {
            h.b.b.a.a.c serializer = getSerializer();
            try {
                meta = serializer.c(json, h.b.b.b.a.a.a.class);
            } catch (Exception e) {
                m.a.a.c(e);
            }
        }
    }

    public File getLocalFile() {
        return new File(BookPaths.getCacheDirectory(), getFileName());
    }

    @Override
    public Typeface getTypeface() {
        // Single load attempt, as in GraceFont. The file must already be in the cache.
        if (typeface == null && tryLoad) {
            try {
                File file = getLocalFile();
                if (file.exists()) {
                    typeface = Typeface.createFromFile(file);
                }
            } catch (Exception e) {
                m.a.a.c(e);
                return null;
            } finally {
                tryLoad = false;
            }
        }

        return typeface;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeFloat(size);
        dest.writeFloat(lineSpacing);
        dest.writeString(versionKey);
        dest.writeLong(downloadId);
        dest.writeInt(downloadProgress);

        // meta is dereferenced here and must be set before the font is parceled.
        dest.writeString(meta.i());
        dest.writeString(meta.k());
        dest.writeMap(meta.m());
        dest.writeString(meta.n());
        dest.writeLong(meta.o().b());
        dest.writeStringList(meta.p());
        dest.writeStringList(meta.r());
        dest.writeString(meta.t());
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
