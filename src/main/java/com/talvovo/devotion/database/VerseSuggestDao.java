/*
 * Builds search-suggestion rows from the verses table. For the typed text it cuts from column w
 * the fragment that starts at the text's first occurrence and runs up to the next space. That
 * fragment is aliased suggest_text_1, the column name Android search suggestions read. Fragments
 * without the text or ending in listed punctuation or a quote are excluded, duplicates are
 * removed, and the row count is limited. Query errors are logged and give a null cursor.
 */
package com.talvovo.devotion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import h.c.c.a.e;
import h.c.c.a.SelectType;

import java.util.Locale;
import timber.log.Timber;

public class VerseSuggestDao extends BaseDao {
    VerseSuggestDao(SQLiteDatabase database) {
        super(database, "verses");
    }
    public Cursor searchSuggestions(String text, int limit) {
        // Single quotes are doubled so the text stays inside its SQL literals
        String escaped = text == null ? null : text.replace("'", "''");
        // Trace: w = "in the beginning God" and text "beg". INSTR gives 8, and the inner SUBSTR
        // gives "beginning God". The space in that is at 10, and SUBSTR(...,0,10) returns its
        // first 9 characters, "beginning". When the match is the last word, no space follows and
        // the fragment is empty.
        String suggestText = aliasColumn("suggest_text_1",
                String.format(Locale.ENGLISH, "SUBSTR(SUBSTR(%s, INSTR(%s, '%s')), 0, INSTR(SUBSTR(%s, INSTR(%s, '%s')), ' '))",
                        "w", "w", escaped,
                        "w", "w", escaped));

        // DISTINCT collapses repeated fragments. The NOT LIKE filters compare the fragment's last
        // character.
        String query = e.b(SelectType.distinct(suggestText))
                .b("verses")
                .c(likeCondition("suggest_text_1", escaped))
                .b(notLikeCondition("suggest_text_1", "."))
                .b(notLikeCondition("suggest_text_1", ","))
                .b(notLikeCondition("suggest_text_1", ";"))
                .b(notLikeCondition("suggest_text_1", ":"))
                .b(notLikeCondition("suggest_text_1", "?"))
                .b(notLikeCondition("suggest_text_1", "!"))
                .b(notLikeCondition("suggest_text_1", ")"))
                .b(notLikeCondition("suggest_text_1", "''"))
                .d(limit)
                .a();

        // Returns null if the query throws. Otherwise the caller owns the cursor and must close
        // it.
        Cursor cursor = null;
        try {
            cursor = rawQuery(query);
        } catch (Exception e) {
            Timber.e(e);
        }

        return cursor;
    }
}
