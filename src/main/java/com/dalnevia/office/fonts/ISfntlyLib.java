/*
 * Declares a font service with no code of its own. Its methods take font files or streams, glyph
 * lists, maps and PDF font names, and return paths, names, styles, glyph numbers and widths.
 */
package com.dalnevia.office.fonts;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISfntlyLib {
    /**
     * Returns nothing, so results can come back only through the two maps the caller passes in.
     */
    void loadFont(File fontFile, InputStream inputStream, HashMap<String, FontInfo> map, HashMap<File, IgnoreFileInfo> systemFontsToIgnore);

    /**
     * Declared to throw IOException, as are the path-based loadFont and getTransformed, so callers
     * must handle failed reads.
     */
    void loadGlyphs(Context context, String name, List<Integer> glyphs, Map<String, Integer> map) throws IOException;

    void loadFont(String path) throws IOException;

    List<Integer> getTransformed(List<Integer> glyphs,String font) throws IOException;
    void defineFontStream(SparseIntArray glyphs, OutputStream out, String pdfName);

    String getFallbackFontPath(int scriptcode, int style);
    String getSystemFontPath(String font, int style);
    String getFontName(String pdfName);
    String getFontFamilyName(String pdfName);
    boolean isFont(String extension);
    boolean isFontOtf(String pdfName);
    int getFontStyle(String pdfName);
    boolean checkEmbedding(String pdfName);
    boolean isEncodingEnabled(String pdfName);
    int initDescriptor(Float[] descriptor, String pdfName);
    int glyphForCodepoint(int usc, String pdfName);

    /**
     * Takes an int glyph array plus a SparseIntArray and returns a single float for the named PDF
     * font.
     */
    float getAdvancedWidths(int[] glyphs, SparseIntArray parsedGlyphs, String pdfName);

    void cleanAfterExport();
    String getBlockNameByGlyph(char c);

    ArrayList<FontInfo> getSystemFonts();
}
