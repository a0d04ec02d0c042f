package com.dalnevia.libfilemng;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes of the device: the internal storage and the mounted SD cards, each under
 * its title.
 */
public final class StorageRoots {
    private StorageRoots() {
    }

    public static IListEntry[] getRoots() {
        List<IListEntry> roots = new ArrayList<>();
        File internal = Environment.getExternalStorageDirectory();
        if (internal != null && internal.isDirectory())
            roots.add(new NamedFolderEntry(internal, AppContext.get().getString(R.string.internal_storage)));
        // Removable cards: the app's folder on each lies under <card>/Android/data.
        File[] appDirs = ContextCompat.getExternalFilesDirs(AppContext.get(), null);
        for (int i = 1; i < appDirs.length; i++) {
            File appDir = appDirs[i];
            if (appDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(appDir)))
                continue;
            String path = appDir.getAbsolutePath();
            int cut = path.indexOf("/Android/data");
            if (cut > 0)
                roots.add(new NamedFolderEntry(new File(path.substring(0, cut)), AppContext.get().getString(R.string.sd_card)));
        }
        return roots.toArray(new IListEntry[roots.size()]);
    }

    /** A storage root shown under its title rather than its folder name. */
    public static final class NamedFolderEntry extends FileListEntry {
        private final String title;

        public NamedFolderEntry(File dir, String title) {
            super(dir);
            this.title = title;
        }

        @Override
        public String getName() {
            return title;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }
    }
}
