/*
 * Resolves where books, fonts, feeds and widgets are stored on the device. Each external folder
 * sits under getStorageRoot. That root is the secondary external files directory when one is
 * reported, then the primary one, then a path built under the public external storage directory.
 * getSubDir creates each folder on demand with an empty .nomedia file. Books are routed by
 * bookType into cross_refs, app or bibles, and getBookPath gives the same layout as a relative
 * string.
 */
package com.talvovo.devotion.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;

import java.io.File;

public class BookPaths {
  private static String getAndroidDataPath() {
    // Used only when no external files directory is available; the leading and trailing slashes
    // let it be appended straight to the storage directory path.
    return "/" + "Android" + "/" + "data" + "/" + App.getInstance().getPackageName() + "/" + "files" + "/";
  }

  public static String getBookRelativePath(BookMeta book) {
    // Language becomes a folder level, so language "en" and file "kjv.db" give "en/kjv.db".
    return String.format("%s/%s", book.language, book.file);
  }

  public static File getBookFile(@NonNull BookMeta book) {
    File file;
    File booksDir = getBookTypeDir(book);
    // Cross references and app mind maps sit directly in their type folder; every other type gets
    // a language subfolder in between.
    switch (book.bookType) {
      case "crs_ref":
      case "app_mind_map":
        file = new File(booksDir, book.file);
        break;
      default:
        file = new File(booksDir, getBookRelativePath(book));
    }
    return file;
  }

  public static File getBookTypeDir(BookMeta book) {
    File booksDir;
    switch (book.bookType) {
      case "crs_ref": booksDir = getSubDir("cross_refs"); break;
      case "app_mind_map": booksDir = getSubDir("app"); break;
      default: booksDir = getSubDir("bibles");
    }
    return booksDir;
  }

  public static File getCacheDirectory() {
    return App.getInstance().getCacheDir();
  }

  public static File getCustomDir() {
    return getFontsSubDir("custom");
  }

  /**
   * Returns the specified sub-directory under user storage dir.
   *
   * @param dirToCreate Path
   * @return The directory
   */
  public static File getSubDir(String dirToCreate) {
    File fileSubDir = new File(getStorageRoot(), dirToCreate);
    // The marker is written only once the folder exists, and false keeps an existing marker
    // instead of recreating it.
    if (FileUtils.ensureDirectory(fileSubDir))
      FileUtils.createFile(new File(fileSubDir, ".nomedia"), false);
    return fileSubDir;
  }

  public static String getStorageRoot() {
    String result;
    Context app = App.getInstance();
    File rootFolder = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // With secondary storage the second entry of getExternalFilesDirs is used, otherwise the
      // first; a null entry or a short array falls through to getExternalFilesDir.
      int index = hasSecondaryStorage() ? 1 : 0;
      File[] files = app.getExternalFilesDirs(null);
      if (files.length > index)
        rootFolder = files[index];
    }
    if (rootFolder == null) {
      rootFolder = app.getExternalFilesDir(null);
    }
    if (rootFolder != null) {
      result = rootFolder.getAbsolutePath();
      if (!result.endsWith("/"))
        result = String.format("%s/", result);
    } else {
      result = Environment.getExternalStorageDirectory().getAbsolutePath() + getAndroidDataPath();
    }
    return result;
  }

  public static File getFeedsDir() {
    // Debug builds keep feeds under the external storage root with a .nomedia marker; other builds
    // use the internal files directory, which gets no marker.
    return App.isDebugMode() ? getSubDir("feeds") : getInternalSubDir("feeds");
  }

  private static File getFontsSubDir(String type) {
    File fontsDir = getSubDir("fonts");
    File fileSubDir = new File(fontsDir, type);
    if (FileUtils.ensureDirectory(fileSubDir))
      FileUtils.createFile(new File(fileSubDir, ".nomedia"), false);
    return fileSubDir;
  }
  public static File getGoogleFontsDir() {
    return getFontsSubDir("google");
  }
  public static File getGraceFontsDir() {
    return getFontsSubDir("grace");
  }

  private static File getInternalSubDir(String dirToCreate) {
    File fileSubDir = new File(App.getInstance().getFilesDir(), dirToCreate);
    FileUtils.ensureDirectory(fileSubDir);
    return fileSubDir;
  }

  /**
   * Mirrors getBookFile as a relative string without creating folders: a default-type book with
   * language "en" and file "kjv.db" gives "bibles/en/kjv.db", and a crs_ref book with file "x.db"
   * gives "cross_refs/x.db".
   */
  public static String getBookPath(@NonNull BookMeta book) {
    String booksDir;
    String bookPath;
    switch (book.bookType) {
      case "crs_ref":
        booksDir = "cross_refs";
        bookPath = String.format("%s/%s", booksDir, book.file);
        break;
      case "app_mind_map":
        booksDir = "app";
        bookPath = String.format("%s/%s", booksDir, book.file);
        break;
      default:
        booksDir = "bibles";
        bookPath = String.format("%s/%s/%s", booksDir, book.language, book.file);
    }
    return bookPath;
  }

  public static File getWidgetsDir() {
    return App.isDebugMode() ? getSubDir("widgets") : getInternalSubDir("widgets");
  }

  /**
   * Requires a non-null second entry, for which StringUtil.isBlank must return false.
   */
  private static boolean hasSecondaryStorage() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return false;
    } else {
      File[] files = App.getInstance().getExternalFilesDirs(null);
      // getExternalFilesDirs can hold null for storage that is not available, so a second entry
      // counts only when present and its path is not blank.
      boolean result = files.length > 1 && files[1] != null;
      if (result) {
        String file = files[1].getAbsolutePath();
        result = !org.jsoup.internal.StringUtil.isBlank(file);
      }
      return result;
    }
  }

  public static String getFileNameWithoutExtension(@NonNull File file) {
    return stripExtension(file.getName());
  }

  private static String stripExtension(String name){
    if (name == null)
      return null;

    // Cuts at the last dot: "a.b.txt" gives "a.b", a name with no dot is unchanged, and ".nomedia"
    // gives an empty string.
    int pos = name.lastIndexOf(".");
    if (pos == -1)
      return name;

    return name.substring(0, pos);
  }
}
