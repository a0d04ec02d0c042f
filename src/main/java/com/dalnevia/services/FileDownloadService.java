/*
 * Downloads files over HTTP in the background, choosing the path by the intent's extras. A fonts
 * request goes to its runnable. A document request streams into the public Download folder,
 * broadcasting a title, then byte progress, then completion in process, and then opens the file.
 * Anything else goes through a part file into the given target. DownloadRunnable wraps the
 * part-file download in a foreground notification whose texts subclasses supply.
 */
package com.dalnevia.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnevia.office.Component;
import com.dalnevia.office.fonts.FontsDownloadRunnable;
import com.fenlerel.util.FileUtils;
import com.mb.mon.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file ("fileUrl") in the background. The fonts package ("actionMode" 2) is
 * downloaded and unpacked by a FontsDownloadRunnable. With "actionMode" 1 it downloads a document
 * a link opened (DownloadActivity) into the Download folder, telling the screen its progress
 * (DownloadUpdater), then opens it in its module ("fileComponent"). Other files go to "zipFile".
 */
public class FileDownloadService extends IntentService {
    /**
     * The ongoing and the final notification share this id, so the outcome replaces the progress
     * one.
     */
    private static final int NOTIFICATION_ID = 3401;

    public FileDownloadService() {
        super("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Mode 2 is checked first, so a fonts request never reads fileUrl here; its runnable takes
        // the whole extras bundle.
        if (intent.getIntExtra("actionMode", 0) == 2) {
            new FontsDownloadRunnable(this, 0, intent.getExtras()).run();
            return;
        }
        String url = intent.getStringExtra("fileUrl");
        if (intent.getIntExtra("actionMode", 0) == 1 && url != null) {
            downloadDocument(url, (Component) intent.getSerializableExtra("fileComponent"), intent.getStringExtra("fileMimeType"));
            return;
        }
        File target = (File) intent.getSerializableExtra("zipFile");
        if (url == null || target == null)
            return;
        try {
            download(url, target);
        } catch (IOException e) {
            Log.w("FileDownloadService", "download failed: " + e);
        }
    }

    private void downloadDocument(String url, Component component, String mimeType) {
        // The name comes from the url's path; a null or empty name becomes "download".
        String name = FileUtils.getFileNameWithoutQuery(Uri.parse(url).getPath());
        if (name == null || name.isEmpty())
            name = "download";
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(folder, name);
        // The title is broadcast first; DownloadUpdater treats an intent with a title and no
        // complete flag as the request to show the notification.
        update(new Intent(DownloadUpdater.ACTION).putExtra("title", name).putExtra("uri", url));
        boolean done = false;
        try {
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                // This is -1 when the server sends no length, and it is passed on unchanged.
                int total = connection.getContentLength();
                byte[] buffer = new byte[8192];
                int count = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    count += n;
                    // One broadcast goes out per buffer read, with the running byte count: a
                    // 20000-byte file gives 8192, 16384, 20000 if each read fills the buffer.
                    update(new Intent(DownloadUpdater.ACTION).putExtra("done", count).putExtra("total", total).putExtra("uri", url));
                }
                done = true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A failed download leaves no partial file in the Download folder.
            target.delete();
            Log.w("FileDownloadService", "download failed: " + e);
        }
        // Completion is broadcast on failure too, so the screen stops waiting either way; only a
        // finished download is opened.
        update(new Intent(DownloadUpdater.ACTION).putExtra("complete", true).putExtra("uri", url));
        if (!done)
            return;
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(Uri.fromFile(target), mimeType);
        // Without a component the system picks an app for the file's type.
        if (component != null && component.launcher != null)
            open.setComponent(component.launcher);
        // The file uri takes the data slot, so the link it came from travels as an extra.
        open.putExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI", Uri.parse(url));
        // A service has no task of its own, so starting an activity from it needs a new task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(open);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w("FileDownloadService", "nothing opens " + target);
        }
    }

    private void update(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Downloads into a ".part" file beside the target, which becomes the target when complete.
     */
    static void download(String url, File target) throws IOException {
        // Writing to the part file keeps an incomplete download out of the target, which appears
        // only through the rename.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(target))
                throw new IOException("cannot write " + target);
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // matters after a failure.
            part.delete();
        }
    }

    /**
     * One download shown in a notification: the file at the arguments' "fileUrl" is downloaded to
     * the target file, then onDownloadComplete handles it. The notification tells the outcome.
     */
    public abstract class DownloadRunnable implements Runnable {
        protected final Bundle bundle;
        private File targetFile;

        public DownloadRunnable(int startId, Bundle arguments) {
            this.bundle = arguments;
        }

        /**
         * Must be set before run, because run downloads into this file.
         */
        protected final void setTargetFile(File file) {
            targetFile = file;
        }

        protected final File getTargetFile() {
            return targetFile;
        }

        @Override
        public void run() {
            onStarted();
            // Runs in the foreground with a progress notification sized by getFileSize.
            startForeground(NOTIFICATION_ID, buildNotification(getDownloadingMessage(), true));
            try {
                // This is the service's static part-file download. An IOException thrown by
                // onDownloadComplete also lands in the catch and reports failure.
                download(bundle.getString("fileUrl"), targetFile);
                onDownloadComplete();
                onFinished(true);
            } catch (IOException e) {
                Log.w("FileDownloadService", "download failed: " + e);
                onFailed();
            }
        }

        public void onStarted() {
        }

        protected final void onFailed() {
            onFinished(false);
        }

        /**
         * The notification now tells whether the file arrived and was handled.
         */
        protected void onFinished(boolean done) {
            // Passing true removes the ongoing notification; the final one is then posted under
            // the same id, not ongoing and without progress.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification(done ? getDownloadedMessage() : getFailedMessage(), false));
        }

        private Notification buildNotification(String text, boolean ongoing) {
            NotificationCompat.Builder builder = NotificationHelper.createBuilder()
                    .setContentTitle(getNotificationTitle())
                    .setContentText(text)
                    .setSubText(getDetailsMessage())
                    .setOngoing(ongoing);
            if (ongoing) {
                // The bar starts at 0 of the file size; a size of 0 or less shows an indeterminate
                // bar instead.
                builder.setProgress(getFileSize(), 0, getFileSize() <= 0);
            }
            NotificationHelper.setSmallIcon(builder, android.R.drawable.stat_sys_download);
            return builder.build();
        }

        protected abstract String getDownloadingMessage();

        protected abstract String getDetailsMessage();

        protected abstract String getDownloadedMessage();

        protected abstract String getFailedMessage();

        protected abstract String getNotificationTitle();

        protected abstract int getFileSize();

        /**
         * Handles the downloaded target file; throwing IOException turns the outcome into the
         * failed message.
         */
        protected abstract void onDownloadComplete() throws IOException;
    }
}
