/*
 * Keeps a process-wide index of font files by family name and by PostScript name, filled by
 * loadFontFamilies from the fonts FontsManager reports. The lookup methods read the same two maps,
 * so they return null until loadFontFamilies has registered a name. The second half maps
 * characters for Webdings, Wingdings and Symbol into the 0xF000 range while an annotation is
 * edited, and converts whole strings with that mapping.
 */
package com.dalnevia.office.pdf;

import android.util.Log;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFFreeTypeTools;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.text.TextEditor;
import com.dalnevia.office.fonts.FontsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FontRegistry {
    /**
     * One font file of a family, with its style slot from 0 to 3.
     */
    public static final class FontEntry {
        String familyName;
        int styleIndex;
        String path;

        public String postscriptName;

        public int getStyleIndex() {
            return styleIndex;
        }
    }

    /**
     * When two files share a PostScript name, the last one registered wins.
     */
    private static Map<String, FontEntry> fontsByPostscriptName = new HashMap<String, FontEntry>(); 
    private static Map<String, FontEntry[]> fontsByFamily = new HashMap<String, FontEntry[]>();

    /**
     * Returns every available name, including families skipped because they were already
     * registered and those with no typeface entry.
     */
    public static List<String> loadFontFamilies() {
        HashSet<String> localFonts = new HashSet<String>(FontsManager.getAvailableFontNames());

        // If FreeType cannot start, psTools stays null and entries get no PostScript name, so only
        // the family map can find them.
        PDFFreeTypeTools psTools = null;
        try {
            psTools = new PDFFreeTypeTools();
        } catch (PDFError e) {
            Log.e("PdfFontsManager", "Failed to initialize freetype tools", e);
        }

        for (String fontName : localFonts) {
            // Families already registered are skipped, so repeated calls only add new ones.
            if (fontsByFamily.get(fontName) != null)
                continue;

            // FontsManager is queried with the upper-case name, but the family map key keeps the
            // original spelling.
            String name = fontName.toUpperCase(Locale.ENGLISH);
            FontsManager.TypefaceEntry typefaceEntry = FontsManager.getFontEntry(name, 0);
            if (typefaceEntry != null) {
                // One slot per style 0 to 3. A style whose file is the regular one stays null, so
                // a family with a single file fills only slot 0, the slot getFontPath reads.
                FontEntry[] entries = new FontEntry[4];

                HashSet<String> loadedPaths = new HashSet<String>();
                for (int i = 0; i < entries.length; ++i) {
                    if (i == 0) {
                        entries[i] = new FontEntry();
                        entries[i].familyName = fontName;
                        entries[i].styleIndex = i;
                                
                        entries[i].path = typefaceEntry.filePath;
                        loadedPaths.add(entries[i].path);
                    } else {
                        FontsManager.TypefaceEntry styletypefaceEntry = FontsManager.getFontEntry(name, i);
                        if (loadedPaths.contains(styletypefaceEntry.filePath))
                            continue;

                        entries[i] = new FontEntry();
                        entries[i].path = styletypefaceEntry.filePath;
                        entries[i].familyName = fontName;
                        entries[i].styleIndex = i;
                    }

                    // obtain font's postscript name
                    if (psTools != null) {
                        try {
                            // A failure here is logged and leaves postscriptName null, so the
                            // entry is only found by family.
                            entries[i].postscriptName = psTools.getTrueTypePostscriptName(entries[i].path);
                        } catch (PDFError pe) {
                            Log.e("PdfFontsManager", "Failed to get freetype tools", pe);
                        }
                    }

                    if (entries[i].postscriptName != null) {
                        // A duplicate is only logged; the put below replaces the earlier entry.
                        if (fontsByPostscriptName.containsKey(entries[i].postscriptName)) {
                            Log.e("PdfFontsManager",
                                    "Duplicated postscript name " + entries[i].postscriptName);
                        }
                        fontsByPostscriptName.put(entries[i].postscriptName, entries[i]);
                    }
                }
                fontsByFamily.put(fontName, entries);
            }
        }

        return new ArrayList<String>(localFonts);
    }

    /**
     * Tries the family name before the PostScript name, the reverse of getFontEntry, so a name
     * that is both can resolve differently in the two methods.
     */
    public static String getFontPath(String familyOrPostScriptName) {
        String path = null;
        if (familyOrPostScriptName != null) {

            FontEntry[] entries = fontsByFamily.get(familyOrPostScriptName);
            if (entries != null) {
                path = entries[0].path;
            } else {
                // check if this is postscript name
                FontEntry entry = fontsByPostscriptName.get(familyOrPostScriptName);
                if (entry != null) {
                    path = entry.path;
                }
            }
        }
        return path;
    }

    public static FontEntry getFontEntry(String familyName) {
        FontEntry entry = fontsByPostscriptName.get(familyName);
        if (entry == null) {
            FontEntry[] entries = fontsByFamily.get(familyName);
            if (entries != null) {
                entry = entries[0];
            }
        }
        return entry;
    }

    public static FontEntry[] getFontEntries(String familyName) {
        // Returns the shared array itself, which can contain null slots.
        return fontsByFamily.get(familyName);
    }

    /* Symbol converter */

    public static void applySymbolFontMapping(final AnnotationEditor editor) {
        if (editor.getAnnotationView() != null) {
            final String fontTypeface = editor.getFontTypeface();

            // Check font name to ensure it requires symbol encoding
            FontEntry fontEntry = getFontEntry(fontTypeface);
            // Falls back to the raw typeface when it is not registered; the typeface must not be
            // null, because the next line upper-cases it.
            String fontName = fontEntry != null ? fontEntry.familyName : fontTypeface;

            String canonicalFont = fontName.toUpperCase(Locale.ENGLISH);
            // The length and first-letter tests reject most names early; "WEBDINGS" has 8 letters,
            // so all four names pass the length test.
            boolean wingdings = canonicalFont.length() > 7
                                    && canonicalFont.charAt(0) == 'W'
                                    && (canonicalFont.equals("WEBDINGS")
                                            || canonicalFont.equals("WINGDINGS")
                                            || canonicalFont.equals("WINGDINGS 2")
                                            || canonicalFont.equals("WINGDINGS 3"));
            boolean symbol = canonicalFont.equals("SYMBOL");
            // Fonts that are neither get a null mapping, which clears any earlier mapping on the
            // view.
            TextEditor.CharMapping charMapping = wingdings || symbol ? new TextEditor.CharMapping() {

                private FontEntry entry = fontEntry;

                @Override
                public char map(char c) {
                    // 'A' (0x41) maps to 0xF041 and unmap gives back 0x41. Only the low byte is
                    // kept, and characters pass unchanged when the font is not registered.
                    return entry != null ? (char) ((c & 0xff) | 0xf000) : c;
                }

                @Override
                public char unmap(char c) {
                    return entry != null ? (char) ((c & 0xff)) : c;
                }

            } : null;

            editor.getAnnotationView().setCharMapping(charMapping);
        }
    }


    /**
     * The mapping must not be null, although applySymbolFontMapping sets null for ordinary fonts.
     */
    public static String toSymbolCodes(String value, TextEditor.CharMapping charMapping) {
        StringBuilder text = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i)
            text.append(charMapping.map(value.charAt(i)));
        return text.toString();
    }


    public static String fromSymbolCodes(String value, TextEditor.CharMapping charMapping) {
        StringBuilder text = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i)
            text.append(charMapping.unmap(value.charAt(i)));
        return text.toString();
    }
}
