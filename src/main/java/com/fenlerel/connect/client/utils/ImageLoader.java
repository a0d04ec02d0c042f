/*
 * Downloads an image over HTTP on a background pool, decodes it into a Bitmap and answers on the
 * main thread through AppContext.handler. A null or empty url, or any exception while fetching or
 * decoding, ends in onFailed.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlerel.android.AppContext;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the web in the background and answers on the main thread.
 */
public final class ImageLoader {
    /**
     * With two threads, at most two downloads run at once, and later loads wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public interface Callback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    /**
     * The same answers under the name the message center uses.
     */
    public interface Listener extends Callback {
    }

    private ImageLoader() {
    }

    public static void load(final String url, final Callback callback) {
        // The failure is posted rather than called directly, so onFailed runs after load returns,
        // as it does on the network path.
        if (url == null || url.isEmpty()) {
            AppContext.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each wait is 15000 ms. A stalled connect or read throws, and the caller then
                    // gets onFailed.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try (InputStream in = connection.getInputStream()) {
                        // decodeStream returns null for data it cannot decode, and that null also
                        // ends in onFailed.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                AppContext.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null)
                            callback.onLoaded(result);
                        else
                            callback.onFailed();
                    }
                });
            }
        });
    }
}
