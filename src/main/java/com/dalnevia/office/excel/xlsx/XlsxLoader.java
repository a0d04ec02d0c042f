/*
 * Turns an OOXML spreadsheet package into an HSSFWorkbook: run opens a PartReader on
 * packageFile(), calls read and passes either the workbook or the failure to the listener. read
 * finds the workbook part through the package relationships and parses it, then the theme, the
 * styles and the shared strings in that order, because Styles.color reads the theme's colours and
 * rich-text runs look up fonts that Styles.finish has put into the workbook. It then handles the
 * sheet entries and defined names and parses each sheet part with a Worksheet, whose finish reads
 * that sheet's comments, drawing and tables. Each part is read by an XmlPartParser subclass whose
 * startElement and endElement callbacks keep the element in progress in fields between calls.
 */
package com.dalnevia.office.excel.xlsx;

import android.net.Uri;

import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.XLUnicodeString;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.WorkbookProtection;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.xml.sax.Attributes;

/**
 * Loads an xlsx (xlsm, xltx) workbook on the loader thread: the workbook part with its sheets and
 * names, the theme's colours, the styles, the shared strings, then each sheet's cells, columns, rows,
 * merged cells, view, links, protection, filter and tables.
 */
public class XlsxLoader extends WorkbookLoader {
    /**
     * Relationship types are matched by suffix with endsWith, so any URI prefix before this ending
     * is accepted.
     */
    static final String REL_OFFICE_DOCUMENT = "/officeDocument";
    /**
     * Null when the Uri or its path is missing, and always null after the protected constructor;
     * subclasses then supply their file through packageFile.
     */
    private final File source;

    public XlsxLoader(Uri uri, LoadListener listener, TempFileFactory tempFiles) {
        super(listener, tempFiles);
        this.source = uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    /**
     * For subclasses that override packageFile, so no Uri is needed.
     */
    protected XlsxLoader(LoadListener listener, TempFileFactory tempFiles) {
        super(listener, tempFiles);
        this.source = null;
    }

    /** The package file to read (a decrypted copy for an encrypted workbook). */
    protected File packageFile() throws Exception {
        return source;
    }

    @Override
    public void run() {
        try {
            // The PartReader is closed by try-with-resources before loaded or the listener runs,
            // so neither can read parts through it.
            File file = packageFile();
            HSSFWorkbook workbook;
            try (PartReader reader = new PartReader(file)) {
                workbook = read(reader, tempFiles, this);
            }
            // When cancelled, read returns the workbook built so far; this check keeps that
            // partial workbook from reaching loaded and the listener.
            if (isCancelled())
                return;
            loaded(workbook);
            listener.loaded(workbook, false);
        } catch (Throwable error) {
            if (error instanceof PasswordInvalidException) {
                listener.failed(error);
            } else {
                if (error instanceof TempFilesManagerDeadException)
                    error = new com.dalnevia.office.exceptions.CanceledException();
                listener.failed(new FileCorruptedException(error));
            }
        }
    }

    /** The workbook was read (before the listener hears of it). */
    protected void loaded(HSSFWorkbook workbook) {
    }

    /** Reads the workbook of the package. */
    public static HSSFWorkbook read(PartReader reader, TempFileFactory tempFiles, WorkbookLoader loader) throws IOException {
        // relationships("") gives the package-level relationships as {type, target} arrays. When
        // several types end with /officeDocument, the last in iteration order wins; when none
        // does, the path falls back to xl/workbook.xml.
        String workbookPath = null;
        for (String[] rel : reader.relationships("").values()) {
            if (rel[0] != null && rel[0].endsWith(REL_OFFICE_DOCUMENT))
                workbookPath = rel[1];
        }
        if (workbookPath == null)
            workbookPath = "xl/workbook.xml";
        // A missing workbook part ends the load here; when read is called from run, this
        // IOException is wrapped in a FileCorruptedException.
        if (!reader.hasPart(workbookPath))
            throw new IOException("The package has no workbook");
        // The workbook's relationships are keyed by id, which is how each sheet entry's r:id is
        // resolved to its part path below.
        Map<String, String[]> rels = reader.relationships(workbookPath);
        HSSFWorkbook workbook = new HSSFWorkbook(tempFiles, true);
        // Both conditions are needed: the path must end in .xml in any letter case, and a
        // relationship type must end with /vbaProject. xl/workbook.xml with such a relationship
        // sets hasMacros; without one it stays false.
        workbook.hasMacros = workbookPath.toLowerCase(Locale.ROOT).endsWith(".xml") && hasType(rels, "/vbaProject");
        WorkbookPart book = new WorkbookPart(workbook);
        // parse fills book.sheets, book.names and book.activeTab, and writes the date system and
        // workbook protection straight into the workbook.
        book.parse(reader, workbookPath);

        // The Theme is made even when there is no theme part, so Styles always has the twelve
        // default colours to fall back on.
        Theme theme = new Theme();
        String themePath = target(rels, "/theme");
        if (themePath != null)
            theme.parse(reader, themePath);
        Styles styles = new Styles(workbook, theme);
        String stylesPath = target(rels, "/styles");
        if (stylesPath != null)
            styles.parse(reader, stylesPath);
        // finish runs even without a styles part; with nothing parsed its lists are empty and it
        // changes nothing. It must run before the shared strings are read, because their run fonts
        // are matched against the font list it replaces.
        styles.finish();
        String stringsPath = target(rels, "/sharedStrings");
        // A shared string's position in this list is the index that cells of type s carry in their
        // v element.
        List<HSSFRichTextString> strings = new ArrayList<>();
        if (stringsPath != null)
            new SharedStrings(workbook, styles, strings).parse(reader, stringsPath);

        // sheets, then names (their formulas name sheets), then each sheet's content
        List<String> sheetPaths = new ArrayList<>();
        // Each entry is {name, relationship id, state}; state hidden gives 1, veryHidden gives 2
        // and anything else gives 0. A null path is kept for an entry whose id has no
        // relationship, so position k in sheetPaths stays aligned with the k-th entry, and k is
        // what Worksheet receives as its sheet index.
        for (String[] sheet : book.sheets) {
            HSSFSheet s = workbook.b(sheet[0]);
            int index = workbook.a(s);
            workbook.b(index, "hidden".equals(sheet[2]) ? 1 : "veryHidden".equals(sheet[2]) ? 2 : 0);
            String[] rel = rels.get(sheet[1]);
            sheetPaths.add(rel == null ? null : rel[1]);
        }
        book.names();
        if (workbook.j() == 0)
            workbook.b("Sheet1");
        for (int k = 0; k < sheetPaths.size(); k++) {
            // Cancellation is checked before each sheet, and the workbook read so far is returned;
            // run then drops it.
            if (loader != null && loader.isCancelled())
                return workbook;
            String path = sheetPaths.get(k);
            // A sheet whose part is missing is skipped, keeps whatever the earlier steps gave it,
            // and reports no progress.
            if (path == null || !reader.hasPart(path))
                continue;
            Worksheet sheet = new Worksheet(workbook, k, styles, strings, reader.relationships(path));
            sheet.parse(reader, path);
            // finish comes after parse because the drawing and table relationship ids it resolves
            // are only collected while parsing.
            sheet.finish(reader);
            // Progress runs from 10 to 95 in integer steps: with 4 sheet paths it reports 10 + 85
            // * 1 / 4 = 31 after the first, then 52, 73 and 95.
            if (loader != null)
                loader.reportProgress(10 + 85 * (k + 1) / sheetPaths.size());
        }
        // Math.min keeps an activeTab larger than j() - 1 from being passed on as it is.
        workbook.setActiveSheet(Math.min(book.activeTab, workbook.j() - 1));
        workbook.B();
        workbook.h = true;
        workbook.x();
        workbook.c(false);
        return workbook;
    }

    private static boolean hasType(Map<String, String[]> rels, String typeEnd) {
        return target(rels, typeEnd) != null;
    }

    /**
     * Returns the target of the first relationship, in the map's iteration order, whose type ends
     * with typeEnd, or null when none does.
     */
    static String target(Map<String, String[]> rels, String typeEnd) {
        for (String[] rel : rels.values()) {
            if (rel[0] != null && rel[0].endsWith(typeEnd))
                return rel[1];
        }
        return null;
    }

    /** The int of an attribute, or the default. */
    static int integer(Attributes a, String name, int defaultValue) {
        // The text is parsed as a double and then cast, so "2.0" gives 2, "1e3" gives 1000 and
        // "-1.7" gives -1. A value beyond the int range is clamped by the cast, and text that
        // Double.parseDouble rejects gives the default.
        String v = a.getValue(name);
        if (v == null)
            return defaultValue;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static double number(Attributes a, String name, double defaultValue) {
        // Missing and unparsable text both give the default, so the caller chooses one fallback
        // for both cases.
        String v = a.getValue(name);
        if (v == null)
            return defaultValue;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String attr(Attributes a, String name) {
        // getValue(String) looks an attribute up by its qualified name, so an attribute written
        // with a prefix, such as r:id, can be missed; the loop then takes the first attribute
        // whose local name matches.
        String v = a.getValue(name);
        if (v == null) {
            // relationship ids come in their own namespace (r:id)
            for (int i = 0; i < a.getLength(); i++)
                if (name.equals(a.getLocalName(i)))
                    return a.getValue(i);
        }
        return v;
    }

    /** Formula text of a file, as the formula reader takes it (functions of newer versions lose their prefix). */
    static String formulaText(String text) {
        // Both prefixes are removed wherever they occur, so _xlfn.CONCAT(A1,B1) becomes
        // CONCAT(A1,B1); text inside string literals is changed too.
        return text.replace("_xlfn.", "").replace("_xlws.", "");
    }

    // ---- the workbook part

    /** workbook.xml: the sheets (name, relationship id, state), names, date system, protection, active sheet. */
    static final class WorkbookPart extends XmlPartParser {
        final HSSFWorkbook workbook;
        /**
         * One {name, relationship id, state} entry per sheet element, in document order, which is
         * also the order in which read handles the sheets.
         */
        final List<String[]> sheets = new ArrayList<>();
        /**
         * One {name, localSheetId, hidden, formula text} entry per definedName, in document order.
         */
        final List<String[]> names = new ArrayList<>();
        int activeTab;
        /**
         * The definedName whose end tag is still awaited; null outside one.
         */
        private String[] name;

        WorkbookPart(HSSFWorkbook workbook) {
            this.workbook = workbook;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            switch (localName) {
                case "sheet":
                    // attr is used for the id because the relationship id sits in the r namespace.
                    sheets.add(new String[]{a.getValue("name"), attr(a, "id"), a.getValue("state")});
                    break;
                case "workbookPr":
                    // A missing date1904 attribute counts as false.
                    workbook.j.date1904 = parseBoolean(a.getValue("date1904"), false);
                    break;
                case "workbookView":
                    // A missing or unparsable activeTab gives 0, the first sheet.
                    activeTab = integer(a, "activeTab", 0);
                    break;
                case "workbookProtection": {
                    WorkbookProtection protection = workbook.M();
                    protection.b(parseBoolean(a.getValue("lockStructure"), false));
                    protection.c(parseBoolean(a.getValue("lockWindows"), false));
                    String hash = a.getValue("workbookPassword");
                    // The legacy password hash is hex text, so CC1A gives 52250; text that
                    // Integer.parseInt rejects throws NumberFormatException out of this callback.
                    if (hash != null)
                        protection.b(Integer.parseInt(hash, 16));
                    protection.b(a.getValue("workbookAlgorithmName"));
                    protection.c(HashBytes.a(a.getValue("workbookHashValue")));
                    protection.d(HashBytes.a(a.getValue("workbookSaltValue")));
                    // A missing workbookSpinCount is passed on as -1.
                    protection.b((long) integer(a, "workbookSpinCount", -1));
                    protection.a = !(protection.b() || protection.c());
                    break;
                }
                case "definedName":
                    // Only the attributes are kept here; the formula is the element's text,
                    // collected until endElement. resetText first drops any text gathered before
                    // this element.
                    name = new String[]{a.getValue("name"), a.getValue("localSheetId"), a.getValue("hidden")};
                    resetText();
                    collectText = true;
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            // The null check makes a definedName end tag without a matching start do nothing.
            if ("definedName".equals(localName) && name != null) {
                names.add(new String[]{name[0], name[1], name[2], elementText});
                name = null;
                // Collection stops and the buffer is cleared, so later text is not added to the
                // next name.
                collectText = false;
                resetText();
            }
            return true;
        }

        /** Adds the defined names (after the sheets: their formulas name sheets). */
        void names() {
            // first all names, so that a name's formula can use another name
            List<NameRecord> records = new ArrayList<>();
            for (String[] n : names) {
                NameRecord record = new NameRecord();
                String text = n[0];
                // Built-in names carry the six-character _xlnm. prefix, so _xlnm.Print_Area asks
                // builtInCodeOf for Print_Area. A negative code keeps the whole text, prefix
                // included, as an ordinary name.
                int builtIn = text.startsWith("_xlnm.") ? NameRecord.builtInCodeOf(text.substring(6)) : -1;
                if (builtIn >= 0) {
                    record.builtIn(builtIn);
                } else {
                    record.a(text);
                }
                if (parseBoolean(n[2], false))
                    record.field_1_option_flag |= NameRecord.HIDDEN;
                // localSheetId is 0-based, while the record's sheet number is 1-based with 0 for
                // workbook scope: localSheetId 2 gives 3, and no attribute gives 0.
                record.field_6_sheetNumber = n[1] == null ? 0 : Integer.parseInt(n[1]) + 1;
                workbook.a(record);
                records.add(record);
            }
            // The first loop adds exactly one record per entry, so records.get(k) belongs to
            // names.get(k).
            for (int k = 0; k < records.size(); k++) {
                String text = names.get(k)[3];
                NameRecord record = records.get(k);
                record._nameDefinitionText = text;
                // For a workbook-scoped name this is -1, and that is what FormulaConverter.b
                // receives.
                int sheet = record.field_6_sheetNumber - 1;
                Ptg[] tokens = text == null ? null : org.apache.poi.hssf.a.FormulaConverter.b(formulaText(text), workbook, sheet);
                // With null tokens the record keeps only its definition text.
                if (tokens != null)
                    record.a(tokens);
            }
        }
    }

    // ---- the theme's colours

    /** The colour scheme of the theme: lt1, dk1, lt2, dk2, accent1..6, hlink, folHlink by theme index. */
    static final class Theme extends XmlPartParser {
        /**
         * A slot's position here is the theme index that a colour's theme attribute refers to in
         * Styles.color.
         */
        private static final String[] ORDER = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink"};
        /**
         * The default colour of each slot; it stays when the theme part, or that slot's colour, is
         * missing.
         */
        final int[] colors = {0xFFFFFF, 0x000000, 0xEEECE1, 0x1F497D, 0x4F81BD, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646, 0x0000FF, 0x800080};
        /**
         * The slot whose colour element is awaited, or -1 outside any slot.
         */
        private int current = -1;

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            // Entering a slot element such as accent1 arms that slot for the next srgbClr or
            // sysClr.
            for (int k = 0; k < ORDER.length; k++)
                if (ORDER[k].equals(localName))
                    current = k;
            if (current >= 0 && ("srgbClr".equals(localName) || "sysClr".equals(localName))) {
                // For sysClr, lastClr holds the concrete colour, since val there names a system
                // colour.
                String v = "srgbClr".equals(localName) ? a.getValue("val") : a.getValue("lastClr");
                if (v != null) {
                    try {
                        // Only the low 24 bits are kept; any text that Integer.parseInt rejects
                        // leaves the default.
                        colors[current] = Integer.parseInt(v, 16) & 0xFFFFFF;
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Resetting current lets only the first colour element after a slot name set that
                // slot.
                current = -1;
            }
            // In a theme, clrScheme comes before fontScheme, so all twelve colours have been read
            // by the time fontScheme opens.
            return !"fontScheme".equals(localName);
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            return !"clrScheme".equals(localName);
        }
    }

    // ---- styles

    /** styles.xml: number formats, fonts, fills, borders and cell formats, made into the workbook's records. */
    static final class Styles extends XmlPartParser {
        private final HSSFWorkbook workbook;
        private final Theme theme;
        /**
         * The file's fonts in order; finish copies them into the workbook, the first one four
         * times.
         */
        final List<FontRecord> fonts = new ArrayList<>();
        private final List<int[]> fills = new ArrayList<>();       // {pattern, fg rgb, bg rgb}
        /**
         * Sides are indexed left 0, right 1, top 2, bottom 3 and diagonal 4. Colour k sits at 5 +
         * k, with -1 for automatic, and index 10 holds 1 for diagonalDown plus 2 for diagonalUp.
         */
        private final List<int[]> borders = new ArrayList<>();     // {l, r, t, b, d styles, l, r, t, b, d colours, diagonals}
        /**
         * Only cellXfs entries are kept; cellStyleXfs is tracked as a section, but none of its
         * elements are handled. A cell's s attribute is a position in this list.
         */
        private final List<ExtendedFormatRecord> cellFormats = new ArrayList<>();
        /**
         * The rgbColor values of indexedColors in file order; color uses them for indexed colours,
         * and finish copies them into the palette.
         */
        private final List<Integer> customPalette = new ArrayList<>();
        /** The differential formats (conditional formats' looks). */
        final List<org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat> differential = new ArrayList<>();
        /**
         * The differential format being read, and which of its font, fill or border children is
         * open.
         */
        private org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat dxf;
        private String dxfPart = "";
        /**
         * The open container among fonts, fills, borders, cellXfs, cellStyleXfs, dxfs and
         * indexedColors, or empty outside them; it decides which handler gets an element.
         */
        private String section = "";
        private FontRecord font;
        private int[] fill;
        private int[] border;
        /**
         * The border side being read, shared by the borders and dxfs sections; it is -1 outside a
         * side element, so a stray color element is ignored.
         */
        private int borderSide = -1;
        private ExtendedFormatRecord xf;
        /** The first format of the file's cell formats in the workbook's list. */
        static final int FIRST = InternalWorkbook.g();

        Styles(HSSFWorkbook workbook, Theme theme) {
            this.workbook = workbook;
            this.theme = theme;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        /** A colour element's RGB (-1 automatic). */
        int color(Attributes a) {
            // An explicit rgb wins over theme, which wins over indexed; with none of them the
            // colour stays -1, automatic.
            String rgb = a.getValue("rgb");
            int base = -1;
            if (rgb != null) {
                try {
                    // ARGB text keeps only its RGB: FF00B050 gives 0x00B050, with the alpha byte
                    // dropped.
                    base = (int) (Long.parseLong(rgb, 16) & 0xFFFFFF);
                } catch (NumberFormatException ignored) {
                }
            } else if (a.getValue("theme") != null) {
                int t = integer(a, "theme", 1);
                // A theme index outside the twelve slots gives 0.
                base = t >= 0 && t < theme.colors.length ? theme.colors[t] : 0;
            } else if (a.getValue("indexed") != null) {
                int index = integer(a, "indexed", 64);
                // The file's own indexed palette comes first; otherwise an index below 64 reads
                // the built-in palette, and 64 or more stays -1, automatic.
                if (index >= 0 && index < customPalette.size())
                    base = customPalette.get(index);
                else if (index < 64)
                    base = workbook.j.s().rgb(index);
            }
            // tint only changes a colour that was found, never an automatic one.
            if (base >= 0 && a.getValue("tint") != null)
                base = tint(base, number(a, "tint", 0));
            return base;
        }

        /**
         * A negative tint darkens toward black by scaling each channel by 1 + tint, and a positive
         * tint lightens toward white. For 0x808080, tint -0.25 gives 128 * 0.75 = 96, that is
         * 0x606060, and tint 0.5 gives 128 + 127 * 0.5 = 191.5, rounded to 192, that is 0xC0C0C0.
         */
        private static int tint(int rgb, double tint) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            if (tint < 0) {
                r = (int) Math.round(r * (1 + tint));
                g = (int) Math.round(g * (1 + tint));
                b = (int) Math.round(b * (1 + tint));
            } else {
                r = (int) Math.round(r + (255 - r) * tint);
                g = (int) Math.round(g + (255 - g) * tint);
                b = (int) Math.round(b + (255 - b) * tint);
            }
            return r << 16 | g << 8 | b;
        }

        /** The palette index of a colour (0x7FFF/64 automatic). */
        short paletteIndex(int rgb, boolean foreground) {
            // Automatic colours are told apart by role: a foreground gets 0x7FFF and a background
            // gets 64.
            if (rgb < 0)
                return (short) (foreground ? 0x7FFF : 64);
            // PaletteColor.a splits the colour into three bytes, and the index comes from the
            // palette's c(...) result.
            byte[] b = org.apache.poi.hssf.b.PaletteColor.a(rgb);
            return workbook.j.s().c(b[0], b[1], b[2]).a();
        }

        /**
         * A style name's position here is its border style code; an unknown name maps to 0 through
         * code.
         */
        private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
                "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
        /**
         * A pattern name's position here is its fill pattern code, so gray125, for instance, is
         * 17.
         */
        private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
                "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown",
                "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};

        /**
         * A linear, case-sensitive search. Unknown or null names give 0, the first entry, so a
         * caller that must reject unknown names compares the result back, as the cfRule case does.
         */
        static int code(String[] names, String name) {
            for (int k = 0; k < names.length; k++)
                if (names[k].equals(name))
                    return k;
            return 0;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            // numFmt is handled in any section, the container elements only switch section, and
            // rgbColor counts only inside indexedColors.
            switch (localName) {
                case "numFmt":
                    // numFmtId is cast to short and handed to the format table together with its
                    // format code.
                    workbook.j.a().a((short) integer(a, "numFmtId", 0), a.getValue("formatCode"));
                    return true;
                case "fonts":
                case "fills":
                case "borders":
                case "cellXfs":
                case "cellStyleXfs":
                case "dxfs":
                case "indexedColors":
                    section = localName;
                    return true;
                case "rgbColor":
                    if ("indexedColors".equals(section)) {
                        String rgb = a.getValue("rgb");
                        // An rgbColor without rgb adds 0, so later entries keep their index
                        // positions.
                        customPalette.add(rgb == null ? 0 : (int) (Long.parseLong(rgb, 16) & 0xFFFFFF));
                    }
                    return true;
                default:
                    break;
            }
            // dxfs is checked before the other sections because a dxf holds font, fill and border
            // elements with the same names as the top-level ones.
            if ("dxfs".equals(section)) {
                dxfElement(localName, a);
                return true;
            }
            if ("fonts".equals(section))
                fontElement(localName, a);
            else if ("fills".equals(section))
                fillElement(localName, a);
            else if ("borders".equals(section))
                borderElement(localName, a);
            else if ("cellXfs".equals(section))
                xfElement(localName, a);
            return true;
        }

        /** An element of a differential format: its font, fill and borders. */
        private void dxfElement(String localName, Attributes a) {
            // Each dxf is appended as it opens, so its position in differential equals the dxfId
            // that cfRule elements carry.
            switch (localName) {
                case "dxf":
                    dxf = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat();
                    differential.add(dxf);
                    return;
                case "font":
                case "fill":
                case "border":
                    dxfPart = localName;
                    return;
                case "left":
                case "right":
                case "top":
                case "bottom":
                    // Each side sets its style and the matching flag, so only sides that appear in
                    // the file are marked; a side without style gets 0.
                    if ("border".equals(dxfPart) && dxf != null) {
                        if (dxf.d == null)
                            dxf.d = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.BorderPart();
                        borderSide = "left".equals(localName) ? 0 : "right".equals(localName) ? 1 : "top".equals(localName) ? 2 : 3;
                        int style = a.getValue("style") == null ? 0 : code(BORDERS, a.getValue("style"));
                        org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.BorderPart b = dxf.d;
                        switch (borderSide) {
                            case 0: b.f = style; b.k = true; break;
                            case 1: b.h = style; b.l = true; break;
                            case 2: b.b = style; b.i = true; break;
                            default: b.d = style; b.j = true; break;
                        }
                    }
                    return;
                default:
                    break;
            }
            // Elements before the first dxf, or after one has closed, are ignored.
            if (dxf == null)
                return;
            if ("font".equals(dxfPart)) {
                if (dxf.b == null)
                    dxf.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart f = dxf.b;
                switch (localName) {
                    case "b":
                        // As in the fonts section, a b, i or strike element without val means on.
                        f.c = parseBoolean(a.getValue("val"), true);
                        f.g = true;
                        break;
                    case "i":
                        f.d = parseBoolean(a.getValue("val"), true);
                        f.h = true;
                        break;
                    case "u":
                        // Any val other than none, and also no val at all, turns underline on.
                        f.e = !"none".equals(a.getValue("val"));
                        f.i = true;
                        break;
                    case "strike":
                        f.f = parseBoolean(a.getValue("val"), true);
                        f.j = true;
                        break;
                    case "sz":
                        // A size without val, or with text that does not parse, becomes 11.
                        f.b = number(a, "val", 11);
                        f.k = true;
                        break;
                    case "color": {
                        int rgb = color(a);
                        if (rgb >= 0) {
                            // Colours are stored as opaque ARGB; an automatic colour leaves the
                            // font colour unset.
                            f.a = 0xFF000000 | rgb;
                            f.l = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if ("fill".equals(dxfPart) && ("bgColor".equals(localName) || "fgColor".equals(localName))) {
                int rgb = color(a);
                // bgColor always replaces the fill colour and fgColor only fills an empty one, so
                // bgColor wins whatever the order: fgColor red then bgColor green gives green, and
                // bgColor green then fgColor red keeps green.
                if (rgb >= 0 && (dxf.a == null || "bgColor".equals(localName))) {
                    dxf.a = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart();
                    dxf.a.a = 0xFF000000 | rgb;
                }
            } else if ("border".equals(dxfPart) && "color".equals(localName) && dxf.d != null && borderSide >= 0) {
                int rgb = color(a);
                // An automatic border colour becomes opaque black, 0xFF000000.
                int argb = rgb < 0 ? 0xFF000000 : 0xFF000000 | rgb;
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.BorderPart b = dxf.d;
                switch (borderSide) {
                    case 0: b.e = argb; b.o = true; break;
                    case 1: b.g = argb; b.p = true; break;
                    case 2: b.a = argb; b.m = true; break;
                    default: b.c = argb; b.n = true; break;
                }
            }
        }

        private void fontElement(String localName, Attributes a) {
            // A new font starts at height 220, which is the default sz of 11 times 20, with
            // Calibri and the automatic colour index.
            if ("font".equals(localName)) {
                font = new FontRecord();
                font.field_1_font_height = 220;
                font.field_11_font_name = "Calibri";
                font.field_3_color_palette_index = 0x7FFF;
                return;
            }
            // Child elements outside a font, or after it has ended, are dropped.
            if (font == null)
                return;
            switch (localName) {
                case "b":
                    // Bold maps to weight 700 and not bold to 400.
                    font.field_4_bold_weight = (short) (parseBoolean(a.getValue("val"), true) ? 700 : 400);
                    break;
                case "i":
                    font.italic(parseBoolean(a.getValue("val"), true));
                    break;
                case "strike":
                    font.strikeout(parseBoolean(a.getValue("val"), true));
                    break;
                case "u": {
                    String v = a.getValue("val");
                    // No val means single (1); double gives 2, singleAccounting 0x21,
                    // doubleAccounting 0x22 and anything else 0.
                    font.field_6_underline = (byte) (v == null || "single".equals(v) ? 1 : "double".equals(v) ? 2
                            : "singleAccounting".equals(v) ? 0x21 : "doubleAccounting".equals(v) ? 0x22 : 0);
                    break;
                }
                case "vertAlign": {
                    String v = a.getValue("val");
                    font.field_5_super_sub_script = (short) ("superscript".equals(v) ? 1 : "subscript".equals(v) ? 2 : 0);
                    break;
                }
                case "sz":
                    // Points become twentieths of a point, so 10.5 gives 210.
                    font.field_1_font_height = (short) Math.round(number(a, "val", 11) * 20);
                    break;
                case "name":
                case "rFont":
                    if (a.getValue("val") != null)
                        font.field_11_font_name = a.getValue("val");
                    break;
                case "family":
                    font.field_7_family = (byte) integer(a, "val", 0);
                    break;
                case "charset":
                    font.field_8_charset = (byte) integer(a, "val", 0);
                    break;
                case "color": {
                    int rgb = color(a);
                    // _color holds 0 for an automatic colour, while the palette index still
                    // records it as automatic.
                    font._color = rgb < 0 ? 0 : rgb;
                    font.field_3_color_palette_index = paletteIndex(rgb, true);
                    break;
                }
                default:
                    break;
            }
        }

        private void fillElement(String localName, Attributes a) {
            switch (localName) {
                case "fill":
                    // Each fill is appended as soon as it opens, so its list position is the
                    // fillId that xf elements refer to.
                    fill = new int[]{0, -1, -1};
                    fills.add(fill);
                    break;
                case "patternFill":
                    if (fill != null)
                        fill[0] = a.getValue("patternType") == null ? 0 : code(PATTERNS, a.getValue("patternType"));
                    break;
                case "fgColor":
                    if (fill != null)
                        fill[1] = color(a);
                    break;
                case "bgColor":
                    if (fill != null)
                        fill[2] = color(a);
                    break;
                case "stop":
                // For a gradient only the pattern is set here; the first color inside its stops
                // then becomes the foreground.
                case "gradientFill":
                    // a gradient shows as a solid fill of its first colour
                    if (fill != null && "gradientFill".equals(localName))
                        fill[0] = 1;
                    break;
                case "color":
                    // fill[1] < 0 limits this to the first stop's colour.
                    if (fill != null && fill[0] == 1 && fill[1] < 0)
                        fill[1] = color(a);
                    break;
                default:
                    break;
            }
        }

        private void borderElement(String localName, Attributes a) {
            switch (localName) {
                case "border":
                    // Styles start at 0, none, and the five colours at -1, automatic.
                    border = new int[11];
                    for (int k = 5; k < 10; k++)
                        border[k] = -1;
                    border[10] = (parseBoolean(a.getValue("diagonalDown"), false) ? 1 : 0) | (parseBoolean(a.getValue("diagonalUp"), false) ? 2 : 0);
                    borders.add(border);
                    break;
                case "left":
                case "start":
                case "right":
                case "end":
                case "top":
                case "bottom":
                case "diagonal":
                    // start and end are treated as left and right; the remaining side, diagonal,
                    // is 4.
                    borderSide = "left".equals(localName) || "start".equals(localName) ? 0 : "right".equals(localName) || "end".equals(localName) ? 1
                            : "top".equals(localName) ? 2 : "bottom".equals(localName) ? 3 : 4;
                    // A side without style keeps 0.
                    if (border != null && a.getValue("style") != null)
                        border[borderSide] = code(BORDERS, a.getValue("style"));
                    break;
                case "color":
                    // The colour goes to slot 5 + side, so a top colour lands in border[7].
                    if (border != null && borderSide >= 0)
                        border[5 + borderSide] = color(a);
                    break;
                default:
                    break;
            }
        }

        private void xfElement(String localName, Attributes a) {
            switch (localName) {
                // Each xf is appended in order, so an xf's position is the s value that cells,
                // rows and columns use.
                case "xf": {
                    xf = new ExtendedFormatRecord();
                    xf.field_3_cell_options = 1;
                    xf.field_2_format_index = (short) integer(a, "numFmtId", 0);
                    int fontId = integer(a, "fontId", 0);
                    // fontId 0 stays 0 and every other id is raised by 4, so fontId 2 becomes 6;
                    // finish places four copies of the file's first font ahead of fonts 1 onward.
                    xf.field_1_font_index = (short) (fontId == 0 ? 0 : fontId + 4);
                    // Fills and borders must already be parsed here, and styles.xml lists them
                    // before cellXfs.
                    applyFill(xf, integer(a, "fillId", 0));
                    applyBorder(xf, integer(a, "borderId", 0));
                    cellFormats.add(xf);
                    break;
                }
                case "alignment": {
                    if (xf == null)
                        break;
                    String h = a.getValue("horizontal");
                    int horizontal = h == null ? 0 : code(new String[]{"general", "left", "center", "right", "fill", "justify", "centerContinuous", "distributed"}, h);
                    String v = a.getValue("vertical");
                    // A missing vertical gives 2, bottom; an unknown value gives 0, top, through
                    // code.
                    int vertical = v == null ? 2 : code(new String[]{"top", "center", "bottom", "justify", "distributed"}, v);
                    int rotation = integer(a, "textRotation", 0) & 0xFF;
                    boolean wrap = parseBoolean(a.getValue("wrapText"), false);
                    // Bits 0 to 2 hold horizontal, bit 3 wrap, bits 4 to 6 vertical and bits 8 to
                    // 15 rotation. Centred horizontally with wrap, top-aligned and rotated by 90
                    // gives 2 | 8 | 0 | 90 << 8 = 23050.
                    xf.field_4_alignment_options = (short) (horizontal | (wrap ? 8 : 0) | vertical << 4 | rotation << 8);
                    // The indent has to fit four bits, so 20 becomes 15.
                    int indent = Math.min(15, integer(a, "indent", 0));
                    boolean shrink = parseBoolean(a.getValue("shrinkToFit"), false);
                    // The low five bits are replaced by the indent and the shrink flag at 0x10;
                    // the field's other bits are kept.
                    xf.field_5_indention_options = (short) ((xf.field_5_indention_options & ~0x1F) | indent | (shrink ? 0x10 : 0));
                    break;
                }
                case "protection":
                    if (xf != null) {
                        // Cells are locked unless locked is set to false, and hidden only when
                        // hidden is set.
                        xf.option(ExtendedFormatRecord.LOCKED, parseBoolean(a.getValue("locked"), true));
                        xf.option(ExtendedFormatRecord.HIDDEN, parseBoolean(a.getValue("hidden"), false));
                    }
                    break;
                default:
                    break;
            }
        }

        private void applyFill(ExtendedFormatRecord record, int fillId) {
            // An unknown fillId leaves the fill fields as the new record has them.
            if (fillId < 0 || fillId >= fills.size())
                return;
            int[] f = fills.get(fillId);
            int pattern = f[0];
            // The pattern goes into bits 26 to 31; the mask keeps the lower 26 bits, which
            // applyBorder also writes.
            record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & 0x03FFFFFF) | (pattern & 0x3F) << 26;
            // An automatic foreground is stored as 64 rather than 0x7FFF, since only seven bits
            // are kept below.
            short fg = paletteIndex(f[1], true) == 0x7FFF ? 64 : paletteIndex(f[1], true);
            short bg = paletteIndex(f[2], false);
            // Foreground index in bits 0 to 6, background index in bits 7 to 13.
            record.field_9_fill_palette_options = (short) ((fg & 0x7F) | (bg & 0x7F) << 7);
        }

        private void applyBorder(ExtendedFormatRecord record, int borderId) {
            if (borderId < 0 || borderId >= borders.size())
                return;
            int[] b = borders.get(borderId);
            // Four bits each for the left, right, top and bottom styles.
            record.field_6_border_options = (short) ((b[0] & 0xF) | (b[1] & 0xF) << 4 | (b[2] & 0xF) << 8 | (b[3] & 0xF) << 12);
            int l = idx(b[5]), r = idx(b[6]), t = idx(b[7]), bo = idx(b[8]), d = idx(b[9]);
            // Left colour in bits 0 to 6, right colour in 7 to 13, and the two diagonal flags in
            // 14 and 15.
            record.field_7_palette_options = (short) (l | r << 7 | (b[10] & 3) << 14);
            // Top colour in bits 0 to 6, bottom in 7 to 13, diagonal colour in 14 to 20 and
            // diagonal style in 21 to 24; the mask keeps the pattern that applyFill put in bits 26
            // to 31.
            record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & 0xFC000000) | t | bo << 7 | d << 14 | (b[4] & 0xF) << 21;
        }

        private int idx(int rgb) {
            // Automatic becomes 64; any other index is cut to seven bits.
            return rgb < 0 ? 64 : paletteIndex(rgb, true) & 0x7F;
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            switch (localName) {
                case "font":
                    // Fonts are kept only from the fonts section; inside dxfs fontElement never
                    // runs, so font is null there.
                    if ("fonts".equals(section) && font != null)
                        fonts.add(font);
                    font = null;
                    break;
                case "fonts":
                case "fills":
                case "borders":
                case "cellXfs":
                case "cellStyleXfs":
                case "dxfs":
                case "indexedColors":
                    section = "";
                    break;
                case "left":
                case "start":
                case "right":
                case "end":
                case "top":
                case "bottom":
                case "diagonal":
                    // Clearing the side when it ends makes a color element outside a side be
                    // ignored.
                    borderSide = -1;
                    break;
                case "dxf":
                    dxf = null;
                    dxfPart = "";
                    break;
                default:
                    break;
            }
            return true;
        }

        /** Makes the workbook's fonts and cell formats: the file's first font and format become the defaults. */
        void finish() {
            InternalWorkbook globals = workbook.j;
            if (!customPalette.isEmpty()) {
                // The customPalette entry at position 8 + k replaces palette colour k, so the
                // ninth rgbColor becomes colour 0, until either list runs out; with eight entries
                // or fewer nothing is copied.
                for (int k = 0; k + 8 < customPalette.size() && k < globals.p().colors.length; k++)
                    globals.p().colors[k] = customPalette.get(k + 8);
            }
            if (!fonts.isEmpty()) {
                globals.fonts.clear();
                // The file's first font fills the first four places, each a separate copy, and the
                // remaining fonts follow in order, in step with fontId + 4 in xfElement.
                for (int k = 0; k < 4; k++)
                    globals.fonts.add(fonts.get(0).copy());
                for (int k = 1; k < fonts.size(); k++)
                    globals.fonts.add(fonts.get(k));
            }
            // globals.q() runs before the differential formats are added, and only when the file
            // has any.
            if (!differential.isEmpty()) {
                globals.q();
                for (org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat d : differential)
                    globals.r().a(d);
            }
            for (int k = 0; k < cellFormats.size(); k++) {
                ExtendedFormatRecord record = cellFormats.get(k);
                // The file's first cell format replaces the workbook's format at FIRST, and the
                // rest are appended; format() counts on file format s sitting at FIRST + s.
                if (k == 0) {
                    globals.formats.set(FIRST, record);
                } else {
                    globals.formats.add(record);
                }
            }
        }

        /** The workbook's format index of the file's cell format. */
        short format(int s) {
            // A negative, zero or out-of-range s gives FIRST. With five formats, s 3 gives FIRST +
            // 3, while s 5 gives FIRST.
            if (s <= 0 || s >= cellFormats.size())
                return (short) FIRST;
            return (short) (FIRST + s);
        }
    }

    // ---- shared strings

    /** sharedStrings.xml: text items, with font runs for rich text. */
    static final class SharedStrings extends XmlPartParser {
        private final HSSFWorkbook workbook;
        private final Styles styles;
        private final List<HSSFRichTextString> strings;
        /**
         * Text of the si being read; null between items.
         */
        private StringBuilder item;
        /**
         * Flat pairs of {start offset, font index}; it stays null until a formatted run appears,
         * so plain strings get no runs.
         */
        private List<Integer> runs;
        /**
         * The font from the current run's rPr, or null for a run without one.
         */
        private FontRecord runFont;
        /**
         * True inside rPh, whose phonetic text is left out of the item.
         */
        private boolean inPhonetic;

        SharedStrings(HSSFWorkbook workbook, Styles styles, List<HSSFRichTextString> strings) {
            this.workbook = workbook;
            this.styles = styles;
            this.strings = strings;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            switch (localName) {
                case "si":
                    item = new StringBuilder();
                    runs = null;
                    break;
                case "rPh":
                    inPhonetic = true;
                    break;
                case "r":
                    runFont = null;
                    break;
                case "rPr":
                    runFont = new FontRecord();
                    // Run fonts start from the workbook's first font, which is why finish must
                    // already have run; with no fonts the starting values are 220 and Calibri.
                    runFont.field_1_font_height = workbook.j.fonts.isEmpty() ? 220 : workbook.j.fonts.get(0).field_1_font_height;
                    runFont.field_11_font_name = workbook.j.fonts.isEmpty() ? "Calibri" : workbook.j.fonts.get(0).field_11_font_name;
                    break;
                case "t":
                    // Only a t outside rPh collects text.
                    if (!inPhonetic) {
                        resetText();
                        collectText = true;
                    }
                    break;
                default:
                    // Other elements count as run formatting only while an rPr font is open.
                    if (runFont != null)
                        runElement(localName, a);
                    break;
            }
            return true;
        }

        private void runElement(String localName, Attributes a) {
            switch (localName) {
                case "b":
                    runFont.field_4_bold_weight = (short) (parseBoolean(a.getValue("val"), true) ? 700 : 400);
                    break;
                case "i":
                    runFont.italic(parseBoolean(a.getValue("val"), true));
                    break;
                case "strike":
                    runFont.strikeout(parseBoolean(a.getValue("val"), true));
                    break;
                case "u":
                    // double gives 2, and every other value, or a missing one, gives 1.
                    runFont.field_6_underline = (byte) ("double".equals(a.getValue("val")) ? 2 : 1);
                    break;
                case "sz":
                    runFont.field_1_font_height = (short) Math.round(number(a, "val", 11) * 20);
                    break;
                case "rFont":
                    if (a.getValue("val") != null)
                        runFont.field_11_font_name = a.getValue("val");
                    break;
                case "color": {
                    int rgb = styles.color(a);
                    runFont._color = rgb < 0 ? 0 : rgb;
                    runFont.field_3_color_palette_index = styles.paletteIndex(rgb, true);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            switch (localName) {
                // Each t records its run before its text is appended, so the offset is where that
                // text starts. If a plain t holds "Hi " (three characters) and a bold run follows,
                // the bold run adds [3, bold font index]. Plain text before the first formatted
                // run gets no pair, while a plain run after one adds its offset with font 0.
                case "t":
                    if (!inPhonetic && item != null) {
                        if (runFont != null) {
                            if (runs == null)
                                runs = new ArrayList<>();
                            runs.add(item.length());
                            runs.add((int) workbook.j.findFont(runFont));
                        } else if (runs != null) {
                            runs.add(item.length());
                            runs.add(0);
                        }
                        item.append(elementText == null ? "" : elementText);
                    }
                    collectText = false;
                    resetText();
                    break;
                case "rPh":
                    inPhonetic = false;
                    break;
                case "r":
                    runFont = null;
                    break;
                // The item becomes an XLUnicodeString, with its run pairs copied to an int array,
                // and is added at the next position, which is its shared-string index.
                case "si": {
                    XLUnicodeString text = new XLUnicodeString(item.toString());
                    if (runs != null && !runs.isEmpty()) {
                        int[] pairs = new int[runs.size()];
                        for (int k = 0; k < pairs.length; k++)
                            pairs[k] = runs.get(k);
                        text.runs = pairs;
                    }
                    strings.add(new HSSFRichTextString(text));
                    item = null;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    // ---- a worksheet

    /** A worksheet part: columns, rows and cells, merged cells, view, links, protection, filter, tables. */
    static final class Worksheet extends XmlPartParser {
        private final HSSFWorkbook workbook;
        private final int sheetIndex;
        private final HSSFSheet sheet;
        private final Styles styles;
        private final List<HSSFRichTextString> strings;
        private final Map<String, String[]> rels;
        /**
         * The master of a shared formula is the cell whose f carries the text; its entry keeps the
         * tokens and its row and column, so later cells can shift them.
         */
        private final Map<String, Object[]> shared = new HashMap<>(); // si -> {tokens, row, column}
        /**
         * Relationship ids from tablePart elements, in order; finish resolves them.
         */
        private final List<String> tableRels = new ArrayList<>();
        /**
         * Id from the sheet's drawing element; only the last one is kept.
         */
        private String drawingRel;
        private HSSFRow row;
        /**
         * Starts at -1, so a first row without r becomes row 0 (-1 + 2 - 1).
         */
        private int rowIndex = -1;
        /**
         * Set to -1 at each row start, so a first cell without r gets column 0.
         */
        private int column;
        private String type;
        private short style;
        private String value;
        private String formula;
        /**
         * A copy of the f element's attributes, since SAX may reuse the Attributes object after
         * the callback returns.
         */
        private Attributes formulaAttributes;
        private StringBuilder inline;
        private boolean inInline;
        private org.apache.poi.hssf.usermodel.SortState sortState;
        private boolean inFormat;
        private boolean inRule;
        private boolean inValidation;
        /**
         * How many formula elements have ended since the last cfRule started, to tell the first
         * formula from the second.
         */
        private int formulaCount;
        /** The xlsx rule types in the order of the model's type codes (iconSet has none). */
        private static final String[] RULES = {"aboveAverage", "beginsWith", "cellIs", "containsBlanks", "containsErrors",
                "containsText", "dataBar", "duplicateValues", "endsWith", "expression", "notContainsBlanks",
                "notContainsErrors", "notContainsText", "uniqueValues", "top10", "timePeriod", "colorScale"};
        /**
         * An operator's position here is its code; an unknown operator falls to 0, between.
         */
        private static final String[] OPERATORS = {"between", "equal", "greaterThan", "greaterThanOrEqual", "lessThan",
                "lessThanOrEqual", "notBetween", "notEqual"};
        /** The sheet protection's features in the order of the protection's bits. */
        private static final String[] PROTECTED = {"objects", "scenarios", "formatCells", "formatColumns", "formatRows",
                "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "selectLockedCells", "sort",
                "autoFilter", "pivotTables", "selectUnlockedCells"};
        /**
         * A type's position here is its code.
         */
        private static final String[] VALIDATIONS = {"custom", "date", "decimal", "list", "none", "textLength", "time", "whole"};

        private void ranges(String sqref, boolean validation) {
            if (sqref == null)
                return;
            // sqref lists ranges separated by whitespace; trimming first avoids an empty first
            // part.
            for (String part : sqref.trim().split("\\s+")) {
                org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(part, workbook);
                // A part for which CellRangeAddress.a returns null is skipped; the others are
                // added one by one.
                if (range == null)
                    continue;
                if (validation)
                    sheet.A().a(new org.apache.poi.hssf.b.CellRangeAddress(range));
                else
                    sheet.u().a(new org.apache.poi.hssf.b.CellRangeAddress(range));
            }
        }

        Worksheet(HSSFWorkbook workbook, int sheetIndex, Styles styles, List<HSSFRichTextString> strings, Map<String, String[]> rels) {
            this.workbook = workbook;
            this.sheetIndex = sheetIndex;
            this.sheet = workbook.f(sheetIndex);
            this.styles = styles;
            this.strings = strings;
            this.rels = rels;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            switch (localName) {
                case "sheetFormatPr": {
                    // The row height in points becomes twentieths, so the default 15 gives 300.
                    double height = number(a, "defaultRowHeight", 15);
                    sheet.a((short) Math.round(height * 20));
                    break;
                }
                case "col": {
                    // min and max are 1-based and inclusive; both become 0-based, and max is
                    // capped at 255. min 3 with max 16384 covers columns 2 to 255, and a span
                    // whose 0-based min exceeds 255 is skipped.
                    int min = integer(a, "min", 1) - 1, max = Math.min(255, integer(a, "max", 1) - 1);
                    if (min > 255)
                        break;
                    double width = number(a, "width", -1);
                    // Width is kept in 1/256ths of a character, so 8.43 gives 2158; a missing
                    // width is passed as -1.
                    int units = width < 0 ? -1 : (int) Math.round(width * 256);
                    // A column style is looked up only when style is present.
                    org.apache.poi.hssf.usermodel.HSSFCellStyle colStyle = a.getValue("style") != null ? workbook.c(styles.format(integer(a, "style", 0))) : null;
                    sheet.a(min, max, colStyle, units, parseBoolean(a.getValue("hidden"), false));
                    break;
                }
                case "row": {
                    // r is 1-based, and a row without it follows the previous one: after the row
                    // with r=5, rowIndex is 4, and the next row without r gets integer(a, "r", 6)
                    // - 1 = 5.
                    rowIndex = integer(a, "r", rowIndex + 2) - 1;
                    column = -1;
                    // Rows past index 65535 get a null row, and cell() then drops their cells.
                    if (rowIndex > 65535) {
                        row = null;
                        break;
                    }
                    row = sheet.c(rowIndex);
                    // With customHeight the height goes through row.a; otherwise it is only
                    // written into the record's height field. Both convert points to twentieths.
                    if (a.getValue("ht") != null && parseBoolean(a.getValue("customHeight"), false))
                        row.a((short) Math.round(number(a, "ht", 15) * 20));
                    else if (a.getValue("ht") != null)
                        row.b.field_4_height = (short) Math.round(number(a, "ht", 15) * 20);
                    if (parseBoolean(a.getValue("hidden"), false))
                        row.c(true);
                    // The row's s applies only when customFormat is set.
                    if (parseBoolean(a.getValue("customFormat"), false))
                        row.b(styles.format(integer(a, "s", 0)));
                    break;
                }
                case "c": {
                    String ref = a.getValue("r");
                    // Only the column of r is used (position 1 of what CellRangeAddress.cell
                    // returns); the row always comes from the enclosing row element. Without r, or
                    // without a column in it, the cell follows the previous one.
                    int[] pos = ref == null ? null : org.apache.poi.hssf.b.CellRangeAddress.cell(ref);
                    column = pos != null && pos[1] >= 0 ? pos[1] : column + 1;
                    // A missing t leaves type null, which cell() treats like a number or a blank.
                    type = a.getValue("t");
                    // The style is resolved here, as a workbook format index, because s exists
                    // only on the start tag.
                    style = styles.format(integer(a, "s", 0));
                    value = null;
                    formula = null;
                    formulaAttributes = null;
                    inline = null;
                    break;
                }
                case "v":
                case "f":
                    resetText();
                    collectText = true;
                    if ("f".equals(localName))
                        formulaAttributes = new org.xml.sax.helpers.AttributesImpl(a);
                    break;
                // Inline text is collected from each t inside is and joined; t elements outside is
                // are ignored here.
                case "is":
                    inline = new StringBuilder();
                    inInline = true;
                    break;
                case "t":
                    if (inInline) {
                        resetText();
                        collectText = true;
                    }
                    break;
                case "mergeCell": {
                    org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(a.getValue("ref"), workbook);
                    if (range != null)
                        sheet.b(new org.apache.poi.hssf.b.CellRangeAddress(range));
                    break;
                }
                case "sheetView":
                    // Gridlines show unless showGridLines is false.
                    sheet.b(parseBoolean(a.getValue("showGridLines"), true));
                    break;
                case "pane": {
                    // Only frozen panes are kept; a plain split is ignored.
                    if (!"frozen".equals(a.getValue("state")) && !"frozenSplit".equals(a.getValue("state")))
                        break;
                    int x = integer(a, "xSplit", 0), y = integer(a, "ySplit", 0);
                    // Without topLeftCell the split point itself is used, so ySplit 1 alone gives
                    // sheet.a(1, 0, 1, 0).
                    int[] topLeft = a.getValue("topLeftCell") != null ? org.apache.poi.hssf.b.CellRangeAddress.cell(a.getValue("topLeftCell")) : null;
                    sheet.a(y, x, topLeft != null ? Math.max(0, topLeft[0]) : y, topLeft != null ? Math.max(0, topLeft[1]) : x);
                    break;
                }
                case "selection": {
                    String sqref = a.getValue("sqref");
                    // Only the first range of a space-separated sqref is used.
                    org.apache.poi.hssf.b.CellRangeAddressBase range = sqref == null ? null : org.apache.poi.hssf.b.CellRangeAddress.a(sqref.split(" ")[0], workbook);
                    if (range != null)
                        sheet.a(range);
                    break;
                }
                case "hyperlink": {
                    org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(a.getValue("ref"), workbook);
                    if (range == null)
                        break;
                    String[] rel = rels.get(attr(a, "id"));
                    // An external link comes from the relationship's target, and an internal one
                    // from location with # in front, so Sheet2!A1 gives #Sheet2!A1; with neither,
                    // no hyperlink is added.
                    String address = rel != null ? rel[1] : a.getValue("location") != null ? "#" + a.getValue("location") : null;
                    if (address != null)
                        sheet.z().a(new org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink(new org.apache.poi.hssf.b.CellRangeAddress(range), address, a.getValue("display"), workbook));
                    break;
                }
                case "sheetProtection": {
                    // A sheetProtection element without a true sheet attribute adds no protection
                    // at all.
                    if (!parseBoolean(a.getValue("sheet"), false))
                        break;
                    SheetProtection protection = sheet.B();
                    protection.a = false;
                    String password = a.getValue("password");
                    // The legacy hash is hex text; text that Integer.parseInt rejects throws
                    // NumberFormatException out of this callback.
                    if (password != null)
                        protection.setPasswordHash(Integer.parseInt(password, 16));
                    protection.hash.set(HashBytes.a(a.getValue("hashValue")), a.getValue("algorithmName"), HashBytes.a(a.getValue("saltValue")),
                            integer(a, "spinCount", -1));
                    // objects, scenarios and selecting cells are not locked unless set; the rest is
                    for (int k = 0; k < PROTECTED.length; k++) {
                        // 0, 1, 10 and 14 are those features' positions in PROTECTED; an attribute
                        // present in the file overrides the default either way.
                        boolean lockedByDefault = k > 1 && k != 10 && k != 14;
                        protection.lock(k, parseBoolean(a.getValue(PROTECTED[k]), lockedByDefault));
                    }
                    break;
                }
                case "autoFilter": {
                    // When CellRangeAddress.a returns null, no filter is set.
                    org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(a.getValue("ref"), workbook);
                    if (range != null) {
                        AutoFilter filter = new AutoFilter();
                        filter.e(range.b);
                        filter.f(range.d);
                        filter.c(range.a);
                        filter.d(range.c);
                        sheet.b.setAutoFilter(filter);
                    }
                    break;
                }
                case "sortState":
                    // The sort state is built while sortState is open and handed to the sheet only
                    // at its end tag.
                    sortState = new org.apache.poi.hssf.usermodel.SortState();
                    SortStateReader.readSortState(a, sortState, workbook);
                    break;
                case "sortCondition":
                    // A sortCondition outside a sortState is ignored.
                    if (sortState != null) {
                        org.apache.poi.hssf.usermodel.SortState.SortCondition condition = new org.apache.poi.hssf.usermodel.SortState.SortCondition();
                        SortStateReader.readSortCondition(a, condition, workbook);
                        sortState.a(condition);
                    }
                    break;
                case "tablePart":
                    // Tables and the drawing are resolved in finish, once the whole part has been
                    // parsed.
                    tableRels.add(attr(a, "id"));
                    break;
                case "drawing":
                    drawingRel = attr(a, "id");
                    break;
                case "conditionalFormatting":
                    // sheet.u().a() runs before this block's ranges and rules are added, and
                    // sheet.u().b() runs when the element ends.
                    sheet.u().a();
                    ranges(a.getValue("sqref"), false);
                    inFormat = true;
                    break;
                case "cfRule": {
                    // code returns 0 for an unknown or missing type, so the name is compared back:
                    // iconSet gives 0, aboveAverage differs from iconSet, and the rule is skipped
                    // with inRule left false, so its cfvo, color and formula children are ignored
                    // as well. Rules outside a conditionalFormatting are skipped too.
                    int type = Styles.code(RULES, a.getValue("type") == null ? "" : a.getValue("type"));
                    if (!inFormat || !RULES[type].equals(a.getValue("type")))
                        break;
                    org.apache.poi.hssf.usermodel.ConditionalFormats formats = sheet.u();
                    // A missing priority gives 1 and a missing dxfId -1; dxfId is a position in
                    // Styles.differential.
                    formats.a(type, integer(a, "priority", 1), integer(a, "dxfId", -1), workbook);
                    // The operator is set only when present; an unknown one falls to 0, between.
                    if (a.getValue("operator") != null)
                        formats.a(Styles.code(OPERATORS, a.getValue("operator")));
                    formats.text(a.getValue("text"));
                    formats.top(integer(a, "rank", 10), parseBoolean(a.getValue("bottom"), false), parseBoolean(a.getValue("percent"), false));
                    // A missing aboveAverage counts as true, a missing rank as 10 and a missing
                    // stdDev as 0.
                    formats.average(parseBoolean(a.getValue("aboveAverage"), true), parseBoolean(a.getValue("equalAverage"), false), integer(a, "stdDev", 0));
                    workbook.i = true;
                    inRule = true;
                    // Reset for each rule, so its first formula goes to the first slot.
                    formulaCount = 0;
                    break;
                }
                case "cfvo":
                    if (inRule) {
                        String kind = a.getValue("type");
                        // min gives 0, max 1, percent 2, percentile 3, any other type 4, and a
                        // missing type 0. val goes through integer, so 50.5 gives 50 and a formula
                        // text gives 0.
                        sheet.u().b(kind == null ? 0 : "min".equals(kind) ? 0 : "max".equals(kind) ? 1 : "percent".equals(kind) ? 2 : "percentile".equals(kind) ? 3 : 4,
                                integer(a, "val", 0));
                    }
                    break;
                case "color":
                    if (inRule) {
                        int rgb = styles.color(a);
                        // Scale colours are stored opaque, and an automatic one as opaque black.
                        sheet.u().c(0xFF000000 | (rgb < 0 ? 0 : rgb));
                    }
                    break;
                case "formula":
                case "formula1":
                case "formula2":
                    // The text of formula, formula1 and formula2 is converted at the end tag.
                    resetText();
                    collectText = true;
                    break;
                case "dataValidation": {
                    org.apache.poi.hssf.usermodel.DataValidations validations = sheet.A();
                    validations.a();
                    ranges(a.getValue("sqref"), true);
                    String type = a.getValue("type");
                    // A missing type gives 4, none, and an unknown one gives 0, custom.
                    validations.b(type == null ? 4 : Styles.code(VALIDATIONS, type));
                    validations.a(a.getValue("operator") == null ? 0 : Styles.code(OPERATORS, a.getValue("operator")));
                    // The value is passed negated; in the file format a true showDropDown hides
                    // the list's arrow.
                    validations.b(!parseBoolean(a.getValue("showDropDown"), false));
                    validations.a(parseBoolean(a.getValue("allowBlank"), false));
                    validations.c(parseBoolean(a.getValue("showErrorMessage"), false));
                    String style = a.getValue("errorStyle");
                    // information gives 0, warning 2, and stop or a missing style 1.
                    validations.c("information".equals(style) ? 0 : "warning".equals(style) ? 2 : 1);
                    validations.a(a.getValue("errorTitle"));
                    validations.b(a.getValue("error"));
                    validations.d(parseBoolean(a.getValue("showInputMessage"), false));
                    validations.c(a.getValue("promptTitle"));
                    validations.d(a.getValue("prompt"));
                    inValidation = true;
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            switch (localName) {
                case "v":
                    // The end tags of v and f store the collected text for cell(); collection
                    // stops so that later text is not mixed in.
                    value = elementText;
                    collectText = false;
                    break;
                case "f":
                    formula = elementText;
                    collectText = false;
                    break;
                case "t":
                    // Each t of an inline string is appended to the cell's text.
                    if (inInline && inline != null) {
                        inline.append(elementText == null ? "" : elementText);
                        collectText = false;
                    }
                    break;
                case "is":
                    inInline = false;
                    break;
                case "c":
                    // The cell is made at its end tag, once its value, formula and inline text are
                    // all known.
                    cell();
                    break;
                case "sortState":
                    // The finished sort state is handed to the sheet, and the field is cleared so
                    // that a later sortCondition outside a sortState is ignored.
                    sheet.i = sortState;
                    sortState = null;
                    break;
                case "formula":
                case "formula1":
                case "formula2": {
                    collectText = false;
                    // Conditional-format and validation formulas are converted against this sheet
                    // without a cell position.
                    Ptg[] tokens = elementText == null ? null : org.apache.poi.hssf.a.FormulaConverter.b(formulaText(elementText), workbook, sheetIndex);
                    if (tokens != null) {
                        // formula2 is always second; a plain formula is second when formulaCount
                        // is above 0, that is, when one has ended since the last cfRule. For a
                        // between rule with two formula elements, the first goes to a(tokens) and
                        // the second to b(tokens).
                        boolean second = "formula2".equals(localName) || "formula".equals(localName) && formulaCount > 0;
                        if (inRule) {
                            if (second)
                                sheet.u().b(tokens);
                            else
                                sheet.u().a(tokens);
                        } else if (inValidation) {
                            if (second)
                                sheet.A().b(tokens);
                            else
                                sheet.A().a(tokens);
                        }
                    }
                    // The count grows even when conversion gives null, so a failed first formula
                    // still leaves the next one second.
                    formulaCount++;
                    break;
                }
                case "cfRule":
                    // The closing call is made only for a rule that was accepted at its start.
                    if (inRule)
                        sheet.u().c();
                    inRule = false;
                    break;
                case "conditionalFormatting":
                    sheet.u().b();
                    inFormat = false;
                    break;
                case "dataValidation":
                    sheet.A().b();
                    inValidation = false;
                    break;
                default:
                    break;
            }
            return true;
        }

        /** Makes the cell just read. */
        private void cell() {
            // Cells in dropped rows, and cells in columns past 255, are left out.
            if (row == null || column < 0 || column > 255)
                return;
            // A formula wins over the t type; the type then only decides how the cached value is
            // stored.
            Ptg[] tokens = formulaTokens();
            HSSFCell cell;
            if (tokens != null) {
                cell = row.a(column, HSSFCell.FORMULA);
                cell.a(tokens);
                // The text, with its prefixes removed, is kept as the user's input; a cell of a
                // shared formula that has no text of its own gets none.
                if (formula != null && !formula.isEmpty())
                    ((org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate) cell.d)._formulaRecord._userInput = formulaText(formula);
                cachedResult(cell);
            } else if ("s".equals(type)) {
                // An s, b or e cell without v makes no cell at all, so its style is not kept
                // either.
                if (value == null)
                    return;
                // The value is the shared-string index; an index outside the list gives an empty
                // string.
                int index = Integer.parseInt(value.trim());
                cell = row.a(column, HSSFCell.STRING);
                cell.a(index >= 0 && index < strings.size() ? strings.get(index) : new HSSFRichTextString(""));
            } else if ("inlineStr".equals(type) || "str".equals(type)) {
                // inlineStr uses the joined t text, and str without a formula uses v.
                String text = inline != null ? inline.toString() : value;
                if (text == null)
                    return;
                cell = row.a(column, HSSFCell.STRING);
                cell.a(new HSSFRichTextString(text));
            } else if ("b".equals(type)) {
                if (value == null)
                    return;
                cell = row.a(column, HSSFCell.BOOLEAN);
                // Only 1 or true, in any letter case, is true; anything else is false.
                cell.a("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
            } else if ("e".equals(type)) {
                if (value == null)
                    return;
                cell = row.a(column, HSSFCell.ERROR);
                cell.a((byte) errorCode(value));
            } else if (value != null && !value.isEmpty()) {
                cell = row.a(column, HSSFCell.NUMERIC);
                try {
                    cell.a(Double.parseDouble(value.trim()));
                } catch (NumberFormatException e) {
                    cell.a(new HSSFRichTextString(value));
                }
            } else {
                cell = row.a(column, HSSFCell.BLANK);
            }
            // The style is applied last, to whichever kind of cell was made.
            cell.a(style);
        }

        /** The tokens of the cell's formula (a shared formula moved to the cell), or null. */
        private Ptg[] formulaTokens() {
            // Without an f element the cell has no formula.
            if (formulaAttributes == null)
                return null;
            String kind = formulaAttributes.getValue("t");
            String si = formulaAttributes.getValue("si");
            // A cell in a shared formula's range has t=shared and si but no text, and reuses the
            // master's tokens shifted by its distance from the master. With the master at row 1,
            // column 2 and this cell at row 4, column 2, the shift is 3 rows and 0 columns, so a
            // relative B2 becomes B5.
            if ("shared".equals(kind) && si != null && (formula == null || formula.isEmpty())) {
                Object[] master = shared.get(si);
                // If the master has not been seen, null makes cell() fall back to the cell's value
                // type.
                if (master == null)
                    return null;
                return moved((Ptg[]) master[0], rowIndex - (Integer) master[1], column - (Integer) master[2]);
            }
            if (formula == null || formula.isEmpty())
                return null;
            // A formula with text is converted at this cell's row and column.
            Ptg[] tokens = org.apache.poi.hssf.a.FormulaConverter.b(formulaText(formula), workbook, sheetIndex, rowIndex, column);
            // The first cell of a shared formula carries its text; its tokens are stored under si,
            // replacing any earlier master with the same si.
            if (tokens != null && "shared".equals(kind) && si != null)
                shared.put(si, new Object[]{tokens, rowIndex, column});
            return tokens;
        }

        /** A copy of the tokens with their relative references moved by rows and columns. */
        private static Ptg[] moved(Ptg[] tokens, int rows, int columns) {
            // Works on the copy from Ptg.c, so the master's tokens stay unchanged for later cells.
            Ptg[] copy = Ptg.c(tokens);
            for (Ptg t : copy) {
                // Only the relative parts of RefPtg and AreaPtg tokens move; absolute parts and
                // all other tokens stay as they are.
                if (t instanceof org.apache.poi.hssf.record.formula.RefPtg) {
                    org.apache.poi.hssf.record.formula.RefPtg r = (org.apache.poi.hssf.record.formula.RefPtg) t;
                    if (r.rowRelative)
                        r.row += rows;
                    if (r.columnRelative)
                        r.column += columns;
                } else if (t instanceof org.apache.poi.hssf.record.formula.AreaPtg) {
                    org.apache.poi.hssf.record.formula.AreaPtg r = (org.apache.poi.hssf.record.formula.AreaPtg) t;
                    if (r.firstRowRelative)
                        r.firstRow += rows;
                    if (r.lastRowRelative)
                        r.lastRow += rows;
                    if (r.firstColumnRelative)
                        r.firstColumn += columns;
                    if (r.lastColumnRelative)
                        r.lastColumn += columns;
                }
            }
            return copy;
        }

        /** Keeps the file's result of the formula. */
        private void cachedResult(HSSFCell cell) {
            // Without v, the formula gets no cached result.
            if (value == null)
                return;
            org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate record = (org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate) cell.d;
            // For s, the text of v itself is kept; it is not looked up in the shared strings.
            if ("str".equals(type) || "s".equals(type))
                record.a(value);
            else if ("b".equals(type))
                record.a("1".equals(value.trim()));
            else if ("e".equals(type))
                record.error(errorCode(value));
            else {
                // Any other type is numeric, and text that does not parse is kept as text.
                try {
                    record.a(Double.parseDouble(value.trim()));
                } catch (NumberFormatException ignored) {
                    record.a(value);
                }
            }
        }

        static int errorCode(String text) {
            // Codes pair with names by position, so #DIV/0! gives 7; the match ignores letter case
            // and surrounding space.
            String[] names = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
            int[] codes = {0, 7, 15, 23, 29, 36, 42};
            for (int k = 0; k < names.length; k++)
                if (names[k].equalsIgnoreCase(text.trim()))
                    return codes[k];
            // An error text not in the list, such as #SPILL!, gives 15, the code of #VALUE!.
            return 15;
        }

        /** Reads the sheet's tables, comments and drawings (pictures, text boxes, charts). */
        void finish(PartReader reader) throws IOException {
            // Every relationship of the sheet whose type ends with /comments and whose part exists
            // is read, whatever elements the sheet part held.
            for (String[] rel : rels.values()) {
                if (isType(rel, "/comments") && reader.hasPart(rel[1]))
                    new Comments(sheet).parse(reader, rel[1]);
            }
            // The drawing is found only through the drawing element's id.
            String[] drawing = drawingRel == null ? null : rels.get(drawingRel);
            if (drawing != null && reader.hasPart(drawing[1]))
                new DrawingXmlParser(workbook, sheet, sheetIndex, drawing[1]).read(reader);
            // Tables are read in tablePart order; an id without a relationship or a part is
            // skipped.
            for (String id : tableRels) {
                String[] rel = rels.get(id);
                if (rel == null || !reader.hasPart(rel[1]))
                    continue;
                // Each table is parsed fully before table.a(sheet) and then sheet.a(table) are
                // called.
                Table table = new Table();
                new TableXmlParser(rel[1], table, workbook, sheetIndex).parse(reader, rel[1]);
                table.a(sheet);
                sheet.a(table);
            }
        }
    }

    /** A comments part: each comment's cell, author and text go to the sheet as a note. */
    static final class Comments extends XmlPartParser {
        private final HSSFSheet sheet;
        /**
         * Authors in order; a comment's authorId is a position in this list, so the authors have
         * to come before the comments, as they do in the part.
         */
        private final List<String> authors = new ArrayList<>();
        /**
         * All t texts of one comment, runs included, joined without a separator.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * [row, column] of the comment's cell, or null.
         */
        private int[] cell;
        private String author;

        Comments(HSSFSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            switch (localName) {
                case "author":
                case "t":
                    resetText();
                    collectText = true;
                    break;
                case "comment": {
                    String ref = a.getValue("ref");
                    // Only the first corner of a range ref is used, so B3:D5 gives B3.
                    cell = ref == null ? null : org.apache.poi.hssf.b.CellRangeAddress.cell(ref.contains(":") ? ref.substring(0, ref.indexOf(':')) : ref);
                    int id = integer(a, "authorId", -1);
                    // An authorId that is missing or out of range gives an empty author.
                    author = id >= 0 && id < authors.size() ? authors.get(id) : "";
                    // Cleared for each comment, so text does not carry over.
                    text.setLength(0);
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            switch (localName) {
                case "author":
                    authors.add(elementText == null ? "" : elementText);
                    collectText = false;
                    break;
                case "t":
                    if (elementText != null)
                        text.append(elementText);
                    collectText = false;
                    break;
                case "comment":
                    // A comment whose cell did not resolve to a non-negative row and column is
                    // dropped; cell is cleared either way.
                    if (cell != null && cell[0] >= 0 && cell[1] >= 0) {
                        HSSFComment comment = new HSSFComment(cell[0], cell[1], author, new HSSFRichTextString(text.toString()));
                        sheet.b(cell[0], cell[1]);
                        sheet.b.insertNoteRecords(sheet.b.createNoteRecords(comment));
                    }
                    cell = null;
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /** Whether an ID of a part's relationships points at a part of the type. */
    static boolean isType(String[] rel, String typeEnd) {
        // A null rel or a null type gives false.
        return rel != null && rel[0] != null && rel[0].endsWith(typeEnd);
    }
}
