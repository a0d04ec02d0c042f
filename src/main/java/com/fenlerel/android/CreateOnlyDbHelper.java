package com.fenlerel.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLite database at version 1, made by one CREATE statement; there are no upgrades yet.
 */
public class CreateOnlyDbHelper extends SQLiteOpenHelper {
    private final String createSql;

    public CreateOnlyDbHelper(Context context, String name, String createSql) {
        super(context, name, null, 1);
        this.createSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
