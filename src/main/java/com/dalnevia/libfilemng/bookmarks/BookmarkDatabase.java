package com.dalnevia.libfilemng.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.CreateOnlyDbHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * SQLite store of the favourites (table "bookmarks", one row per uri). cachedUris remembers the
 * uris already known to be favourites; every write that removes or moves a row clears it.
 */
public final class BookmarkDatabase {

    private static final String DB_NAME = "bookmarks.db";
    private static final String TABLE = "bookmarks";
    private static BookmarkDatabase instance;

    public final SQLiteOpenHelper dbHelper;
    /** Guards cachedUris. */
    public final Object lock = new Object();
    public final Set<String> cachedUris = new HashSet<>();
    /** Count of writes that remove or move a row, guarded by lock. */
    private int removals;
    /** One-value selection array, filled just before each use under BookmarkManager's lock. */
    public final String[] selectionArgs = new String[1];

    private static final String CREATE_SQL = "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT UNIQUE NOT NULL, "
            + "ext TEXT, isDir INTEGER DEFAULT 0, time INTEGER DEFAULT 0, size INTEGER DEFAULT -1, "
            + "isShared INTEGER DEFAULT 0, isSynced INTEGER DEFAULT 0)";

    BookmarkDatabase(Context context) {
        dbHelper = new CreateOnlyDbHelper(context, DB_NAME, CREATE_SQL);
    }

    public static synchronized BookmarkDatabase getInstance() {
        if (instance == null) {
            instance = new BookmarkDatabase(AppContext.get());
        }
        return instance;
    }

    public static boolean toBoolean(int value) {
        return value != 0;
    }

    public static void endTransaction(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Throwable ignored) {
        }
    }

    public Cursor queryAllBookmarks() {
        return dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "time DESC");
    }

    /**
     * Inserts or replaces the row for uri; returns its row id, or -1 on failure.
     */
    public long addBookmarkRow(String name, Uri uri, String ext, boolean isDir, long time, long size, boolean isShared, boolean isSynced) {
        ContentValues row = new ContentValues(8);
        row.put("name", name);
        row.put("uri", uri.toString());
        row.put("ext", ext);
        row.put("isDir", isDir ? 1 : 0);
        row.put("time", time);
        row.put("size", size);
        row.put("isShared", isShared ? 1 : 0);
        row.put("isSynced", isSynced ? 1 : 0);
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        if (id >= 0) {
            synchronized (lock) {
                cachedUris.add(uri.toString());
            }
        }
        return id;
    }

    public boolean hasUri(Uri uri) {
        String key = uri.toString();
        int seen;
        synchronized (lock) {
            if (cachedUris.contains(key)) {
                return true;
            }
            seen = removals;
        }
        Cursor c = dbHelper.getReadableDatabase().query(TABLE, new String[]{"uri"}, "uri = ?", new String[]{key}, null, null, null);
        try {
            if (c.moveToFirst()) {
                synchronized (lock) {
                    if (removals == seen) {
                        cachedUris.add(key);
                    }
                }
                return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    public boolean deleteByUri(String uri) {
        boolean deleted = dbHelper.getWritableDatabase().delete(TABLE, "uri = ?", new String[]{uri}) > 0;
        synchronized (lock) {
            cachedUris.remove(uri);
            removals++;
        }
        return deleted;
    }

    public void removeUri(String uri) {
        deleteByUri(uri);
    }

    /**
     * Points the row of oldUri at newUri with the given name, time and size. db may be null.
     */
    public void replaceRecord(String oldUri, String newUri, String name, long time, long size, SQLiteDatabase db) {
        if (db == null) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues row = new ContentValues(4);
        row.put("uri", newUri);
        row.put("name", name);
        row.put("time", time);
        row.put("size", size);
        db.update(TABLE, row, "uri = ?", new String[]{oldUri});
        synchronized (lock) {
            cachedUris.clear();
            removals++;
        }
    }

    public boolean changeUri(String oldUri, String newUri) {
        ContentValues row = new ContentValues(1);
        row.put("uri", newUri);
        boolean changed = dbHelper.getWritableDatabase().update(TABLE, row, "uri = ?", new String[]{oldUri}) > 0;
        synchronized (lock) {
            cachedUris.clear();
            removals++;
        }
        return changed;
    }

    /**
     * Sets the shared flag; true when the row existed and its flag changed.
     */
    public boolean updateFlags(String uri, boolean isShared) {
        ContentValues row = new ContentValues(1);
        row.put("isShared", isShared ? 1 : 0);
        return dbHelper.getWritableDatabase().update(TABLE, row, "uri = ? AND isShared != ?",
                new String[]{uri, isShared ? "1" : "0"}) > 0;
    }

    /**
     * Takes the favourites of the list (from the cloud or an old version) in as synced rows.
     */
    public void merge(java.util.List<com.dalnevia.office.recentFiles.RecentFileInfoOnCloudGeneric> list) {
        addAll(list, true);
    }

    /**
     * Takes the favourites of the list in as rows still to be synced.
     */
    public static void addUnsynced(java.util.List<com.dalnevia.office.recentFiles.RecentFileInfoOnCloudGeneric> list) {
        getInstance().addAll(list, false);
    }

    private void addAll(java.util.List<com.dalnevia.office.recentFiles.RecentFileInfoOnCloudGeneric> list, boolean isSynced) {
        for (com.dalnevia.office.recentFiles.RecentFileInfoOnCloudGeneric r : list) {
            if (r.isFavourite()) {
                addBookmarkRow(r.getName(), Uri.parse(r.getUri()), r.getExt(), r.isDirectory(), r.getTimestamp(), r.getFilesize(), r.isShared(), isSynced);
            }
        }
    }
}
