package com.dalnevia.libfilemng.trash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlerel.android.AppContext;

/**
 * The trash database: the trash folders (trash_folders: _id, path) and the files in them
 * (trash_entries: _id, original_name, original_location, trash_folder_id, name_in_trash).
 */
public class TrashDao {

    public final SQLiteOpenHelper helper = new SQLiteOpenHelper(AppContext.get(), "trash.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE trash_folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE NOT NULL)");
            db.execSQL("CREATE TABLE trash_entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_name TEXT, "
                    + "original_location TEXT, trash_folder_id INTEGER, name_in_trash TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    };

    public long insert(ContentValues values, String table) {
        return helper.getWritableDatabase().insertOrThrow(table, null, values);
    }

    /**
     * The path of the trash folder with the id; null when there is none.
     */
    public String getFolderPath(Long folderId) {
        Cursor cursor = helper.getReadableDatabase().query("trash_folders", new String[] { "path" },
                "_id = ?", new String[] { String.valueOf(folderId) }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The id of the trash folder at the path, added when it is new.
     */
    public long getFolderId(String path) {
        Cursor cursor = helper.getReadableDatabase().query("trash_folders", new String[] { "_id" },
                "path = ?", new String[] { path }, null, null, null);
        try {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues(1);
        values.put("path", path);
        return insert(values, "trash_folders");
    }

    public void deleteEntry(long entryId) {
        helper.getWritableDatabase().delete("trash_entries", "_id = ?", new String[] { String.valueOf(entryId) });
    }
}
