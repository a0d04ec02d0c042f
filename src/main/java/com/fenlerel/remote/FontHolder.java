package com.fenlerel.remote;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.fenlerel.d.TableCache;

import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * One font file as the font library uses it: its names, style and licence (read once), its cmap
 * (kept in TableCache under cmapKey) and, between load() and the end of the export, its tables
 * (font).
 */
final class FontHolder {
    private static final HashMap<String, FontHolder> holders = new HashMap<String, FontHolder>();

    private final String path;
    final String cmapKey;
    Font font;
    private String fontName;
    private String familyName;
    private int style;
    private int fsType;

    private FontHolder(String path) {
        this.path = path;
        cmapKey = path + "#cmap";
        if (TableCache.getInstance().get(cmapKey) == null) {
            try {
                TableCache.getInstance().put(cmapKey, FontUtilsRemote.loadCMap(path));
            } catch (IOException e) {
                // a font without a readable cmap has no glyph for any character
            }
        }
    }

    static synchronized FontHolder get(String path) {
        FontHolder holder = holders.get(path);
        if (holder == null) {
            holder = new FontHolder(path);
            holders.put(path, holder);
        }
        return holder;
    }

    static synchronized void clearAll() {
        holders.clear();
        TableCache.getInstance().clear();
    }

    /** Reads the font's tables into font. */
    void load() throws IOException {
        if (font != null)
            return;
        InputStream in = new FileInputStream(path);
        try {
            font = new FontFactory().loadFonts(in)[0];
        } finally {
            in.close();
        }
    }

    private void readNames() {
        if (familyName != null)
            return;
        try {
            TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(path));
            try {
                fontName = ttf.getName();
                familyName = ttf.getNaming() != null ? ttf.getNaming().getFontFamily() : null;
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                if (os2 != null) {
                    fsType = os2.getFsType();
                    int selection = os2.getFsSelection();
                    style = ((selection & 0x20) != 0 ? 1 : 0) | ((selection & 0x01) != 0 ? 2 : 0);
                } else {
                    int macStyle = ttf.getHeader().getMacStyle();
                    style = ((macStyle & 1) != 0 ? 1 : 0) | ((macStyle & 2) != 0 ? 2 : 0);
                }
            } finally {
                ttf.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a TrueType font: " + path, e);
        }
        if (familyName == null)
            familyName = fontName;
    }

    /** The PostScript name. */
    String getFontName() {
        readNames();
        return fontName;
    }

    String getFamilyName() {
        readNames();
        return familyName;
    }

    /** 1 bold, 2 italic, 3 both (as Typeface). */
    int getStyle() {
        readNames();
        return style;
    }

    /** Whether the licence (OS/2 fsType) lets the outlines be embedded in a document. */
    boolean isEmbeddingAllowed() {
        readNames();
        return (fsType & 0x000F) != 0x0002 && (fsType & 0x0200) == 0;
    }

    /** value in font units as thousandths of the em. */
    static float scale(int value, float unitsPerEm) {
        return value * 1000f / unitsPerEm;
    }

    /** A 16-bit value read unsigned, as the signed value it is. */
    static int toSigned(int value) {
        return (short) value;
    }
}
