package com.dalnevia.libfilemng.fragment.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.dalnevia.office.filesList.IListEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads entry thumbnails off the main thread for list rows and caches them by entry and size.
 * Caches and tasks are only touched on the main thread.
 */
public class ThumbnailLoader {

    private static final String TAG = "ThumbnailLoader";
    private static final boolean DEBUG = false;

    /**
     * Cached under a key while its thumbnail loads; stays there when the entry has no thumbnail,
     * so the plain icon is shown and no new load is started.
     */
    public static final Object LOADING_MARKER = new Object();

    /** Thumbnails by sized key (or LOADING_MARKER). */
    public final LruCache<String, Object> bitmapCache = new LruCache<>(100);
    /** The last thumbnail of any size by base key, shown while the exact size loads. */
    public final LruCache<String, Bitmap> reuseCache = new LruCache<>(100);
    /** Running loads by sized key. */
    public final Map<String, ThumbnailTask> tasks = new HashMap<>();

    /**
     * The key of an entry's thumbnail of any size; it changes when the entry's content does.
     */
    public static String baseKey(IListEntry entry) {
        return entry.getCacheId() + "@" + entry.getCacheVersion();
    }

    /**
     * The key of the thumbnail at the size of the view.
     */
    public static String sizedKey(DirViewHost dir, String baseKey, View view) {
        return baseKey + "/" + view.getWidth() + "x" + view.getHeight();
    }

    public static void log(String what, EntryViewHolder holder, int position, String key) {
        if (DEBUG)
            Log.d(TAG, what + " " + Integer.toHexString(System.identityHashCode(holder)) + " " + position + " " + key);
    }

    public static void showBitmap(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }

    /**
     * Loads one thumbnail for the holder's entry at the size of its icon view. Starts on creation.
     */
    public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private EntryViewHolder holder;
        private final DirViewHost dir;
        private final IListEntry entry;
        private final String key;
        private final String baseKey;
        private final int width;
        private final int height;

        public ThumbnailTask(EntryViewHolder holder, DirViewHost dir, String key, String baseKey) {
            this.holder = holder;
            this.dir = dir;
            this.entry = holder.entry;
            this.key = key;
            this.baseKey = baseKey;
            this.width = holder.boundIcon.getWidth();
            this.height = holder.boundIcon.getHeight();
            tasks.put(key, this);
            bitmapCache.put(key, LOADING_MARKER);
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public EntryViewHolder getHolder() {
            return holder;
        }

        /**
         * The holder the result is shown on; null drops the result's display.
         */
        public void setHolder(EntryViewHolder holder) {
            this.holder = holder;
            if (holder != null)
                holder.pendingTask = this;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return entry.getThumbnail(width, height);
            } catch (Throwable e) {
                Log.w(TAG, "No thumbnail for " + entry.getUri(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            tasks.remove(key);
            if (holder != null && holder.pendingTask == this)
                holder.pendingTask = null;
            if (bitmap == null)
                return;
            bitmapCache.put(key, bitmap);
            reuseCache.put(baseKey, bitmap);
            log("loaded", holder, -1, key);
            if (holder != null && holder.entry == entry && holder.boundIcon != null)
                showBitmap(holder.boundIcon, bitmap);
        }
    }
}
