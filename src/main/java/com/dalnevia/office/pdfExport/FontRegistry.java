package com.dalnevia.office.pdfExport;

import android.graphics.Bitmap;

import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The fonts and pictures of one PDF: each font file is embedded once, each picture (by its key)
 * written once, however often the pages use them. Picture data waits in files of tempFiles until
 * the document ends.
 */
public class FontRegistry {
    public TempFileFactory tempFiles;
    private final PdfWriter writer;
    private final Map<String, EmbeddedFont> fonts = new HashMap<String, EmbeddedFont>();
    private final Map<Object, BitmapInfo> bitmaps = new HashMap<Object, BitmapInfo>();

    FontRegistry(PdfWriter writer) {
        this.writer = writer;
    }

    /** The font of the TrueType file at fontPath. */
    public EmbeddedFont getFont(String fontPath) {
        EmbeddedFont font = fonts.get(fontPath);
        if (font == null) {
            font = new EmbeddedFont(new File(fontPath).getName(), fontPath);
            fonts.put(fontPath, font);
        }
        return font;
    }

    /** The picture object of bitmap; key tells pictures apart (the same key is the same picture). */
    public BitmapInfo getBitmap(Object key, Bitmap bitmap) {
        BitmapInfo info = bitmaps.get(key);
        if (info == null) {
            info = new BitmapInfo(writer, bitmap, tempFiles);
            bitmaps.put(key, info);
        }
        return info;
    }
}
