package com.dalnevia.office.fonts;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the fonts the user put in the "Fonts" folder of the device's storage.
 */
public final class UserFontScanner {
    private static ArrayList<FontInfo> userFonts;
    private static long lastScanDate;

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
        lastScanDate = System.currentTimeMillis();
    }

    /**
     * Lists the fonts folder again on a background thread when it changed since the last scan, so
     * that fonts the user added show in the editors.
     */
    public static void checkRefreshUserFontsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (UserFontScanner.class) {
                    if (userFonts == null || new File(getScanFolderPath()).lastModified() > lastScanDate)
                        scan();
                }
            }
        }, "UserFontScanner").start();
    }

    public static synchronized long getLastScanDate() {
        return lastScanDate;
    }
}
