package com.dalnevia.libfilemng;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the library asks of the device: the media store's files and the storage they lie on.
 */
public final class FileMngUtils {
    /** The media store's table of all files on the device's storage. */
    public static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private FileMngUtils() {
    }

    /** Whether the media store covers the storage folder: one that is there. */
    public static boolean isScannable(String pathPrefix) {
        return pathPrefix != null && new File(pathPrefix).isDirectory();
    }

    /** The entry of the local file at the path; null when it is gone. */
    public static IListEntry createEntry(String path) {
        File file = new File(path);
        return file.exists() ? new FileListEntry(file) : null;
    }

    public static AccountType getAccountType(Uri uri) {
        return AccountType.get(uri);
    }

    /** Whether the location is not in a cloud account. */
    public static boolean isNonCloud(Uri uri) {
        return !"account".equals(uri.getScheme());
    }

    /** The paths the media store knows that end with the suffix. */
    public static List<String> findFilesBySuffix(String suffix) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = AppContext.get().getContentResolver().query(FILES_URI, new String[]{MediaStore.Files.FileColumns.DATA},
                MediaStore.Files.FileColumns.DATA + " like ?", new String[]{"%" + suffix}, null);
        if (cursor == null)
            return paths;
        try {
            while (cursor.moveToNext())
                paths.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return paths;
    }

    /** The path of the entry's location. */
    public static String getPath(IListEntry entry) {
        return entry.getUri().getPath();
    }
}
