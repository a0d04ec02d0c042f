package com.dalnevia.office.fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the font files (.ttf, .otf) of a folder as fonts, one per file, named after the file.
 */
final class FontScanner {

    private FontScanner() {
    }

    static ArrayList<FontInfo> scan(File dir) {
        ArrayList<FontInfo> fonts = new ArrayList<>();
        File[] list = dir != null ? dir.listFiles() : null;
        if (list == null)
            return fonts;
        for (File f : list) {
            String name = f.getName();
            String lower = name.toLowerCase(Locale.ENGLISH);
            if (f.isFile() && (lower.endsWith(".ttf") || lower.endsWith(".otf")))
                fonts.add(new FontInfo(name.substring(0, name.length() - 4), f));
        }
        return fonts;
    }
}
