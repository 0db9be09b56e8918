/*
 * Keeps font records in a local SQLite table and fills it from two network sources.
 * fetchRemoteFonts reads the Firebase "fonts" node once, and syncRows then matches those entries
 * to stored rows by key: it updates matches, inserts new keys and deletes stale rows along with
 * their local files. loadFonts separately downloads the Google Web Fonts list into a static
 * in-memory RemoteFont cache, so later calls filter that cache by subset without going back to the
 * network. Rows are written by toValues and read by readFont, which use the same column names as
 * buildCreateTableSql.
 */
package com.talvovo.devotion.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.util.NetworkUtils;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.webfonts.model.Webfont;
import com.google.api.services.webfonts.model.WebfontList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import timber.log.Timber;

public class FontDao extends BaseDao {

	/**
	 * Static, so every FontDao instance shares one cache for the life of the process; it stays
	 * empty until loadFonts gets a successful response, and each successful response rebuilds it.
	 */
	private static List<RemoteFont> fontCache = new ArrayList<>();
	private final Object cacheLock = new Object();

	FontDao(DatabaseManager databaseManager) {
		super(databaseManager, "fonts");
	}

	/**
	 * Returns null both when the cursor has no rows and when reading the first row throws. The
	 * cursor is closed on every path, so callers must not reuse it.
	 */
	private static GraceFont firstFont(Cursor cursor) {
		try {
			// Check if our result was valid.
			if (cursor.moveToFirst())
				return readFont(cursor);
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * If reading a row throws, the fonts read so far are returned. An empty cursor gives an empty
	 * list, never null.
	 */
	private static List<GraceFont> readFonts(Cursor cursor) {
		List<GraceFont> fonts = new ArrayList<>();
		try {
			// Read all fonts matching the query from the cursor and store them in the fonts list.
			while(cursor.moveToNext())
				fonts.add(readFont(cursor));
		}
		catch (Exception e) {
			Timber.e(e, e.getMessage());
		}
		finally {
			cursor.close();
		}
		return fonts;
	}

	private static GraceFont readFont(Cursor cursor) {
		GraceFont font = new GraceFont(
				cursor.getString(cursor.getColumnIndex("t")),
				0, 0,
				cursor.getString(cursor.getColumnIndex("k")),
				cursor.getString(cursor.getColumnIndex("p")),
				cursor.getString(cursor.getColumnIndex("l")),
				cursor.getString(cursor.getColumnIndex("fss")));
		font.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		font.downloadId = cursor.getLong(cursor.getColumnIndex("dl"));
		font.enabled = cursor.getInt(cursor.getColumnIndex("e")) == 1;
		font.author = cursor.getString(cursor.getColumnIndex("a"));
		font.link = cursor.getString(cursor.getColumnIndex("lnk"));

		return font;
	}

	/**
	 * Splits on commas, trims each part and drops blanks, so "latin, greek,," gives [latin, greek]
	 * and "" gives an empty list, which callers treat as "no filter" or "no result".
	 */
	private List<String> splitNames(String subsetColumn) {
		String[] languageList = subsetColumn.split(",");
		List<String> langs = new ArrayList<>();
		for (String lang : languageList) {
			lang = lang.trim();
			if (!TextUtils.isEmpty(lang))
				langs.add(lang);
		}
		return langs;
	}

	/**
	 * The id is put only when positive, so a new font inserted with id 0 gets its key from the
	 * autoincrement column instead of colliding on 0.
	 */
	private static ContentValues toValues(GraceFont font) {
		ContentValues cv = new ContentValues(13);

		if (font.id > 0)
			cv.put(BaseColumns._ID, font.id);

		cv.put("dl", font.downloadId);
		cv.put("k", font.key);
		cv.put("t", font.getTitle());
		cv.put("e", font.enabled);
		cv.put("a", font.author);
		cv.put("lnk", font.link);
		cv.put("fss", font.subset);
		cv.put("l", font.language);
		cv.put("p", font.path);

		return cv;
	}

	/**
	 * Callers must pass a non-empty list, because get(0) is called unconditionally. For [latin,
	 * greek] the result is " ( " + likeCondition(latin) + " OR " + likeCondition(greek) + " ) ".
	 * With one subset there are no brackets.
	 */
	private String buildSubsetClause(String fieldSubset, List<String> subsetList) {
		StringBuilder subsetParameter = new StringBuilder();

		if (subsetList.size() > 1) {
			// Open bracket before multiple languages in the selection
			subsetParameter.append(" ( ");
		}

		// Append the first subset to the selection
		subsetParameter.append(likeCondition(fieldSubset, subsetList.get(0)));

		for (int i = 1; i < subsetList.size(); i++) {
			String subset = subsetList.get(i);
			subsetParameter.append(" OR ").append(likeCondition(fieldSubset, subset));
		}

		if (subsetList.size() > 1) {
			// Close bracket after multiple languages in the selection
			subsetParameter.append(" ) ");
		}

		return subsetParameter.toString();
	}

	/**
	 * Creates the table
	 */
	static void createTable(SQLiteDatabase db) {
		db.execSQL(buildCreateTableSql());
	}

	/**
	 * Adds the "fss" column to a table that lacks it. SQLite rejects the statement if the column
	 * already exists, as it does for tables made by createTable.
	 */
	static void addSubsetColumn(SQLiteDatabase db) {
		db.execSQL(String.format(Locale.ENGLISH,
				"ALTER TABLE %s ADD COLUMN %s %s", "fonts", "fss", h.c.c.a.ColumnType.TEXT));
	}

	/**
	 * Builds a create table sql.
	 */
	private static String buildCreateTableSql() {
		// These column names must match the keys used in toValues and readFont. Only the author
		// and link columns are declared without a NOT_NULL constraint.
		h.c.c.a.Column _id = new h.c.c.a.Column("_id", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);
		h.c.c.a.Column dl = new h.c.c.a.Column("dl", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column k = new h.c.c.a.Column("k", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column title = new h.c.c.a.Column("t", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column enabled = new h.c.c.a.Column("e", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column author = new h.c.c.a.Column("a", h.c.c.a.ColumnType.TEXT);
		h.c.c.a.Column link = new h.c.c.a.Column("lnk", h.c.c.a.ColumnType.TEXT);
		h.c.c.a.Column subset = new h.c.c.a.Column("fss", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column lang = new h.c.c.a.Column("l", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
		h.c.c.a.Column path = new h.c.c.a.Column("p", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);

		h.c.c.b.CreateTableBuilder query = h.c.c.a.e.create();
		query.table("fonts");
		query.column(_id);
		query.column(dl);
		query.column(k);
		query.column(title);
		query.column(enabled);
		query.column(author);
		query.column(link);
		query.column(subset);
		query.column(lang);
		query.column(path);
		final String s = query.toString();
		Timber.v(s);
		return s;
	}

	private List<GraceFont> queryAll() {
		return readFonts(rawQuery(h.c.c.a.e.c("*")
				.b("fonts")
				.a()));
	}

	/**
	 * For each remote font, stored rows are scanned from the end so that removing an entry does
	 * not shift the items still to be visited. The first row found with the same key donates its
	 * id and downloadId, and that row is updated. Any further row with the same key is deleted as
	 * a duplicate. Every matched row is removed from storedFonts, so what remains afterwards are
	 * rows with no remote counterpart.
	 */
	private void syncRows(List<GraceFont> remoteFonts) {
		List<GraceFont> storedFonts = queryAll();

		for (GraceFont font : remoteFonts) {
			// check if font is already in the database
			boolean exists = false;
			for (int i = storedFonts.size() - 1; i >= 0; i--) {
				GraceFont dbFont = storedFonts.get(i);
				if (font.key.equals(dbFont.key)) {
					if (exists) {
						deleteFont(dbFont);
					} else {
						font.id = dbFont.id;
						font.downloadId = dbFont.downloadId; // keep download id.
						updateFont(font);
						exists = true;
					}
					storedFonts.remove(dbFont);
				}
			}

			if (!exists)
				insertFont(font);
		}

		// delete local fonts that are not on the remote database anymore
		for (GraceFont font : storedFonts) {
			// The local file is deleted before the row, while the record that locates the file
			// still exists.
			font.getLocalFile().delete();
			deleteFont(font);
		}
	}

	/**
	 * A font is added once, at its first subset that equals any requested language. The two breaks
	 * stop duplicate adds when several of its subsets match. The callback runs after the lock is
	 * released.
	 */
	private void filterCached(String language, FontsCallback fontsCallback) {
		List<RemoteFont> filtered = new ArrayList<>();
		synchronized (cacheLock) {
			List<String> languages = splitNames(language);
			if (languages.size() > 0) {
				// filter by language
				for (RemoteFont font : fontCache) {
					for (String subset : font.meta.getSubsets()) {
						boolean matched = false;
						for (String lang : languages) {
							if (subset.equals(lang)) {
								filtered.add(font);
								matched = true;
								break;
							}
						}
						if (matched)
							break;
					}
				}
			} else
				filtered.addAll(fontCache);
		}
		fontsCallback.onLoaded(filtered);
	}

	/**
	 * Resets downloadId to 0 and writes it back. Null input, or a font without a positive id,
	 * returns false.
	 */
	public boolean clearDownload(GraceFont font) {
		if (font != null) {
			font.downloadId = 0;
			return updateFont(font);
		}
		return false;

	}

	public boolean insertFont(GraceFont font) {
		long id = insertRow("fonts", toValues(font));
		boolean success = id > 0;
		if (success)
			font.id = id;
		return success;
	}

	public GraceFont findByDownloadId(long downloadId) {
		return firstFont(rawQuery(h.c.c.a.e.c("*")
				.b("fonts")
				.c(equalsCondition("dl", downloadId))
				.a()));
	}

	public List<GraceFont> queryEnabled() {
		return readFonts(rawQuery(h.c.c.a.e.c("*")
				.b("fonts")
				.c(equalsCondition("e", 1))
				.a()));
	}

	/**
	 * Returns an empty list without querying when language holds no names. Otherwise it combines
	 * the enabled condition with the OR-grouped subset clause.
	 */
	public List<GraceFont> queryEnabledBySubset(String language) {
		final List<String> subsetList = splitNames(language);

		if (subsetList.size() <= 0) {
			// empty result
			return new ArrayList<>(0);
		}

		return readFonts(rawQuery(h.c.c.a.e.c("*")
				.b("fonts")
				.c(equalsCondition("e", 1))
				.b(buildSubsetClause("fss", subsetList))
				.a()));
	}

	public void fetchRemoteFonts(final SyncCallback callback) {
		// Returns without calling the callback when offline or when App.hasSelection() is false,
		// so callers only hear back once a query has actually been started.
		if (! NetworkUtils.isNetworkAvailable())
			// do not sync if no internet connection is available
			return;

		if (! App.hasSelection())
			return;

		// The client is brought online only for this read, and both listener paths take it offline
		// again.
		FirebaseDatabase.getInstance().goOnline();

		// query all fonts
		final DatabaseReference fontsReference = FirebaseDatabase.getInstance().getReference("fonts");
		fontsReference.keepSynced(true);

		// Both listener methods call keepSynced(false) and goOffline() before reporting, so the error
		// path and the success path leave the reference in the same state.
		fontsReference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onCancelled(DatabaseError databaseError) {
				fontsReference.keepSynced(false);
				FirebaseDatabase.getInstance().goOffline();
				Timber.d(databaseError.getMessage());
				callback.onComplete(false);
			}

			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// got fonts from remote database
				final List<GraceFont> remoteFonts = new ArrayList<>();

				// each font object is stored with a key
				for (DataSnapshot snap : snapshot.getChildren()) {
					// A child that fails to deserialize is logged and skipped, so one bad entry
					// does not stop the sync of the others.
					try {
						GraceFont graceFont = snap.getValue(GraceFont.class);
						if (graceFont != null) {
							// The snapshot key becomes the font key. syncRows matches stored rows
							// on this key.
							graceFont.key = snap.getKey();
							remoteFonts.add(graceFont);
						}
					} catch (Exception e) {
						Timber.e(e);
					}
				}

				fontsReference.keepSynced(false);
				FirebaseDatabase.getInstance().goOffline();

				// synchronize local database with the remote data
				syncRows(remoteFonts);

				// done with loading fonts
				callback.onComplete(true);
			}
		});
	}

	/**
	 * Every early exit reports an empty list rather than null, so callers can iterate the result
	 * directly.
	 */
	public void loadFonts(final String language, final FontsCallback fontsCallback) {
		if (! NetworkUtils.isNetworkAvailable()) {
			fontsCallback.onLoaded(new ArrayList<RemoteFont>(0));
			return;
		}

		// Any non-empty cache is reused without a network request, so the list is fetched at most
		// once per process unless the cache stays empty.
		if (fontCache.size() > 0) {
			filterCached(language, fontsCallback);
			return;
		}

		Request.Builder builder = new Request.Builder();
		builder.url(String.format("https://www.googleapis.com/webfonts/v1/webfonts?key=%s",
				App.getInstance().getString(R.string.fonts_key)));
		Request request = builder.build();

		Call fontListCall = App.createHttpClient(false).newCall(request);
		fontListCall.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (! response.isSuccessful()) {
					Timber.d("Unexpected code: %s", response.toString());
					fontsCallback.onLoaded(new ArrayList<RemoteFont>(0));
					return;
				}

				// parse the response body
				ResponseBody body = response.body();
				if (body == null) {
					fontsCallback.onLoaded(new ArrayList<RemoteFont>(0));
					return;
				}

				WebfontList fontList = new GsonFactory()
						.createJsonParser(body.byteStream())
						.parseAndClose(WebfontList.class);

				synchronized (cacheLock) {
					fontCache.clear();
					// Fonts without subsets or file lists, without a "regular" file, or whose file
					// URL has no last path segment are left out of the cache.
					for (Webfont webfont : fontList.getItems()) {
						Map<String, String> fileList = webfont.getFiles();
						if (webfont.getSubsets() == null || fileList == null)
							continue; // invalid font, skip
						if (! fileList.containsKey("regular"))
							continue; // no regular file, skip

						try {
							// try to extract the file name from the file URI
							String downloadFile = Uri.parse(fileList.get("regular")).getLastPathSegment();
							if (! TextUtils.isEmpty(downloadFile)) {
								fontCache.add(new RemoteFont(webfont, 0, 0, downloadFile));
							}
						} catch (Exception e) {
							Timber.e(e);
						}
					}
				}

				filterCached(language, fontsCallback);
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Timber.e(e);
				fontsCallback.onLoaded(new ArrayList<RemoteFont>(0));
			}
		});
	}

	/**
	 * Only fonts with a positive id, meaning fonts already inserted or read from the table, can be
	 * updated. Other fonts return false without touching the database.
	 */
	public boolean updateFont(GraceFont font) {
		if (font.id > 0)
			return updateById("fonts", toValues(font));
		return false;
	}

	public boolean deleteFont(GraceFont font) {
		if (font.id > 0)
			return deleteById("fonts", font.id);
		return false;
	}

	/**
	 * An unknown downloadId makes findByDownloadId return null, and clearDownload then returns
	 * false.
	 */
	public boolean clearDownloadById(long downloadId) {
		return clearDownload(findByDownloadId(downloadId));
	}

	public interface SyncCallback {
		void onComplete(boolean success);
	}

	public interface FontsCallback {
		void onLoaded(List<RemoteFont> fonts);
	}
}
