/*
 * Keeps a single SQLite table in "recovery.db" that maps each editor temp directory to the
 * document it holds: original and initial URIs, launching activity class, local file path, owning
 * task id and loaded, modified, read-only and shown flags. Every static method shares one lazily
 * opened connection from getDatabase, which drops and recreates the table whenever the stored
 * version differs from the build code. insertTempDir or registerTempDir creates a row,
 * claimTempDir binds it to a task, and the set and update methods change single columns as the
 * editor works. getRecoveryDirs, cleanStaleTempDirs and resetTaskIdsAndCleanup then use the table
 * to offer documents for recovery and to delete directories that no row or task still needs.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.fenlerel.util.StorageUtils;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.TaskUtils;
import com.dalnevia.office.util.ValueFormatter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DocumentRecoveryManager {

    /**
     * Guards the manual null and row-count checks below; while it is true those checks never
     * throw.
     */
    private static final boolean assertionsOff = true;
    /**
     * Callers read these by index: 0 is temp_path, 1 original_path, 2 original_resolved_uri.
     */
    private static final String[] pathAndUriColumns = {"temp_path", "original_path", "original_resolved_uri"};
    /**
     * Read in claimTempDir, where index 1 and 2 hold the URIs written at insert time, which
     * updateOriginalInfo never overwrites.
     */
    private static final String[] taskAndUriColumns = {"task_id", "initial_uri", "initial_resolved_uri"};
    private static final String[] filePathColumns = {"file_path"};
    /**
     * RecoveryData reads a row by position in this array, for example 9 for shown_flag and 2 for
     * activity_class, so reordering it changes what every field receives.
     */
    private static final String[] allColumns = {"temp_path", "original_path", "activity_class", "loaded_flag", "file_path", "file_name", "task_id", "emod_flag", "read_only", "shown_flag", "original_resolved_uri", "initial_uri", "initial_resolved_uri"};
    /**
     * Opened once by getDatabase and then shared by every static method.
     */
    private static SQLiteDatabase database = null;

    private DocumentRecoveryManager() {
    }

    /**
     * Snapshot of one temp_dirs row, built from a cursor that was queried with allColumns and
     * already moved onto a row.
     */
    public static class RecoveryData implements Serializable {
        public final String tempPath;
        public final Component comp;
        public final String docName;
        public final boolean isLoaded;
        public final boolean isReadOnly;
        public final String filePath;
        public final boolean isShown;
        public final boolean everModified;
        /**
         * Stored as a string so the object stays serializable; getOriginalUri rebuilds the Uri on
         * demand.
         */
        private final String originalUriStr;// serializable fields
        private final String launcher;// serializable fields


        private RecoveryData(Cursor cursor) {
            tempPath = cursor.getString(0);
            // Only the value 1 counts as shown, while the other flags treat any non-zero value as
            // true.
            isShown = (cursor.getInt(9) == 1);
            originalUriStr = cursor.getString(1);
            isLoaded = cursor.getInt(3) != 0;
            filePath = cursor.getString(4);
            isReadOnly = cursor.getInt(8) != 0;
            everModified = cursor.getInt(7) != 0;
            launcher = cursor.getString(2);
            // activity_class holds just the class name, so it is joined with the app's own package
            // to look up the component.
            comp = Component.getByLauncher(new ComponentName(AppContext.get(), launcher));
            UiUtils.assertTrue(comp != null);
            String tmpDocName;
            // When the row has an original path, the stored file_name is used as the display name;
            // otherwise the local file path stands in for it.
            if (cursor.getString(1) != null)
                tmpDocName = cursor.getString(5);
            else
                tmpDocName = cursor.getString(4);
            // With no name from either column, the component's untitled string resource is used,
            // and -1 means the component has none.
            if (tmpDocName == null) {
                if (comp.untitledDocName != -1)
                    tmpDocName = AppContext.get().getString(comp.untitledDocName);
                else
                    tmpDocName = "noname" + "00";
            }
            docName = tmpDocName;
        }

        @Override
        public String toString() {
            return docName;
        }


        /**
         * Transient, so after deserialization it is null and getOriginalUri parses originalUriStr
         * again.
         */
        private transient Uri cachedUri;

        public final Uri getOriginalUri() {
            if (cachedUri == null) {
                cachedUri = ValueFormatter.toUri(originalUriStr);
            }
            return cachedUri;
        }


    }

    public static class TempDirInUseException extends RuntimeException {
    }

    /**
     * Opens lazily. When the stored version differs from the build code, for example build 120
     * against stored version 119, the file is deleted and recreated empty with version 120, so
     * every recovery row is dropped after a build change. A new file reports version 0, so it goes
     * down the same path and gets its table.
     */
    private static SQLiteDatabase getDatabase() {
        if (database != null) return database;

        database = AppContext.get().openOrCreateDatabase("recovery.db", 0, null);
        final int appVersion = DialogUtils.getBuildCode();
        final int dbVersion = database.getVersion();
        new StringBuilder().append("openOrCreateDatabase dbVersion-").append(dbVersion).append(" appVersion-").append(appVersion);
        if (appVersion != dbVersion) {
            database.close();
            AppContext.get().deleteDatabase("recovery.db");
            database = AppContext.get().openOrCreateDatabase("recovery.db", 0, null);
            database.setVersion(appVersion);
            // temp_path is the primary key, so at most one row exists per directory; this is why
            // insertTempDir deletes any old row before it inserts.
            database.execSQL("CREATE TABLE temp_dirs (" + "temp_path TEXT PRIMARY KEY," + "original_path TEXT," + "activity_class TEXT," + "loaded_flag INTEGER," + "file_path TEXT," + "file_name TEXT," + "read_only INTEGER," + "emod_flag INTEGER," + "shown_flag INTEGER," + "task_id INTEGER," +
            " original_resolved_uri TEXT," + "initial_uri TEXT," + "initial_resolved_uri TEXT" +
            ")");
        }
        return database;
    }

    /**
     * Makes at most two attempts. When an attempt throws TempDirInUseException, the row is deleted
     * and the loop tries again. If both attempts fail, the method returns with the row deleted.
     */
    public static void registerTempDir(final String tempPath, final Intent launchIntent, final ComponentName compName) {
        for (int times = 2; times > 0; times--) {
            try {
                insertTempDir(tempPath, launchIntent, false, compName, null);
                break;
            } catch (final TempDirInUseException e) {
                deleteTempDir(tempPath);
            }
        }
    }

    /**
     * The URI columns are filled only when the intent carries data; the activity class, loaded
     * flag and task id are always written.
     */
    public static void insertTempDir(final String tempPath, final Intent launchIntent, final boolean readOnly, final ComponentName compName,
                                     final String filePath) {
        UiUtils.assertTrue(tempPath != null);
        final Uri originalUri = launchIntent.getData();
        final ContentValues values = new ContentValues();
        values.put("temp_path", tempPath);
        if (originalUri != null) {
            values.put("original_path", originalUri.toString());
            // initial_uri and initial_resolved_uri are written only here, so claimTempDir can
            // still compare a task's launch intent with them after a save-as has changed the
            // original_* columns.
            values.put("initial_uri", originalUri.toString());

            final Uri resolved = resolveUri(originalUri);
            // Stored as an empty string rather than NULL when resolution yields nothing, so such
            // rows can only match an empty URI string in findByResolvedUri.
            String origResUri = "";
            if (resolved != null) {
                origResUri = resolved.toString();
            }

            values.put("original_resolved_uri", origResUri);
            values.put("initial_resolved_uri", origResUri);
            // These three flags are set only when the intent has a URI; for a URI-less launch they
            // are left NULL in the row.
            values.put("read_only", readOnly ? 1 : 0);
            values.put("emod_flag", 0);
            values.put("shown_flag", 0);
            // A display name is stored for content and boxonecloud URIs, or whenever a local file
            // path is given. A plain file URI without filePath gets none, so RecoveryData falls
            // back to the untitled name.
            if ("content".equals(originalUri.getScheme()) || "boxonecloud".equals(originalUri.getScheme()) || filePath != null) {
                values.put("file_name", FileEntryFactory.getFileName(launchIntent));
            }
        }
        values.put("activity_class", compName.getClassName());
        values.put("loaded_flag", 0);// not loaded yet
        // -1 marks the row as not yet claimed by any task.
        values.put("task_id", -1);// no task id yet
        if (filePath != null) {
            values.put("file_path", filePath);
        }

        final SQLiteDatabase database = getDatabase();
        // The delete and the insert run in one transaction, so the old row is replaced as a single
        // unit.
        database.beginTransaction();
        try {
            final String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
            try {
                database.delete("temp_dirs", where, null);
            } catch (SQLiteException e) {
                // ignored, the insert below still runs
            }
            database.insert("temp_dirs", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns -1 when the path has no single row. It returns the stored task id when that task is
     * still alive and matches the document, and otherwise it writes the caller's task id and
     * returns that.
     */
    public static int claimTempDir(final Activity activity, final String tempPath) {
        if (!assertionsOff && tempPath == null) {
            throw new AssertionError();
        }
        final ContentValues values = new ContentValues();
        values.put("task_id", activity.getTaskId());
        final SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        Cursor cursor = null;
        try {
            // The query, the liveness check and the update share one transaction, so the read and
            // the claim form a single unit on this connection.
            cursor = database.query("temp_dirs", taskAndUriColumns, "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath), null, null, null, null);
            final int rowsCount = cursor.getCount();
            if (rowsCount != 1) {
                return -1;
            }
            cursor.moveToFirst();

            final int taskId = cursor.getInt(0);

            boolean taskIdDead = false;
            final ActivityManager.RecentTaskInfo taskInfo = TaskUtils.getRecentTaskInfo(taskId);
            // A task missing from the recent list, or one without a base intent, counts as dead,
            // so its directory may be taken over.
            if ((taskInfo == null) || (taskInfo.baseIntent == null)) {
                taskIdDead = true;
            } else {
                // verify that the activity with this taskId corresponds to the
                // tempPath
                boolean isTaskValid = true;
                final String initialUri = cursor.getString(1);
                final String initialResolvedUri = cursor.getString(2);
                final Uri taskUri = taskInfo.baseIntent.getData();
                final String action = taskInfo.baseIntent.getAction();
                // A task launched with the NEW_DOCUMENT action skips the URI check and stays valid
                // as long as it is alive.
                if ((action == null) || !action.endsWith("com.dalnevia.office.OfficeIntent.NEW_DOCUMENT")) {
                    if (taskUri != null) {
                        final Uri initUri = (!TextUtils.isEmpty(initialUri)) ? Uri.parse(initialUri) : null;
                        final Uri initResUri = (!TextUtils.isEmpty(initialResolvedUri)) ? Uri.parse(initialResolvedUri) : null;
                        // Because && binds tighter than ||, the scheme test runs only when the
                        // task URI differs from initial_uri. A file task URI must then equal the
                        // stored initial resolved URI, a content task URI must resolve to it, and
                        // any other scheme fails. For example, a task opened with the same content
                        // URI as initial_uri is valid at once.
                        if ((initUri == null)
                                || (taskUri == null)
                                || !(StorageUtils.isSameUri(taskUri, initUri))
                                && ("file".equals(taskUri.getScheme()) ? ((initResUri == null) || !StorageUtils.isSameUri(taskUri, initResUri))
                                : (!"content".equals(taskUri.getScheme()) || !StorageUtils.isSameUri(resolveUri(taskUri), initResUri)))) {
                            isTaskValid = false;
                        }
                    } else {
                        isTaskValid = false;
                    }
                }
                if (!isTaskValid) {
                    taskIdDead = true;
                }
            }


            // The transaction is left unmarked here, so endTransaction in the finally block
            // commits nothing, and no update was made anyway.
            if (!taskIdDead) {
                return taskId; // someone already claimed it
            }

            // otherwise the task ID is dead, claim the temp dir
            database.update("temp_dirs", values, "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath), null);
            database.setTransactionSuccessful();
            return activity.getTaskId();
        } finally {
            StreamUtils2.closeQuietly(cursor);
            database.endTransaction();
        }
    }

    public static void markLoaded(final String tempPath) {
        final ContentValues values = new ContentValues();
        values.put("loaded_flag", 1);
        updateValues(tempPath, values);
    }

    /**
     * Used after the document gets a new location. Only the original_* columns, file_name and
     * file_path change, so claimTempDir keeps matching against the launch URIs. A null docUri
     * clears original_path and file_name, and filePath must not be null because getPath is called
     * on it. The read-only, modified and shown flags are reset to 0.
     */
    public static void updateOriginalInfo(final String tempPath, final Uri docUri, final File filePath) {
        Uri resolvedUri = null;
        String originalPath = null;
        String docName = null;
        if (docUri != null) {
            // original_resolved_uri
            resolvedUri = resolveUri(docUri);
            originalPath = docUri.toString();
            docName = FileEntryFactory.getFileName(docUri);
        }

        final ContentValues values = new ContentValues();

        // don't set initial values
        values.put("original_resolved_uri", (resolvedUri != null) ? resolvedUri.toString() : "");
        values.put("original_path", originalPath);
        values.put("file_name", docName);
        values.put("file_path", filePath.getPath());

        values.put("read_only", 0);
        values.put("emod_flag", 0);
        values.put("shown_flag", 0);
        updateValues(tempPath, values);
    }

    /**
     * A null path is ignored instead of reaching updateValues.
     */
    public static void setShown(final String tempPath, final boolean shown) {
        if (tempPath == null) return;
        final ContentValues values = new ContentValues();
        values.put("shown_flag", shown ? 1 : 0);
        updateValues(tempPath, values);
    }

    public static void setEverModified(final String tempPath, final boolean everModified) {
        if (tempPath == null) return;
        final ContentValues values = new ContentValues();
        values.put("emod_flag", everModified ? 1 : 0);
        updateValues(tempPath, values);
    }

    /**
     * A null path returns after the debug branch and writes nothing.
     */
    public static void setTaskId(final String tempPath, final int id) {
        if (EditorLauncher.DEBUG) {
            new StringBuilder().append("temp dir data setTaskId ").append(id).append(" dir ").append(tempPath);
        }
        if (tempPath == null) return;
        final ContentValues values = new ContentValues();
        values.put("task_id", id);
        updateValues(tempPath, values);
    }

    /**
     * Changes every row that carries taskId. Unlike updateOriginalInfo, it leaves file_path and
     * the flags untouched.
     */
    public static void updateOriginalByTaskId(final int taskId, final Uri docUri) {
        Uri resolvedUri = null;
        String originalPath = null;
        String docName = null;
        if (docUri != null) {
            // original_resolved_uri
            resolvedUri = resolveUri(docUri);
            originalPath = docUri.toString();
            docName = FileEntryFactory.getFileName(docUri);
        }

        final SQLiteDatabase database = getDatabase();

        final String origResUri = (resolvedUri != null) ? resolvedUri.toString() : "";
        final ContentValues values = new ContentValues();
        values.put("original_resolved_uri", origResUri);
        values.put("original_path", originalPath);
        values.put("file_name", docName);

        database.update("temp_dirs", values, "task_id = " + taskId, null);
    }

    /**
     * Shared by the single-column setters; if no row has this path, the update matches nothing and
     * nothing signals it.
     */
    private static void updateValues(final String tempPath, final ContentValues values) {
        if (!assertionsOff && tempPath == null) {
            throw new AssertionError();
        }
        final SQLiteDatabase database = getDatabase();
        final String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
        database.update("temp_dirs", values, where, null);
    }

    /**
     * Removes only the table row, while deleteTempDirFiles also releases and deletes the files.
     * SQLite errors are swallowed.
     */
    public static void deleteTempDir(final String tempPath) {
        if (!assertionsOff && tempPath == null) {
            throw new AssertionError();
        }
        try {
            final SQLiteDatabase database = getDatabase();
            final String where = "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath);
            database.delete("temp_dirs", where, null);
        } catch (SQLiteException e) {
            // do nothing
        }
    }

    /**
     * Walks from the cursor's current position to the end, then puts the cursor back.
     * getRecoveryDirs calls it before reading any rows, so its own loop still starts from the
     * first row.
     */
    private static void logCursor(final String title, final Cursor cursor) {
        final int pos = cursor.getPosition();
        try {
            while (cursor.moveToNext()) {
                String log = title + "\n";
                log += "TEMP_PATH      " + cursor.getString(0) + "\n";
                log += "ORIGINAL_URI   " + cursor.getString(1) + "\n";
                log += "ACTIVITY_CLASS " + cursor.getString(2) + "\n";
                log += "LOADED_FLAG    " + cursor.getString(3) + "\n";
                log += "TASK_ID        " + cursor.getString(6) + "\n";
                log += "FILE_PATH      " + cursor.getString(4) + "\n";
                log += "X_FILE_NAME    " + cursor.getString(5) + "\n";
                log += "READ_ONLY      " + cursor.getString(8) + "\n";
                new StringBuilder().append(log).append("EMOD_FLAG      ").append(cursor.getString(7)).append("\n\n");
            }
        } finally {
            cursor.moveToPosition(pos);
        }
    }

    /**
     * Lists rows whose task id is not one of the other recent tasks. That covers the caller's own
     * task, unclaimed rows (-1) and tasks no longer among the recents. For example, with recents
     * 5, 7 and 9 and the caller in task 7, the selection is "task_id NOT IN (5,9)".
     */
    public static List<RecoveryData> getRecoveryDirs(final Activity activity, final boolean onlyEverModified) {
        Cursor cursor = null;
        try {
            try {
                final SQLiteDatabase database = getDatabase();
                String selection = "task_id NOT IN " + otherTasksClause(activity);
                if (onlyEverModified) {
                    // Adds a filter so that only rows flagged as modified at some point are kept.
                    selection += " AND emod_flag == 1";
                }
                cursor = database.query("temp_dirs", allColumns, selection, null, null, null, null);
                // An empty result returns the shared immutable empty list, so callers must not add
                // to it.
                if (cursor.getCount() <= 0) return Collections.emptyList();

                if (EditorLauncher.DEBUG) {
                    logCursor("getRecoveryDirs", cursor);
                }
                final List<RecoveryData> list = new ArrayList<DocumentRecoveryManager.RecoveryData>(cursor.getCount());


                while (cursor.moveToNext()) {
                    final RecoveryData data = new RecoveryData(cursor);
                    list.add(data);
                }
                return list;
            } catch (SQLiteException e) {
                new StringBuilder().append("getRecoveryDirs: ").append(e);
                return Collections.emptyList();
            }
        } finally {
            StreamUtils2.closeQuietly(cursor);
        }

    }

    /**
     * Builds a comma-separated, parenthesised list of recent task ids minus the caller's. When the
     * caller is the only recent task, this yields "()", and SQLite accepts an empty list, so every
     * row matches.
     */
    private static String otherTasksClause(final Activity activity) {
        String text = "";
        final int taskId = activity.getTaskId();
        for (final ActivityManager.RecentTaskInfo info : AppInstallInfo.getRecentTasks()) {
            if (info.id == taskId) continue;
            if (!text.isEmpty()) {
                text += ",";
            }
            text = text + info.id;
        }
        return "(" + text + ")";
    }

    public static String findTempPath(final Uri docUri) {
        return findByOriginalPath(docUri);
    }

    /**
     * Scans every row for a matching original path, so it is a costly check.
     */
    private static String findByOriginalPath(final Uri docUri) {
        UiUtils.assertTrue(docUri != null);
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = getDatabase();
            // Loads every row and compares original_path (index 1) in Java, so its cost grows with
            // the table size.
            cursor = database.query("temp_dirs", pathAndUriColumns, null, null, null, null, null);
            final int rowsCount = cursor.getCount();
            for (int i = 0; i < rowsCount; i++) {
                cursor.moveToPosition(i);
                // Compared with isSameUri rather than in SQL, so URIs that differ only in form can
                // still match. The first matching row wins.
                final Uri candidateUri = ValueFormatter.toUri(cursor.getString(1));
                if (StorageUtils.isSameUri(docUri, candidateUri)) {
                    return cursor.getString(0);
                }
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            StreamUtils2.closeQuietly(cursor);
        }
    }

    /**
     * docUri is compared exactly as given and is not resolved here, so callers pass a URI that is
     * already in resolved form.
     */
    public static String findByResolvedUri(final Uri docUri) {
        UiUtils.assertTrue(docUri != null);
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = getDatabase();


            // The SQL narrows the rows by exact text match, and isSameUri then confirms each
            // candidate.
            final String where = "original_resolved_uri = " + DatabaseUtils.sqlEscapeString(docUri.toString());
            cursor = database.query("temp_dirs", pathAndUriColumns, where, null, null, null, null);
            final int rowsCount = cursor.getCount();
            for (int i = 0; i < rowsCount; i++) {
                cursor.moveToPosition(i);
                // Index 2 is original_resolved_uri in pathAndUriColumns.
                final Uri candidateUri = ValueFormatter.toUri(cursor.getString(2));
                if (StorageUtils.isSameUri(docUri, candidateUri)) {
                    return cursor.getString(0);
                }
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            StreamUtils2.closeQuietly(cursor);
        }
    }

    /**
     * Returns null when there is no row for the path, and also when the query or the row
     * construction throws SQLiteException or NullPointerException.
     */
    public static RecoveryData getRecoveryData(final String tempPath) {
        if (!assertionsOff && tempPath == null) {
            throw new AssertionError();
        }
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = getDatabase();
            cursor = database.query("temp_dirs", allColumns, "temp_path = " + DatabaseUtils.sqlEscapeString(tempPath), null, null, null, null);
            // Because temp_path is the primary key, the count here is 0 or 1.
            if (cursor.getCount() > 0) {
                if (!assertionsOff && cursor.getCount() != 1) {
                    throw new AssertionError();
                }
                cursor.moveToFirst();
                return new RecoveryData(cursor);
            } else return null;
        } catch (SQLiteException onDestroyEx) {
            return null;
        } catch (NullPointerException onDestroyEx) {
            return null;
        } finally {
            StreamUtils2.closeQuietly(cursor);
        }
    }

    /**
     * These three methods let a caller group several calls in one transaction on the shared
     * connection. Every begin must be paired with endTransaction2, and markTransactionSuccessful
     * must run before the end for the changes to commit.
     */
    public static void beginTransaction2() {
        getDatabase().beginTransaction();
    }

    public static void endTransaction2() {
        getDatabase().endTransaction();
    }

    public static void markTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Sets every task id to -1 so that all rows count as unclaimed. It then deletes each entry in
     * the three temp roots that has no row, and ignores any error in either step.
     */
    static void resetTaskIdsAndCleanup() {
        final ContentValues values = new ContentValues();
        values.put("task_id", -1);

        try {
            getDatabase().update("temp_dirs", values, null, null);
        } catch (SQLiteException e) {
            // do nothing
        }

        // cleanup unused files
        try {
            deleteOrphanFiles(TempFiles.primaryDir());
            deleteOrphanFiles(TempFiles.secondaryDir());
            deleteOrphanFiles(TempFiles.tertiaryDir());
        } catch (final Throwable t) {
            // ignore
        }
    }

    /**
     * Keeps an entry only if its exact path string is a temp_path in the table. getRecoveryData
     * also returns null when the lookup fails, so a failed lookup leads to deletion as well.
     */
    private static void deleteOrphanFiles(final File parentSubDir) {
        if (parentSubDir == null) return;
        final File[] dirFiles = parentSubDir.listFiles();
        if (dirFiles == null) return;
        for (final File f : dirFiles) {
            final String path = f.getPath();
            if (getRecoveryData(path) == null) {
                TempFiles.forPath(path).delete();
            }
        }
    }

    /**
     * Returns the file paths of rows that have one. Unlike the finders, this method does not catch
     * SQLiteException.
     */
    public static Collection<File> getFilePaths() {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("temp_dirs", filePathColumns, "file_path NOT NULL", null, null, null, null);
            final List<File> list = new ArrayList<File>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(new File(cursor.getString(0)));
            }
            return list;
        } finally {
            StreamUtils2.closeQuietly(cursor);
        }
    }

    /**
     * Deletes temp dirs of other tasks that were never modified, and modified
     * ones whose file is missing or newer than the temp dir and its contents.
     */
    public static void cleanStaleTempDirs(final Activity activity) {
        try {
            final List<RecoveryData> list = getRecoveryDirs(activity, false);
            // getRecoveryDirs returns a list and never null, so this is only a guard.
            if (list == null) return;
            // A directory never modified is deleted at once. A modified one without a file path is
            // kept. A modified one whose file exists is kept when the directory or one of its
            // direct children is at least as new as the file. For example, with the file at 1000,
            // a directory at 900 with a child at 1100 is kept, and the same directory with every
            // child older than 1000 is deleted.
            for (int i = list.size() - 1; i >= 0; --i) {
                final RecoveryData data = list.get(i);
                if ((data == null) || (data.tempPath == null))
                    continue;

                if (!data.everModified) {
                    deleteTempDirFiles(data.tempPath);
                    continue;
                }

                if (data.filePath == null) continue;

                final File file = new File(data.filePath);
                final File tempFile = new File(data.tempPath);
                boolean shouldDelete;
                if (file.exists()) {
                    shouldDelete = true;
                    final long lastModified = file.lastModified();
                    if (tempFile.lastModified() >= lastModified) {
                        shouldDelete = false;
                    } else if (tempFile.isDirectory()) {
                        // Looks only one level deep; files in nested subdirectories are not
                        // compared.
                        for (final File f : tempFile.listFiles()) {
                            if (f.lastModified() >= lastModified) {
                                shouldDelete = false;
                                break;
                            }
                        }
                    }
                } else {
                    shouldDelete = true;
                }
                if (shouldDelete) {
                    deleteTempDirFiles(data.tempPath);
                }
            }
        } catch (final Throwable t) {
            // ignore
        }
    }

    /**
     * Releases the path's temp-file handles, removes the table row, and then deletes the files on
     * disk, in that order.
     */
    private static void deleteTempDirFiles(final String tempPath) {
        if (tempPath == null) return;
        if (EditorLauncher.DEBUG) {
        }

        final TempFileFactory tempFiles = TempFiles.forPath(tempPath);
        tempFiles.release();
        deleteTempDir(tempPath);
        tempFiles.delete();
    }

    /**
     * Content URIs go through FileEntryFactory and may come back null, while other schemes pass
     * through unchanged. A result with the ftp scheme is then converted after its converter is
     * initialised. uri itself must not be null.
     */
    public static Uri resolveUri(final Uri uri) {
        Uri resolved = uri;

        if ("content".equals(uri.getScheme())) {
            resolved = FileEntryFactory.resolveUri(uri, true);
        }

        if ((resolved != null) && "ftp".equals(resolved.getScheme())) {
            com.dalnevia.libfilemng.ftp.FtpUriConverter.init();
            resolved = com.dalnevia.libfilemng.ftp.FtpUriConverter.convert(resolved);
        }

        return resolved;
    }

    /**
     * Uses the full-table scan of findByOriginalPath, so it costs as much as findTempPath.
     */
    public static boolean hasTempPathFor(final Uri uri) {
        return findByOriginalPath(uri) != null;
    }


}
