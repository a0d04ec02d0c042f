package com.dalnevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file ("fileUrl") to "zipFile" in the background; used for the fonts package.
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
}
