/*
 * Static client for RecentFilesService, which it reaches through bound-service Messengers. Write
 * calls pack their arguments into a Bundle under short keys and pass it to bindAndSend. There
 * OneShotConnection delivers it once the service is connected and then unbinds. Reads
 * (getRecentFiles, loadThumbnail, fetchData) bind a Handler-based connection that takes replies on
 * the main looper, while the calling thread waits on that connection's monitor until it is marked
 * done. Because the reply is handled on the main looper, these reads must run off the main thread.
 * Thumbnails are also written as PNG files under the app's thumbs directory, and
 * syncRecentsToCloud stores the cloud entries as JSON in the login preferences.
 */
package com.dalnevia.office.recentFiles;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.mb.login.LoginPrefs;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.io.ListSerializer;
import com.fenlerel.office.common.R;
import com.fenlerel.settings.SettingsStore;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.tasks.SafeRunnable;
import com.fenlerel.util.FileUtils;
import com.errors.reporting.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Client of the recent files service: lists recent files and stores their thumbnails and data.
 */
public final class RecentFilesClient {

    /**
     * RGB_565 uses 2 bytes per pixel and has no alpha channel.
     */
    public static final Bitmap.Config DEFAULT_THUMB_CONFIG = Bitmap.Config.RGB_565;
    /**
     * Shared monitor for thumbnail and recents work. Here syncRecentsToCloud holds it while
     * reading the list and storing the JSON.
     */
    public static final Object THUMB_LOCK = new Object();

    /**
     * The extension comes from the display name; for example, "notes.txt" gives "txt". The size is
     * sent as -1 and the entry is not shared.
     */
    public static void addRecentFile(String displayName, String uri) {
        String ext = FileUtils.getExtensionNoDot(displayName);
        addRecentFileEntry(displayName, uri, ext, -1, false);
    }

    /**
     * Removes the entry from the recents list (the service marks it as removed by the user).
     */
    public static void remove(String uri) {
        if (AnalyticsTracker.isEnabled() && uri != null && !uri.startsWith("assets://")) {
            SettingsStore.put("recents", uri);
        }

        try {
            Message msg = Message.obtain();
            // The uri goes under "u" with "cl" set. removeRecent sends an identical bundle with
            // what = 10, so the service tells the two requests apart by the code alone.
            msg.what = 2;
            Bundle data = new Bundle(2);
            data.putString("u", uri);
            data.putBoolean("cl", true);
            msg.setData(data);
            bindAndSend(msg);
        } catch (Throwable t) {
            CrashReporter.report(t);
        }

    }

    /**
     * Records the file as opened; it goes to the top of the recents. The time of opening is the
     * time the service records it.
     */
    public static void addRecent(String uri, String displayName, String ext, long time, boolean isShared) {
        addRecentFileEntry(displayName, uri, ext, -1, isShared);
    }

    /**
     * Empties the recents list ("%" matches every uri).
     */
    public static void clear() {
        removeRecent("%");
    }

    /**
     * Without an account the cloud entries cannot be kept; the service drops them.
     */
    public static void handleNoAccount() {
        Message msg = Message.obtain();
        // The request is the code alone (what = 7) and carries no bundle.
        msg.what = 7;
        bindAndSend(msg);
    }

    /**
     * Deletes the entries whose uri matches (SQL LIKE) for good.
     */
    public static void removeRecent(String uri) {
        try {
            Message msg = Message.obtain();
            msg.what = 10;
            Bundle data = new Bundle(2);
            data.putString("u", uri);
            data.putBoolean("cl", true);
            msg.setData(data);
            bindAndSend(msg);
        } catch (Throwable t) {
            CrashReporter.report(t);
        }

    }

    /**
     * The old uri goes under "u" and the new one under "nu". Here "e" carries the display name,
     * whereas addRecentFileEntry uses "e" for the extension.
     */
    public static void renameRecentFile(String previousUri, String uri, String displayName) {
        try {
            Message msg = Message.obtain();
            msg.what = 6;
            Bundle data = new Bundle(1);
            data.putString("u", previousUri);
            data.putString("nu", uri);
            data.putBoolean("cl", true);
            data.putString("e", displayName);
            msg.setData(data);
            bindAndSend(msg);
        } catch (Throwable t) {
            CrashReporter.report(t);
        }

    }

    /**
     * The service class is looked up by name at runtime. If it is absent, the
     * ClassNotFoundException is swallowed and nothing is sent.
     */
    private static void bindAndSend(Message msg) {
        try {
            Class serviceClass = Class.forName("com.dalnevia.office.recentFiles.RecentFilesService"); /*throws ClassNotFoundException*/
            Intent intentBindService = new Intent(AppContext.get(), serviceClass);
            // Flag 1 is BIND_AUTO_CREATE, so the service is started if needed. When binding fails,
            // no connection will ever send the message, so it is recycled here. On success,
            // OneShotConnection owns it.
            if (!AppContext.get().bindService(intentBindService, new OneShotConnection(msg), 1)) {
                msg.recycle();
            }
        } catch (ClassNotFoundException ignored) {}
    }

    /**
     * Returns null when the service class is missing, binding fails or no reply data arrives.
     * Thumbnails are not requested.
     */
    public static ArrayList<RecentFileEntry> getRecentFiles() {
        final GetConn binding = new GetConn(GetConn.Request.RecentFilesNoThumbs);

        try {
            Class serviceClass = Class.forName("com.dalnevia.office.recentFiles.RecentFilesService"); /*throws ClassNotFoundException*/
            Intent intent = new Intent(AppContext.get(), serviceClass);
            if (!AppContext.get().bindService(intent, binding, 1)) {
                return null;
            }

            // The loop re-checks isDone after each wake-up. An interrupt breaks out early, and
            // getData then returns whatever has arrived so far, which may be null.
            synchronized (binding) {
                while (true) {
                    if (!binding.isDone()) {
                        try {
                            binding.wait();
                            continue;
                        } catch (InterruptedException ignored) {}

                    }
                    break;
                }
            }
            Bundle data = binding.getData();
            if (data != null) {
                String[] namesArray = data.getStringArray("n");
                String[] urisArray = data.getStringArray("u");
                String[] extArray = data.getStringArray("e");
                long[] timesArray = data.getLongArray("d");
                long[] sizeArray = data.getLongArray("sz");
                int[] isDirArray = data.getIntArray("du");
                boolean[] isShared = data.getBooleanArray("sh");
                ArrayList<RecentFileEntry> result = new ArrayList();
                // The reply arrays are parallel: index i of each describes the same file, and the
                // names array sets the count. The "du" array may be absent, in which case every
                // entry is a file; a value above 0 marks a directory.
                for (int i = 0; i < namesArray.length; ++i) {
                    boolean isDirectory = isDirArray != null && isDirArray[i] > 0;
                    // These entries carry no thumbnail and no from value, and their thumbnail
                    // timestamp is 0.
                    RecentFileEntry toAdd = new RecentFileEntry(namesArray[i], urisArray[i], extArray[i], null, timesArray[i], sizeArray[i], null, isDirectory, 0L, isShared[i]);
                    result.add(toAdd);
                }
                return result;
            }
        } catch (ClassNotFoundException ignored) {}
        return null;
    }

    /**
     * Fetches the whole list with thumbnails (arg1 = 1) and decodes the thumbnail at the index of
     * the first entry whose uri matches exactly. It returns null when nothing matches or any step
     * fails.
     */
    public static Bitmap loadThumbnail(String uri) {
        final GetConn binding = new GetConn(GetConn.Request.RecentFiles);

        try {
            Class serviceClass = Class.forName("com.dalnevia.office.recentFiles.RecentFilesService");
            Intent intent = new Intent(AppContext.get(), serviceClass);
            if (!AppContext.get().bindService(intent, binding, 1)) {
                return null;
            }

            synchronized (binding) {
                while (true) {
                    if (!binding.isDone()) {
                        try {
                            binding.wait();
                            continue;
                        } catch (InterruptedException ignored) {}
                    }
                    break;
                }
            }
            Bundle data = binding.getData();
            if (data == null) {
                return null;
            }
            String[] uriArray = data.getStringArray("u");
            if (uriArray != null) {
                for (int i = 0; i < uriArray.length; ++i) {
                    if (uriArray[i].equals(uri)) {
                        return loadThumbnailFromBundle(data, i);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * A thumbnail comes either as a file under "tf_<index>" or as encoded bytes under "t_<index>"
     * with "w_<index>" and "h_<index>". For index 3 the keys are "tf_3", or "t_3", "w_3" and
     * "h_3". The file form is checked first.
     */
    private static Bitmap loadThumbnailFromBundle(Bundle data, int index) {
        try {
            if (data.containsKey("tf_" + index)) {
                File tempFile = (File) data.getSerializable("tf_" + index);
                if (tempFile != null && tempFile.exists()) {
                    return BitmapFactory.decodeFile(tempFile.getPath());
                }
            } else {
                byte[] bArray = data.getByteArray("t_" + index);

                int bWidth = data.getInt("w_" + index);
                int bHeight = data.getInt("h_" + index);

                // stellt is true only when bytes are present and both dimensions are positive. The
                // dimensions are only checked here; decoding takes the real size from the bytes.
                boolean stellt = bArray != null && bWidth > 0 && bHeight > 0;
                if (stellt) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
                    if (bitmap != null) {
                        // The bitmap is drawn at its pixel size without density scaling.
                        bitmap.setDensity(Bitmap.DENSITY_NONE);
                        return bitmap;
                    }
                }
            }
        } catch (Throwable t) {
            // Any decoding error is reported and turns into a null result.
            CrashReporter.report(t);
        }

        return null;
    }

    public static int getThumbnailMaxSize() {
        // The size comes from a dimension resource, converted to whole pixels for the current
        // screen density.
        return AppContext.get().getResources().getDimensionPixelSize(R.dimen.recent_widget_thumbnail_max_size);
    }

    /**
     * @return the directory where thumbnails are stored
     */
    public static File getThumbsDir() {
        // The directory lies in the app's internal files dir, so it needs no storage permission.
        return new File(AppContext.get().getFilesDir(), "thumbs/");
    }

    /**
     * Null or empty uris are ignored. The uri is treated as a path relative to the thumbs
     * directory and deleted recursively, and errors are ignored.
     */
    public static void deleteThumbnail(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        try {
            File thumbsDir = getThumbsDir();
            File target = new File(thumbsDir, uri);
            // Paths that resolve outside the thumbs directory are refused. For example,
            // "../shared_prefs" canonicalizes to a sibling of thumbs and is left alone.
            if (!isInsideDir(thumbsDir, target)) {
                return;
            }
            FileUtils.deleteRecursively(target);
        } catch (Throwable t) {
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator stops a sibling such as "thumbs2" from passing the prefix test
        // against "thumbs". It also means the thumbs directory itself never counts as inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Saves the thumbnail bitmap under the thumbnails directory and sends it to the recent files service.
     */
    public static void saveThumbnailAsync(String uri, String sourceUri, final Bitmap bitmap, boolean saveInCloud, String sourceId) {
        // SERIAL_EXECUTOR runs these saves one at a time, in the order they were submitted.
        new BackgroundTask() {
            @Override
            protected final void doInBackground() {
                try {
                    File thumbsDir = getThumbsDir();
                    File thumbFile = new File(thumbsDir, Uri.parse(sourceUri).getPath() + "_thumb");
                    File thumbFolder = new File(thumbsDir, Uri.parse(sourceUri).getPath());
                    // Both paths must stay inside the thumbs directory, or nothing is written or
                    // sent.
                    if (!isInsideDir(thumbsDir, thumbFile) || !isInsideDir(thumbsDir, thumbFolder)) {
                        return;
                    }
                    // The folder's parent is also the thumbnail file's parent (thumbs/docs in the
                    // example). It must exist before FileOutputStream can create the file.
                    thumbFolder.getParentFile().mkdirs();

                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        // PNG is lossless, so the quality value 100 is ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }

                    Message msg = Message.obtain();
                    msg.what = 3;
                    Bundle data = new Bundle(3);
                    data.putString("u", uri);
                    // The service gets the File rather than the bytes. The entry is identified by
                    // uri, not sourceUri. "cl" carries saveInCloud and "si" the source id.
                    data.putSerializable("tf", thumbFile);
                    data.putLong("tft", -1L);
                    data.putBoolean("cl", saveInCloud);
                    data.putString("si", sourceId);
                    msg.setData(data);
                    bindAndSend(msg);
                } catch (Throwable t) {
                    CrashReporter.report(t);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @TargetApi(14)
    static byte[] compressThumbnail(Bitmap bitmap) {
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

            // keeps the fallback format when WEBP is not available
            try {
                format = Bitmap.CompressFormat.WEBP;
            } catch (Throwable t) {
            }
            if (bitmap.compress(format, 75, outStream)) {
                // Closing a ByteArrayOutputStream has no effect, so the stream can still be reset
                // and read afterwards.
                outStream.close();

                // The limit 400 << 10 is 409600 bytes (400 KiB). A first result of, say, 500000
                // bytes is discarded and replaced by the quality-25 bytes, which are returned as
                // they are.
                if (outStream.size() >= 400 << 10) {
                    outStream.reset();
                    format = Bitmap.CompressFormat.JPEG;
                    try {
                        format = Bitmap.CompressFormat.WEBP;
                    } catch (Throwable t) {
                    }
                    bitmap.compress(format, 25, outStream);
                }
                return outStream.toByteArray();
            }
        } catch (Throwable t) {
            CrashReporter.report(t);
        }
        return null;
    }

    /**
     * The new state goes under "sh" with "cl" set; the service is sent what = 9.
     */
    public static void setShared(String uri, boolean shared) {
        try {
            Message msg = Message.obtain();
            msg.what = 9;
            Bundle data = new Bundle(2);
            data.putString("u", uri);
            data.putBoolean("sh", shared);
            data.putBoolean("cl", true);
            msg.setData(data);
            bindAndSend(msg);
        } catch (Throwable t) {
            CrashReporter.report(t);
        }
    }

    /**
     * The payload goes under "s". fetchData reads a reply's byte array from the same key.
     */
    public static void storeData(String uri, byte[] data) {
        try {
            Message msg = Message.obtain();
            msg.what = 4;
            Bundle requestData = new Bundle(2);
            requestData.putString("u", uri);
            requestData.putByteArray("s", data);
            msg.setData(requestData);
            bindAndSend(msg);
        } catch (Throwable t) {
            CrashReporter.report(t);
        }
    }

    /**
     * Binds a ServiceBundleWaiter that asks for this uri's data. It returns the reply's "s" bytes,
     * or null when the service is missing, binding fails or no reply bundle arrives. The same
     * interrupt rule as in getRecentFiles applies.
     */
    public static byte[] fetchData(String uri) {
        final RecentFilesClient.ServiceBundleWaiter binding = new RecentFilesClient.ServiceBundleWaiter(uri);

        try {
            Class serviceClass = Class.forName("com.dalnevia.office.recentFiles.RecentFilesService");
            Intent intent = new Intent(AppContext.get(), serviceClass);
            if (!AppContext.get().bindService(intent, binding, 1)) {
                return null;
            }

            synchronized (binding) {
                while (true) {
                    if (!binding.isDone()) {
                        try {
                            binding.wait();
                            continue;
                        } catch (InterruptedException ignored) {
                        }
                    }
                    break;
                }
            }

            Bundle data = binding.getReplyData();
            if (data != null) {
                return data.getByteArray("s");
            }
        } catch (ClassNotFoundException e) {
        }

        return null;
    }

    public static void syncRecentsToCloud() {
        // Each call runs on a new cached thread pool.
        Executors.newCachedThreadPool().execute(new SafeRunnable() {
            @Override
            protected final void doRun() {
                try {
                    synchronized (THUMB_LOCK) {
                        // Only entries whose uri scheme passes isCloudScheme are kept. A null
                        // result from getRecentFiles just leaves cloudEntries empty, and that list
                        // still goes to toJson.
                        ArrayList<RecentFileEntry> entries = getRecentFiles();
                        ArrayList<RecentFileInfoOnCloud> cloudEntries = new ArrayList<>();

                        if (entries != null) {
                            for (RecentFileEntry entry : entries) {
                                String scheme = Uri.parse(entry.uri).getScheme();
                                if (isCloudScheme(scheme)) {
                                    cloudEntries.add(new RecentFileInfoOnCloud(entry.name, entry.uri, entry.ext,
                                            entry.timestamp, entry.filesize, entry.isShared));
                                }
                            }
                        }

                        String recentListStr = ListSerializer.toJson(cloudEntries);
                        if (recentListStr != null) {
                            // The JSON replaces the value stored under "RECENTS_LIST", and is
                            // written only when toJson returned a string.
                            LoginPrefs.putString(AppContext.get().getPreferences(), "RECENTS_LIST", recentListStr);
                        }
                    }
                } catch (JSONException e) {
                    CrashReporter.report(e);
                } catch (IOException e) {
                    CrashReporter.report(e);
                }
            }
        });
    }

    /**
     * The comparison is exact and case-sensitive against four schemes. "smb" passes, while "SMB",
     * "file", an empty string or null give false.
     */
    public static boolean isCloudScheme(String scheme) {
        if (TextUtils.isEmpty(scheme))
            return false;

        return scheme.equals("account") || scheme.equals("ftp") || scheme.equals("smb") || scheme.equals("webdav");
    }

    /**
     * The display name goes under "n", the uri under "u", the extension under "e" and the size
     * under "sz", with "cl" always true. The service is sent what = 0.
     */
    public static void addRecentFileEntry(String displayName, String uri, String ext, long fileSize, boolean isShared) {
            try {
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle data = new Bundle(6);
                data.putString("n", displayName);
                data.putString("u", uri);
                data.putString("e", ext);
                data.putLong("sz", fileSize);
                data.putBoolean("cl", true);
                data.putBoolean("sh", isShared);
                msg.setData(data);
                bindAndSend(msg);
            } catch (Throwable t) {
                CrashReporter.report(t);
            }
        }


    /**
     * Equality and hash use only the uri. equals is false when either uri is null, and hashCode
     * needs a non-null uri.
     */
    public static final class RecentFileEntry {
        Bitmap thumbnail;
        public boolean isShared;
        public String uri;
        public String name;
        public String ext;
        public long timestamp;

        public long filesize;
        public String from;

        private long thumbnailTimestamp;
        private boolean isDirectory;
        private boolean thumbLoaded;

        /**
         * Construct a RecentFileEntry without thumbnails.
         */
        public RecentFileEntry(String name, String uri, String ext, long date, long filesize, boolean isShared) {
            // The thumbnail timestamp is -1 and from is null, and the entry is never a directory.
            this(name, uri, ext, null, date, filesize, (String) null, false, -1, isShared);
        }

        public RecentFileEntry(String name, String uri, String ext, Bitmap loadThumb, long date, long filesize, String from, boolean isDirectory, long thumbnailTimestamp, boolean isShared) {
            this.name = name;
            this.uri = uri;
            this.ext = ext;
            thumbnail = null;
            timestamp = date;
            this.filesize = filesize;
            this.from = from;
            this.isDirectory = isDirectory;

            this.thumbnailTimestamp = thumbnailTimestamp;
            thumbLoaded = false;
            this.isShared = isShared;
        }

        /**
         * Builds an entry that has only a uri. Because equality uses the uri alone, it can match a
         * full entry in a collection.
         */
        public RecentFileEntry(String uri) {
            this.uri = uri;
        }

        @Override
        public final int hashCode() {
            return uri.hashCode();
        }

        @Override
        public final boolean equals(Object that) {
            return that instanceof RecentFileEntry && ((RecentFileEntry) that).uri != null && uri != null && uri.equals(((RecentFileEntry) that).uri);
        }
    }

    /**
     * Collects a possibly multi-part reply. Each reply bundle is merged into data, and while the
     * merged bundle has "m" set, another request is sent. When the reply is complete or a send
     * fails, it unbinds and sets done under its own monitor, which wakes the thread waiting in
     * getRecentFiles or loadThumbnail.
     */
    static final class GetConn extends Handler implements ServiceConnection {
        public enum Request {
            RecentFiles, RecentFilesNoThumbs
        }

        private Bundle data;
        private Request request;
        private boolean done = false;
        private IBinder binder;

        GetConn(Request request) {
            // Using the main looper means replies sent to this Handler's Messenger are handled on
            // the main thread.
            super(Looper.getMainLooper());
            this.request = request;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            this.binder = service;
            this.sendRequest();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public final void handleMessage(Message message) {
            // The first part is kept as delivered. Later parts are merged with putAll, so a key
            // that repeats takes the later value.
            if (this.data == null) {
                this.data = message.peekData();
            } else {
                Bundle part = message.peekData();
                if (part != null) {
                    this.data.putAll(part);
                }
            }

            // the service sets "m" while more data is pending
            if (this.data != null && this.data.getBoolean("m")) {
                this.sendRequest();
            } else {
                try {
                    // Errors from unbinding are ignored, so the waiter is still released.
                    AppContext.get().unbindService(this);
                } catch (Throwable t) {
                }

                // Setting done under the monitor makes it visible to the synchronized isDone, and
                // notifyAll wakes the waiting thread.
                synchronized (this) {
                    this.done = true;
                    this.notifyAll();
                }
            }
        }

        private void sendRequest() {
            try {
                Message request = Message.obtain();
                request.what = 1;
                // arg1 is 1 only when thumbnails are wanted. arg2 is the number of keys collected
                // so far: after a first part with 20 keys, the next request carries arg2 = 20.
                request.arg1 = this.request == Request.RecentFiles ? 1 : 0;
                request.arg2 = this.data != null ? this.data.size() : 0;
                // replyTo routes the service's answer back to handleMessage.
                request.replyTo = new Messenger(this);
                (new Messenger(this.binder)).send(request);
            } catch (Throwable t) {
                // On failure the connection unbinds and marks itself done. Without that, the
                // waiting thread would block forever.
                CrashReporter.report(t);
                try {
                    AppContext.get().unbindService(this);
                } catch (Throwable ignored) {
                }

                synchronized (this) {
                    this.done = true;
                    this.notifyAll();
                }
            }
        }

        final synchronized boolean isDone() {
            return this.done;
        }

        final synchronized Bundle getData() {
            return this.data;
        }
    }

    /**
     * Sends exactly one prepared message as soon as the service connects. The finally block
     * unbinds even when sending fails.
     */
    static final class OneShotConnection implements ServiceConnection {
        private Message message;

        private OneShotConnection(Message message) {
            this.message = message;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                (new Messenger(service)).send(this.message);
            } catch (Throwable t) {
                CrashReporter.report(t);
            } finally {
                AppContext.get().unbindService(this);
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Waits for a single reply: the first message received ends the wait. Unlike GetConn, it never
     * asks for more parts.
     */
    static final class ServiceBundleWaiter extends Handler implements ServiceConnection {

        String uri;
        private boolean done = false;
        private Bundle replyData;

        ServiceBundleWaiter(String uri) {
            super(Looper.getMainLooper());
            this.uri = uri;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The request is what = 5 with the uri under "u".
            try {
                Message request = Message.obtain();
                request.what = 5;
                Bundle data = new Bundle(1);
                data.putString("u", this.uri);
                request.setData(data);
                request.replyTo = new Messenger(this);
                (new Messenger(service)).send(request);
            } catch (Throwable e) {
                CrashReporter.report(e);

                try {
                    AppContext.get().unbindService(this);
                } catch (Throwable t) {
                }

                // Marking done after a failed send releases fetchData, which then finds no reply
                // data and returns null.
                synchronized (this) {
                    this.done = true;
                    this.notifyAll();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public final void handleMessage(Message message) {
            try {
                // It unbinds before storing the reply. Errors from unbinding are ignored so the
                // waiter is always released.
                AppContext.get().unbindService(this);
            } catch (Throwable t) {
            }

            synchronized (this) {
                // peekData gives the message's bundle, or null if it has none, in which case
                // fetchData returns null.
                this.replyData = message.peekData();
                this.done = true;
                this.notifyAll();
            }
        }

        final synchronized boolean isDone() {
            return this.done;
        }

        final synchronized Bundle getReplyData() {
            return this.replyData;
        }
    }
}
