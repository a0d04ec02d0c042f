/*
 * Writes a workbook as a zip package in xlsx layout, or as an encrypted one through the subclass
 * that create picks when the workbook has a password. writePackage writes, in order, content
 * types, the root relationships, the workbook part, its relationships, styles, shared strings, one
 * part per sheet and an optional macro project. Relationship ids tie these together: rId1 to rIdN
 * are the sheets, then styles, shared strings and the macro project follow. The workbook part's
 * sheet entries use the same rId(k + 1) numbering. Styles emit one fill and one border per XF
 * record, so each cell format can name them by its own position.
 */
package com.dalnevia.office.excel.save.xlsx;

import com.dalnevia.office.excel.g.ProgressTracker;
import com.dalnevia.office.excel.g.c.SheetEntry;
import com.dalnevia.office.excel.g.c.SheetPartWriter;
import com.dalnevia.office.excel.g.c.WorksheetWriter;
import com.dalnevia.office.excel.g.c.XmlContext;
import com.dalnevia.office.excel.g.c.XmlSink;
import com.dalnevia.office.excel.xlsx.PartReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.WorkbookProtection;

/**
 * Writes a workbook as an xlsx package: content types, the workbook part with its sheets and names,
 * styles, shared strings and each sheet through WorksheetWriter. Macro-enabled (xlsm) and template
 * (xltx) packages differ in the workbook's content type; a macro project of an xlsx source is kept.
 */
public class XlsxExporter {
    /**
     * Namespace of the spreadsheet parts, also used as the default namespace of workbook.xml,
     * styles.xml and sharedStrings.xml.
     */
    static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";

    protected final ProgressTracker.ProgressHandle progress;
    protected final HSSFWorkbook workbook;
    protected final String sourcePath;
    protected final int sourceFormat;
    /**
     * Both flags are set before write; contentTypes checks macroEnabled first, so when both are
     * set the macro-enabled content type is used.
     */
    private boolean macroEnabled;
    private boolean template;

    protected XlsxExporter(ProgressTracker.ProgressHandle progress, HSSFWorkbook workbook, String sourcePath, int sourceFormat) {
        this.progress = progress;
        this.workbook = workbook;
        this.sourcePath = sourcePath;
        this.sourceFormat = sourceFormat;
    }

    /** The exporter for the workbook: encrypting when the workbook has a password. */
    public static XlsxExporter create(ProgressTracker.ProgressHandle progress, HSSFWorkbook workbook, String sourcePath, int sourceFormat) {
        // A null or empty password gives the plain exporter; any other value gives the encrypting
        // subclass.
        if (workbook.x != null && !workbook.x.isEmpty())
            return new EncryptedXlsxExporter(progress, workbook, sourcePath, sourceFormat);
        return new XlsxExporter(progress, workbook, sourcePath, sourceFormat);
    }

    /** Writes a macro-enabled workbook (xlsm). */
    public void setMacroEnabled() {
        // Besides choosing the content type, this makes writePackage look for a macro project in
        // the source.
        macroEnabled = true;
    }

    /** Writes a template (xltx). */
    public void setTemplate() {
        template = true;
    }

    /** Writes the package to the file. */
    public void write(File file) throws IOException {
        // Zips straight into the target file; the encrypting subclass overrides this to zip into a
        // temporary file first.
        writePackage(file);
    }

    /** Writes the zip package to the file. */
    protected final void writePackage(File file) throws IOException {
        // Runs before the shared strings part reads workbook.j.strings.
        workbook.gatherStrings();
        // The macro project is read before the output stream is opened, so when the target is the
        // source file itself the project is taken before FileOutputStream truncates it.
        byte[] vba = macroEnabled ? sourceVbaProject() : null;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            XmlContext context = new XmlContext(zip, workbook);
            // This single count drives the content type overrides, the workbook relationships, the
            // sheet entries and the sheet parts, keeping their numbering in step.
            int sheets = workbook.j();
            contentTypes(context, sheets, vba != null);
            part(context, "_rels/.rels", sink -> {
                sink.startElement("Relationships", "");
                sink.namespace(PKG_REL, "");
                sink.closeStartTag();
                relationship(sink, "rId1", REL + "/officeDocument", "xl/workbook.xml");
                sink.endElement();
            });
            part(context, "xl/workbook.xml", this::workbookPart);
            // With 3 sheets and a macro project, rId1 to rId3 are the sheets, rId4 styles, rId5
            // shared strings and rId6 the project.
            part(context, "xl/_rels/workbook.xml.rels", sink -> {
                sink.startElement("Relationships", "");
                sink.namespace(PKG_REL, "");
                sink.closeStartTag();
                for (int k = 0; k < sheets; k++)
                    relationship(sink, "rId" + (k + 1), REL + "/worksheet", "worksheets/sheet" + (k + 1) + ".xml");
                relationship(sink, "rId" + (sheets + 1), REL + "/styles", "styles.xml");
                relationship(sink, "rId" + (sheets + 2), REL + "/sharedStrings", "sharedStrings.xml");
                if (vba != null)
                    relationship(sink, "rId" + (sheets + 3), "http://schemas.microsoft.com/office/2006/relationships/vbaProject", "vbaProject.bin");
                sink.endElement();
            });
            part(context, "xl/styles.xml", this::styles);
            part(context, "xl/sharedStrings.xml", this::sharedStrings);
            for (int k = 0; k < sheets; k++) {
                // Each sheet gets a progress start of 100 * k / sheets and a span of 100 / sheets;
                // with 3 sheets the second starts at 33 with span 33. With zero sheets the loop
                // body never runs, so neither division is reached.
                new WorksheetWriter(context, new SheetEntry(k, workbook.k(k) ? 12 : 0), workbook, progress, 100 * k / sheets, 100 / sheets)
                        .write("xl/worksheets/sheet" + (k + 1) + ".xml");
            }
            if (vba != null) {
                // The project bytes are written to the zip entry unchanged and the entry is closed
                // directly, without going through an XML part writer.
                context.startPart("xl/vbaProject.bin");
                zip.write(vba);
                zip.closeEntry();
            }
        }
        // Set only after the zip stream is closed, so 100 means the file is complete.
        if (progress != null)
            progress.setProgress(100);
    }

    /** The macro project of the source package, or null. */
    private byte[] sourceVbaProject() throws IOException {
        // Only a source of format 1 that still exists as a file is searched; otherwise null is
        // returned. A macro-enabled export then still gets the macro-enabled content type but no
        // project part.
        if (sourceFormat != 1 || sourcePath == null || !new File(sourcePath).isFile())
            return null;
        PartReader source;
        try {
            source = new PartReader(new File(sourcePath));
        } catch (IOException e) {
            // a source that is no package (any more: saved over encrypted) holds no macro project
            return null;
        }
        // The reader is closed on every path; a package without the part yields null.
        try (PartReader reader = source) {
            return reader.hasPart("xl/vbaProject.bin") ? reader.read("xl/vbaProject.bin") : null;
        }
    }

    /**
     * Body of one XML part, written by a lambda or method reference after the document start.
     */
    private interface Content {
        void write(XmlSink sink) throws IOException;
    }

    /**
     * Each part goes through an anonymous SheetPartWriter, which is handed the path; the XML
     * document start is emitted before the supplied content.
     */
    private static void part(XmlContext context, String path, final Content content) throws IOException {
        new SheetPartWriter(context) {
            @Override
            protected void writeContent(XmlSink sink) throws IOException {
                sink.startDocument();
                content.write(sink);
            }
        }.write(path);
    }

    /**
     * Writes one empty Relationship element with Id, Type and Target, in that order.
     */
    private static void relationship(XmlSink sink, String id, String type, String target) throws IOException {
        sink.startElement("Relationship", "");
        sink.attribute("Id", "", id);
        sink.attribute("Type", "", type);
        sink.attribute("Target", "", target);
        sink.endEmptyElement();
    }

    private void contentTypes(XmlContext context, int sheets, boolean vba) throws IOException {
        // The three content types differ only for the workbook part; every other part type is the
        // same for xlsx, xlsm and xltx.
        String main = macroEnabled ? "application/vnd.ms-excel.sheet.macroEnabled.main+xml"
                : template ? "application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
        part(context, "[Content_Types].xml", sink -> {
            sink.startElement("Types", "");
            sink.namespace("http://schemas.openxmlformats.org/package/2006/content-types", "");
            sink.closeStartTag();
            defaultType(sink, "rels", "application/vnd.openxmlformats-package.relationships+xml");
            defaultType(sink, "xml", "application/xml");
            // The bin extension is declared only when the macro project part is actually written.
            if (vba)
                defaultType(sink, "bin", "application/vnd.ms-office.vbaProject");
            // Override part names are the written zip paths with a leading slash.
            override(sink, "/xl/workbook.xml", main);
            for (int k = 0; k < sheets; k++)
                override(sink, "/xl/worksheets/sheet" + (k + 1) + ".xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
            override(sink, "/xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml");
            override(sink, "/xl/sharedStrings.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml");
            sink.endElement();
        });
    }

    private static void defaultType(XmlSink sink, String extension, String type) throws IOException {
        sink.startElement("Default", "");
        sink.attribute("Extension", "", extension);
        sink.attribute("ContentType", "", type);
        sink.endEmptyElement();
    }

    private static void override(XmlSink sink, String part, String type) throws IOException {
        sink.startElement("Override", "");
        sink.attribute("PartName", "", part);
        sink.attribute("ContentType", "", type);
        sink.endEmptyElement();
    }

    private void workbookPart(XmlSink sink) throws IOException {
        sink.startElement("workbook", "");
        sink.namespace(MAIN, "");
        sink.namespace(REL, "r");
        sink.closeStartTag();
        // workbookPr is written only for the 1904 date system; the default 1900 system needs no
        // element.
        if (workbook.j.date1904) {
            sink.startElement("workbookPr", "");
            sink.attribute("date1904", "", 1L);
            sink.endEmptyElement();
        }
        WorkbookProtection protection = workbook.M();
        // protection.a set means unprotected, the same test the xls writer uses.
        if (!protection.a) {
            sink.startElement("workbookProtection", "");
            if (protection.d() != 0)
                sink.attribute("workbookPassword", "", String.format("%04X", protection.d()));
            // Algorithm name, hash and spin count are written only when e() is non-null; the salt
            // is added only when g() is also non-null.
            if (protection.e() != null) {
                sink.attribute("workbookAlgorithmName", "", protection.f());
                sink.attribute("workbookHashValue", "", protection.e().a());
                if (protection.g() != null)
                    sink.attribute("workbookSaltValue", "", protection.g().a());
                sink.attribute("workbookSpinCount", "", protection.h());
            }
            sink.attribute("lockStructure", "", protection.b());
            sink.attribute("lockWindows", "", protection.c());
            sink.endEmptyElement();
        }
        sink.openElement("bookViews", "");
        sink.startElement("workbookView", "");
        // A negative active sheet index from f() is written as 0.
        sink.attribute("activeTab", "", (long) Math.max(0, workbook.f()));
        sink.endEmptyElement();
        sink.endElement();
        sink.openElement("sheets", "");
        for (int k = 0; k < workbook.j(); k++) {
            sink.startElement("sheet", "");
            sink.attribute("name", "", workbook.c(k));
            // sheetId and the r:id reference both derive from k + 1, matching the ids given in
            // workbook.xml.rels.
            sink.attribute("sheetId", "", (long) (k + 1));
            // Visibility 0 writes no state, 2 writes veryHidden and any other value writes hidden.
            int visibility = workbook.g(k);
            if (visibility != 0)
                sink.attribute("state", "", visibility == 2 ? "veryHidden" : "hidden");
            sink.attribute("id", "r", "rId" + (k + 1));
            sink.endEmptyElement();
        }
        sink.endElement();
        // Iterates over a copy of the name list.
        List<NameRecord> names = new ArrayList<>(workbook.j.names);
        if (!names.isEmpty()) {
            sink.openElement("definedNames", "");
            for (NameRecord name : names) {
                // Names whose converted formula comes back empty are skipped, so no definedName is
                // written without a formula.
                String formula = org.apache.poi.hssf.a.FormulaConverter.a(workbook, name.field_13_name_definition, false);
                if (formula.isEmpty())
                    continue;
                sink.startElement("definedName", "");
                String text = name.getName();
                // Built-in names get the "_xlnm." prefix; others keep their text as is.
                sink.attribute("name", "", name.isBuiltIn() ? "_xlnm." + text : text);
                // field_6_sheetNumber counts sheets from 1 with 0 meaning workbook-wide; 3 becomes
                // localSheetId 2 and 0 writes no attribute.
                if (name.field_6_sheetNumber > 0)
                    sink.attribute("localSheetId", "", (long) (name.field_6_sheetNumber - 1));
                if (name.isHidden())
                    sink.attribute("hidden", "", 1L);
                sink.closeStartTag();
                sink.text(formula);
                sink.endElement();
            }
            sink.endElement();
        }
        sink.endElement();
    }

    /**
     * Border style names indexed by the 4-bit style code; codes past the end fall back to "thin"
     * in border.
     */
    private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    /**
     * Pattern names indexed by the 6-bit fill pattern code; 17 is gray125, the second fixed fill,
     * and codes past the end become "solid" in fill.
     */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
            "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown",
            "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    /**
     * The 3-bit horizontal code indexes all eight entries, so no bounds check is needed there.
     */
    private static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify", "centerContinuous", "distributed"};
    /**
     * Only five vertical codes have names; codes 5 to 7 and 2 (bottom) are left out of the
     * alignment element.
     */
    private static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};

    /** styles.xml: one cell format for each of the workbook's formats, in the same order. */
    private void styles(XmlSink sink) throws IOException {
        InternalWorkbook globals = workbook.j;
        HSSFPalette palette = globals.s();
        sink.startElement("styleSheet", "");
        sink.namespace(MAIN, "");
        sink.closeStartTag();
        // numFmts is written only when custom formats exist; each keeps its map key as numFmtId.
        Map<Short, String> custom = globals.a().b();
        if (!custom.isEmpty()) {
            sink.startElement("numFmts", "");
            sink.attribute("count", "", (long) custom.size());
            sink.closeStartTag();
            for (Map.Entry<Short, String> e : custom.entrySet()) {
                sink.startElement("numFmt", "");
                sink.attribute("numFmtId", "", (long) e.getKey());
                sink.attribute("formatCode", "", e.getValue());
                sink.endEmptyElement();
            }
            sink.endElement();
        }
        sink.startElement("fonts", "");
        sink.attribute("count", "", (long) globals.fonts.size());
        sink.closeStartTag();
        for (FontRecord font : globals.fonts) {
            sink.openElement("font", "");
            // A weight of 700 or more is written as bold.
            if (font.field_4_bold_weight >= 700)
                empty(sink, "b");
            if (font.italic())
                empty(sink, "i");
            if (font.strikeout())
                empty(sink, "strike");
            // Underline 2 maps to double, 0x21 to singleAccounting, 0x22 to doubleAccounting and
            // any other non-zero value to single.
            if (font.field_6_underline != 0)
                valued(sink, "u", font.field_6_underline == 2 ? "double" : font.field_6_underline == 0x21 ? "singleAccounting"
                        : font.field_6_underline == 0x22 ? "doubleAccounting" : "single");
            // Any non-zero value other than 1 is written as subscript.
            if (font.field_5_super_sub_script != 0)
                valued(sink, "vertAlign", font.field_5_super_sub_script == 1 ? "superscript" : "subscript");
            // Font height is in twentieths of a point: 220 gives "11" and 230 gives "11.5".
            valued(sink, "sz", format(font.field_1_font_height / 20.0));
            sink.startElement("color", "");
            // Index 0x7FFF with no explicit color is written as theme color 1; otherwise a
            // non-zero _color wins over the palette entry for the index.
            if (font.field_3_color_palette_index == 0x7FFF && font._color == 0)
                sink.attribute("theme", "", 1L);
            else
                sink.attribute("rgb", "", argb(font._color != 0 ? font._color : palette.rgb(font.field_3_color_palette_index)));
            sink.endEmptyElement();
            valued(sink, "name", font.field_11_font_name);
            if (font.field_7_family != 0)
                valued(sink, "family", Integer.toString(font.field_7_family));
            sink.endElement();
        }
        sink.endElement();
        // one fill per format (the first two are the ones every file has)
        List<ExtendedFormatRecord> formats = globals.formats;
        // Fill count is the XF count plus the two fixed fills written first, so XF k uses fill k +
        // 2.
        sink.startElement("fills", "");
        sink.attribute("count", "", (long) formats.size() + 2);
        sink.closeStartTag();
        fill(sink, 0, -1, -1);
        fill(sink, 17, -1, -1);
        for (ExtendedFormatRecord xf : formats) {
            // Pattern is bits 26–31 of field_8; foreground and background palette indices are bits
            // 0–6 and 7–13 of field_9. Indices of 64 or more write no color. For field_9 = 1162
            // the foreground is 10 and the background is 9.
            int pattern = (xf.field_8_adtl_palette_options >> 26) & 0x3F;
            int fg = xf.field_9_fill_palette_options & 0x7F;
            int bg = (xf.field_9_fill_palette_options >> 7) & 0x7F;
            fill(sink, pattern, fg >= 64 ? -1 : palette.rgb(fg), bg >= 64 ? -1 : palette.rgb(bg));
        }
        sink.endElement();
        sink.startElement("borders", "");
        sink.attribute("count", "", (long) formats.size());
        sink.closeStartTag();
        for (ExtendedFormatRecord xf : formats) {
            // Bits 14–15 of field_7 select the diagonals: bit value 1 writes diagonalDown and 2
            // writes diagonalUp.
            int diagonals = (xf.field_7_palette_options >> 14) & 3;
            sink.startElement("border", "");
            if ((diagonals & 1) != 0)
                sink.attribute("diagonalDown", "", 1L);
            if ((diagonals & 2) != 0)
                sink.attribute("diagonalUp", "", 1L);
            sink.closeStartTag();
            // Border styles are successive nibbles of field_6 (left, right, top, bottom). Colors
            // are 7-bit fields of field_7 and field_8, and the diagonal style comes from bits
            // 21–24 of field_8.
            border(sink, palette, "left", xf.field_6_border_options & 0xF, xf.field_7_palette_options & 0x7F);
            border(sink, palette, "right", (xf.field_6_border_options >> 4) & 0xF, (xf.field_7_palette_options >> 7) & 0x7F);
            border(sink, palette, "top", (xf.field_6_border_options >> 8) & 0xF, xf.field_8_adtl_palette_options & 0x7F);
            border(sink, palette, "bottom", (xf.field_6_border_options >> 12) & 0xF, (xf.field_8_adtl_palette_options >> 7) & 0x7F);
            border(sink, palette, "diagonal", (xf.field_8_adtl_palette_options >> 21) & 0xF, (xf.field_8_adtl_palette_options >> 14) & 0x7F);
            sink.endElement();
        }
        sink.endElement();
        // A single all-zero style format, referred to by every cell format through xfId 0 and by
        // the Normal cell style.
        sink.startElement("cellStyleXfs", "");
        sink.attribute("count", "", 1L);
        sink.closeStartTag();
        sink.startElement("xf", "");
        sink.attribute("numFmtId", "", 0L);
        sink.attribute("fontId", "", 0L);
        sink.attribute("fillId", "", 0L);
        sink.attribute("borderId", "", 0L);
        sink.endEmptyElement();
        sink.endElement();
        sink.startElement("cellXfs", "");
        sink.attribute("count", "", (long) formats.size());
        sink.closeStartTag();
        for (int k = 0; k < formats.size(); k++) {
            ExtendedFormatRecord xf = formats.get(k);
            // Font index 4 maps to 0, indices above 4 drop by one, and lower ones stay; 6 becomes
            // fontId 5.
            int fontIndex = xf.field_1_font_index > 4 ? xf.field_1_font_index - 1 : xf.field_1_font_index == 4 ? 0 : xf.field_1_font_index;
            sink.startElement("xf", "");
            sink.attribute("numFmtId", "", (long) xf.field_2_format_index);
            sink.attribute("fontId", "", (long) fontIndex);
            // Fill and border ids follow the XF position, offset by the two fixed fills only for
            // fills.
            sink.attribute("fillId", "", (long) k + 2);
            sink.attribute("borderId", "", (long) k);
            sink.attribute("xfId", "", 0L);
            sink.attribute("applyNumberFormat", "", 1L);
            sink.attribute("applyFont", "", 1L);
            sink.attribute("applyFill", "", 1L);
            sink.attribute("applyBorder", "", 1L);
            sink.attribute("applyAlignment", "", 1L);
            // Protection is written only when it differs from locked and not hidden.
            boolean locked = xf.option(ExtendedFormatRecord.LOCKED), hidden = xf.option(ExtendedFormatRecord.HIDDEN);
            if (!locked || hidden)
                sink.attribute("applyProtection", "", 1L);
            sink.closeStartTag();
            // Horizontal code is bits 0–2, wrap is bit 3, vertical is bits 4–6 and rotation is
            // bits 8–15; indent and shrink-to-fit come from bits 0–3 and bit 4 of field_5.
            int align = xf.field_4_alignment_options;
            sink.startElement("alignment", "");
            if ((align & 7) != 0)
                sink.attribute("horizontal", "", HORIZONTAL[align & 7]);
            int vertical = (align >> 4) & 7;
            if (vertical != 2 && vertical < VERTICAL.length)
                sink.attribute("vertical", "", VERTICAL[vertical]);
            if ((align & 8) != 0)
                sink.attribute("wrapText", "", 1L);
            if (((align >> 8) & 0xFF) != 0)
                sink.attribute("textRotation", "", (long) ((align >> 8) & 0xFF));
            if ((xf.field_5_indention_options & 0xF) != 0)
                sink.attribute("indent", "", (long) (xf.field_5_indention_options & 0xF));
            if ((xf.field_5_indention_options & 0x10) != 0)
                sink.attribute("shrinkToFit", "", 1L);
            sink.endEmptyElement();
            if (!locked || hidden) {
                sink.startElement("protection", "");
                sink.attribute("locked", "", locked);
                sink.attribute("hidden", "", hidden);
                sink.endEmptyElement();
            }
            sink.endElement();
        }
        sink.endElement();
        sink.startElement("cellStyles", "");
        sink.attribute("count", "", 1L);
        sink.closeStartTag();
        sink.startElement("cellStyle", "");
        sink.attribute("name", "", "Normal");
        sink.attribute("xfId", "", 0L);
        sink.attribute("builtinId", "", 0L);
        sink.endEmptyElement();
        sink.endElement();
        sink.endElement();
    }

    private static void empty(XmlSink sink, String name) throws IOException {
        sink.startElement(name, "");
        sink.endEmptyElement();
    }

    private static void valued(XmlSink sink, String name, String value) throws IOException {
        sink.startElement(name, "");
        sink.attribute("val", "", value);
        sink.endEmptyElement();
    }

    /**
     * A negative color is omitted; when both are negative the patternFill is self-closed.
     */
    private static void fill(XmlSink sink, int pattern, int fg, int bg) throws IOException {
        sink.openElement("fill", "");
        sink.startElement("patternFill", "");
        sink.attribute("patternType", "", pattern < PATTERNS.length ? PATTERNS[pattern] : "solid");
        if (fg < 0 && bg < 0) {
            sink.endEmptyElement();
        } else {
            sink.closeStartTag();
            if (fg >= 0) {
                sink.startElement("fgColor", "");
                sink.attribute("rgb", "", argb(fg));
                sink.endEmptyElement();
            }
            if (bg >= 0) {
                sink.startElement("bgColor", "");
                sink.attribute("rgb", "", argb(bg));
                sink.endEmptyElement();
            }
            sink.endElement();
        }
        sink.endElement();
    }

    /**
     * Style 0 writes an empty side element with no color; a palette index of 64 or more is written
     * as auto.
     */
    private static void border(XmlSink sink, HSSFPalette palette, String side, int style, int color) throws IOException {
        sink.startElement(side, "");
        if (style == 0) {
            sink.endEmptyElement();
            return;
        }
        sink.attribute("style", "", style < BORDERS.length ? BORDERS[style] : "thin");
        sink.closeStartTag();
        sink.startElement("color", "");
        if (color >= 64)
            sink.attribute("auto", "", 1L);
        else
            sink.attribute("rgb", "", argb(palette.rgb(color)));
        sink.endEmptyElement();
        sink.endElement();
    }

    /**
     * Adds an opaque alpha to the low 24 bits: 0xFF0000 gives "FFFF0000" and any higher bits are
     * dropped.
     */
    private static String argb(int rgb) {
        return String.format("FF%06X", rgb & 0xFFFFFF);
    }

    /**
     * Whole values print without a fraction: 11.0 gives "11", while 11.5 stays "11.5".
     */
    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * count and uniqueCount are both the list size; each entry is written as plain text from
     * toString(). Text that trim() would change, such as " a", gets xml:space="preserve" so its
     * edge whitespace survives.
     */
    private void sharedStrings(XmlSink sink) throws IOException {
        List<HSSFRichTextString> strings = workbook.j.strings;
        sink.startElement("sst", "");
        sink.namespace(MAIN, "");
        sink.attribute("count", "", (long) strings.size());
        sink.attribute("uniqueCount", "", (long) strings.size());
        sink.closeStartTag();
        for (HSSFRichTextString text : strings) {
            sink.openElement("si", "");
            String s = text.toString();
            sink.startElement("t", "");
            if (!s.equals(s.trim()))
                sink.attribute("space", "xml", "preserve");
            sink.closeStartTag();
            sink.text(s);
            sink.endElement();
            sink.endElement();
        }
        sink.endElement();
    }
}
