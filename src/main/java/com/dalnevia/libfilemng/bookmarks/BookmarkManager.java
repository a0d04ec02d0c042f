/*
 * Keeps the user's bookmarks in the SQLite table bookmarks, reached through BookmarkDatabase, and
 * mirrors them as a JSON list in the app preferences. Changes go to the database first.
 * saveBookmarks then rereads the table through loadBookmarks(true) and overwrites the preferences
 * copy, and restoreBookmarks feeds that copy back into the database. After several kinds of change
 * a local broadcast tells listeners that the bookmarks changed. Most methods are static
 * synchronized on the class, and several of them write the database's shared selectionArgs array;
 * the lock object separately guards the preferences copy.
 */
package com.dalnevia.libfilemng.bookmarks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.errors.reporting.CrashReporter;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.fenlerel.android.AppContext;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.settings.SettingsStore;
import com.fenlerel.io.ListSerializer;
import com.fenlerel.threads.BackgroundTask;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.Message;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class BookmarkManager {
    /**
     * Guards the preferences copy: saveBookmarks writes it and restoreBookmarks reads it under
     * this monitor. restoreBookmarks is not synchronized on the class, so this is the only lock
     * the two share.
     */
    private static final Object lock = new Object();

    /**
     * Reads every row of the bookmarks table into BookmarkInfo objects in cursor order. With
     * checkAccess set, rows whose scheme FileEntryFactory does not support are dropped;
     * saveBookmarks stores this filtered form.
     */
    public static synchronized List<BookmarkInfo> loadBookmarks(boolean checkAccess) {
        List<BookmarkInfo> list = new ArrayList<>();

        Cursor query = null;
        try {
            query = BookmarkDatabase.getInstance().queryAllBookmarks();
            while (query.moveToNext()) {
                String bookmarkName = query.getString(query.getColumnIndexOrThrow("name"));
                String bookmarkPath = query.getString(query.getColumnIndexOrThrow("uri"));
                String bookmarkExt = query.getString(query.getColumnIndexOrThrow("ext"));
                boolean dir = BookmarkDatabase.toBoolean(query.getInt(query.getColumnIndexOrThrow("isDir")));

                long time = query.getLong(query.getColumnIndexOrThrow("time"));
                long size = query.getLong(query.getColumnIndexOrThrow("size"));
                // Any positive isShared value counts as shared, while the isDir column goes
                // through BookmarkDatabase.toBoolean instead.
                boolean isShared = query.getInt(query.getColumnIndexOrThrow("isShared")) > 0;
                BookmarkInfo bookmarkInfo = new BookmarkInfo(bookmarkName, bookmarkPath, bookmarkExt, dir, time, size, isShared);

                if (checkAccess) {
                    Uri uri = bookmarkInfo.getUri();
                    String scheme = uri.getScheme();
                    // A content URI is first converted and judged by the scheme it converts to. If
                    // convertUri returns null, the original content scheme is the one tested.
                    if ("content".equals(scheme)) {
                        uri = FileEntryFactory.convertUri(uri, true);
                        if (uri != null) {
                            scheme = uri.getScheme();
                        }
                    }
                    if (!FileEntryFactory.isSupportedScheme(scheme)) {
                        continue;
                    }
                }

                list.add(bookmarkInfo);
            }
        }
        catch (Exception e) {
            CrashReporter.report(e);
        } finally {
            StreamUtils2.closeQuietly(query);
        }
        return list;
    }

    /**
     * Tells if the bookmark refers to an encrypted folder or an encrypted file.
     */
    public static boolean isValidBookmark(BookmarkInfo bookmarkInfo) {
        // If no entry can be built for the URI, the bookmark is invalid. A directory is valid only
        // when its display name, or the stored name when that is null, starts with the fixed
        // secured-folder prefix. A file is valid only when its entry is encrypted.
        IListEntry entry = FileEntryFactory.createEntry(bookmarkInfo.getUri(), null);
        if (entry == null) {
            return false;
        }

        if (bookmarkInfo.isDirectory) {
            String name = entry.getDisplayName();
            if (name == null) {
                name = bookmarkInfo.name;
            }
            if (name == null || !name.startsWith("_FileCommanderFolder_")) {
                return false;
            }
        }
        else if (!entry.isEncrypted())
        {
            return false;
        }

        return true;
    }

    /**
     * Tells if the bookmark can be opened. An encrypted file is accepted only if it is secured.
     */
    public static boolean canOpenBookmark(BookmarkInfo bookmarkInfo) {
        IListEntry entry = FileEntryFactory.createEntry(bookmarkInfo.getUri(), null);
        if (entry == null) {
            return false;
        }

        // Cases: a plain file gives true, a directory gives true, and an encrypted file gives true
        // only if the entry is secured.
        if (!bookmarkInfo.isDirectory && !entry.isEncrypted()) {
            return true;
        }

        return bookmarkInfo.isDirectory || entry.isSecured();
    }

    /**
     * Removes only bookmarks that denote direct children of dirUri.
     */
    public static synchronized void removeChildBookmarks(final Uri dirUri) {
        BookmarkDatabase database = BookmarkDatabase.getInstance();

        // first invalidate cache
        synchronized (database.lock) {
            database.cachedUris.clear();
        }

        String dirPath = dirUri.toString();
        final SQLiteDatabase sqLiteDatabase = database.dbHelper.getReadableDatabase();
        // also append file separator to support root dir
        if (dirPath.charAt(dirPath.length() - 1) != '/') {
            dirPath += File.separator;
        }
        // selectionArgs is a one-element array owned by the database instance, and it is
        // overwritten here right before the query that reads it.
        database.selectionArgs[0] =  dirPath + "%";
        Cursor cursor = sqLiteDatabase.query("bookmarks", new String[] { "uri" }, "uri LIKE ?", database.selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            String curPath = cursor.getString(cursor.getColumnIndexOrThrow("uri"));

            int index = curPath.indexOf('/', dirPath.lastIndexOf('/') + 1);
            if (index == -1 && curPath.startsWith(dirPath)) {
                // it is a direct child, remove it
                database.removeUri(curPath);
            }
        }
        cursor.close();
    }

    public static void addBookmark(final Activity activity, final IListEntry file, Uri uri /*nullable*/, final BookmarkAddedListener listener) {
        // The work runs on a background task, and the listener call and toast are posted to the
        // activity's UI thread. A null uri falls back to the entry's own URI.
        BackgroundTask task = new BackgroundTask(() -> {
            final Uri finalUri = uri == null ? file.getUri() : uri;
            try {
                insertBookmark(file.getName(), finalUri, file.getExtension(), file.isDirectory(), file.getTimestamp(), file.getSize(), file.isShared());
                final int msgId = file.isDirectory() ? R.string.msg_favorite_added_folder : R.string.msg_favorite_added_file;
                activity.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onBookmarkAdded();
                    }
                    Toast.makeText(activity, msgId, Toast.LENGTH_LONG).show();
                });
            }
            catch (Throwable e) {
                ErrorReporter.report(activity, e, null);
            }
        });
        task.start();
    }

    /**
     * A negative result from addBookmarkRow counts as failure and becomes a Message carrying the
     * folder or file error text. On success the preferences copy is rewritten first and the change
     * is broadcast after it.
     */
    private synchronized static void insertBookmark(String uriPath, Uri uri, String name, boolean isDir, long time, long size, boolean isShared) throws Message {
        long returnValue = BookmarkDatabase.getInstance().addBookmarkRow(uriPath, uri, name, isDir, time, size, isShared, false);
        if (returnValue < 0) {
            final int errorStr = isDir ? R.string.failed_to_add_favorite_folder : R.string.failed_to_add_favorite_file;

            throw new Message(AppContext.get().getString(errorStr), false);
        }
        saveBookmarks();
        notifyBookmarksChanged();
    }

    public static synchronized void insertRecord(String uri, String filePath, String fileName, long time, long size) {
        BookmarkDatabase.getInstance().replaceRecord(uri, filePath, fileName, time, size, null);
    }

    /**
     * moves all bookmarks which begin with pathFrom to pathTo
     */
    public static synchronized void moveBookmarks(String pathFrom, String pathTo) {
        BookmarkDatabase database = BookmarkDatabase.getInstance();

        // A writable handle is taken so that the same handle can be passed into replaceRecord for
        // each matching row.
        final SQLiteDatabase sqLiteDatabase = database.dbHelper.getWritableDatabase();

        database.selectionArgs[0] =  pathFrom + "%";
        Cursor cursor = sqLiteDatabase.query("bookmarks", new String[] { "uri", "name" }, "uri LIKE ?", database.selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            // Only the row for pathFrom itself and rows below it are rewritten. The leading
            // pathFrom is substituted once. Each rewritten row gets the current time and size 0.
            if (path.equals(pathFrom) || path.startsWith(pathFrom.endsWith("/") ? pathFrom : pathFrom + "/")) {
                // With pathFrom /a/b and pathTo /x, the row /a/b becomes /x and /a/b/c becomes
                // /x/c. The row /a/bc is matched by LIKE but skipped by the prefix test.
                database.replaceRecord(path, pathTo + path.substring(pathFrom.length()), name, System.currentTimeMillis(), 0, sqLiteDatabase);
            }
        }
        cursor.close();
    }

    public static synchronized void renameBookmark(String filePath, String fileNewName) {
        BookmarkDatabase database = BookmarkDatabase.getInstance();
        final SQLiteDatabase sqLiteDatabase = database.dbHelper.getWritableDatabase();

        // The update runs in a transaction that is marked successful only after update returns.
        // Ending it sits in finally, so that step runs even when update throws. Rows are matched
        // by exact uri, and if no row matches nothing changes.
        sqLiteDatabase.beginTransaction();
        try {
            ContentValues row = new ContentValues(1);
            row.put("name", fileNewName);

            database.selectionArgs[0] = filePath;
            sqLiteDatabase.update("bookmarks", row, "uri = ?", database.selectionArgs);
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            BookmarkDatabase.endTransaction(sqLiteDatabase);
        }
    }

    public static synchronized boolean changeBookmarkUri(Uri oldBookmarkUri, Uri newBookmarkUri) {
        BookmarkDatabase database = BookmarkDatabase.getInstance();
        boolean success = database.changeUri(oldBookmarkUri.toString(), newBookmarkUri.toString());
        // The preferences copy and the broadcast are refreshed only when the database change
        // succeeded and at least one of the two schemes is supported, which matches the scheme
        // filter that saveBookmarks applies through loadBookmarks.
        if (success && (FileEntryFactory.isSupportedScheme(oldBookmarkUri.getScheme()) ||
                        FileEntryFactory.isSupportedScheme(newBookmarkUri.getScheme()))) {
            saveBookmarks();
            notifyBookmarksChanged();
        }
        return success;
    }

    public static boolean isBookmarked(Uri uri) {
        // This method is not synchronized on the class and relies on the database's own hasUri.
        return BookmarkDatabase.getInstance().hasUri(uri);
    }

    public interface BookmarkAddedListener {
        void onBookmarkAdded();
    }

    public interface BookmarkRemovedListener {
        void onBookmarksRemoved();
    }

    /** Hears that the bookmarks changed; a removal through removeBookmark is such a change. */
    public interface Listener extends BookmarkRemovedListener {
        void onBookmarksChanged();

        /**
         * Removal is routed to onBookmarksChanged, so an implementer handles both events through
         * one method.
         */
        @Override
        default void onBookmarksRemoved() {
            onBookmarksChanged();
        }
    }

    /**
     * Removes the specified bookmarks.
     */
    public static void removeBookmark(Activity activity, BookmarkRemovedListener listener, IListEntry... file) {
        // Each entry is deleted with saving turned off, and the list is saved once after the loop
        // instead of being rewritten for every entry. The listener runs on the UI thread, while
        // the broadcast is sent from the background task.
        BackgroundTask task = new BackgroundTask(() -> {
            for (IListEntry file1 : file) {
                deleteBookmark(file1.getUri().toString(), true, false);
            }
            saveBookmarks();
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBookmarksRemoved();
                    }
                });
            }

            notifyBookmarksChanged();
        });
        task.start();
    }

    /**
     * Deletes one bookmark and rewrites the preferences copy, but sends no change broadcast.
     */
    public synchronized static boolean removeBookmark(final String uriPath, boolean trackStatistic) {
        return deleteBookmark(uriPath, trackStatistic, true);
    }

    private synchronized static boolean deleteBookmark(String uriPath, boolean trackStatistic, boolean notifyChange) {
        BookmarkDatabase database = BookmarkDatabase.getInstance();

        boolean success = database.deleteByUri(uriPath);
        // When deletion fails, statistics were requested and analytics is enabled, the URI is
        // recorded in SettingsStore under the bookmarks key. The result of deleteByUri is returned
        // unchanged.
        if (!success && trackStatistic && AnalyticsTracker.isAnalyticsEnabled()) {
            SettingsStore.put("bookmarks", uriPath);
        }
        if (notifyChange) {
            saveBookmarks();
        }
        return success;
    }

    public static void updateBookmark(String uriPath, boolean isShared) {
        // The bookmarks are saved and broadcast only when updateFlags reports a change.
        if (BookmarkDatabase.getInstance().updateFlags(uriPath, isShared)) {
            saveBookmarks();
            notifyBookmarksChanged();
        }
    }

    private static synchronized void saveBookmarks() {
        try {
            synchronized (lock) {
                // The whole list is rebuilt from the database with the scheme filter and stored as
                // JSON under BOOKMARKS_LIST. A null JSON string leaves the stored value untouched,
                // and serialization errors are reported rather than thrown.
                String jsonStr = ListSerializer.toJson(loadBookmarks(true));
                if (jsonStr != null) {
                    String userBookmarksKey = "BOOKMARKS_LIST";
                    LoginPrefs.putString(AppContext.get().getPreferences(), userBookmarksKey, jsonStr);
                }
            }
        }
        catch (JSONException e) {
            CrashReporter.report(e);
        }
        catch (IOException e) {
            CrashReporter.report(e);
        }
    }

    /** Restores the bookmarks saved in the preferences */
    public static void restoreBookmarks() {
        try {
            synchronized (lock) {
                String userBookmarksKey = "BOOKMARKS_LIST";
                // Reads the same key that saveBookmarks writes, and a missing value does nothing.
                // The login manager is refreshed before the rows are added. Each saved bookmark
                // goes back through addBookmarkRow with the final flag true, whereas
                // insertBookmark passes false.
                String bookmarksStr = LoginPrefs.getString(AppContext.get().getPreferences(), userBookmarksKey, null);
                if (bookmarksStr != null) {
                    List<BookmarkInfo> bookmarks = (List<BookmarkInfo>) ListSerializer.fromJson(bookmarksStr);
                    LoginManager2.getInstance(AppContext.get()).refresh();

                    BookmarkDatabase database = BookmarkDatabase.getInstance();
                    for (BookmarkInfo bookmark : bookmarks) {
                        database.addBookmarkRow(bookmark.name, bookmark.getUri(),
                                bookmark.extension, bookmark.isDirectory,
                                bookmark.timestamp, bookmark.size,
                                bookmark.isShared, true);
                    }
                }
            }
        }
        catch (ClassNotFoundException e) {
            CrashReporter.report(e);
        }
        catch (JSONException e) {
            CrashReporter.report(e);
        }
        catch (IOException e) {
            CrashReporter.report(e);
        }
    }

    private static void notifyBookmarksChanged() {
        Intent intent = new Intent("com.fenlerel.bookmarks.updated");
        // The broadcast goes through LocalBroadcastManager, so only receivers in this process that
        // are registered for this action get it.
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);
    }
}
