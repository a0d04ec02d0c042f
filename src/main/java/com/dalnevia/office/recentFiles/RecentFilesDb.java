package com.dalnevia.office.recentFiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.CreateOnlyDbHelper;

import java.io.File;

/**
 * SQLite store of the recent files (table "recent_files", one row per uri). A row the user removed
 * stays with is_user_deleted = 1 so that sync knows of the removal; recording the file again
 * brings it back. Lists are newest first by access time.
 */
public final class RecentFilesDb {

    public static final String ACTION_RECENTS_UPDATED = "com.fenlerel.recents.updated";

    private static final String DB_NAME = "recent_files.db";
    private static RecentFilesDb instance;

    /**
     * One-value selection array shared by the service handler, which fills it right before each
     * use on its single thread.
     */
    public static final String[] selectionArgs = new String[1];

    /** The saved editor state of a file. */
    public static final String[] detailColumns = {"state"};
    /** Column 1 is the uri. */
    public static final String[] listColumns = {"name", "uri", "ext"};
    public static final String[] countColumns = {"_id"};

    /** name, uri, ext, accessed, size, is_dir, is_shared, is_user_deleted */
    private static final String[] recentColumns = {"name", "uri", "ext", "accessed", "size", "is_dir", "is_shared", "is_user_deleted"};
    /** name, uri, ext, thumb, thumb_width, thumb_height, then the named columns. */
    private static final String[] thumbColumns = {"name", "uri", "ext", "thumb", "thumb_width", "thumb_height", "accessed", "size",
            "is_user_deleted", "is_shared", "thumb_file", "thumb_file_modified_date"};

    public final SQLiteOpenHelper dbHelper;

    // The column order matters: query(true) returns every column and its readers go by
    // position (6 source, 7 accessed, 8 size, 9 is_dir, 13 is_shared).
    private static final String CREATE_SQL = "CREATE TABLE recent_files (name TEXT, uri TEXT UNIQUE NOT NULL, ext TEXT, thumb BLOB, "
            + "thumb_width INTEGER DEFAULT 0, thumb_height INTEGER DEFAULT 0, source TEXT, accessed INTEGER DEFAULT 0, "
            + "size INTEGER DEFAULT -1, is_dir INTEGER DEFAULT 0, is_user_deleted INTEGER DEFAULT 0, thumb_file TEXT, "
            + "thumb_file_modified_date INTEGER DEFAULT 0, is_shared INTEGER DEFAULT 0, state BLOB, "
            + "is_synced INTEGER DEFAULT 0, _id INTEGER PRIMARY KEY AUTOINCREMENT)";

    RecentFilesDb(Context context) {
        dbHelper = new CreateOnlyDbHelper(context, DB_NAME, CREATE_SQL);
    }

    public static synchronized RecentFilesDb getInstance() {
        if (instance == null) {
            instance = new RecentFilesDb(AppContext.get());
        }
        return instance;
    }

    /**
     * Tells the home list (local broadcast) that the recents changed.
     */
    public static void notifyRecentsChanged() {
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(new Intent(ACTION_RECENTS_UPDATED));
    }

    /**
     * Runs the query through and closes it.
     */
    public static void consumeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.getCount();
            cursor.close();
        }
    }

    /**
     * Records a use of the file: a new row, or the existing row updated and no longer marked as
     * removed. An accessed time of 0 means now.
     */
    public static void addRecent(SQLiteDatabase db, String name, String uri, String ext, boolean isDir, long accessed,
                                 long size, boolean isShared, boolean notify, boolean isSynced) {
        ContentValues row = new ContentValues(9);
        row.put("name", name);
        row.put("ext", ext);
        row.put("is_dir", isDir ? 1 : 0);
        row.put("accessed", accessed != 0 ? accessed : System.currentTimeMillis());
        row.put("size", size);
        row.put("is_shared", isShared ? 1 : 0);
        row.put("is_user_deleted", 0);
        row.put("is_synced", isSynced ? 1 : 0);
        if (db.update("recent_files", row, "uri = ?", new String[]{uri}) == 0) {
            row.put("uri", uri);
            db.insert("recent_files", null, row);
        }
        if (notify) {
            notifyRecentsChanged();
        }
    }

    /**
     * Stores the location of the file's thumbnail; a time of -1 takes the file's own.
     */
    public static void addThumb(SQLiteDatabase db, String uri, File file, long modified) {
        ContentValues row = new ContentValues(2);
        row.put("thumb_file", file.getPath());
        row.put("thumb_file_modified_date", modified != -1 ? modified : file.lastModified());
        db.update("recent_files", row, "uri = ?", new String[]{uri});
    }

    /**
     * The recents not removed by the user, newest first. With thumbs the thumbnail columns come
     * at 3..5, else columns 3..6 are accessed, size, is_dir and is_shared.
     */
    public Cursor queryRecents(boolean withThumbs) {
        return dbHelper.getReadableDatabase().query("recent_files", withThumbs ? thumbColumns : recentColumns,
                "is_user_deleted = 0", null, null, null, "accessed DESC");
    }

    /**
     * For the cloud every column (see the table), else as queryRecents(false).
     */
    public Cursor query(boolean forCloud) {
        if (!forCloud) {
            return queryRecents(false);
        }
        return dbHelper.getReadableDatabase().query("recent_files", null, "is_user_deleted = 0", null, null, null, "accessed DESC");
    }

    /**
     * Marks the row as removed by the user, so it leaves the list.
     */
    public void markDeleted(String uri, boolean notify) {
        ContentValues row = new ContentValues(1);
        row.put("is_user_deleted", 1);
        dbHelper.getWritableDatabase().update("recent_files", row, "uri = ?", new String[]{uri});
        if (notify) {
            notifyRecentsChanged();
        }
    }

    /**
     * Deletes the row for good.
     */
    public void removeRecent(String uri, boolean notify) {
        dbHelper.getWritableDatabase().delete("recent_files", "uri = ?", new String[]{uri});
        if (notify) {
            notifyRecentsChanged();
        }
    }

    /**
     * Moves the row of uri to newUri; its name becomes the last segment of newUri and its
     * extension ext unless ext is null. True when a row was renamed.
     */
    public boolean renameRecent(String uri, String newUri, String ext) {
        ContentValues row = new ContentValues(3);
        row.put("uri", newUri);
        String name = Uri.parse(newUri).getLastPathSegment();
        if (name != null) {
            row.put("name", name);
        }
        if (ext != null) {
            row.put("ext", ext);
        }
        boolean renamed = dbHelper.getWritableDatabase().updateWithOnConflict("recent_files", row, "uri = ?", new String[]{uri},
                SQLiteDatabase.CONFLICT_IGNORE) > 0;
        if (renamed) {
            notifyRecentsChanged();
        }
        return renamed;
    }

    public void setShared(String uri, boolean isShared) {
        ContentValues row = new ContentValues(1);
        row.put("is_shared", isShared ? 1 : 0);
        if (dbHelper.getWritableDatabase().update("recent_files", row, "uri = ?", new String[]{uri}) > 0) {
            notifyRecentsChanged();
        }
    }

    /**
     * Takes the recents of the list (from the cloud or an old version) in as synced rows, each
     * with its own time.
     */
    public void merge(java.util.List<RecentFileInfoOnCloudGeneric> list) {
        addAll(list, true);
    }

    /**
     * Takes the recents of the list in as rows still to be synced.
     */
    public void addUnsynced(java.util.List<RecentFileInfoOnCloudGeneric> list) {
        addAll(list, false);
    }

    private void addAll(java.util.List<RecentFileInfoOnCloudGeneric> list, boolean isSynced) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (RecentFileInfoOnCloudGeneric r : list) {
            if (!r.isFavourite()) {
                addRecent(db, r.getName(), r.getUri(), r.getExt(), r.isDirectory(), r.getTimestamp(), r.getFilesize(), r.isShared(), false, isSynced);
            }
        }
    }
}
