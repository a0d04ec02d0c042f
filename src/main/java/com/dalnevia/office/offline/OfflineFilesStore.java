package com.dalnevia.office.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlerel.android.AppContext;

/**
 * SQLite store of the local copies of cloud files kept for offline use (table "offline_files"):
 * which cloud file (uri and editing session) each local copy and its thumbnail belong to.
 */
public final class OfflineFilesStore {

    private static final String DB_NAME = "offline_files.db";
    private static OfflineFilesStore instance;

    public final SQLiteOpenHelper dbHelper;

    static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE offline_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_uri TEXT NOT NULL, "
                    + "session_id TEXT, local_uri TEXT, revision TEXT, thumb_local_uri TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private OfflineFilesStore(Context context) {
        dbHelper = new Helper(context);
    }

    public static synchronized OfflineFilesStore getInstance() {
        if (instance == null)
            instance = new OfflineFilesStore(AppContext.get());
        return instance;
    }

    /**
     * The offline copies of the cloud file (columns local_uri and revision), or null for no uri.
     */
    public android.database.Cursor query(android.net.Uri cloudUri) {
        if (cloudUri == null)
            return null;
        return dbHelper.getReadableDatabase().query("offline_files", new String[] { "local_uri", "revision" },
                "cloud_uri = ?", new String[] { cloudUri.toString() }, null, null, null);
    }

    /**
     * The local copy kept of the cloud file, or null when there is none; with mustExist, only a
     * copy whose file is still present counts.
     */
    public android.net.Uri findFile(android.net.Uri cloudUri, boolean mustExist) {
        android.database.Cursor cursor = query(cloudUri);
        if (cursor == null)
            return null;
        try {
            while (cursor.moveToNext()) {
                if (cursor.isNull(0))
                    continue;
                android.net.Uri local = android.net.Uri.parse(cursor.getString(0));
                if (!mustExist || ("file".equals(local.getScheme()) && new java.io.File(local.getPath()).exists()))
                    return local;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
