package com.dalnevia.office.chat.contact.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a person's or a group's picture from its address (the cloud gives one where it keeps
 * one), off the main thread; without an address the callback gets null.
 */
public class ContactPhotoLoader {
    /** Gets the picture (or null) on the main thread, unless cancelled by then. */
    public abstract static class PhotoCallback {
        public volatile boolean cancelled;

        public abstract void onPhotoLoaded(Bitmap bitmap);
    }

    public void load(String nativeId, final String photoUrl, final PhotoCallback callback) {
        if (TextUtils.isEmpty(photoUrl)) {
            callback.onPhotoLoaded(null);
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(photoUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!callback.cancelled)
                    callback.onPhotoLoaded(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
