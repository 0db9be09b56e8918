package com.talvovo.devotion.storage.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Verse search over one Bible database. The search Uri (CaseMode.buildSearchUri) carries the query
 * and the options; the rows have the columns VerseDao.verseFromCursor reads: _id, n, b, t, c, v, w.
 */
public class VersesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.talvovo.devotion.verses";
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    private static final String[] COLUMNS = {BaseColumns._ID, "n", "b", "t", "c", "v", "w"};

    public static class CaseMode {
        public static final String PARAM_QUERY = "q";
        public static final String PARAM_VERSION = "version";
        public static final String PARAM_CASE = "case";
        public static final String PARAM_MATCH = "match";
        public static final String PARAM_OPERATOR = "op";
        public static final String PARAM_RANGE = "range";

        /**
         * @param caseMode 1 case sensitive, else case insensitive
         * @param match    1 whole words only, else the words may stand inside longer words
         * @param operator 0 every word must be in the verse, else any one of them
         * @param range    ALL, OLD, NEW or a book code
         */
        public static Uri buildSearchUri(String query, String version, int caseMode, int match, int operator, String range) {
            return SEARCH_URI.buildUpon()
                    .appendQueryParameter(PARAM_QUERY, query == null ? "" : query)
                    .appendQueryParameter(PARAM_VERSION, version)
                    .appendQueryParameter(PARAM_CASE, String.valueOf(caseMode))
                    .appendQueryParameter(PARAM_MATCH, String.valueOf(match))
                    .appendQueryParameter(PARAM_OPERATOR, String.valueOf(operatorValue(operator)))
                    .appendQueryParameter(PARAM_RANGE, range)
                    .build();
        }

        public static boolean isCaseSensitive(int caseMode) {
            return caseMode == 1;
        }

        public static boolean isExact(int matchMode) {
            return matchMode == 1;
        }

        /**
         * 0 for all words, 1 for any word.
         */
        public static int operatorValue(int operator) {
            return operator == 0 ? 0 : 1;
        }

        /**
         * A query is valid when it has a word holding a letter or digit.
         */
        public static boolean isQueryValid(CharSequence query) {
            return query != null && !words(query.toString()).isEmpty();
        }

        /**
         * The words of the Uri's query, as they are searched and highlighted.
         */
        public static List<String> parseQueries(Uri uri) {
            return words(uri.getQueryParameter(PARAM_QUERY));
        }

        private static List<String> words(String query) {
            List<String> words = new ArrayList<>();
            if (query == null) {
                return words;
            }
            for (String word : query.trim().split("\\s+")) {
                for (int i = 0; i < word.length(); i++) {
                    if (Character.isLetterOrDigit(word.charAt(i))) {
                        words.add(word);
                        break;
                    }
                }
            }
            return words;
        }
    }

    private static int intParameter(Uri uri, String name) {
        try {
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whole-word pattern: the word with no letter or digit right before or after it.
     */
    private static Pattern wordPattern(String word, boolean caseSensitive) {
        String regex = "(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])";
        return caseSensitive ? Pattern.compile(regex) : Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> words = CaseMode.parseQueries(uri);
        if (words.isEmpty()) {
            return null;
        }
        String version = uri.getQueryParameter(CaseMode.PARAM_VERSION);
        BookMeta meta = BookMeta.getBible(version == null ? "" : version);
        SQLiteDatabase database = App.getAnalytics().openDatabase(meta);
        boolean caseSensitive = CaseMode.isCaseSensitive(intParameter(uri, CaseMode.PARAM_CASE));
        boolean exact = CaseMode.isExact(intParameter(uri, CaseMode.PARAM_MATCH));
        boolean any = CaseMode.operatorValue(intParameter(uri, CaseMode.PARAM_OPERATOR)) == 1;
        String range = uri.getQueryParameter(CaseMode.PARAM_RANGE);

        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (String word : words) {
            if (where.length() > 0) {
                where.append(any ? " OR " : " AND ");
            }
            if (caseSensitive) {
                where.append("INSTR(verses.w, ?) > 0");
                args.add(word);
            } else {
                where.append("verses.w LIKE ? ESCAPE '\\'");
                args.add("%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            }
        }
        StringBuilder sql = new StringBuilder("SELECT verses._id AS _id, books.n AS n, verses.b AS b, books.t AS t,"
                + " verses.c AS c, verses.v AS v, verses.w AS w FROM verses, books WHERE verses.b = books.b AND (")
                .append(where).append(")");
        if ("OLD".equals(range)) {
            sql.append(" AND verses.b BETWEEN 1 AND 39");
        } else if ("NEW".equals(range)) {
            sql.append(" AND verses.b BETWEEN 40 AND 66");
        } else if (!TextUtils.isEmpty(range) && !"ALL".equals(range)) {
            sql.append(" AND books.n = ?");
            args.add(range);
        }
        sql.append(" ORDER BY verses.b, verses.c, verses.v");
        Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
        if (!exact) {
            return cursor;
        }

        // LIKE and INSTR find the words anywhere; exact mode keeps only whole-word matches.
        List<Pattern> patterns = new ArrayList<>();
        for (String word : words) {
            patterns.add(wordPattern(word, caseSensitive));
        }
        MatrixCursor result = new MatrixCursor(COLUMNS);
        try {
            while (cursor.moveToNext()) {
                String text = cursor.getString(6);
                int found = 0;
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(text).find()) {
                        found++;
                    }
                }
                if (any ? found > 0 : found == patterns.size()) {
                    result.addRow(new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                            cursor.getString(3), cursor.getInt(4), cursor.getInt(5), text});
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return String.format(Locale.ENGLISH, "vnd.android.cursor.dir/vnd.%s.verse", AUTHORITY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
