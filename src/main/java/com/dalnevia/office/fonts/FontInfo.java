package com.dalnevia.office.fonts;

import java.io.File;
import java.io.Serializable;

/**
 * A font family: its name and a file per style (0 regular, 1 bold, 2 italic, 3 bold italic).
 * Files are given as names in the fonts folder (FontsManager.getFontsDir) or as files. A missing
 * style uses the nearest one: italic the regular file, bold italic the bold file.
 */
public class FontInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String _name;
    private final String[] fileNames;
    private final File[] files;

    public FontInfo(String name, String... fileNames) {
        this._name = name;
        this.fileNames = fileNames;
        this.files = null;
    }

    public FontInfo(String name, File... files) {
        this._name = name;
        this.fileNames = null;
        this.files = files;
    }

    private static int styleIndex(int style, int count) {
        int i = style & 3;
        if (i < count)
            return i;
        // italic falls back to regular, bold italic to bold (or regular)
        if (i == 3 && count >= 2)
            return 1;
        return 0;
    }

    public File getFontFile(int style) {
        if (files != null)
            return files[styleIndex(style, files.length)];
        return new File(FontsManager.getFontsDir(), fileNames[styleIndex(style, fileNames.length)]);
    }

    @Override
    public String toString() {
        return _name;
    }
}
