/*
 * Creates and upgrades the app's own app.db at schema version 2: a new database gets the font,
 * book-meta and bookmark tables, and a database at version 1 gets subset columns added to the
 * book-meta and font tables.
 */
package com.talvovo.devotion.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvovo.devotion.App;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    
    public AppDatabaseHelper() {
        super(App.getInstance(), "app.db", null, 2);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        FontDao.createTable(db);
        BookMetaTable.createTable(db);
        BookmarkDao.createTable(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            BookMetaTable.addSubsetColumn(db);
            FontDao.addSubsetColumn(db);
        }
    }
}
