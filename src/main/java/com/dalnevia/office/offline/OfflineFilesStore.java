package com.dalnevia.office.offline;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.CreateOnlyDbHelper;

/**
 * SQLite store of the local copies of cloud files kept for offline use (table "offline_files"):
 * which cloud file (uri and editing session) each local copy and its thumbnail belong to.
 */
public final class OfflineFilesStore {

    private static final String DB_NAME = "offline_files.db";
    private static OfflineFilesStore instance;

    public final SQLiteOpenHelper dbHelper;

    private static final String CREATE_SQL = "CREATE TABLE offline_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_uri TEXT NOT NULL, "
            + "session_id TEXT, local_uri TEXT, revision TEXT, thumb_local_uri TEXT)";

    private OfflineFilesStore(Context context) {
        dbHelper = new CreateOnlyDbHelper(context, DB_NAME, CREATE_SQL);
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
