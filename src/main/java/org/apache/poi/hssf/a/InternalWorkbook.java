package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.XLUnicodeString;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.DifferentialFormats;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;

/**
 * The workbook-level part of a workbook: fonts, cell formats (XF), number formats, shared strings,
 * palette, defined names, the sheet references of 3-D formulas and differential formats; passed to
 * records when they are written.
 */
public final class InternalWorkbook {
    /** The index of the default cell format. */
    private static final short DEFAULT_XF = 15;

    public final List<FontRecord> fonts = new ArrayList<>();
    public final List<ExtendedFormatRecord> formats = new ArrayList<>();
    public final List<NameRecord> names = new ArrayList<>();
    /** The shared strings: text with its font runs. */
    public final List<HSSFRichTextString> strings = new ArrayList<>();
    private final Map<String, Integer> plainStrings = new HashMap<>();
    /** The sheets that 3-D references name: {first sheet, last sheet} (-2 for another file). */
    public final List<int[]> externSheets = new ArrayList<>();
    private PaletteRecord palette = new PaletteRecord();
    private DifferentialFormats differential;
    private final HSSFDataFormat numberFormats = new HSSFDataFormat();
    /** Whether dates count from 1904. */
    public boolean date1904;
    /** The workbook's protection, or null. */
    public org.apache.poi.hssf.usermodel.WorkbookProtection s;
    /** The names of the sheets, for sheet-name checks. */
    public final List<String> sheetNames = new ArrayList<>();

    /** The index of the default cell format. */
    public static short g() {
        return DEFAULT_XF;
    }

    /** A workbook's default fonts and cell formats: Arial 10, 15 style formats and the default cell format. */
    public void defaults() {
        fonts.clear();
        formats.clear();
        for (int k = 0; k < 4; k++)
            fonts.add(new FontRecord());
        for (int k = 0; k < 16; k++) {
            ExtendedFormatRecord xf = new ExtendedFormatRecord();
            if (k < 15) {
                // style formats: the parent field of a style format holds 0xFFF
                xf.field_3_cell_options = (short) 0xFFF5;
                xf.field_1_font_index = (short) (k >= 1 && k <= 4 ? (k + 1) / 2 : 0);
                xf.field_5_indention_options = (short) (k == 0 ? 0 : 0xF400);
            } else {
                xf.field_3_cell_options = 1;
            }
            formats.add(xf);
        }
    }

    /** The number formats. */
    public HSSFDataFormat a() {
        return numberFormats;
    }

    /** Whether another sheet than the one of except has the name (compared ignoring case). */
    public boolean a(String sheetName, int except) {
        for (int k = 0; k < sheetNames.size(); k++) {
            if (k != except && sheetNames.get(k).equalsIgnoreCase(sheetName))
                return true;
        }
        return false;
    }

    /** The first text of the workbook (what the document holds), or null. */
    public String d() {
        for (HSSFRichTextString text : strings) {
            String s = text.toString().trim();
            if (s.length() > 0)
                return s;
        }
        return null;
    }

    /** The shared string of the index. */
    public HSSFRichTextString b(int index) {
        return index >= 0 && index < strings.size() ? strings.get(index) : new HSSFRichTextString("");
    }

    /** Adds a shared string (or finds the same plain text) and answers its index. */
    public int a(HSSFRichTextString text) {
        if (text.runCount() == 0) {
            Integer known = plainStrings.get(text.toString());
            if (known != null)
                return known;
            plainStrings.put(text.toString(), strings.size());
        }
        strings.add(text);
        return strings.size() - 1;
    }

    /** Adds a shared string read from a file, keeping its position. */
    public void addRead(XLUnicodeString text) {
        HSSFRichTextString value = new HSSFRichTextString(text);
        if (value.runCount() == 0 && !plainStrings.containsKey(value.toString()))
            plainStrings.put(value.toString(), strings.size());
        strings.add(value);
    }

    /** Forgets the shared strings (before they are gathered again from the cells). */
    public void clearStrings() {
        strings.clear();
        plainStrings.clear();
    }

    /** The index in the sheet reference table of the sheet, added when it is not there yet. */
    public short l(int sheetIndex) {
        return (short) externSheet(sheetIndex, sheetIndex);
    }

    /** The index in the sheet reference table of the sheets first..last, added when it is not there yet. */
    public int externSheet(int first, int last) {
        for (int k = 0; k < externSheets.size(); k++) {
            int[] ref = externSheets.get(k);
            if (ref[0] == first && ref[1] == last)
                return k;
        }
        externSheets.add(new int[]{first, last});
        return externSheets.size() - 1;
    }

    /** The first sheet that the reference names, -1 when it is deleted, -2 when it is in another file. */
    public int sheetOf(int externSheet) {
        if (externSheet < 0 || externSheet >= externSheets.size())
            return -1;
        return externSheets.get(externSheet)[0];
    }

    /** The add-in functions (Excel 2007 functions kept as add-in names), and their sheet reference. */
    public final List<String> addIns = new ArrayList<>();
    /** The marker of the sheet reference of add-in functions. */
    public static final int ADD_IN = -3;

    /** The token of an add-in function's name (the reference and the name are added when new). */
    public org.apache.poi.hssf.record.formula.NamePtg addInName(String function) {
        int externSheet = externSheet(ADD_IN, ADD_IN);
        int index = addIns.indexOf(function);
        if (index < 0) {
            addIns.add(function);
            index = addIns.size() - 1;
        }
        org.apache.poi.hssf.record.formula.NamePtg ptg = new org.apache.poi.hssf.record.formula.NamePtg(externSheet, index + 1);
        ptg.ptgClass = org.apache.poi.hssf.record.formula.Ptg.CLASS_VALUE;
        return ptg;
    }

    /** The name of an external name (add-in functions), or #NAME?. */
    public String externalName(int externSheet, int index) {
        if (externSheet >= 0 && externSheet < externSheets.size() && externSheets.get(externSheet)[0] == ADD_IN
                && index >= 1 && index <= addIns.size())
            return addIns.get(index - 1);
        return "#NAME?";
    }

    /** The font of the index (index 4 is not used: the fonts from 5 on are stored one place lower). */
    public FontRecord font(int index) {
        int at = index > 4 ? index - 1 : index;
        if (index == 4 || at < 0 || at >= fonts.size())
            return fonts.isEmpty() ? new FontRecord() : fonts.get(0);
        return fonts.get(at);
    }

    /** The number of font indexes in use (with the unused index 4). */
    public int fontCount() {
        return fonts.size() >= 4 ? fonts.size() + 1 : fonts.size();
    }

    /** Adds a font and answers its index. */
    public short addFont(FontRecord font) {
        fonts.add(font);
        return (short) (fonts.size() >= 5 ? fonts.size() : fonts.size() - 1);
    }

    /** The index of a font like this one, added when there is none. */
    public short findFont(FontRecord font) {
        for (int k = 0; k < fonts.size(); k++) {
            if (fonts.get(k).sameAs(font))
                return (short) (k >= 4 ? k + 1 : k);
        }
        return addFont(font.copy());
    }

    /** The index of a cell format like this one, added when there is none. */
    public short findFormat(ExtendedFormatRecord format) {
        for (int k = DEFAULT_XF; k < formats.size(); k++) {
            if (!formats.get(k).isStyle() && formats.get(k).sameAs(format))
                return (short) k;
        }
        formats.add(format.copy());
        return (short) (formats.size() - 1);
    }

    /** The palette record. */
    public PaletteRecord p() {
        return palette;
    }

    public void palette(PaletteRecord record) {
        palette = record;
    }

    /** The palette. */
    public HSSFPalette s() {
        return new HSSFPalette(palette, this);
    }

    /** The opaque colour of a colour index; system colours are black for text (foreground true) and white otherwise. */
    public int a(short index, boolean foreground) {
        if (index == 0x7FFF || index == 64 || index == 65 || index < 0)
            return foreground ? 0xFF000000 : 0xFFFFFFFF;
        return 0xFF000000 | s().rgb(index);
    }

    /** Makes the differential format list. */
    public void q() {
        if (differential == null)
            differential = new DifferentialFormats();
    }

    /** The differential format list, or null. */
    public DifferentialFormats r() {
        return differential;
    }
}
