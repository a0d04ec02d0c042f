package com.dalnevia.libfilemng.fragment.analyze;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Results of the storage analyzer (folder sizes, categories) by folder, as its loaders keep them.
 * When files change under a folder, its results and those of the folders above it are dropped.
 */
public final class AnalyzeCache {

    public static final AnalyzeCache INSTANCE = new AnalyzeCache();

    private final Map<File, Object> results = new HashMap<File, Object>();

    private AnalyzeCache() {
    }

    /**
     * Drops the results of the local folder at the uri and of the folders containing it.
     */
    public synchronized void invalidate(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null)
            return;
        String path = new File(uri.getPath()).getPath();
        for (Iterator<File> it = results.keySet().iterator(); it.hasNext(); ) {
            String folder = it.next().getPath();
            if (path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/"))
                it.remove();
        }
    }
}
