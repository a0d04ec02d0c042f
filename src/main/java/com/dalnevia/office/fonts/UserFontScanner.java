package com.dalnevia.office.fonts;

import android.os.Environment;

import com.fenlerel.prefs.PreferenceFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the fonts the user put in the fonts folder: "Fonts" on the device's storage unless the
 * user chose another one in the settings.
 */
public final class UserFontScanner {
    private static ArrayList<FontInfo> userFonts;
    /**
     * -1 until the first scan.
     */
    private static long lastScanDate = -1;

    private UserFontScanner() {
    }

    public static String getScanFolderPath() {
        return PreferenceFactory.get("user_fonts").getString("scan_folder", getDefaultScanFolderPath());
    }

    public static String getDefaultScanFolderPath() {
        return new File(Environment.getExternalStorageDirectory(), "Fonts").getPath();
    }

    /**
     * Keeps the folder and lists the fonts in it anew.
     */
    public static void changeScanFolder(File folder) {
        PreferenceFactory.get("user_fonts").edit().putString("scan_folder", folder.getPath()).apply();
        refreshUserFontsAsync();
    }

    public static void refreshUserFontsAsync() {
        new Thread(UserFontScanner::scan).start();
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
