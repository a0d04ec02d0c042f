/*
 * Keeps the local recents and bookmarks databases in step with one cloud bin named "RECENTS_OS",
 * read and written through the ConnectApi. sync first collects entries left in old-version
 * preference lists. With no connection it merges them locally as unsynced; otherwise it reads the
 * bin asynchronously, merges the bin's entries into both databases, stores the bin timestamp per
 * user and, when asked, pushes. pushRecentsToCloud builds a JSON array from local rows, writes it
 * guarded by that stored timestamp, restarts sync on a timestamp mismatch and otherwise marks
 * every row synced. The per-user timestamp in "recent_files_cloud_prefs" and lastSyncedJson carry
 * state from each read to the next write.
 */
package com.dalnevia.office.recentFiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.mb.login.ResultCallback;
import com.mb.login.api.ConnectApi;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.util.ObjectMapperUtil;
import com.fenlerel.io.ListSerializer;
import com.fenlerel.prefs.PreferenceFactory;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.bookmarks.BookmarkInfo;
import com.dalnevia.libfilemng.bookmarks.BookmarkDatabase;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.entry.SyncEntry;
import com.dalnevia.libfilemng.fragment.recent.RecentSyncState;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountMethods;
import com.dalnevia.office.util.EmailUtils;
import com.shared.com.wordoffice.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the {@link RecentFilesDb} with the cloud.
 */
public final class RecentFilesSync {

    /**
     * sync and loadLocalRecents share this lock. Java monitors are reentrant, so a push
     * started on the same thread while the lock is held can call loadLocalRecents without
     * deadlocking.
     */
    private static final Object syncLock = new Object();

    /**
     * Raw JSON of the last cloud blob that parsed, or of the last successful push.
     * buildCloudRecentsJson copies from it the keys the local model does not declare, so they
     * survive a round trip. It is written from API callbacks, outside any lock.
     */
    private static String lastSyncedJson = "";

    /**
     * Syncs the local recents database with the cloud one and notifies the UI.
     */
    public static void sync(boolean synchToCloud, final boolean force) {
        // Any exception thrown while the read is being set up still ends in
        // sendRecentsChangedBroadcast, which also resets RecentSyncState.isSyncing.
        try {
            synchronized (syncLock) {
                // Set before any work. Every path below resets it only through
                // sendRecentsChangedBroadcast.
                RecentSyncState.isSyncing = true;

                // Holds the old-version entries first; onSuccess appends the cloud entries, so
                // both databases get one combined list.
                final List<RecentFileInfoOnCloudGeneric> localRecentsForSync = new ArrayList<>();

                // fetch recents added as an old version
                List<RecentFileInfoOnCloud> oldRecents = null;
                List<BookmarkInfo> oldBookmarks = null;
                // Old versions stored their lists under these login-pref keys. A non-empty value
                // means a migration is still pending.
                String oldRecentsJson = LoginPrefs.getString(AppContext.get().getPreferences(), "RECENTS_LIST",
                        null);
                String oldBookmarksJson = LoginPrefs.getString(AppContext.get().getPreferences(), "BOOKMARKS_LIST",
                        null);
                boolean hasOldRecents = !StringUtil.isEmpty(oldRecentsJson);
                boolean hasOldBookmarks = !StringUtil.isEmpty(oldBookmarksJson);
                if (hasOldRecents || hasOldBookmarks) {
                    // old version, the old entries have to be pushed to the cloud
                    synchToCloud = true;
                    if (hasOldRecents) {
                        // The cast takes the stored list type on trust. toGenericRecents also
                        // rewrites each uri onto the account uri.
                        oldRecents = (List<RecentFileInfoOnCloud>) ListSerializer.fromJson(oldRecentsJson);
                        new StringBuilder("got old recents: ").append(oldRecents);
                        localRecentsForSync.addAll(toGenericRecents(oldRecents));
                    }
                    if (hasOldBookmarks) {
                        oldBookmarks = (List<BookmarkInfo>) ListSerializer.fromJson(oldBookmarksJson);
                        new StringBuilder("got old bookmarks: ").append(
                                oldBookmarks);
                        localRecentsForSync.addAll(bookmarksToGenericRecents(oldBookmarks));
                    }
                }

                // A null ConnectApi means there is no cloud to read, so the migrated entries can
                // only be merged locally.
                final ConnectApi connect = LoginManager2.get(AppContext.get()).getConnectApi();
                if (connect == null) {
                    // we can't sync with the cloud, merge the entries into the local db only
                    RecentFilesDb recentsDb = RecentFilesDb.getInstance();
                    // Bookmarks are merged before recents, the same order as in the cloud path.
                    BookmarkDatabase.getInstance().merge(localRecentsForSync);
                    recentsDb.merge(localRecentsForSync);

                    // store the old-version entries as unsynced
                    if (localRecentsForSync.size() > 0) {
                        // Entries are recorded as unsynced and a change is notified only when
                        // there were old entries; the broadcast below is sent either way.
                        BookmarkDatabase.addUnsynced(localRecentsForSync);
                        recentsDb.addUnsynced(localRecentsForSync);
                        RecentFilesDb.notifyRecentsChanged();
                    }
                    sendRecentsChangedBroadcast();
                    return;
                }

                // The parameter may have been reassigned above, so a final copy is needed for
                // capture by the callback.
                final boolean synchToCloudFinalFlag = synchToCloud;

                final PreferenceFactory prefs = PreferenceFactory.get("recent_files_cloud_prefs");
                // The timestamp key ends with the user id, so each account keeps its own last
                // cloud timestamp.
                final String userId = LoginManager2.get((Context) null).getUserId();

                final List<RecentFileInfoOnCloud> oldRecentsFinal = oldRecents;
                final List<BookmarkInfo> oldBookmarksFinal = oldBookmarks;
                // The result arrives in a callback as a Storage.BinBlob, or as an ApiException in
                // onError.
                connect.readBin("RECENTS_OS").execute(new ResultCallback() {

                    @Override
                    public final void onSuccess(Object obj) {
                        final Storage.BinBlob blob = (Storage.BinBlob) obj;

                        if (blob == null) {
                            // got no recents from the cloud
                            if (synchToCloudFinalFlag) {
                                // a timestamp kept from a cloud copy now gone would make the write mismatch and sync again without end
                                prefs.putLong("recent_files_last_updated_key" + userId, -1L);
                                pushRecentsToCloud();
                            }
                            finishSync();
                            return;
                        }

                        // The -1 default stands for no stored timestamp. For example, with 500
                        // stored and a blob timestamp of 500, no force and no pending push, the
                        // method returns below; a blob at 600 falls through to the merge.
                        Long lastUpdated = prefs.getLong("recent_files_last_updated_key" + userId, -1L);
                        // Skips only when the stored timestamp matches, is not the -1 default, no
                        // push is pending and the caller did not force. On this early return and on a null blob, the
                        // old-version prefs are not cleared, so the next sync retries them.
                        if (blob.getTimestamp() == lastUpdated && blob.getTimestamp() != -1 && !force
                                && !synchToCloudFinalFlag) {
                            // already synced
                            finishSync();
                            return;
                        }

                        // local db
                        RecentFilesDb recentsDb = RecentFilesDb.getInstance();
                        BookmarkDatabase bookmarksDb = BookmarkDatabase.getInstance();

                        // remove the old-version entries and clear their stored lists
                        if (oldRecentsFinal != null) {
                            // Rows stored under the old entries' uris are deleted; the same
                            // entries are still in localRecentsForSync and return through the
                            // merge below.
                            for (RecentFileInfoOnCloud oldRecent : oldRecentsFinal)
                                recentsDb.removeRecent(oldRecent.getUri(), false);
                            // Emptying the stored list ends the migration, so later syncs no
                            // longer force a push because of it.
                            LoginPrefs.putString(AppContext.get().getPreferences(), "RECENTS_LIST", "");
                        }

                        if (oldBookmarksFinal != null) {
                            for (BookmarkInfo b : oldBookmarksFinal)
                                bookmarksDb.deleteByUri(b.getUri().toString());
                            LoginPrefs.putString(AppContext.get().getPreferences(), "BOOKMARKS_LIST", "");
                        }

                        // update the timestamp
                        prefs.putLong("recent_files_last_updated_key" + userId, blob.getTimestamp());
                        // parseCloudBlob returns an empty list when the blob has no value or fails
                        // to parse, and then the merge carries only the old entries.
                        localRecentsForSync.addAll(parseCloudBlob(blob));

                        // update the local db
                        bookmarksDb.merge(localRecentsForSync);
                        recentsDb.merge(localRecentsForSync);

                        // The push runs after the merge, so the JSON it builds from the databases
                        // already holds the cloud entries merged here.
                        if (synchToCloudFinalFlag) {
                            pushRecentsToCloud();
                        }

                        // Notifies listeners of the database; finishSync then sends the broadcast
                        // that ends the syncing state.
                        RecentFilesDb.notifyRecentsChanged();

                        finishSync();
                    }

                    @Override
                    public final void onError(ApiException e) {
                        // The stored timestamp and the old-version prefs stay as they were, so the
                        // next sync starts from the same state.
                        new StringBuilder("could not read recents: ").append(e);
                        finishSync();
                    }
                });
            }
        } catch (ClassNotFoundException e) {
            // Each handler broadcasts first so the syncing flag is reset before the trace is
            // printed.
            sendRecentsChangedBroadcast();
            e.printStackTrace();
        } catch (JSONException e) {
            sendRecentsChangedBroadcast();
            e.printStackTrace();
        } catch (IOException e) {
            sendRecentsChangedBroadcast();
            e.printStackTrace();
        } catch (Exception e) {
            sendRecentsChangedBroadcast();
            e.printStackTrace();
        }
    }

    /** Same as sync, under the name the home shell uses. */
    public static void refresh(boolean synchToCloud, boolean force) {
        sync(synchToCloud, force);
    }

    /** The favourites changed; they travel in the cloud recents, so the list is pushed. */
    public static void refresh() {
        // Writes without reading first. If the cloud bin changed meanwhile, the mismatch result in
        // pushRecentsToCloud starts a full sync.
        pushRecentsToCloud();
    }

    /**
     * The local recents, newest first, read from the database directly; with the source column
     * when withSource. Runs off the main thread.
     */
    public static ArrayList<RecentFilesClient.RecentFileEntry> getRecentFiles(boolean withSource) {
        // withSource is passed as loadLocalRecents' forCloud flag, which picks the wider column
        // set.
        return loadLocalRecents(withSource);
    }

    /**
     * The one exit used by the read callbacks.
     */
    static void finishSync() {
        sendRecentsChangedBroadcast();
    }

    /**
     * Sends an intent that a recents sync is finished.
     */
    private static void sendRecentsChangedBroadcast() {
        // A local broadcast stays inside the app process. Listeners match it by
        // SyncEntry.getSyncAction().
        Intent intent = new Intent(SyncEntry.getSyncAction());
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);

        // Cleared after the broadcast. Every exit of sync ends here, including a null blob,
        // an unchanged timestamp and a read error.
        RecentSyncState.isSyncing = false;
    }

    /**
     * Wraps each old recent, then rebuilds every uri on the account uri.
     */
    private static List<RecentFileInfoOnCloudGeneric> toGenericRecents(List<RecentFileInfoOnCloud> toProcess) {
        List<RecentFileInfoOnCloudGeneric> result = new ArrayList<>();
        for (RecentFileInfoOnCloud r : toProcess) {
            result.add(new RecentFileInfoOnCloudGeneric(r));
        }
        resolveRecentUris(result);
        return result;
    }

    /**
     * Same conversion as toGenericRecents, for old-version bookmarks.
     */
    private static List<RecentFileInfoOnCloudGeneric> bookmarksToGenericRecents(List<BookmarkInfo> oldBookmarks) {
        List<RecentFileInfoOnCloudGeneric> result = new ArrayList<>();
        for (BookmarkInfo b : oldBookmarks) {
            result.add(new RecentFileInfoOnCloudGeneric(b));
        }
        resolveRecentUris(result);
        return result;
    }

    private static List<RecentFileInfoOnCloudGeneric> parseCloudBlob(Storage.BinBlob blob) {
        ObjectMapper mapper = ObjectMapperUtil.mapper;
        List<RecentFileInfoOnCloudGeneric> listFromCloud = new ArrayList<>();
        if (blob.getValue() != null) {
            try {
                // readValue either returns the whole list or throws. On an IOException nothing is
                // added, the empty list is returned and lastSyncedJson keeps its previous value.
                listFromCloud.addAll((Collection<RecentFileInfoOnCloudGeneric>) mapper.readValue(blob.getValue(),
                        new TypeReference<List<RecentFileInfoOnCloudGeneric>>() {}));
                // Stored only after a successful parse, so the property merge never uses a blob
                // that failed to parse.
                lastSyncedJson = blob.getValue();

                // decode the percent-encoded asterisks
                for (RecentFileInfoOnCloudGeneric r : listFromCloud) {
                    // For example, "a%2Ab" becomes "a*b", so cloud uris compare equal to local
                    // ones.
                    r.setUri(r.getUri().replace("%2A", "*"));
                }
            } catch (IOException e) {
            }
        }
        return listFromCloud;
    }

    /**
     * Keeps the scheme and any base path of IListEntry.ACCOUNT_URI, puts in the authority of the
     * entry's real uri and appends the entry's own path segments. For a uri with path /a/b and a
     * real uri whose authority is acc1, the result is ACCOUNT_URI with authority acc1 followed by
     * /a/b.
     */
    private static void resolveRecentUris(List<RecentFileInfoOnCloudGeneric> result) {
        for (RecentFileInfoOnCloudGeneric recent : result) {

            // rebuild the uri on the account uri with the authority of the real uri
            Uri uriParsed = Uri.parse(recent.getUri());
            List<String> pathList = uriParsed.getPathSegments();
            Uri.Builder builder = IListEntry.ACCOUNT_URI.buildUpon();
            String authority;
            authority = recent.getRealUri().getAuthority();
            builder.authority(authority);
            for (String p : pathList) {
                builder.appendPath(p);
            }
            recent.setUri(builder.build().toString());
        }
    }

    /**
     * Column indexes depend on the column set that query(forCloud) returns. Without forCloud,
     * columns 0 to 6 are read; with it, columns 0, 1, 2, 6, 7, 8, 9 and 13 are read. On a failure
     * the entries read so far are still returned.
     */
    public static ArrayList<RecentFilesClient.RecentFileEntry> loadLocalRecents(boolean forCloud) {
        ArrayList<RecentFilesClient.RecentFileEntry> result = new ArrayList<>();
        try {
            synchronized (syncLock) {
                RecentFilesDb recentsDb = RecentFilesDb.getInstance();
                Cursor cursor = null;
                try {
                    cursor = recentsDb.query(forCloud);
                    while (cursor.moveToNext()) {
                        RecentFilesClient.RecentFileEntry entry;
                        if (!forCloud) {
                            // An int above zero maps to true; the last flag is true only when the
                            // column holds exactly 1.
                            entry = new RecentFilesClient.RecentFileEntry(cursor.getString(0), cursor.getString(1),
                                    cursor.getString(2), null, cursor.getLong(3), cursor.getLong(4),
                                    null, cursor.getInt(5) > 0, -1,
                                    cursor.getInt(6) == 1);
                        } else {
                            // Here column 6 supplies the string argument, where the local form
                            // passes null.
                            entry = new RecentFilesClient.RecentFileEntry(cursor.getString(0), cursor.getString(1),
                                    cursor.getString(2), null, cursor.getLong(7),
                                    cursor.getLong(8), cursor.getString(6),
                                    (cursor.getInt(9) > 0), -1, (cursor.getInt(13) == 1));
                        }
                        result.add(entry);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // Closed in finally, so the cursor is released even when a row fails to map.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void pushRecentsToCloud() {
        final ConnectApi connect = LoginManager2.get(AppContext.get()).getConnectApi();
        if (connect == null) {
            // Without a connection nothing is written, and the local rows keep their unsynced
            // marks.
            RecentFilesClient.handleNoAccount();
            return;
        }

        try {
            // Built before the timestamp is read. The lock taken inside loadLocalRecents is
            // reentrant, so calling this from within sync does not block.
            final String json = buildCloudRecentsJson();

            final PreferenceFactory prefs = PreferenceFactory.get("recent_files_cloud_prefs");

            final String userId = LoginManager2.get((Context) null).getUserId();

            Long lastUpdated = prefs.getLong("recent_files_last_updated_key" + userId, -1L);
            // Non-positive values, including the -1 that sync stores when the cloud bin is
            // missing, are sent as null instead of a timestamp.
            if (lastUpdated <= 0)
                lastUpdated = null;

            connect.writeBin("RECENTS_OS", json, lastUpdated).execute(new ResultCallback() {

                @Override
                public final void onSuccess(Object obj) {
                    Storage.BinUpdateResult result = (Storage.BinUpdateResult) obj;
                    // A null result leaves the rows unsynced and the timestamp unchanged.
                    if (result == null)
                        return;
                    // The follow-up sync reads the newer bin, merges it and pushes again with the
                    // new timestamp. This repeats until a write succeeds or fails without a
                    // mismatch.
                    if (result.getResultCode() == Storage.BinUpdateResult.BinResultCode.mismatchingTimestamp) {
                        // the cloud recents were written in the meantime, need to sync again
                        RecentFilesSync.sync(true, false);
                    } else {
                        // mark local recents and bookmarks as synced
                        prefs.putLong("recent_files_last_updated_key" + userId, result.getTimestamp());
                        RecentFilesDb recentsDb = RecentFilesDb.getInstance();
                        BookmarkDatabase bookmarksDb = BookmarkDatabase.getInstance();
                        // A null where clause updates every row of the table.
                        SQLiteDatabase recentsDatabase = recentsDb.dbHelper.getWritableDatabase();
                        ContentValues recentsValues = new ContentValues(1);
                        recentsValues.put("is_synced", Integer.valueOf(1));
                        recentsDatabase.update("recent_files", recentsValues, null, null);
                        // Each handle is closed right after its single update.
                        recentsDatabase.close();
                        SQLiteDatabase bookmarksDatabase = bookmarksDb.dbHelper.getWritableDatabase();
                        ContentValues bookmarksValues = new ContentValues(1);
                        bookmarksValues.put("isSynced", Integer.valueOf(1));
                        bookmarksDatabase.update("bookmarks", bookmarksValues, null, null);
                        bookmarksDatabase.close();
                        // The JSON just written becomes the base for keeping extra properties in
                        // the next push.
                        lastSyncedJson = json;
                    }
                    result.getTimestamp();
                }

                @Override
                public final void onError(ApiException e) {
                    // Neither the timestamp nor the synced marks change on a write error.
                    new StringBuilder("could not write recents: ").append(e);
                }
            });
        } catch (Exception e) {
        }
    }

    private static String buildCloudRecentsJson() {
        // local db
        ArrayList<RecentFilesClient.RecentFileEntry> localRecents = loadLocalRecents(false);
        // Bookmarks are loaded separately and written below with their own flags.
        final List<BookmarkInfo> bookmarks = BookmarkManager.loadBookmarks(true);

        // remove recents matching bookmarks
        for (BookmarkInfo bookmark : bookmarks) {
            // The break removes at most one recent per bookmark. If two recents share a bookmark's
            // uri, the second one is still pushed.
            Iterator<RecentFilesClient.RecentFileEntry> iterator = localRecents.iterator();
            while (iterator.hasNext()) {
                if (bookmark.getUri().toString().equals(iterator.next().uri)) {
                    iterator.remove();
                    break;
                }
            }
        }

        List<RecentFileInfoOnCloudGeneric> listFromDb = new ArrayList<>();
        ObjectMapper mapper = ObjectMapperUtil.mapper;

        // process recents
        String ourUserId = LoginManager2.get(AppContext.get()).getUserId();
        for (RecentFilesClient.RecentFileEntry recent : localRecents) {
            final String currUri = recent.uri;
            // Only remote locations are pushed; recents with any other uri prefix stay local.
            if (currUri.startsWith(IListEntry.ACCOUNT_URI.toString()) ||
                    currUri.startsWith(IListEntry.FTP_URI.toString()) ||
                    currUri.startsWith(IListEntry.SMB_URI.toString()) ||
                    currUri.startsWith(IListEntry.WEBDAV_URI.toString())) {

                Uri uri = Uri.parse(currUri);

                // filter out recents of other accounts
                if (!FileEntryFactory.isAccountUri(uri) ||
                        AccountMethods.findOwnAccount(AccountMethods.getAccount(uri),
                                ourUserId) != null) {

                    // Recents pass false where bookmarks pass true, and they never mark a
                    // directory.
                    listFromDb.add(new RecentFileInfoOnCloudGeneric(recent.name,
                            recent.uri,
                            EmailUtils.getMimeTypeForExtension(recent.ext),
                            recent.timestamp,
                            recent.filesize,
                            recent.isShared,
                            false,
                            RecentFileInfoOnCloudGeneric.getFromComponentFromExt(recent.ext), false));
                }
            }
        }

        // process bookmarks
        for (BookmarkInfo b : bookmarks) {
            String scheme = b.getUri().getScheme();
            // Bookmarks are filtered by uri scheme, while recents are filtered by uri prefix.
            if ("account".equals(scheme) ||
                    "ftp".equals(scheme) ||
                    "smb".equals(scheme) ||
                    "webdav".equals(scheme)) {

                // filter out bookmarks of other accounts
                if (!FileEntryFactory.isAccountUri(b.getUri()) ||
                        AccountMethods.findOwnAccount(AccountMethods.getAccount(b.getUri()),
                                ourUserId) != null) {
                    // isDirectory is passed through, so folders bookmarked on remote locations are
                    // pushed too.
                    listFromDb.add(new RecentFileInfoOnCloudGeneric(b.name,
                            b.getUri().toString(),
                            EmailUtils.getMimeTypeForExtension(b.extension),
                            b.timestamp,
                            b.size,
                            b.isShared,
                            true,
                            RecentFileInfoOnCloudGeneric.getFromComponentFromExt(b.extension),
                            b.isDirectory));
                }
            }
        }

        // properties of the last cloud blob that are not our JSON properties are kept intact
        Set<String> propNames = new HashSet<>();
        // Field names are collected, not any name set inside the annotation, so a field whose JSON
        // key differs from its name counts as an extra key.
        for (Field f : RecentFileInfoOnCloudGeneric.class.getDeclaredFields()) {
            if (f.isAnnotationPresent(JsonProperty.class)) {
                propNames.add(f.getName());
            }
        }

        Map<String, JSONObject> propsMap = new HashMap<>();
        if (!TextUtils.isEmpty(lastSyncedJson)) {
            try {
                JSONArray cloudArr = new JSONArray(lastSyncedJson);
                for (int i = 0; i < cloudArr.length(); i++) {
                    JSONObject o = cloudArr.getJSONObject(i);
                    // The key is decoded as in parseCloudBlob so that it matches r.getUri(). If
                    // two entries share a uri, the later one wins. A missing "uri" throws, and
                    // only the entries read before it stay in the map.
                    propsMap.put(o.getString("uri").replace("%2A", "*"), o);
                }
            } catch (JSONException e) {
            }
        }

        JSONArray jsonArray = new JSONArray();

        for (RecentFileInfoOnCloudGeneric r : listFromDb) {
            try {
                // write the current recent object to JSON
                String currJson = mapper.writeValueAsString(r);

                // Re-read with org.json so that keys can be added to the object.
                JSONObject o = new JSONObject(currJson);

                // merge the properties of the same entry in the last cloud blob
                if (propsMap.containsKey(r.getUri())) {
                    JSONObject oldMap = propsMap.get(r.getUri());

                    // Iterates the old cloud object's keys for this uri.
                    for (Iterator<?> iter = oldMap.keys(); iter.hasNext();) {
                        String key = (String) iter.next();

                        // copy the value if it is not one of our properties
                        if (!propNames.contains(key)) {
                            // For example, an old object with a key "extra" that is not a declared
                            // field keeps "extra" in the new object, while declared fields take
                            // the local values.
                            o.put(key, oldMap.get(key));
                        }
                    }
                }
                jsonArray.put(o);

            } catch (Exception e) {
            }
        }

        // An empty array is pushed when there is nothing remote to sync.
        return jsonArray.toString();
    }

}
