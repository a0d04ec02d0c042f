package com.dalnevia.office.fonts;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the fonts the user put in the "Fonts" folder of the device's storage. The list is read
 * again by refreshUserFontsAsync, and checkRefreshUserFontsAsync does so when the folder changed.
 */
public final class UserFontScanner {
    private static ArrayList<FontInfo> userFonts;
    private static long lastScanDate;
    private static long folderModified = -1;

    private UserFontScanner() {
    }

    public static String getScanFolderPath() {
        return new File(Environment.getExternalStorageDirectory(), "Fonts").getPath();
    }

    public static synchronized ArrayList<FontInfo> getPrefUserFonts() {
        if (userFonts == null)
            scan();
        return userFonts;
    }

    private static synchronized void scan() {
        File dir = new File(getScanFolderPath());
        userFonts = FontScanner.scan(dir);
        folderModified = dir.lastModified();
        lastScanDate = System.currentTimeMillis();
    }

    public static synchronized long getLastScanDate() {
        return lastScanDate;
    }

    public static void refreshUserFontsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, "UserFontScanner").start();
    }

    public static void checkRefreshUserFontsAsync() {
        if (new File(getScanFolderPath()).lastModified() != folderModified)
            refreshUserFontsAsync();
    }
}
