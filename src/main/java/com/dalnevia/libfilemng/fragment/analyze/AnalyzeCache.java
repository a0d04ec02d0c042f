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

    /** By folder, then by the kind of loader that made the result. */
    private final Map<File, Map<Class<?>, Object>> results = new HashMap<>();

    private AnalyzeCache() {
    }

    /**
     * The loader's result for its folder: kept, or loaded now (off the main thread) and kept. A
     * cancelled load gives null, which is not kept.
     */
    @SuppressWarnings("unchecked")
    public <V> V get(ResourceCache.Loader<File, V> loader) {
        File key = DirSizeCache.normalize(loader.getKey());
        synchronized (this) {
            Map<Class<?>, Object> kept = results.get(key);
            if (kept != null && kept.containsKey(loader.getClass()))
                return (V) kept.get(loader.getClass());
        }
        V value = loader.load();
        if (value != null) {
            synchronized (this) {
                Map<Class<?>, Object> kept = results.get(key);
                if (kept == null)
                    results.put(key, kept = new HashMap<>());
                kept.put(loader.getClass(), value);
            }
        }
        return value;
    }

    /**
     * Drops the results of the local folder at the uri and of the folders containing it.
     */
    public synchronized void invalidate(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null)
            return;
        String path = DirSizeCache.normalize(new File(uri.getPath())).getPath();
        for (Iterator<File> it = results.keySet().iterator(); it.hasNext(); ) {
            String folder = it.next().getPath();
            if (path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/"))
                it.remove();
        }
    }

    public synchronized void invalidateAll() {
        results.clear();
    }

    /** Drops the results of the folder, whose screen is gone. */
    public synchronized void release(File folder) {
        results.remove(DirSizeCache.normalize(folder));
    }
}
