/*
 * Reads the fonts folder once when first asked and groups its .ttf and .otf files by the family
 * name that SfntlyLibImpl reads from them, with one file per style in each FontPathEntry. Files
 * are visited in sorted order, so the map order and the file that wins each family and style do
 * not change from run to run.
 */
package com.fenlerel.d;

import com.fenlerel.remote.FontUtilsRemote;
import com.fenlerel.remote.SfntlyLibImpl;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's fonts (the folder FontUtilsRemote.fontsDir) by family name, read once. The
 * default family is the one of the system's default font file (Roboto regular) when there, else
 * the first family.
 */
public final class SystemFontRegistry {
    private static final String DEFAULT_FILE = "Roboto-Regular.ttf";
    private static SystemFontRegistry instance;

    public final Map<String, FontPathEntry> fonts = new LinkedHashMap<String, FontPathEntry>();
    public FontPathEntry defaultEntry;

    public static synchronized SystemFontRegistry getInstance() {
        if (instance == null)
            instance = new SystemFontRegistry();
        return instance;
    }

    private SystemFontRegistry() {
        // listFiles gives null when the folder is missing or can't be listed; the registry then
        // stays empty, with defaultEntry null.
        File[] files = new File(FontUtilsRemote.fontsDir).listFiles();
        if (files == null)
            return;
        // Because setPath keeps the first path for a style, sorting makes the alphabetically first
        // file win when two files share a family and style.
        Arrays.sort(files);
        SfntlyLibImpl lib = new SfntlyLibImpl();
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            if (!name.endsWith(".ttf") && !name.endsWith(".otf"))
                continue;
            String path = file.getPath();
            String family;
            int style;
            try {
                family = lib.getFontFamilyName(path);
                style = lib.getFontStyle(path);
            } catch (RuntimeException e) {
                continue; // not a font that can be read
            }
            if (family == null)
                continue;
            FontPathEntry entry = fonts.get(family);
            if (entry == null) {
                entry = new FontPathEntry();
                fonts.put(family, entry);
            }
            entry.setPath(style, path);
            // An exact, case-sensitive name match, unlike the extension test above.
            if (file.getName().equals(DEFAULT_FILE))
                defaultEntry = entry;
        }
        // The LinkedHashMap keeps insertion order, so the fallback default is the family of the
        // first readable file in sorted order.
        if (defaultEntry == null && !fonts.isEmpty())
            defaultEntry = fonts.values().iterator().next();
    }
}
