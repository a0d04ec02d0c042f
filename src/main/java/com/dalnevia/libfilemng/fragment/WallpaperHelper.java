/*
 * Streams a chosen image into WallpaperManager on a BackgroundTask and reports the outcome when
 * the task completes. The bytes come from the list entry when one is given, and otherwise from the
 * content resolver for the uri. The background step returns Boolean.TRUE or Boolean.FALSE, and
 * onPostExecute turns that into a toast on failure and, for hosts that also implement Listener, an
 * onPickDone call.
 */
package com.dalnevia.libfilemng.fragment;

import android.app.WallpaperManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;

import java.io.InputStream;

/**
 * Sets a picked image as the wallpaper (when a file browser is started for SET_WALLPAPER), off
 * the main thread, then tells the host's Listener whether it worked.
 */
public final class WallpaperHelper {

    /** The screen the image was picked in. */
    public interface Host {
        Fragment getDirectoryFragment();
    }

    public interface Listener {
        void onPickDone(boolean success);
    }

    private WallpaperHelper() {
    }

    public static void setWallpaper(final Host host, final Uri uri, final IListEntry entry) {
        final Context context = AppContext.get();
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                // Declared outside the try so the finally block can close whatever stream was
                // opened, even when setStream throws.
                InputStream in = null;
                try {
                    in = entry != null ? entry.openInputStream() : context.getContentResolver().openInputStream(uri);
                    WallpaperManager.getInstance(context).setStream(in);
                    return Boolean.TRUE;
                } catch (Throwable t) {
                    return Boolean.FALSE;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Any result other than Boolean.TRUE, null included, counts as a failure.
                boolean success = Boolean.TRUE.equals(result);
                if (!success)
                    Toast.makeText(context, R.string.wallpaper_not_set, Toast.LENGTH_SHORT).show();
                // Hosts that do not implement Listener get only the failure toast.
                if (host instanceof Listener)
                    ((Listener) host).onPickDone(success);
            }
        }.execute();
    }
}
