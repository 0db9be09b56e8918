/*
 * Reads and writes the app's settings in the default SharedPreferences of the App instance,
 * grouped into nested static classes for map, theme, book order, font, feed, reader, search and
 * notification settings. Every accessor goes through the private get and put helpers. These fetch
 * the shared preferences again on each call and save with apply, so later reads in the same
 * process see a value at once while the disk write happens in the background. Some groups depend
 * on each other: map keys switch with the theme that ThemePrefs resolves, and fonts are kept as
 * JSON text under one key per version.
 */
package com.talvovo.devotion.data.settings;

import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.data.fonts.SystemDefaultFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.notification.AlarmReceiver;
import com.talvovo.devotion.storage.providers.VersesProvider;

import androidx.core.content.ContextCompat;
import com.google.gson.JsonObject;
import org.jsoup.internal.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import timber.log.Timber;

public final class AppPrefs {
	/**
	 * Uses the preference's own key as the storage key and reads it as a boolean, giving false
	 * when nothing has been stored.
	 */
	public static boolean isEnabled(Preference preference) {
		return getFlag(preference.getKey());
	}

	private static boolean getFlag(String key) {
		return getBoolean2(key, false);
	}

	private static boolean getBoolean2(String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean(key, def);
	}

	private static int getInt2(String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getInt(key, def);
	}

	private static long getLong2(String key, long def) {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong(key, def);
	}

	private static String getString2(String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, def);
	}

	/**
	 * An absent or empty stored string gives an empty array rather than one empty element.
	 * Otherwise the text is split on commas, so "GEN,EXO" gives two entries and a value that
	 * itself contains a comma comes back split in two.
	 */
	private static String[] getStringArray(String key) {
		String ordering = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, "");
		if (TextUtils.isEmpty(ordering)) {
			return new String[0];
		}
		return ordering.split(",");
	}

	static void putBoolean2(String key, boolean val) {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(key, val).apply();
	}

	private static void putInt2(String key, int val) {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt(key, val).apply();
	}

	private static void putLong2(String key, long val) {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putLong(key, val).apply();
	}

	private static void putString2(String key, String val) {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString(key, val).apply();
	}

	/**
	 * Joins the values with commas, with no leading separator because delim stays empty until
	 * after the first value: {"a","b"} is stored as "a,b". An empty array is stored as "", which
	 * getStringArray reads back as an empty array.
	 */
	private static void putStringArray(String key, String[] value) {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String bookKey : value) {
			sb.append(delim).append(bookKey);
			delim = ",";
		}
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString(key, sb.toString()).apply();
	}

	/**
	 * Keeps marker and style values separately for the dark and the light theme, choosing the key
	 * from ThemePrefs.isDarkTheme on every call.
	 */
	public static class MapPrefs {
		public static int getMarkerIcon() {
			return getInt2(markerKey(), R.drawable.ic_map_marker);
		}

		/**
		 * While the dark theme is active, setMarkerIcon writes only map_marker_dark, and the light
		 * value stays untouched until the theme changes back.
		 */
		private static String markerKey() {
			return ThemePrefs.isDarkTheme() ? "map_marker_dark" : "map_marker_light";
		}

		public static int getMapStyle() {
			// When nothing is stored for the current theme, the style is 0 and the map type is 1.
			return getInt2(styleKey(), 0);
		}

		private static String styleKey() {
			return ThemePrefs.isDarkTheme() ? "map_style_dark" : "map_style_light";
		}

		public static int getMapType() {
			return getInt2("map_type", 1);
		}

		public static void setMarkerIcon(int mode) {
			putInt2(markerKey(), mode);
		}

		public static void setMapStyle(int mode) {
			putInt2(styleKey(), mode);
		}

		public static void setMapType(int mode) {
			putInt2("map_type", mode);
		}
	}

	public static class ThemePrefs {
		/**
		 * An explicit dark flag wins over an explicit light flag. When neither is set, the theme
		 * follows the system night mode.
		 */
		public static int getThemeResId() {
			if (getFlag("opt_theme_dark")) {
				return R.style.AppTheme_Dark;

			} else if (getFlag("opt_theme_light")) {
				return R.style.AppTheme_Light;

			} else {
				// Masking uiMode keeps only the night bits, so other configuration bits cannot
				// affect the comparison.
				int mode = App.getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				if (mode == Configuration.UI_MODE_NIGHT_YES) {
					return R.style.AppTheme_Dark;
				} else {
					return R.style.AppTheme_Light;
				}
			}
		}

		public static String getBackgroundMode() {
			// The picture flag is checked before the wallpaper flag. With a picture, the stored
			// path itself is returned, and the blank-mode string is returned only when no path has
			// been saved.
			if (isBackgroundPicture()) {
				return getString2("opt_theme_background_picture_path", "opt_theme_background_blank");
			} else if (isBackgroundWallpaper()) {
				return "opt_theme_background_wallpaper";
			} else {
				return "opt_theme_background_blank";
			}
		}

		public static boolean isBackgroundPicture() {
			return getBoolean2("opt_theme_background_picture", false);
		}

		public static boolean isBackgroundWallpaper() {
			return getBoolean2("opt_theme_background_wallpaper", false);
		}

		/**
		 * A missing or blank path gives null, so callers must handle having no picture file.
		 */
		public static File getBackgroundPictureFile() {
			String path = getString2("opt_theme_background_picture_path", "");
			if (StringUtil.isBlank(path)) {
				return null;
			} else {
				return new File(path);
			}
		}

		/**
		 * Derived from the resolved theme rather than from the dark flag, so with no explicit
		 * choice it reflects the system night mode.
		 */
		public static boolean isDarkTheme() {
			return ThemePrefs.getThemeResId() == R.style.AppTheme_Dark;
		}

		public static void setBackgroundPicturePath(File mPath) {
			putString2("opt_theme_background_picture_path", mPath == null ? "" : mPath.getAbsolutePath());
		}

		/**
		 * Always clears the light flag. setDarkTheme(false) therefore stores dark=false,
		 * light=false, auto=true, and getThemeResId then falls back to following the system.
		 */
		public static void setDarkTheme(boolean flag) {
			putBoolean2("opt_theme_dark", flag);
			putBoolean2("opt_theme_light", false);
			putBoolean2("opt_theme_auto", !flag);
		}
	}

	public static class BookOrderPrefs {
		public static List<String> getBookOrder() {
			// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
			return Arrays.asList(getStringArray("ordering"));
		}

		public static void setBookOrder(List<BookMeta> items) {
			// The key array matches the item list position by position. Items whose localEnabled
			// is false leave their slot null rather than being skipped.
			String[] keyOrder = new String[items.size()];
			for (int i = 0; i < items.size(); i++) {
				BookMeta item = items.get(i);
				if (item.localEnabled) {
					keyOrder[i] = item.key;
				}
			}
			putStringArray("ordering", keyOrder);
		}
	}

	public static class FontPrefs {
		/**
		 * Rebuilds a font from the JSON stored for this version. The fontType number selects the
		 * subclass and which fields are read. A missing key, an unknown type, or a type 3 font
		 * whose file no longer exists all end in a null return.
		 */
		public static BaseFont getFont(String versionKey) {
			String string = getString2(fontKey(versionKey), "");
			if (StringUtil.isBlank(string)) {
				return null;
			}
			try {
				JSONObject json = new JSONObject(string);
				int fontType = json.getInt("fontType");

				if (fontType == 0) {
					String fontName = json.getString("fontName");
					float fontSize = (float) json.getDouble("fontSize");
					float fontVSpace = (float) json.getDouble("fontVSpace");
					String path = json.getString("fontPath");
					return new NamedFont(fontName, fontSize, fontVSpace, path);

				} else if (fontType == 1) {
					String fontTitle = json.getString("fontTitle");
					float fontSize = (float) json.getDouble("fontSize");
					float fontVSpace = (float) json.getDouble("fontVSpace");
					String path = json.getString("fontPath");
					RemoteFont font = new RemoteFont(fontTitle, fontSize, fontVSpace, path);
					font.fromJson(json.getString("fontJson"));
					return font;

				} else if (fontType == 2) {
					String fontName = json.getString("fontName");
					float fontSize = (float) json.getDouble("fontSize");
					float fontVSpace = (float) json.getDouble("fontVSpace");
					String fontTitle = json.getString("fontTitle");
					String path = json.getString("fontPath");
					String language = json.getString("fontLanguage");
					String subset = json.getString("fontSubset");
					return new GraceFont(fontTitle, fontSize, fontVSpace, fontName, path, language, subset);

				} else if (fontType == 3) {
					// A file font is restored only while its file is still on disk. Otherwise
					// control falls through to the final return null.
					String path = json.getString("fontPath");
					File file = new File(path);
					if (file.exists()) {
						float fontSize = (float) json.getDouble("fontSize");
						float fontVSpace = (float) json.getDouble("fontVSpace");
						return new FileFont(file, fontSize, fontVSpace);
					}

				} else if (fontType == -1) {
					// Type -1 marks "no custom font": only size and line spacing are kept, as
					// written by saveFont when the bundle has no font.
					float fontSize = (float) json.getDouble("fontSize");
					float fontVSpace = (float) json.getDouble("fontVSpace");
					return new SystemDefaultFont(fontSize, fontVSpace);
				}
			} catch (Exception e) {
				Timber.e(e);
			}
			return null;
		}

		private static String fontKey(String versionKey) {
			// For example, version key BIB-ENG-KJV is stored under "font_BIB-ENG-KJV".
			return String.format("font_%s", versionKey);
		}

		public static Map<String, BaseFont> getAllFonts() {
			// Has an entry for each Bible from BookMeta.getBibles(false); the value is null where
			// no usable font is stored.
			Map<String, BaseFont> resultMap = new HashMap<>();
			for (BookMeta item : BookMeta.getBibles(false)) {
				BaseFont font = getFont(item.key);
				resultMap.put(item.key, font);
			}
			return resultMap;
		}

		public static void saveFont(String versionKey, ShapeStyle fontBundle) {
			// Writes the JSON that getFont reads, using the same numeric types 0 to 3 and -1.
			// Sizes are taken with a fallback argument of 0.0F. A font of any class not matched
			// below leaves the object without fontType, and getFont then logs the missing key and
			// returns null.
			JsonObject jsonObject = new JsonObject();
			BaseFont font = fontBundle.getFont();
			// With no font in the bundle, the bundle's resolved text size and line spacing are
			// saved as type -1.
			if (font == null) {
				jsonObject.addProperty("fontType", -1);
				jsonObject.addProperty("fontSize", fontBundle.resolveTextSize(0.0F));
				jsonObject.addProperty("fontVSpace", fontBundle.resolveLineSpacing(0.0F));
			} else {

				if (font instanceof NamedFont) {
					NamedFont namedFont = (NamedFont) font;
					jsonObject.addProperty("fontType", 0);
					jsonObject.addProperty("fontSize", font.getSize(0.0F));
					jsonObject.addProperty("fontVSpace", font.getLineSpacing(0.0F));
					jsonObject.addProperty("fontName", namedFont.getFamily());
					jsonObject.addProperty("fontPath", namedFont.getFallback());

				} else if (font instanceof RemoteFont) {
					RemoteFont remoteFont = (RemoteFont) font;
					jsonObject.addProperty("fontType", 1);
					jsonObject.addProperty("fontSize", font.getSize(0.0F));
					jsonObject.addProperty("fontVSpace", font.getLineSpacing(0.0F));
					jsonObject.addProperty("fontTitle", remoteFont.getTitle());
					// For remote fonts, fontPath holds the version key, and the font's own JSON is
					// nested as a string so getFont can pass it back to fromJson.
					jsonObject.addProperty("fontPath", remoteFont.versionKey);
					jsonObject.addProperty("fontJson", remoteFont.toJson());

				} else if (font instanceof GraceFont) {
					GraceFont graceFont = (GraceFont) font;
					jsonObject.addProperty("fontType", 2);
					jsonObject.addProperty("fontSize", font.getSize(0.0F));
					jsonObject.addProperty("fontVSpace", font.getLineSpacing(0.0F));
					// The key is stored as fontName and read back as the key argument.
					jsonObject.addProperty("fontName", graceFont.key);
					jsonObject.addProperty("fontTitle", graceFont.getTitle());
					jsonObject.addProperty("fontPath", graceFont.path);
					jsonObject.addProperty("fontLanguage", graceFont.language);
					jsonObject.addProperty("fontSubset", graceFont.subset);

				} else if (font instanceof FileFont) {
					FileFont fileFont = (FileFont) font;
					jsonObject.addProperty("fontType", 3);
					jsonObject.addProperty("fontSize", font.getSize(0.0F));
					jsonObject.addProperty("fontVSpace", font.getLineSpacing(0.0F));
					jsonObject.addProperty("fontPath", fileFont.getPath());
				}
			}
			// Replaces any earlier font saved for this version.
			putString2(fontKey(versionKey), jsonObject.toString());
		}
	}

	public static class FeedPrefs {
		public static String getBibleGatewayLanguage() {
			// Each feed defaults to language EN and version NIV when nothing is stored. Only the
			// version has a setter here.
			return getString2("feed_bible_gateway_language", "EN");
		}

		public static String getBibleGatewayVersion() {
			return getString2("feed_bible_gateway_version", "NIV");
		}

		public static String getChristianityLanguage() {
			return getString2("feed_christianity_language", "EN");
		}

		public static String getChristianityVersion() {
			return getString2("feed_christianity_version", "NIV");
		}

		public static String getDailyVersesLanguage() {
			return getString2("feed_daily_verses_language", "EN");
		}

		public static String getDailyVersesVersion() {
			return getString2("feed_daily_verses_version", "NIV");
		}

		public static String getHeartLightLanguage() {
			return getString2("feed_heart_light_language", "EN");
		}

		public static String getHeartLightVersion() {
			return getString2("feed_heart_light_version", "NIV");
		}

		public static String getDailyBibleVerseLanguage() {
			return getString2("feed_the_daily_bible_verse_language", "EN");
		}

		public static String getDailyBibleVerseVersion() {
			return getString2("feed_the_daily_bible_verse_version", "NIV");
		}

		public static void setBibleGatewayVersion(String value) {
			putString2("feed_bible_gateway_version", value);
		}

		public static void setChristianityVersion(String value) {
			putString2("feed_christianity_version", value);
		}

		public static void setDailyVersesVersion(String value) {
			putString2("feed_daily_verses_version", value);
		}

		public static void setHeartLightVersion(String value) {
			putString2("feed_heart_light_version", value);
		}

		public static void setDailyBibleVerseVersion(String value) {
			putString2("feed_the_daily_bible_verse_version", value);
		}

		public static boolean isBibleGatewayVerseEnabled() {
			// The Bible Gateway verse is enabled by default. The other feeds read through getFlag
			// and so default to disabled.
			return getBoolean2("feed_bible_gateway_verse", true);
		}

		public static boolean isChristianityVerseEnabled() {
			return getFlag("feed_christianity_verse");
		}

		public static boolean isDailyVersesVerseEnabled() {
			return getFlag("feed_daily_verses_verse");
		}

		public static boolean isHeartLightVerseEnabled() {
			return getFlag("feed_heart_light_verse");
		}

		public static boolean isDailyBibleVerseEnabled() {
			return getFlag("feed_the_daily_bible_verse_verse");
		}
	}

	public static class ReaderPrefs {
		public static boolean isGeneralScreenOn() {
			// Keeping the screen on defaults to true. The alternate reader, d-scroll and
			// full-screen options default to false.
			return getBoolean2("pref_general_screen_on", true);
		}

		public static void setAlternateReader(boolean on) {
			putBoolean2("pref_reader_alternate", on);
		}

		public static boolean isAlternateReader() {
			return getBoolean2("pref_reader_alternate", false);
		}

		public static void setDScroll(boolean on) {
			putBoolean2("pref_reader_d_scroll", on);
		}

		public static boolean isDScroll() {
			return getBoolean2("pref_reader_d_scroll", false);
		}

		public static boolean isScreenFull() {
			return getBoolean2("pref_reader_screen_full", false);
		}

		public static int getUserMode() {
			// -1 means no user mode has been stored yet.
			return getInt2("pref_user_mode", -1);
		}

		public static void setUserMode(int value) {
			putInt2("pref_user_mode", value);
		}
	}

	public static class SearchPrefs {
		public static int getHighlightColor() {
			// A stored 0 is treated as unset and replaced by the green_400 resource colour, so an
			// explicit colour value of 0 cannot be kept.
			int result = getInt2("pref_search_highlight_color", 0);
			if (result == 0) {
				result = ContextCompat.getColor(App.getInstance(), R.color.green_400);
			}
			return result;
		}

		public static void setHighlightColor(int color) {
			putInt2("pref_search_highlight_color", color);
		}

		public static int getOperator() {
			return getInt2("pref_search_operator", 0);
		}

		public static void setOperator(int operator) {
			// Any nonzero operator is stored as 1, so only 0 and 1 are ever saved.
			putInt2("pref_search_operator", operator == 0 ? 0 : 1);
		}

		public static int getCaseMode() {
			return getInt2("pref_search_case", 0);
		}

		public static void setCaseSensitive(boolean caseSensitive) {
			// The boolean is kept as the int 1 or 0 so getCaseMode can return it. isCaseSensitive
			// hands that int to VersesProvider.CaseMode to interpret.
			putInt2("pref_search_case", caseSensitive ? 1 : 0);
		}

		public static boolean isCaseSensitive() {
			return VersesProvider.CaseMode.isCaseSensitive(getCaseMode());
		}

		public static int getMatchMode() {
			return getInt2("pref_search_match", 0);
		}

		public static void setMatchMode(int mode) {
			// Only 1 is kept as is; every other mode, including negative values, is saved as 0.
			if (mode == 1) {
				putInt2("pref_search_match", 1);
			} else {
				putInt2("pref_search_match", 0);
			}
		}

		public static String getRange() {
			// Searches default to range "ALL" and version "BIB-ENG-KJV".
			return getString2("pref_search_range", "ALL");
		}

		public static void setRange(String testament) {
			putString2("pref_search_range", testament);
		}

		public static String getVersion() {
			return getString2("pref_search_version", "BIB-ENG-KJV");
		}

		public static void setVersion(String versionKey) {
			putString2("pref_search_version", versionKey);
		}
	}

	public static class NotificationPrefs {
		public static boolean isNotificationsEnabled() {
			return getBoolean2("app_notifications_mode", false);
		}

		public static boolean isVibrateEnabled() {
			return getBoolean2("app_notifications_vibrate", true);
		}

		public static long getNotificationTime() {
			// -1 marks a time that was never set, and the integer resource default is used
			// instead.
			long timeMills = getLong2("app_notifications_time", -1);
			if (timeMills == -1) {
				timeMills = App.getInstance().getResources().getInteger(R.integer.pref_notifications_time_def);
			}

			// check if time is out of date
			Calendar current = Calendar.getInstance();
			current.setTimeInMillis(timeMills);
			// Only the hour and minute of the stored time are kept. If that moment has already
			// passed, a day is added: with 07:30 stored and the clock at 09:00, the result is
			// 07:30 the next day.
			Calendar next = AlarmReceiver.calendarAt(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE));
			if (System.currentTimeMillis() > next.getTimeInMillis()) {
				next.add(Calendar.DAY_OF_MONTH, 1);
			}
			return next.getTimeInMillis();
		}

		public static String getRingtone() {
			return getString2("app_notifications_ringtone", "");
		}

		public static boolean isSwitchEnabled() {
			return getBoolean2("app_notifications_switch", true);
		}

		public static void setNotificationTime(long millis) {
			putLong2("app_notifications_time", millis);
		}
	}
}
