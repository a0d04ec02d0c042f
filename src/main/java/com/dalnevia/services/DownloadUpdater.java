package com.dalnevia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the download service's progress ("com.fenlerel.services.DownloadUpdater.update", sent in
 * process) and tells the screen showing it: the title of the file, the bytes done of the total,
 * and the end of the download (each naming the url downloaded).
 */
public class DownloadUpdater extends BroadcastReceiver {
    public static final String ACTION = "com.fenlerel.services.DownloadUpdater.update";

    public interface DownloadListener {
        void onDownloadStatus(int done, int total, String uri);

        void onDownloadComplete(String uri);

        void showDownloadNotification(String title, String uri);
    }

    public DownloadListener listener;

    public DownloadUpdater(Context context, DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null)
            return;
        String uri = intent.getStringExtra("uri");
        if (intent.getBooleanExtra("complete", false))
            listener.onDownloadComplete(uri);
        else if (intent.hasExtra("title"))
            listener.showDownloadNotification(intent.getStringExtra("title"), uri);
        else
            listener.onDownloadStatus(intent.getIntExtra("done", 0), intent.getIntExtra("total", 0), uri);
    }
}
