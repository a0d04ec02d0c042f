package com.dalnevia.office.fonts;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the fonts installed on the device (/system/fonts) once per process.
 */
public final class SystemFontScanner {
    private static ArrayList<FontInfo> systemFonts;
    private static long lastScanDate;

    private SystemFontScanner() {
    }

    public static synchronized void ensureSystemFonts() {
        if (systemFonts != null)
            return;
        systemFonts = FontScanner.scan(new File("/system/fonts"));
        lastScanDate = System.currentTimeMillis();
    }

    /**
     * The device's fonts, scanned on first use.
     */
    public static synchronized ArrayList<FontInfo> getPrefSystemFonts() {
        ensureSystemFonts();
        return systemFonts;
    }

    public static synchronized long getLastScanDate() {
        return lastScanDate;
    }
}
