package com.fenlerel.pdf.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the profile database, making its tables on first use (version 1, no upgrades yet).
 */
public final class DbHelper extends SQLiteOpenHelper {

    private final DbConfig config;

    public DbHelper(Context context, DbConfig config) {
        super(context, config.name, null, 1);
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : config.createStatements)
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
