/*
 * Runs dictionary downloads as an Android service that clients drive through start intents and
 * Messenger messages. onStartCommand registers one DownloadRequest per dictionary name in a shared
 * map and queues it to DownloadHandler on a background thread. DownloadHandler checks
 * availability, storage and connectivity, streams the file into the cache directory, copies it
 * into the dictionary directory, and sends state and progress to the client's Messenger as what 4
 * with the state ordinal in arg1 and a percentage in arg2. IncomingHandler answers client cancel
 * and state queries, and on each what 2 'done' message removes the request and stops the service
 * once the map is empty.
 */
package com.dalnevia.spellchecker;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.spellchecker.core.DebugConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageDownloadService extends Service {

    private static final String TAG = "LanguageDownloadService";
    /**
     * Gates the debug-only log lines throughout the service.
     */
    public static final boolean verbose = DebugConfig.DEBUG;

    /**
     * Keyed by dictionary name; an entry lives from onStartCommand until IncomingHandler gets the
     * what 2 'done' message for it. Compound check-then-act steps also lock on the map itself.
     */
    private Map<String, DownloadRequest> downloadRequests = Collections.synchronizedMap(new HashMap<String, DownloadRequest>());
    private DownloadHandler downloadHandler;
    private Messenger messenger = null;
    /**
     * Most recent start id, read when the map empties to decide whether stopSelfResult may stop
     * the service.
     */
    private int startId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Downloads and file copies run on this background thread, so network and disk I/O stay
        // off the thread that delivers service callbacks.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        try {
            downloadHandler = new DownloadHandler(this, thread.getLooper());
        } catch (IOException e) {
            Log.e(TAG, "Failed to create DownloadHandler ", e);
            stopSelfResult(startId);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadHandler != null) {
            // Quitting the looper discards its queued messages and lets the HandlerThread end.
            downloadHandler.getLooper().quit();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String packageId = intent.getStringExtra("downloadDictName");
        int msgId = 1;// 1 = download

        // Same lock as the done handling in IncomingHandler, so registering a request, updating
        // startId and removing a request cannot interleave.
        synchronized (downloadRequests) {
            this.startId = startId;
            DownloadRequest downloadRequest = downloadRequests.get(packageId);
            // First request for this name: it starts PENDING and is queued to the download thread.
            if (downloadRequest == null) {
                downloadRequest = new DownloadRequest();
                downloadRequest.dictName = packageId;
                // en_US is built in: restore it instead of downloading
                if (packageId.equalsIgnoreCase("en_US")){
                    new DictionaryManager(this);
                    DictionaryCatalog.setBooleanPreference(this, "DELETED_BUILT_IN_DICT", false);
                    DictionaryManager.restoreBuiltInDictionary(this);
                    downloadRequest.state = DownloadState.COMPLETED;
                    // report completion
                    if (downloadRequest.replyTo != null) {
                        Message reply = Message.obtain();
                        reply.arg1 = downloadRequest.state.ordinal();
                        reply.arg2 = 100;
                        reply.obj = downloadRequest.dictName;
                        reply.what = 4;
                        try {
                            downloadRequest.replyTo.send(reply);
                        } catch (RemoteException e) {
                            ThrowableExtension.printStackTrace(e);
                            Log.e(TAG, "Remote exception while sending progress", e);
                        }
                    }
                    // With msgId 2, DownloadHandler skips the download and only sends back 'done',
                    // so the request is still removed and the service can stop.
                    msgId = 2;
                }
                // Stored before queueing, so a cancel or state query that arrives next already
                // finds the request.
                downloadRequests.put(packageId, downloadRequest);

                Message message = downloadHandler.obtainMessage(msgId, downloadRequest);
                // the download handler reports back to this messenger when it is done
                message.replyTo = getMessenger();
                downloadHandler.sendMessage(message);
                Log.d(TAG, "[" + packageId + "] onStartCommand");
            } else {
                // A cancelled request is set back to PENDING and its client is told. No new
                // handler message is queued, so the request runs again only if its original
                // message has not yet been handled.
                if (DownloadState.CANCELLED.equals(downloadRequest.state)) {
                    // reschedule
                    downloadRequest.state = DownloadState.PENDING;
                    if (downloadRequest.replyTo != null) {
                        Message reply = Message.obtain();
                        reply.arg1 = downloadRequest.state.ordinal();
                        reply.arg2 = 0;
                        reply.obj = downloadRequest.dictName;
                        reply.what = 4;
                        try {
                            downloadRequest.replyTo.send(reply);
                        } catch (RemoteException e) {
                            ThrowableExtension.printStackTrace(e);
                            Log.e(TAG, "Remote exception while sending progress", e);
                        }
                    }
                } else {
                    // Any other state means the request is queued or running; a repeat start
                    // changes nothing.
                    Log.d(TAG, "Download of " + packageId + " already started " + downloadRequest.state);
                }
            }
            // START_NOT_STICKY: after the process is killed the system does not recreate the
            // service unless new start intents are pending.
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients receive the binder of the lazily created Messenger, whose IncomingHandler
        // answers their messages.
        return getMessenger().getBinder();
    }

    /**
     * Answers client messages: 5 cancels, 3 queries the state and attaches the client for
     * progress, 2 marks a request done. The service is held weakly so the handler does not keep it
     * alive.
     */
    private static final class IncomingHandler extends Handler {

        private final WeakReference<LanguageDownloadService> serviceRef;

        IncomingHandler(final LanguageDownloadService service) throws IOException {
            this.serviceRef = new WeakReference<LanguageDownloadService>(service);
        }

        @Override
        @SuppressLint("NewApi")
        public final void handleMessage(final Message msg) {

            Message reply = null;
            // Only the state-query branch uses this manager.
            DictionaryManager dm = new DictionaryManager(serviceRef.get());
            switch (msg.what) {
                // Only the flag changes here; the download loop checks it after each block, and
                // the handler checks it before starting.
                case 5: {
                    // cancel download
                    String dictionaryName = (String) msg.obj;
                    DownloadRequest request = serviceRef.get().downloadRequests.get(dictionaryName);
                    if (request != null) {
                        request.state = DownloadState.CANCELLED;
                        if (request.replyTo != null) {
                            Message progress = Message.obtain();
                            progress.arg1 = request.state.ordinal();
                            progress.arg2 = 0;
                            progress.obj = request.dictName;
                            progress.what = 4;
                            try {
                                request.replyTo.send(progress);
                            } catch (RemoteException e) {
                                ThrowableExtension.printStackTrace(e);
                                Log.e(TAG, "Remote exception while sending progress", e);
                            }
                        }
                    }

                    break;
                }

                case 3: {
                    // get download state
                    String dictionaryName = (String) msg.obj;
                    Messenger replyTo = msg.replyTo;
                    // arg1 is an absolute deadline in epoch seconds, since it is compared with
                    // currentTimeMillis. The long cast comes before the multiply: a seconds value
                    // near 1.7e9 times 1000 would overflow an int.
                    long timeout = (long)msg.arg1 * 1000L;

                    DownloadRequest request = serviceRef.get().downloadRequests.get(dictionaryName);

                    if (request == null) {
                        // Example: a deadline 10 s ahead gives diff around 10000 ms; a past
                        // deadline gives a negative diff and an immediate answer.
                        long diff = timeout - System.currentTimeMillis();
                        if (diff > 0) {
                            if (verbose) {
                                Log.d(TAG, "[" + dictionaryName + "] GET_DOWNLOAD_STATE no handler delayed response " + diff);
                            }

                            Message mess = Message.obtain();
                            mess.arg1 = msg.arg1;
                            mess.obj = msg.obj;
                            mess.replyTo = msg.replyTo;
                            mess.what = msg.what;
                            // The same query is posted again to run at the deadline. By then diff
                            // is zero or less, so it gets answered unless a request has been
                            // registered in the meantime.
                            sendMessageDelayed(mess, diff);
                        } else {
                            reply = Message.obtain();
                            // This start value is always replaced by one of the three states
                            // below.
                            DownloadState state = DownloadState.WATING_SYNC;

                            List<String> available = new ArrayList<>(Arrays.asList(DictionaryCatalog.getAvailableDictionaries(serviceRef.get())));
                            List<String> installed = new ArrayList<>(Arrays.asList(dm.getInstalledDictionaries()));

                            // Without a request, the state comes from the catalogs: available and
                            // installed gives COMPLETED, available but missing gives FAIL_GENERAL,
                            // and not in the catalog gives NO_DOWNLOAD.
                            if (available.contains(dictionaryName)) {
                                state = installed.contains(dictionaryName) ? DownloadState.COMPLETED : DownloadState.FAIL_GENERAL;
                            } else {
                                state = DownloadState.NO_DOWNLOAD;
                            }

                            if (verbose)
                                Log.d(TAG, "[" + dictionaryName + "] GET_DOWNLOAD_STATE no handler " + state + " " + diff);
                            Message stateMessage = Message.obtain();
                            stateMessage.arg1 = state.ordinal();
                            stateMessage.arg2 = 0;
                            stateMessage.obj = dictionaryName;
                            stateMessage.what = 4;
                            try {
                                replyTo.send(stateMessage);
                            } catch (RemoteException e) {
                                ThrowableExtension.printStackTrace(e);
                                Log.e(TAG, "Remote exception while sending download state", e);
                            }

                        }
                    } else {
                        // The asking client becomes the request's progress receiver, replacing any
                        // earlier one. Later progress sent from the download thread goes to it.
                        request.replyTo = replyTo;
                        if (verbose)
                            Log.d(TAG, "[" + dictionaryName + "] GET_DOWNLOAD_STATE has op " + request.state);
                        if (request.replyTo != null) {
                            // report progress right away for this state
                            Message progress = Message.obtain();
                            progress.arg1 = request.state.ordinal();
                            progress.arg2 = 0;
                            progress.obj = request.dictName;
                            progress.what = 4;
                            try {
                                request.replyTo.send(progress);
                            } catch (RemoteException e) {
                                ThrowableExtension.printStackTrace(e);
                                Log.e(TAG, "Remote exception while sending progress", e);
                            }
                        }
                    }

                    break;
                }

                // Sent by DownloadHandler after each request finishes, whether it succeeded,
                // failed or was cancelled.
                case 2: {
                    // download done
                    String dictionaryName = ((DownloadRequest) msg.obj).dictName;
                    LanguageDownloadService service = serviceRef.get();
                    synchronized (service.downloadRequests) {
                        service.downloadRequests.remove(dictionaryName);
                        if (service.downloadRequests.isEmpty()) {
                            // stopSelfResult returns false when a newer start id has been
                            // delivered since startId was stored, and the service keeps running.
                            if (!service.stopSelfResult(service.startId)) {
                                Log.w(TAG, "Stopping service failed. Maybe another request was on the way but that's not very likely. Please check");
                            }
                        }
                    }
                    break;
                }
                default:
                    Log.e(TAG, "Unknown what " + msg.what);
                    break;
            }

            if (reply != null) {
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception while sending reply", e);
                }
            }
        }


    }

    /**
     * Runs on the background HandlerThread and handles one request per message in queue order.
     * Message 1 downloads, and message 2 just bounces 'done' back. It always replies to
     * msg.replyTo, the service's own Messenger.
     */
    private static final class DownloadHandler extends Handler {

        private final WeakReference<LanguageDownloadService> serviceRef;

        DownloadHandler(final LanguageDownloadService service, final Looper looper) throws IOException {
            super(looper);
            this.serviceRef = new WeakReference<LanguageDownloadService>(service);
        }

        @Override
        @SuppressLint("NewApi")
        public final void handleMessage(final Message msg) {

            // Nothing to download: the request is sent straight back as 'done' so IncomingHandler
            // removes it.
            if (msg.what == 2) {
                // nothing to download: report done so the request is removed
                try {
                    msg.replyTo.send(Message.obtain(null, 2, msg.obj));
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception while sending reply", e);
                }
                return;
            }
            // Codes other than 1 and 2 are ignored and get no reply.
            if (msg.what != 1) {
                return;
            }

            DownloadRequest downloadRequest = (DownloadRequest) msg.obj;

            Context ctx = serviceRef.get();
            DictionaryManager dm = new DictionaryManager(ctx);

            // A cancel that arrived while the message was queued skips all work; only the final
            // state and 'done' are sent.
            if (DownloadState.CANCELLED.equals(downloadRequest.state)) {
                if (verbose) Log.d(TAG, "Download canceled before start " + downloadRequest.dictName);
            } else {
                int bytesWritten = 0;
                downloadRequest.state = DownloadState.STARTED;

                List<String> available = new ArrayList<>(Arrays.asList(DictionaryCatalog.getAvailableDictionaries(ctx)));
                List<String> installed = new ArrayList<>(Arrays.asList(dm.getInstalledDictionaries()));

                // Catalog checks come first: an unknown name or an installed dictionary ends the
                // request without any network access.
                if (!available.contains(downloadRequest.dictName)) {
                    if (verbose) Log.d(TAG, "Dictionary not available " + downloadRequest.dictName);
                    downloadRequest.state = DownloadState.NO_DOWNLOAD;
                } else if (installed.contains(downloadRequest.dictName)) {
                    Log.w("Downloader", "Weird: dictionary already downloaded " + downloadRequest.dictName);
                    downloadRequest.state = DownloadState.COMPLETED;
                } else {
                    // The same fixed name is used for the temporary file in the cache and the
                    // final file in the dictionary directory.
                    String fileName = "main_" + downloadRequest.dictName + ".jet";
                    String dictUrl = DictionaryManager.getServerUrl() + "/getDictR.php?dict=" + downloadRequest.dictName;

                    String storageState = Environment.getExternalStorageState();
                    boolean storageAvailable = false;
                    boolean storageWriteable = false;
                    // These two flags only feed the debug log; the download itself goes to
                    // internal cache storage.
                    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                        storageAvailable = storageWriteable = true;
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                        storageAvailable = true;
                    }
                    // use internal storage for downloading
                    File cacheDir = ctx.getCacheDir();
                    cacheDir.mkdirs();
                    File downloadFile = new File(cacheDir, fileName);

                    // Clears a leftover file from an earlier attempt before the new one is
                    // written.
                    if (downloadFile.exists()) {
                        downloadFile.delete();
                    }

                    // Free space is measured on the filesystem of each path's parent directory;
                    // see getAvailableBytes.
                    long freeSpaceDownload = getAvailableBytes(downloadFile);
                    long freeSpaceStorageDirs = getAvailableBytes(new File(dm.getDictionaryDirectory()));


                    if (verbose)
                        Log.d(TAG, "mExternalStorageAvailable, mExternalStorageWriteable: " + storageAvailable + ", " + storageWriteable);

                    // check connectivity
                    boolean connected = false;

                    ConnectivityManager cm = (ConnectivityManager) serviceRef.get().getSystemService(Service.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    // No active network, or one not connected or connecting, fails the request
                    // before any URL is opened.
                    connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                    if (!connected) {
                        downloadRequest.state = DownloadState.FAIL_NO_INET;
                    }

                    // Only a request still STARTED goes to the network; NO_DOWNLOAD, COMPLETED and
                    // FAIL_NO_INET skip it.
                    if (downloadRequest.state == DownloadState.STARTED) {
                        ReadableByteChannel rbc = null;
                        FileOutputStream fos = null;

                        try {
                            if (verbose) {
                                Log.d(TAG, "Downloading from: " + dictUrl);
                            }
                            URL srcUrl = new URL(dictUrl);
                            URLConnection connection = srcUrl.openConnection();
                            // Connecting gives up after 25 seconds.
                            connection.setConnectTimeout(25000);
                            connection.connect();
                            int fileLength = connection.getContentLength();

                            // download the file
                            if (verbose) Log.d(TAG, "Got ReadableByteChannel");
                            // The stream is opened before the space check; both failure and
                            // success paths close it in the finally block.
                            rbc = Channels.newChannel(connection.getInputStream());

                            // Example: a 20 MB file needs at least 20 MB free in the cache and 30
                            // MB free for the dictionary directory. An unknown length of -1 passes
                            // both tests unless getAvailableBytes returned something below -1.
                            if (fileLength > freeSpaceDownload || (fileLength * 1.5) > freeSpaceStorageDirs) {
                                downloadRequest.state = DownloadState.FAIL_NOT_ENOUGH_SPACE;
                            } else {
                                fos = new FileOutputStream(downloadFile.getPath());
                                int blockSize = 10240;

                                // Without a content length (-1) the stream is read to its end.
                                while (bytesWritten < fileLength || fileLength < 0) {
                                    // Each pass appends up to 10240 bytes at offset bytesWritten.
                                    // Example: a 25600-byte file with full blocks ends after three
                                    // passes, at 10240, 20480 and 25600.
                                    long read = fos.getChannel().transferFrom(rbc, bytesWritten, blockSize);
                                    if (read == 0 && fileLength < 0)
                                        break;
                                    bytesWritten += read;

                                    // The clock is compared with 1000, so while a client is
                                    // attached a progress message goes out after every block.
                                    if (System.currentTimeMillis() > 1000) {
                                        if (downloadRequest.replyTo != null) {
                                            // report progress
                                            Message reply = Message.obtain();
                                            reply.arg1 = downloadRequest.state.ordinal();
                                            // Example: 20480 of 25600 bytes gives 0.8, sent as 80;
                                            // an unknown length always reports 0.
                                            reply.arg2 = fileLength > 0 ? Math.round(((float) bytesWritten / fileLength) * 100) : 0;
                                            reply.obj = downloadRequest.dictName;
                                            reply.what = 4;
                                            try {
                                                downloadRequest.replyTo.send(reply);
                                            } catch (RemoteException e) {
                                                ThrowableExtension.printStackTrace(e);
                                                Log.e(TAG, "Remote exception while sending progress", e);
                                            }

                                        }
                                    }
                                    // Cancel from IncomingHandler is seen here, after the block
                                    // that was in progress.
                                    if (DownloadState.CANCELLED.equals(downloadRequest.state)) {
                                        break;
                                    }
                                }

                                // Only a request that was not cancelled during the loop becomes
                                // COMPLETED, so CANCELLED survives to the switch below.
                                if (DownloadState.STARTED.equals(downloadRequest.state)) {
                                    downloadRequest.state = DownloadState.COMPLETED;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during connect, read or write, including a malformed
                            // URL, ends as FAIL_GENERAL.
                            downloadRequest.state = DownloadState.FAIL_GENERAL;
                            Log.e("Downloader", "failure while downloading", e);
                        } finally {
                            if (rbc != null) {
                                try {
                                    rbc.close();
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }
                    }

                    // NO_DOWNLOAD, FAIL_NO_INET and FAIL_NOT_ENOUGH_SPACE need no cleanup: in
                    // those cases the cache file was deleted above and never reopened.
                    switch (downloadRequest.state) {
                        case COMPLETED:
                            new File(dm.getDictionaryDirectory()).mkdirs();

                            String targetDirPath = dm.getDictionaryDirectory();
                            String inFileName = downloadFile.getName();
                            // The name was built from these parts above, so this test holds for
                            // every downloaded file.
                            if (inFileName.startsWith("main_") &&
                                    inFileName.endsWith(".jet")) {
                                try {
                                    // A completed transfer under 1024 bytes is treated as a failed
                                    // download and is not installed.
                                    if (downloadFile.length() < 1024) {
                                        Log.e(DictionaryManager.TAG, inFileName + " too small: " + downloadFile.length());
                                        downloadRequest.state = DownloadState.FAIL_GENERAL;
                                    } else {
                                        // The file is copied into the dictionary directory under
                                        // the same name, then the manager's installed list is
                                        // reloaded so later catalog checks see it.
                                        DictionaryManager.copyToFile(new FileInputStream(downloadFile),
                                                targetDirPath + File.separator + inFileName);
                                        dm.refreshInstalledDictionaries();
                                    }
                                } catch (IOException e) {
                                    Log.e(DictionaryManager.TAG, "Failed to copy " + inFileName + " to " + targetDirPath, e);
                                    downloadRequest.state = DownloadState.FAIL_GENERAL;
                                }
                            }
                            // The cache copy is removed whether or not the install succeeded.
                            downloadFile.delete();
                            break;

                        // A partial or failed download is removed from the cache.
                        case CANCELLED:
                        case FAIL_GENERAL:
                            downloadFile.delete();
                            break;
                    }
                }
            }

            // The final state is always reported with arg2 0, after any progress messages.
            if (downloadRequest.replyTo != null) {
                // report final state
                Message reply = Message.obtain();
                reply.arg1 = downloadRequest.state.ordinal();
                reply.arg2 = 0;
                reply.obj = downloadRequest.dictName;
                reply.what = 4;
                try {
                    downloadRequest.replyTo.send(reply);
                } catch (RemoteException e) {
                    ThrowableExtension.printStackTrace(e);
                    Log.e(TAG, "Remote exception while sending progress", e);
                }
            }

            // Sending 'done' to the service's IncomingHandler removes the request from the map and
            // may stop the service.
            Message reply = Message.obtain();
            reply.what = 2;
            reply.obj = downloadRequest;
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
                Log.e(TAG, "Remote exception while sending reply", e);
            }

        }
    }

    /**
     * Returns the usable bytes on the filesystem holding f's parent directory, or -1 if StatFs or
     * anything before it throws.
     */
    public static long getAvailableBytes(File f) {
        long bytes = -1;
        try {
            if (verbose) {
                Log.d(TAG, "getAvailableBytes for: " + f);
            }
            StatFs stat = new StatFs(f.getParent());
            // Four blocks are held back. Example: 1000 available blocks of 4096 bytes give 996 ×
            // 4096 = 4079616. The 4L and the cast keep the math in long, so block counts times
            // size cannot overflow an int.
            bytes = (stat.getAvailableBlocks() - 4L) * (long) stat.getBlockSize();
        } catch (Exception e) {
            Log.e(TAG, "Could not get available space: " + e);
        }
        return bytes;
    }

    /**
     * Created on first use and then reused. The handler is bound to the looper of the calling
     * thread; onStartCommand and onBind call this on the service's main thread.
     */
    private Messenger getMessenger() {
        if (messenger == null) {
            try {
                messenger = new Messenger(new IncomingHandler(this));
            } catch (IOException e) {
                Log.e(TAG, "Could not create Messenger: " + e);
                // Failing to build the messenger is rethrown unchecked, because callers cannot go
                // on without it.
                throw new RuntimeException(e);
            }
        }

        return messenger;
    }

    /**
     * Per-dictionary state shared by both handlers. replyTo stays null until a client sends a
     * state query for this name.
     */
    private static final class DownloadRequest {
        String dictName;
        DownloadState state;
        Messenger replyTo;

        private DownloadRequest() {
            this.state = DownloadState.PENDING;
        }
    }

    /**
     * Clients receive these ordinals in arg1, so reordering or inserting constants changes the
     * numbers every client sees.
     */
    public enum DownloadState {
        WATING_SYNC(),
        PENDING(),
        NO_DOWNLOAD(),
        STARTED(),
        CANCELLED(),
        COMPLETED(),
        FAIL_GENERAL(),
        FAIL_NOT_ENOUGH_SPACE(),
        FAIL_NO_INET();
    }
}
