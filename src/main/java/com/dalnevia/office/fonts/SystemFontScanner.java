package com.dalnevia.office.fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fonts installed on the device (/system/fonts) once per process.
 */
public final class SystemFontScanner {
    private static List<File> systemFonts;
    private static long lastScanDate;

    private SystemFontScanner() {
    }

    public static synchronized void ensureSystemFonts() {
        if (systemFonts != null)
            return;
        List<File> fonts = new ArrayList<>();
        File[] files = new File("/system/fonts").listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase(java.util.Locale.ENGLISH);
                if (name.endsWith(".ttf") || name.endsWith(".otf"))
                    fonts.add(f);
            }
        }
        systemFonts = fonts;
        lastScanDate = System.currentTimeMillis();
    }

    public static synchronized long getLastScanDate() {
        return lastScanDate;
    }
}
