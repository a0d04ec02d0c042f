package com.dalnevia.libfilemng.fragment.analyze;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The sizes of the folders under a root folder, each with everything in it (hidden files too),
 * found by one walk (load). A walk cancelled meanwhile stops with LoadingCanceledException.
 */
public class DirSizeCache {
    public static class LoadingCanceledException extends Exception {
    }

    public volatile boolean canceled;
    private final File root;
    private final Map<File, Long> sizes = new HashMap<>();

    public DirSizeCache(File root) {
        this.root = normalize(root);
    }

    /** The file as one path names it (its canonical form when that can be had). */
    public static File normalize(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public void load() throws LoadingCanceledException {
        walk(root);
    }

    private long walk(File dir) throws LoadingCanceledException {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (canceled)
                    throw new LoadingCanceledException();
                total += file.isDirectory() ? walk(file) : file.length();
            }
        }
        sizes.put(dir, total);
        return total;
    }

    /** The size of the folder with everything in it; -1 when the walk did not reach it. */
    public long getSize(File dir) {
        Long size = sizes.get(normalize(dir));
        return size != null ? size : -1;
    }
}
