/*
 * Describes one downloadable text, such as a Bible version, a cross-reference set or a mind map,
 * and offers static lookups over the stored set. Lookups read enabled records of a type from
 * App.getAnalytics().bookMetaTable(), then keep those that are locally enabled and whose file
 * exists according to BookPaths. getBibles applies the saved order from AppPrefs; getBible and
 * getDefaultBooks build on it, and getBible falls back to a KJV record built in code. The same
 * object is also a Firebase database record and a Parcelable.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.talvovo.devotion.App;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import timber.log.Timber;

@IgnoreExtraProperties
public final class BookMeta implements Parcelable {
    public int version;
    public String file;
    @Exclude public String key;
    public String code;
    public String title;
    public String description;
    public String copyrights;
    public String link;
    public String subset;
    public String language;
    public String bookType;
    public boolean enabled = false;

    @Exclude public long id;

    /**
     * Local-only state, excluded from the database mapping along with download progress and id.
     */
    @Exclude public boolean localEnabled = true;
    @Exclude public int localVersion;

    public int bookQualifier = 0;

    @Exclude public int downloadProgress = -1;
    @Exclude public long downloadId;

    public BookMeta() {
    }

    public BookMeta(long id, int version, String key, String code, String title, String description, String copyrights, String link, String subset, String language, String file) {
        this.id = id;
        this.version = version;
        this.code = code;
        this.key = key;
        this.title = title;
        this.description = description;
        this.copyrights = copyrights;
        this.link = link;
        this.subset = subset;
        this.language = language;
        this.file = file;
    }

    public BookMeta(Parcel in) {
        id = in.readLong();
        downloadId = in.readLong();
        key = in.readString();
        version = in.readInt();
        localVersion = in.readInt();
        enabled = in.readInt() == 1;
        localEnabled = in.readInt() == 1;
        bookType = in.readString();
        title = in.readString();
        code = in.readString();
        description = in.readString();
        copyrights = in.readString();
        link = in.readString();
        subset = in.readString();
        language = in.readString();
        file = in.readString();
        bookQualifier = in.readInt();
    }

    /**
     * Copies values in ascending key order; a null array gives null.
     */
    private static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null) {
            return null;
        }
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

    public static BookMeta getBible(String code) {
        return getBible(code, false);
    }

    /**
     * Returns the first bible in getBibles order whose code matches, e.g. "KJV"; with no match it
     * returns a new getKJV() record, never null.
     */
    public static BookMeta getBible(String code, boolean includeDisabled) {
        for (BookMeta bookMeta: BookMeta.getBibles(includeDisabled)) {
            if (code.equals(bookMeta.code) && (bookMeta.localEnabled || includeDisabled) && bookMeta.available()) {
                return  bookMeta;
            }
        }
        return getKJV();
    }

    public static List<BookMeta> getBibles(boolean includeDisabled) {
        // Holds bible keys in the saved order; an empty list means no order was saved.
        List<String> order = AppPrefs.BookOrderPrefs.getBookOrder();
        SparseArray sparseArray = new SparseArray();
        List<BookMeta> all = App.getAnalytics().bookMetaTable().getEnabledBooksOfType(BookTypes.BIBLE);
        // With no stored bibles the list holds only the built-in KJV, returned without the
        // availability check.
        if (all.size() <= 0) {
            all.add(getKJV());
            return all;
        }
        if (order.size() > 0) {
            // Saved order first; bibles missing from it are placed after all ordered positions
            for (BookMeta bookMeta : all) {
                // Precedence groups this as (locally disabled and disabled ones not wanted) or
                // file missing.
                if (!bookMeta.localEnabled && !includeDisabled || !bookMeta.available()) {
                    continue;
                }
                int i = order.indexOf(bookMeta.key);
                if (i < 0) {
                    // Keys past order.size() sort after every saved position while keeping store
                    // order. E.g. three bibles with order [B, A]: B gets 0, A gets 1, and C at
                    // store index 2 gets 2+2=4, giving B, A, C. SparseArray returns values in
                    // ascending key order.
                    i = order.size() + all.indexOf(bookMeta);
                }
                sparseArray.put(i, bookMeta);
            }
        } else {
            // With no saved order, the stored KJV, found by code through equals, is moved to the
            // front and the rest keep store order.
            int i3 = all.indexOf(getKJV());
            if (i3 >= 0) all.add(0, all.remove(i3));
            // Walks backwards so removing an entry does not shift entries still to be visited.
            for (int i = all.size() - 1; i >= 0; i--) {
                BookMeta bookMeta = all.get(i);
                if (!bookMeta.localEnabled && !includeDisabled || !bookMeta.available()) {
                    all.remove(i);
                }
            }
        }
        if (order.size() > 0) {
            // Bibles skipped in the loop never entered the SparseArray, so the result holds only
            // usable ones.
            all = asList(sparseArray);
        }
        return all;
    }

    public static Book getBookByCode(List<Book> books, String bookCode) {
        // Returns null at once when App.getBookCodes() does not accept the code.
        if (!App.getBookCodes().isBook(bookCode)) {
            return null;
        }
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            if (bookCode.equals(book.code)) {
                return book;
            }
        }
        return null;
    }

    public static List<Book> getBooks(BookMeta bookMeta) {
        // Loads through the DAO for this meta only when it is locally enabled, its file exists and
        // its file name is set; otherwise a new empty list is returned.
        if (bookMeta.localEnabled && bookMeta.available() && !StringUtils.isEmpty(bookMeta.file)) {
            return App.getAnalytics().bookDao(bookMeta).loadBooks(bookMeta);
        }
        return new ArrayList<>();
    }

    public static ArrayList<BookMeta> getCrossRefs() {
        List<BookMeta> items = App.getAnalytics().bookMetaTable().getEnabledBooksOfType(BookTypes.CROSS_REFERENCE);
        ArrayList<BookMeta> crossRefs = new ArrayList<>();
        for (BookMeta item : items) {
            if (item.localEnabled && item.available()) {
                crossRefs.add(item);
            }
        }

        return crossRefs;
    }

    public static List<Book> getDefaultBooks() {
        // getBibles(true) keeps locally disabled bibles, which this check then skips, so the books
        // come from the first usable one.
        for (BookMeta bookMeta : getBibles(true)) {
            if (bookMeta.localEnabled && bookMeta.available()) {
                return getBooks(bookMeta);
            }
        }
        return new ArrayList<>();
    }

    public static BookMeta getKJV() {
        // Built anew on each call, with id 1, version 1 and file "en_kjv"; equals compares code,
        // so it matches a stored record with code "KJV".
        BookMeta kjv = new BookMeta(1, 1, "BIB-ENG-KJV",
                "KJV", "The King James Version",
                "The King James Version (KJV), also known as the King James Bible" +
                        " (KJB) or simply the Authorized Version (AV), is an English translation " +
                        "of the Christian Bible for the Church of England begun in 1604 and" +
                        " completed in 1611.", "Public Domain", "",
                "latin", "en", "en_kjv");
        kjv.enabled = true;
        kjv.localEnabled = true;
        kjv.localVersion = 1;
        kjv.bookType = BookTypes.BIBLE;
        return kjv;
    }

    public static BookMeta getMindMapMeta() {
        BookMeta bookMeta = null;
        List<BookMeta> list = App.getAnalytics().bookMetaTable().getEnabledBooksOfType(BookTypes.MIND_MAP);
        // Does not stop at the first match: the last usable mind map in list order wins, and null
        // is returned when none qualifies.
        for (BookMeta meta: list) {
            if (meta.localEnabled && meta.available()) {
                bookMeta = meta;
            }
        }
        return bookMeta;
    }

    public final Boolean available() {
        // Checks whether the file BookPaths.getBookFile gives for this record exists, returned as
        // a boxed Boolean.
        return BookPaths.getBookFile(this).exists();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field; booleans are written as 1 or 0.
        dest.writeLong(id);
        dest.writeLong(downloadId);
        dest.writeString(key);
        dest.writeInt(version);
        dest.writeInt(localVersion);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(localEnabled ? 1 : 0);
        dest.writeString(bookType);
        dest.writeString(title);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(copyrights);
        dest.writeString(link);
        dest.writeString(subset);
        dest.writeString(language);
        dest.writeString(file);
        dest.writeInt(bookQualifier);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class check, then equality by code alone; a null code on either side makes two
        // distinct objects unequal.
        if (!BookMeta.class.equals(obj.getClass())) return false;
        BookMeta that = (BookMeta) obj;
        return null != this.code && null != that.code
                && this.code.equals(that.code);
    }

    @Exclude
    public String getTitle() {
        // E.g. "The King James Version (KJV)"; with an empty code only the title is shown.
        return StringUtils.isEmpty(code) ? title : String.format("%s (%s)", title, code);
    }

    @Exclude
    public boolean isDefault() {
        // key must be non-null here, as in isIVersed.
        return key.equals("BIB-ENG-KJV");
    }

    @Exclude
    public boolean isIVersed() {
        return key.equals("BIB-FRN-LSG1910");
    }

    public boolean isSameAs(BookMeta bookMeta) {
        try {
            // Compares key, version, enabled and the descriptive text fields; id, bookType,
            // bookQualifier, local flags and download state are not compared.
            return Objects.equals(key, bookMeta.key)
                    && enabled == bookMeta.enabled
                    && version == bookMeta.version
                    && Objects.equals(title, bookMeta.title)
                    && Objects.equals(code, bookMeta.code)
                    && Objects.equals(description, bookMeta.description)
                    && Objects.equals(copyrights, bookMeta.copyrights)
                    && Objects.equals(link, bookMeta.link)
                    && Objects.equals(subset, bookMeta.subset)
                    && Objects.equals(language, bookMeta.language)
                    && Objects.equals(file, bookMeta.file);
        } catch (Exception e) {
            Timber.e(e);
        }
        return true;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public static final Creator<BookMeta> CREATOR = new Creator<BookMeta>() {
        @Override
        public BookMeta createFromParcel(Parcel source) {
            return new BookMeta(source);
        }

        @Override
        public BookMeta[] newArray(int size) {
            return new BookMeta[size];
        }
    };

    /**
     * Values of bookType, passed to getEnabledBooksOfType by the lookups above.
     */
    public static final class BookTypes {
        public static final String BIBLE = "bible";
        public static final String CROSS_REFERENCE = "crs_ref";
        public static final String MIND_MAP = "app_mind_map";
    }
}
