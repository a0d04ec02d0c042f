package com.fenlerel.util;

import android.os.Environment;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's storage volumes.
 */
public final class StorageStatsProvider
    {
    private StorageStatsProvider()
        {
        }

    /**
     * The root paths of the storage volumes: the primary external storage first, then each further
     * volume the app has a files folder on (its root is the part before "/Android/data").
     */
    public static ArrayList<String> getStorageDirs()
        {
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory().getPath());
        File[] appDirs = AppContext.get().getExternalFilesDirs(null);
        if (appDirs != null)
            {
            for (File dir : appDirs)
                {
                if (dir == null)
                    continue;
                String path = dir.getPath();
                int i = path.indexOf("/Android/data/");
                String root = i > 0 ? path.substring(0, i) : path;
                if (!dirs.contains(root))
                    dirs.add(root);
                }
            }
        return dirs;
        }
    
    /** The size and free space of a storage volume. */
    public static final class StorageStats
        {
        public final long total;
        public final long free;

        StorageStats(long total, long free)
            {
            this.total = total;
            this.free = free;
            }
        }

    /** The size and free space of the volume the path lies on; 0 and 0 when it can't be read. */
    public static StorageStats getStats(String path)
        {
        try
            {
            android.os.StatFs stat = new android.os.StatFs(path);
            return new StorageStats(stat.getTotalBytes(), stat.getAvailableBytes());
            }
        catch (IllegalArgumentException e)
            {
            return new StorageStats(0, 0);
            }
        }
    }
