/*
 * Formats SQL fragments as plain strings (aliases, comparisons, ranges, IN lists, LIKE patterns,
 * joins, GROUP_CONCAT) and wraps running statements on a database. One constructor stores only a
 * SQLiteDatabase and the other only a DatabaseManager, and the two kinds of helper use them
 * differently. execRaw and rawQuery prefer the direct database, then the provider, and do nothing
 * or return null when neither is set. deleteById, insertRow and updateById work only through the
 * provider and otherwise return false or -1. Subclasses combine the formatters into query text and
 * pass it to rawQuery.
 */
package com.talvovo.devotion.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class BaseDao implements BaseColumns {
    protected final DatabaseManager dbProvider;
    protected final SQLiteDatabase database;
    BaseDao(SQLiteDatabase db, String tableName) {
        database = db;
        dbProvider = null;
    }

    BaseDao(DatabaseManager provider, String tableName) {
        database = null;
        dbProvider = provider;
    }

    /**
     * Example: countColumn("person_id", "_count") gives "COUNT(person_id) AS _count".
     */
    static String countColumn(String name, String column) {
        return String.format("COUNT(%s) AS %s", name, column);
    }

    /**
     * The alias comes first and the column second, so aliasColumn("x", "w") gives "w AS x".
     */
    static String aliasColumn(String alias, String column) {
        return String.format("%s AS %s", column, alias);
    }

    /**
     * The alias is put in single quotes, so quotedAlias("0", "r_type") gives "0 AS 'r_type'".
     */
    public static String quotedAlias(String expression, String alias) {
        return String.format("%s AS \'%s\'", expression, alias);
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII. Both ends are inclusive: ("s", 10, 20) gives "s>=10
     * AND s<=20".
     */
    public static String rangeCondition(String column, int start, int end) {
        return String.format(Locale.ENGLISH, "%s>=%d AND %s<=%d",
                column, start, column, end);
    }

    /**
     * Example: ("a", "x", "b", "y") gives "a.x = b.y".
     */
    public static String joinCondition(String table1, String column1, String table2, String column2) {
        return String.format("%s = %s", BaseDao.qualifiedColumn(table1, column1),
                BaseDao.qualifiedColumn(table2, column2));
    }

    /**
     * Each %% becomes a literal %, so the keyword may sit anywhere: ("w", "lo") gives "w LIKE
     * '%lo%'". The keyword is inserted unchanged, so the caller must already have doubled any
     * quote in it.
     */
    public static String likeCondition(String columnName, String keyword) {
        return String.format("%s LIKE '%%%s%%'", columnName, keyword);
    }

    /**
     * Only a leading % is added, so this excludes values that end with the keyword: ("c", ".")
     * gives "c NOT LIKE '%.'".
     */
    public static String notLikeCondition(String columnName, String keyword) {
        return String.format("%s NOT LIKE '%%%s'", columnName, keyword);
    }

    /**
     * Strings are single-quoted and other values are written through toString without quotes. For
     * example, ("s", 42) gives "s=42" and ("n", "abc") gives "n='abc'".
     */
    public static String equalsCondition(String columnName, Object value) {
        if (value instanceof String) return quotedCompare(columnName, "=", value.toString());

        return compareCondition(columnName, "=", value);
    }

    public static String groupConcat(String column, String separator) {
        return String.format("GROUP_CONCAT(%s, '%s')", column, separator);
    }

    public static String greaterThanCondition(String columnName, long compare) {
        return compareCondition(columnName, ">", compare);
    }

    /**
     * Values follow the set's insertion order, and commas go only between values. {3, 5} gives "id
     * IN (3,5)", and an empty set gives "id IN ()".
     */
    public static String inCondition(String columnName, LinkedHashSet<Integer> values) {
        StringBuilder builder = new StringBuilder(columnName);
        builder.append(" IN (");
        boolean first = true;
        for (Integer val : values) {
            if (first) first = false;
            else builder.append(',');
            builder.append(val);
        }
        return builder.append(")").toString();
    }

    /**
     * No spaces are added and the operator is used as given, so ("s", ">", 1) gives "s>1".
     */
    public static String compareCondition(String columnName, String operator, Object value) {
        return String.format("%s%s%s", columnName, operator, value);
    }

    static String quotedCompare(String column, String operator, String value) {
        return String.format("%s%s\'%s\'", column, operator, value);
    }

    public static String qualifiedColumn(String tableName, String column) {
        return String.format("%s.%s", tableName, column);
    }
    /**
     * Succeeds only when exactly one row with that _id was removed. Without a provider it returns
     * false and touches nothing.
     */
    boolean deleteById(String table, long id) {
        if (dbProvider == null) return false;
        int affectedRows = dbProvider.writableDatabase()
                .delete(table, "_id=?", new String[]{String.valueOf(id)});
        return affectedRows == 1;
    }

    /**
     * The direct database wins when both sources are set. With neither set, the statement is
     * silently skipped.
     */
    void execRaw(String query) {
        SQLiteDatabase db = database != null? database :
                dbProvider != null ? dbProvider.writableDatabase() : null;
        if (db != null) db.execSQL(query);
    }

    /**
     * Returns -1 without a provider. SQLiteDatabase.insert also returns -1 when the insert fails,
     * so callers cannot tell these two cases apart.
     */
    protected long insertRow(String table, ContentValues row) {
        if (dbProvider == null) return -1;
        return dbProvider.writableDatabase().insert(table, null, row);
    }

    public void setCaseSensitiveLike(boolean enabled) {
        String toggleCommand = enabled ? "ON" : "OFF";
        String query = String.format("PRAGMA case_sensitive_like=%s", toggleCommand);
        execRaw(query);
    }
    /**
     * With a provider, the query runs on its readable database. The returned cursor belongs to the
     * caller, who must close it.
     */
    public Cursor rawQuery(String query) {
        if (database != null) return database.rawQuery(query, null);
        if(dbProvider != null) return dbProvider.readableDatabase().rawQuery(query, null);

        return null;
    }

    /**
     * The row's own _id value selects the row to update. A row without _id makes getAsInteger
     * return null, and intValue then throws.
     */
    boolean updateById(String table, ContentValues row) {
        if (dbProvider == null) return false;
        int affectedRows = dbProvider.writableDatabase().update(table, row, "_id=?",
                new String[]{String.valueOf(row.getAsInteger(BaseColumns._ID).intValue())});
        return affectedRows == 1;
    }

}
