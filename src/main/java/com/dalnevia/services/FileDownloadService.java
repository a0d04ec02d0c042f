package com.dalnevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalnevia.office.Component;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file ("fileUrl") to "zipFile" in the background; used for the fonts package. With
 * "actionMode" 1 it downloads a document a link opened (DownloadActivity) into the Download folder,
 * telling the screen its progress (DownloadUpdater), then opens it in its module ("fileComponent").
 */
public class FileDownloadService extends IntentService {

    public FileDownloadService() {
        super("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra("fileUrl");
        if (intent.getIntExtra("actionMode", 0) == 1 && url != null) {
            downloadDocument(url, (Component) intent.getSerializableExtra("fileComponent"), intent.getStringExtra("fileMimeType"));
            return;
        }
        File target = (File) intent.getSerializableExtra("zipFile");
        if (url == null || target == null)
            return;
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
                part.delete();
        } catch (Exception e) {
            part.delete();
            Log.w("FileDownloadService", "download failed: " + e);
        }
    }

    private void downloadDocument(String url, Component component, String mimeType) {
        String name = FileUtils.getFileNameWithoutQuery(Uri.parse(url).getPath());
        if (name == null || name.isEmpty())
            name = "download";
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(folder, name);
        update(new Intent(DownloadUpdater.ACTION).putExtra("title", name).putExtra("uri", url));
        boolean done = false;
        try {
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int total = connection.getContentLength();
                byte[] buffer = new byte[8192];
                int count = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    count += n;
                    update(new Intent(DownloadUpdater.ACTION).putExtra("done", count).putExtra("total", total).putExtra("uri", url));
                }
                done = true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            target.delete();
            Log.w("FileDownloadService", "download failed: " + e);
        }
        update(new Intent(DownloadUpdater.ACTION).putExtra("complete", true).putExtra("uri", url));
        if (!done)
            return;
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(Uri.fromFile(target), mimeType);
        if (component != null && component.launcher != null)
            open.setComponent(component.launcher);
        open.putExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI", Uri.parse(url));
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
}
