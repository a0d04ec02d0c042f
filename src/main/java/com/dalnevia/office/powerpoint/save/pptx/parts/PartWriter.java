package com.dalnevia.office.powerpoint.save.pptx.parts;

import android.graphics.Path;
import android.graphics.RectF;

import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;
import com.dalnevia.office.util.Units;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.model.Background;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SimpleShape;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.Freeform;
import org.apache.poi.hslf.model.ecma376.ShapeTypes;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.f;

/**
 * What the parts of a presentation (slides, layouts, masters, notes) share: the root element with the
 * namespaces, the background and the shape tree with its shapes (sp, pic, grpSp, graphicFrame with a:tbl),
 * their text and the colour map. The shapes' look (xfrm, fill, line, paragraph and run properties, pictures)
 * is written through the exporter.
 */
abstract class PartWriter {
    static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** DrawingML placeholder types by the binary placeholder id (index 0 unused). */
    private static final String[] PLACEHOLDER_TYPES = {null, "title", "body", "ctrTitle", "subTitle", "sldImg",
            "body", "dt", "sldNum", "ftr", "hdr", "sldImg", "body", "title", "body", "ctrTitle", "subTitle",
            "title", "body", "obj", "chart", "tbl", "clipArt", "dgm", "media"};

    protected final PptxExporter exporter;
    protected final Sheet sheet;
    private int shapeId = 2;

    PartWriter(PptxExporter exporter, Sheet sheet) {
        this.exporter = exporter;
        this.sheet = sheet;
    }

    public abstract void write(XmlWriter out) throws IOException;

    static byte[] b(String s) {
        return s.getBytes();
    }

    /** Opens the root element in the presentation namespace with the three namespaces declared. */
    protected final void openRoot(XmlWriter out, byte[] name, String... attributes) throws IOException {
        out.pushNamespace(P);
        out.openElement(name);
        out.attribute(b("xmlns:a"), A);
        out.attribute(b("xmlns:r"), R);
        out.attribute(b("xmlns:p"), P);
        for (int i = 0; i + 1 < attributes.length; i += 2)
            if (attributes[i + 1] != null) out.attribute(b(attributes[i]), attributes[i + 1]);
        out.closeStartTag();
    }

    protected final void closeRoot(XmlWriter out, byte[] name) throws IOException {
        out.endElement(name);
        out.popNamespace();
    }

    /** p:cSld with the background (when the sheet has its own) and the shapes. */
    protected final void writeCommonSlideData(XmlWriter out, String name, boolean ownBackground) throws IOException {
        out.openElement(b("cSld"));
        if (name != null) out.attribute(b("name"), name);
        out.closeStartTag();
        Background bg = sheet.d();
        if (ownBackground && bg != null && bg.c((short) 443) != null) {
            out.startElement(b("bg"));
            out.startElement(b("bgPr"));
            exporter.writeShapeFill(out, bg);
            out.pushNamespace(A);
            out.emptyElement(b("effectLst"));
            out.popNamespace();
            out.endElement(b("bgPr"));
            out.endElement(b("bg"));
        }
        out.startElement(b("spTree"));
        out.startElement(b("nvGrpSpPr"));
        out.emptyElement(b("cNvPr"), b("id"), b("1"), b("name"), b(""));
        out.emptyElement(b("cNvGrpSpPr"));
        out.emptyElement(b("nvPr"));
        out.endElement(b("nvGrpSpPr"));
        out.startElement(b("grpSpPr"));
        PptxExporter.writeEmptyXfrm(out);
        out.endElement(b("grpSpPr"));
        writeShapes(out, sheet._shapes);
        out.endElement(b("spTree"));
        out.endElement(b("cSld"));
    }

    /** p:clrMap: the sheet's colour map, or the usual one. */
    protected final void writeColorMap(XmlWriter out) throws IOException {
        Map<String, String> map = sheet._colorMap;
        String[] keys = {"bg1", "tx1", "bg2", "tx2", "accent1", "accent2", "accent3", "accent4", "accent5",
                "accent6", "hlink", "folHlink"};
        String[] defaults = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5",
                "accent6", "hlink", "folHlink"};
        out.openElement(b("clrMap"));
        for (int i = 0; i < keys.length; i++) {
            String v = map == null ? null : map.get(keys[i]);
            out.attribute(b(keys[i]), v != null ? v : defaults[i]);
        }
        out.closeEmptyElement();
    }

    protected final void writeColorMapOverride(XmlWriter out) throws IOException {
        out.startElement(b("clrMapOvr"));
        out.pushNamespace(A);
        out.emptyElement(b("masterClrMapping"));
        out.popNamespace();
        out.endElement(b("clrMapOvr"));
    }

    protected final void writeShapes(XmlWriter out, List<Shape> shapes) throws IOException {
        for (Shape s : shapes) {
            if (s == null || s instanceof Background) continue;
            writeShape(out, s);
        }
    }

    private void writeShape(XmlWriter out, Shape shape) throws IOException {
        if (shape instanceof PPTXTable) writeTable(out, (PPTXTable) shape);
        else if (shape instanceof ShapeGroup) writeGroup(out, (ShapeGroup) shape);
        else if (shape instanceof Picture) writePicture(out, (Picture) shape);
        else if (shape instanceof SimpleShape) writeSp(out, (SimpleShape) shape);
    }

    private void writeNonVisual(XmlWriter out, Shape shape, String kind) throws IOException {
        int id = shapeId++;
        out.emptyElement(b("cNvPr"), b("id"), b(String.valueOf(id)), b("name"), b(kind + " " + (id - 1)));
    }

    private void writeGroup(XmlWriter out, ShapeGroup group) throws IOException {
        out.startElement(b("grpSp"));
        out.startElement(b("nvGrpSpPr"));
        writeNonVisual(out, group, "Group");
        out.emptyElement(b("cNvGrpSpPr"));
        out.emptyElement(b("nvPr"));
        out.endElement(b("nvGrpSpPr"));
        out.startElement(b("grpSpPr"));
        PptxExporter.writeXfrm(out, group, "a");
        out.endElement(b("grpSpPr"));
        writeShapes(out, group._shapes);
        out.endElement(b("grpSp"));
    }

    private void writePicture(XmlWriter out, Picture picture) throws IOException {
        f data = sheet.g() == null ? null : sheet.g().i(picture.ah());
        if (data == null || exporter.getImageName(data) == null) return;
        out.startElement(b("pic"));
        out.startElement(b("nvPicPr"));
        writeNonVisual(out, picture, "Picture");
        out.startElement(b("cNvPicPr"));
        out.pushNamespace(A);
        out.emptyElement(b("picLocks"), b("noChangeAspect"), b("1"));
        out.popNamespace();
        out.endElement(b("cNvPicPr"));
        out.emptyElement(b("nvPr"));
        out.endElement(b("nvPicPr"));
        exporter.writeBlipFill(out, data, picture, false);
        out.startElement(b("spPr"));
        PptxExporter.writeXfrm(out, picture, "a");
        writePresetGeometry(out, "rect");
        PptxExporter.writeLine(out, picture, sheet);
        out.endElement(b("spPr"));
        out.endElement(b("pic"));
    }

    private void writeSp(XmlWriter out, SimpleShape shape) throws IOException {
        TextShape text = shape instanceof TextShape ? (TextShape) shape : null;
        out.startElement(b("sp"));
        out.startElement(b("nvSpPr"));
        writeNonVisual(out, shape, text != null && text.Y() ? "Placeholder" : shape instanceof TextBox ? "TextBox" : "Shape");
        if (shape instanceof TextBox && !(text != null && text.Y())) out.emptyElement(b("cNvSpPr"), b("txBox"), b("1"));
        else out.emptyElement(b("cNvSpPr"));
        if (text != null && text.Y()) {
            out.startElement(b("nvPr"));
            out.openElement(b("ph"));
            int type = text._placeholderType;
            String name = type > 0 && type < PLACEHOLDER_TYPES.length ? PLACEHOLDER_TYPES[type] : null;
            if (name != null && !"obj".equals(name)) out.attribute(b("type"), name);
            if (text._placementId > 0) out.attribute(b("idx"), text._placementId);
            out.closeEmptyElement();
            out.endElement(b("nvPr"));
        } else {
            out.emptyElement(b("nvPr"));
        }
        out.endElement(b("nvSpPr"));

        out.startElement(b("spPr"));
        PptxExporter.writeXfrm(out, shape, "a");
        if (shape.c((short) 3002) != null) {
            if (shape instanceof Freeform) writeCustomGeometry(out, (Freeform) shape);
            else {
                String preset = shape instanceof TextBox ? "rect" : ShapeTypes.getPresetName(shape.J());
                writePresetGeometry(out, preset == null ? "rect" : preset);
            }
        }
        exporter.writeShapeFill(out, shape);
        PptxExporter.writeLine(out, shape, sheet);
        out.endElement(b("spPr"));

        if (text != null) writeTextBody(out, b("txBody"), text);
        out.endElement(b("sp"));
    }

    private static void writePresetGeometry(XmlWriter out, String preset) throws IOException {
        out.pushNamespace(A);
        out.openElement(b("prstGeom"));
        out.attribute(b("prst"), preset);
        out.closeStartTag();
        out.emptyElement(b("avLst"));
        out.endElement(b("prstGeom"));
        out.popNamespace();
    }

    /** A freeform's path as a polygon of points along it (the path's own coordinates, master units). */
    private static void writeCustomGeometry(XmlWriter out, Freeform shape) throws IOException {
        float[] points = null;
        try {
            points = shape._path.approximate(0.5f);
        } catch (RuntimeException | LinkageError e) {
            points = null;
        }
        if (points == null || points.length < 6) {
            writePresetGeometry(out, "rect");
            return;
        }
        RectF bounds = new RectF();
        shape._path.computeBounds(bounds, true);
        out.pushNamespace(A);
        out.startElement(b("custGeom"));
        out.emptyElement(b("avLst"));
        out.emptyElement(b("gdLst"));
        out.emptyElement(b("ahLst"));
        out.emptyElement(b("cxnLst"));
        out.emptyElement(b("rect"), b("l"), b("0"), b("t"), b("0"), b("r"), b("r"), b("b"), b("b"));
        out.startElement(b("pathLst"));
        out.openElement(b("path"));
        out.attribute(b("w"), Math.max(1, Math.round(bounds.width())));
        out.attribute(b("h"), Math.max(1, Math.round(bounds.height())));
        out.closeStartTag();
        for (int i = 0; i + 2 < points.length; i += 3) {
            byte[] tag = b(i == 0 ? "moveTo" : "lnTo");
            out.startElement(tag);
            out.emptyElement(b("pt"), b("x"), b(String.valueOf(Math.round(points[i + 1] - bounds.left))),
                    b("y"), b(String.valueOf(Math.round(points[i + 2] - bounds.top))));
            out.endElement(tag);
        }
        out.endElement(b("path"));
        out.endElement(b("pathLst"));
        out.endElement(b("custGeom"));
        out.popNamespace();
    }

    /** A text body (p:txBody, or a:txBody in a table cell): body properties, list style and paragraphs. */
    protected final void writeTextBody(XmlWriter out, byte[] tag, TextShape shape) throws IOException {
        out.startElement(tag);
        out.pushNamespace(A);
        out.openElement(b("bodyPr"));
        if (shape.c((short) 133) != null) out.attribute(b("wrap"), shape.wrap() == 2 ? "none" : "square");
        String[] sides = {"lIns", "tIns", "rIns", "bIns"};
        for (int i = 0; i < 4; i++) {
            Object v = shape.c((short) (129 + i));
            if (v instanceof Number) out.attribute(b(sides[i]), ((Number) v).intValue());
        }
        if (shape.c((short) 135) != null) {
            int anchor = shape.ak();
            out.attribute(b("anchor"), anchor == 1 || anchor == 4 ? "ctr" : anchor == 2 || anchor == 5 || anchor == 7 || anchor == 9 ? "b" : "t");
            if (anchor >= 3) out.booleanAttribute(b("anchorCtr"), true);
        }
        out.closeEmptyElement();
        out.emptyElement(b("lstStyle"));
        TextRun run = shape.getTextRun();
        List<List<RichTextRun>> paragraphs = run == null ? null : run.g();
        if (paragraphs == null || paragraphs.isEmpty()) {
            out.emptyElement(b("p"));
        } else {
            for (List<RichTextRun> paragraph : paragraphs) writeParagraph(out, run, paragraph);
        }
        out.popNamespace();
        out.endElement(tag);
    }

    private void writeParagraph(XmlWriter out, TextRun run, List<RichTextRun> paragraph) throws IOException {
        out.startElement(b("p"));
        if (!paragraph.isEmpty()) exporter.writeParagraphProps(out, b("pPr"), paragraph.get(0), false, sheet);
        RichTextRun last = null;
        for (RichTextRun r : paragraph) {
            String text = r.getText();
            if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
            String[] lines = text.split("\u000b", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    out.startElement(b("br"));
                    exporter.writeRunProps(out, b("rPr"), r, null, sheet);
                    out.endElement(b("br"));
                }
                if (lines[i].isEmpty()) continue;
                out.startElement(b("r"));
                exporter.writeRunProps(out, b("rPr"), r, linkOf(run, r), sheet);
                out.textElement(b("t"), lines[i]);
                out.endElement(b("r"));
            }
            last = r;
        }
        if (last != null) exporter.writeRunProps(out, b("endParaRPr"), last, null, sheet);
        out.endElement(b("p"));
    }

    /** The hyperlink over the run's text, or null. */
    private static Hyperlink linkOf(TextRun run, RichTextRun r) {
        if (run._hyperlinks == null) return null;
        for (Hyperlink link : run._hyperlinks) {
            if (link != null && link._startIndex <= r._start && r._start < link._endIndex) return link;
        }
        return null;
    }

    /** A table as a graphic frame holding a:tbl: the grid, the rows and the cells with their text and fill. */
    private void writeTable(XmlWriter out, PPTXTable table) throws IOException {
        int rows = table.getRowCount();
        int cols = rows == 0 ? 0 : table.getColumnCount();
        if (rows == 0 || cols == 0) return;
        out.startElement(b("graphicFrame"));
        out.startElement(b("nvGraphicFramePr"));
        writeNonVisual(out, table, "Table");
        out.startElement(b("cNvGraphicFramePr"));
        out.pushNamespace(A);
        out.emptyElement(b("graphicFrameLocks"), b("noGrp"), b("1"));
        out.popNamespace();
        out.endElement(b("cNvGraphicFramePr"));
        out.emptyElement(b("nvPr"));
        out.endElement(b("nvGraphicFramePr"));
        PptxExporter.writeXfrm(out, table, "p");

        out.pushNamespace(A);
        out.startElement(b("graphic"));
        out.openElement(b("graphicData"));
        out.attribute(b("uri"), "http://schemas.openxmlformats.org/drawingml/2006/table");
        out.closeStartTag();
        out.startElement(b("tbl"));
        out.emptyElement(b("tblPr"), b("firstRow"), b("1"), b("bandRow"), b("1"));
        out.startElement(b("tblGrid"));
        for (int c = 0; c < cols; c++) {
            float width = c < table._columnWidths.size() ? table._columnWidths.get(c)
                    : table.getCell(0, c) != null ? table.getCell(0, c).aP_().width() : table.aP_().width() / cols;
            out.emptyElement(b("gridCol"), b("w"), b(String.valueOf(Units.masterToEmu(Math.round(width)))));
        }
        out.endElement(b("tblGrid"));
        for (int r = 0; r < rows; r++) {
            float height = r < table._rowHeights.size() ? table._rowHeights.get(r)
                    : table.getCell(r, 0) != null ? table.getCell(r, 0).aP_().height() : table.aP_().height() / rows;
            out.openElement(b("tr"));
            out.attribute(b("h"), Units.masterToEmu(Math.round(height)));
            out.closeStartTag();
            for (int c = 0; c < cols; c++) writeCell(out, table, table.getCell(r, c), r, c);
            out.endElement(b("tr"));
        }
        out.endElement(b("tbl"));
        out.endElement(b("graphicData"));
        out.endElement(b("graphic"));
        out.popNamespace();
        out.endElement(b("graphicFrame"));
    }

    private void writeCell(XmlWriter out, PPTXTable table, TableCell cell, int row, int col) throws IOException {
        out.openElement(b("tc"));
        if (cell != null) {
            int colSpan = table.getColumnSpan(row, col), rowSpan = table.getRowSpan(row, col);
            if (colSpan > 1) out.attribute(b("gridSpan"), colSpan);
            if (rowSpan > 1) out.attribute(b("rowSpan"), rowSpan);
            if (cell._hMerge) out.booleanAttribute(b("hMerge"), true);
            if (cell._vMerge) out.booleanAttribute(b("vMerge"), true);
        }
        out.closeStartTag();
        if (cell != null) writeTextBody(out, b("txBody"), cell);
        else {
            out.startElement(b("txBody"));
            out.emptyElement(b("bodyPr"));
            out.emptyElement(b("lstStyle"));
            out.emptyElement(b("p"));
            out.endElement(b("txBody"));
        }
        out.startElement(b("tcPr"));
        if (cell != null) exporter.writeShapeFill(out, cell);
        out.endElement(b("tcPr"));
        out.endElement(b("tc"));
    }
}
