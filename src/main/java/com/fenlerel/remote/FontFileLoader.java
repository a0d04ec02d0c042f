/*
 * Parses an added font file with FontBox to get its family and style. A family the system already
 * has is recorded in filesToIgnore; any other goes into fontsToInstall, where each family keeps
 * four files indexed by style.
 */
package com.fenlerel.remote;

import com.fenlerel.d.SystemFontRegistry;
import com.dalnevia.office.fonts.FontInfo;
import com.dalnevia.office.fonts.IgnoreFileInfo;

import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a font file that the user adds: a family the system already has is listed among the
 * files to ignore, any other joins the fonts to install under its family name, in its style.
 */
final class FontFileLoader {
    private FontFileLoader() {
    }

    static void load(File file, InputStream stream, HashMap<String, FontInfo> fontsToInstall,
                     HashMap<File, IgnoreFileInfo> filesToIgnore) {
        String family;
        int style;
        try {
            TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(stream));
            try {
                family = ttf.getNaming() != null ? ttf.getNaming().getFontFamily() : ttf.getName();
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                // With no OS/2 table the selection is 0, so the file counts as style 0;
                // fsSelection bit 5 (bold) sets 1 and bit 0 (italic) sets 2, so 0x21 gives 3.
                int selection = os2 != null ? os2.getFsSelection() : 0;
                style = ((selection & 0x20) != 0 ? 1 : 0) | ((selection & 0x01) != 0 ? 2 : 0);
            } finally {
                ttf.close();
            }
        } catch (IOException e) {
            return; // not a font
        }
        if (family == null)
            return;
        if (SystemFontRegistry.getInstance().fonts.containsKey(family)) {
            filesToIgnore.put(file, new IgnoreFileInfo(family, style));
            return;
        }
        File[] files = new File[4];
        FontInfo known = fontsToInstall.get(family);
        // Only this file's style slot takes the new file; every other slot keeps the file already
        // recorded for the family.
        for (int s = 0; s < 4; s++)
            files[s] = s == style ? file : known != null ? known.getFontFile(s) : null;
        // Empty slots fall back to the upright slot of the same weight (2 to 0, 3 to 1), or else
        // to this file. Slots 0 and 1 are filled first so that 2 and 3 can use them, and an italic
        // file alone gives [file, file, file, file].
        for (int s = 0; s < 4; s++)
            if (files[s] == null)
                files[s] = files[s & 1] != null ? files[s & 1] : file;
        fontsToInstall.put(family, new FontInfo(family, files));
    }
}
