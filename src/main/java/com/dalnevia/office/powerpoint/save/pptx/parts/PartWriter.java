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
import org.apache.poi.hslf.usermodel.PictureData;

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

    static byte[] bytes(String s) {
        return s.getBytes();
    }

    /** Opens the root element in the presentation namespace with the three namespaces declared. */
    protected final void openRoot(XmlWriter out, byte[] name, String... attributes) throws IOException {
        out.pushNamespace(P);
        out.openElement(name);
        out.attribute(bytes("xmlns:a"), A);
        out.attribute(bytes("xmlns:r"), R);
        out.attribute(bytes("xmlns:p"), P);
        for (int i = 0; i + 1 < attributes.length; i += 2)
            if (attributes[i + 1] != null) out.attribute(bytes(attributes[i]), attributes[i + 1]);
        out.closeStartTag();
    }

    protected final void closeRoot(XmlWriter out, byte[] name) throws IOException {
        out.endElement(name);
        out.popNamespace();
    }

    /** p:cSld with the background (when the sheet has its own) and the shapes. */
    protected final void writeCommonSlideData(XmlWriter out, String name, boolean ownBackground) throws IOException {
        out.openElement(bytes("cSld"));
        if (name != null) out.attribute(bytes("name"), name);
        out.closeStartTag();
        Background bg = sheet.d();
        if (ownBackground && bg != null && bg.c((short) 443) != null) {
            out.startElement(bytes("bg"));
            out.startElement(bytes("bgPr"));
            exporter.writeShapeFill(out, bg);
            out.pushNamespace(A);
            out.emptyElement(bytes("effectLst"));
            out.popNamespace();
            out.endElement(bytes("bgPr"));
            out.endElement(bytes("bg"));
        }
        out.startElement(bytes("spTree"));
        out.startElement(bytes("nvGrpSpPr"));
        out.emptyElement(bytes("cNvPr"), bytes("id"), bytes("1"), bytes("name"), bytes(""));
        out.emptyElement(bytes("cNvGrpSpPr"));
        out.emptyElement(bytes("nvPr"));
        out.endElement(bytes("nvGrpSpPr"));
        out.startElement(bytes("grpSpPr"));
        PptxExporter.writeEmptyXfrm(out);
        out.endElement(bytes("grpSpPr"));
        writeShapes(out, sheet._shapes);
        out.endElement(bytes("spTree"));
        out.endElement(bytes("cSld"));
    }

    /** p:clrMap: the sheet's colour map, or the usual one. */
    protected final void writeColorMap(XmlWriter out) throws IOException {
        Map<String, String> map = sheet._colorMap;
        String[] keys = {"bg1", "tx1", "bg2", "tx2", "accent1", "accent2", "accent3", "accent4", "accent5",
                "accent6", "hlink", "folHlink"};
        String[] defaults = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5",
                "accent6", "hlink", "folHlink"};
        out.openElement(bytes("clrMap"));
        for (int i = 0; i < keys.length; i++) {
            String v = map == null ? null : map.get(keys[i]);
            out.attribute(bytes(keys[i]), v != null ? v : defaults[i]);
        }
        out.closeEmptyElement();
    }

    protected final void writeColorMapOverride(XmlWriter out) throws IOException {
        out.startElement(bytes("clrMapOvr"));
        out.pushNamespace(A);
        out.emptyElement(bytes("masterClrMapping"));
        out.popNamespace();
        out.endElement(bytes("clrMapOvr"));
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
        out.emptyElement(bytes("cNvPr"), bytes("id"), bytes(String.valueOf(id)), bytes("name"), bytes(kind + " " + (id - 1)));
    }

    private void writeGroup(XmlWriter out, ShapeGroup group) throws IOException {
        out.startElement(bytes("grpSp"));
        out.startElement(bytes("nvGrpSpPr"));
        writeNonVisual(out, group, "Group");
        out.emptyElement(bytes("cNvGrpSpPr"));
        out.emptyElement(bytes("nvPr"));
        out.endElement(bytes("nvGrpSpPr"));
        out.startElement(bytes("grpSpPr"));
        PptxExporter.writeXfrm(out, group, "a");
        out.endElement(bytes("grpSpPr"));
        writeShapes(out, group._shapes);
        out.endElement(bytes("grpSp"));
    }

    private void writePicture(XmlWriter out, Picture picture) throws IOException {
        PictureData data = sheet.g() == null ? null : sheet.g().getPictureData(picture.getPictureIndex());
        if (data == null || exporter.getImageName(data) == null) return;
        out.startElement(bytes("pic"));
        out.startElement(bytes("nvPicPr"));
        writeNonVisual(out, picture, "Picture");
        out.startElement(bytes("cNvPicPr"));
        out.pushNamespace(A);
        out.emptyElement(bytes("picLocks"), bytes("noChangeAspect"), bytes("1"));
        out.popNamespace();
        out.endElement(bytes("cNvPicPr"));
        out.emptyElement(bytes("nvPr"));
        out.endElement(bytes("nvPicPr"));
        exporter.writeBlipFill(out, data, picture, false);
        out.startElement(bytes("spPr"));
        PptxExporter.writeXfrm(out, picture, "a");
        writePresetGeometry(out, "rect");
        PptxExporter.writeLine(out, picture, sheet);
        out.endElement(bytes("spPr"));
        out.endElement(bytes("pic"));
    }

    private void writeSp(XmlWriter out, SimpleShape shape) throws IOException {
        TextShape text = shape instanceof TextShape ? (TextShape) shape : null;
        out.startElement(bytes("sp"));
        out.startElement(bytes("nvSpPr"));
        writeNonVisual(out, shape, text != null && text.Y() ? "Placeholder" : shape instanceof TextBox ? "TextBox" : "Shape");
        if (shape instanceof TextBox && !(text != null && text.Y())) out.emptyElement(bytes("cNvSpPr"), bytes("txBox"), bytes("1"));
        else out.emptyElement(bytes("cNvSpPr"));
        if (text != null && text.Y()) {
            out.startElement(bytes("nvPr"));
            out.openElement(bytes("ph"));
            int type = text._placeholderType;
            String name = type > 0 && type < PLACEHOLDER_TYPES.length ? PLACEHOLDER_TYPES[type] : null;
            if (name != null && !"obj".equals(name)) out.attribute(bytes("type"), name);
            if (text._placementId > 0) out.attribute(bytes("idx"), text._placementId);
            out.closeEmptyElement();
            out.endElement(bytes("nvPr"));
        } else {
            out.emptyElement(bytes("nvPr"));
        }
        out.endElement(bytes("nvSpPr"));

        out.startElement(bytes("spPr"));
        PptxExporter.writeXfrm(out, shape, "a");
        if (shape.c((short) 3002) != null) {
            if (shape instanceof Freeform) writeCustomGeometry(out, (Freeform) shape);
            else {
                String preset = shape instanceof TextBox ? "rect" : ShapeTypes.getPresetName(shape.getShapeType());
                writePresetGeometry(out, preset == null ? "rect" : preset);
            }
        }
        exporter.writeShapeFill(out, shape);
        PptxExporter.writeLine(out, shape, sheet);
        out.endElement(bytes("spPr"));

        if (text != null) writeTextBody(out, bytes("txBody"), text);
        out.endElement(bytes("sp"));
    }

    private static void writePresetGeometry(XmlWriter out, String preset) throws IOException {
        out.pushNamespace(A);
        out.openElement(bytes("prstGeom"));
        out.attribute(bytes("prst"), preset);
        out.closeStartTag();
        out.emptyElement(bytes("avLst"));
        out.endElement(bytes("prstGeom"));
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
        out.startElement(bytes("custGeom"));
        out.emptyElement(bytes("avLst"));
        out.emptyElement(bytes("gdLst"));
        out.emptyElement(bytes("ahLst"));
        out.emptyElement(bytes("cxnLst"));
        out.emptyElement(bytes("rect"), bytes("l"), bytes("0"), bytes("t"), bytes("0"), bytes("r"), bytes("r"), bytes("b"), bytes("b"));
        out.startElement(bytes("pathLst"));
        out.openElement(bytes("path"));
        out.attribute(bytes("w"), Math.max(1, Math.round(bounds.width())));
        out.attribute(bytes("h"), Math.max(1, Math.round(bounds.height())));
        out.closeStartTag();
        for (int i = 0; i + 2 < points.length; i += 3) {
            byte[] tag = bytes(i == 0 ? "moveTo" : "lnTo");
            out.startElement(tag);
            out.emptyElement(bytes("pt"), bytes("x"), bytes(String.valueOf(Math.round(points[i + 1] - bounds.left))),
                    bytes("y"), bytes(String.valueOf(Math.round(points[i + 2] - bounds.top))));
            out.endElement(tag);
        }
        out.endElement(bytes("path"));
        out.endElement(bytes("pathLst"));
        out.endElement(bytes("custGeom"));
        out.popNamespace();
    }

    /** A text body (p:txBody, or a:txBody in a table cell): body properties, list style and paragraphs. */
    protected final void writeTextBody(XmlWriter out, byte[] tag, TextShape shape) throws IOException {
        out.startElement(tag);
        out.pushNamespace(A);
        out.openElement(bytes("bodyPr"));
        if (shape.c((short) 133) != null) out.attribute(bytes("wrap"), shape.wrap() == 2 ? "none" : "square");
        String[] sides = {"lIns", "tIns", "rIns", "bIns"};
        for (int i = 0; i < 4; i++) {
            Object v = shape.c((short) (129 + i));
            if (v instanceof Number) out.attribute(bytes(sides[i]), ((Number) v).intValue());
        }
        if (shape.c((short) 135) != null) {
            int anchor = shape.ak();
            out.attribute(bytes("anchor"), anchor == 1 || anchor == 4 ? "ctr" : anchor == 2 || anchor == 5 || anchor == 7 || anchor == 9 ? "b" : "t");
            if (anchor >= 3) out.booleanAttribute(bytes("anchorCtr"), true);
        }
        out.closeEmptyElement();
        out.emptyElement(bytes("lstStyle"));
        TextRun run = shape.getTextRun();
        List<List<RichTextRun>> paragraphs = run == null ? null : run.g();
        if (paragraphs == null || paragraphs.isEmpty()) {
            out.emptyElement(bytes("p"));
        } else {
            for (List<RichTextRun> paragraph : paragraphs) writeParagraph(out, run, paragraph);
        }
        out.popNamespace();
        out.endElement(tag);
    }

    private void writeParagraph(XmlWriter out, TextRun run, List<RichTextRun> paragraph) throws IOException {
        out.startElement(bytes("p"));
        if (!paragraph.isEmpty()) exporter.writeParagraphProps(out, bytes("pPr"), paragraph.get(0), false, sheet);
        RichTextRun last = null;
        for (RichTextRun r : paragraph) {
            String text = r.getText();
            if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
            String[] lines = text.split("\u000b", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    out.startElement(bytes("br"));
                    exporter.writeRunProps(out, bytes("rPr"), r, null, sheet);
                    out.endElement(bytes("br"));
                }
                if (lines[i].isEmpty()) continue;
                out.startElement(bytes("r"));
                exporter.writeRunProps(out, bytes("rPr"), r, linkOf(run, r), sheet);
                out.textElement(bytes("t"), lines[i]);
                out.endElement(bytes("r"));
            }
            last = r;
        }
        if (last != null) exporter.writeRunProps(out, bytes("endParaRPr"), last, null, sheet);
        out.endElement(bytes("p"));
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
        out.startElement(bytes("graphicFrame"));
        out.startElement(bytes("nvGraphicFramePr"));
        writeNonVisual(out, table, "Table");
        out.startElement(bytes("cNvGraphicFramePr"));
        out.pushNamespace(A);
        out.emptyElement(bytes("graphicFrameLocks"), bytes("noGrp"), bytes("1"));
        out.popNamespace();
        out.endElement(bytes("cNvGraphicFramePr"));
        out.emptyElement(bytes("nvPr"));
        out.endElement(bytes("nvGraphicFramePr"));
        PptxExporter.writeXfrm(out, table, "p");

        out.pushNamespace(A);
        out.startElement(bytes("graphic"));
        out.openElement(bytes("graphicData"));
        out.attribute(bytes("uri"), "http://schemas.openxmlformats.org/drawingml/2006/table");
        out.closeStartTag();
        out.startElement(bytes("tbl"));
        out.emptyElement(bytes("tblPr"), bytes("firstRow"), bytes("1"), bytes("bandRow"), bytes("1"));
        out.startElement(bytes("tblGrid"));
        for (int c = 0; c < cols; c++) {
            float width = c < table._columnWidths.size() ? table._columnWidths.get(c)
                    : table.getCell(0, c) != null ? table.getCell(0, c).getAnchorInMasterUnits().width() : table.getAnchorInMasterUnits().width() / cols;
            out.emptyElement(bytes("gridCol"), bytes("w"), bytes(String.valueOf(Units.masterToEmu(Math.round(width)))));
        }
        out.endElement(bytes("tblGrid"));
        for (int r = 0; r < rows; r++) {
            float height = r < table._rowHeights.size() ? table._rowHeights.get(r)
                    : table.getCell(r, 0) != null ? table.getCell(r, 0).getAnchorInMasterUnits().height() : table.getAnchorInMasterUnits().height() / rows;
            out.openElement(bytes("tr"));
            out.attribute(bytes("h"), Units.masterToEmu(Math.round(height)));
            out.closeStartTag();
            for (int c = 0; c < cols; c++) writeCell(out, table, table.getCell(r, c), r, c);
            out.endElement(bytes("tr"));
        }
        out.endElement(bytes("tbl"));
        out.endElement(bytes("graphicData"));
        out.endElement(bytes("graphic"));
        out.popNamespace();
        out.endElement(bytes("graphicFrame"));
    }

    private void writeCell(XmlWriter out, PPTXTable table, TableCell cell, int row, int col) throws IOException {
        out.openElement(bytes("tc"));
        if (cell != null) {
            int colSpan = table.getColumnSpan(row, col), rowSpan = table.getRowSpan(row, col);
            if (colSpan > 1) out.attribute(bytes("gridSpan"), colSpan);
            if (rowSpan > 1) out.attribute(bytes("rowSpan"), rowSpan);
            if (cell._hMerge) out.booleanAttribute(bytes("hMerge"), true);
            if (cell._vMerge) out.booleanAttribute(bytes("vMerge"), true);
        }
        out.closeStartTag();
        if (cell != null) writeTextBody(out, bytes("txBody"), cell);
        else {
            out.startElement(bytes("txBody"));
            out.emptyElement(bytes("bodyPr"));
            out.emptyElement(bytes("lstStyle"));
            out.emptyElement(bytes("p"));
            out.endElement(bytes("txBody"));
        }
        out.startElement(bytes("tcPr"));
        if (cell != null) exporter.writeShapeFill(out, cell);
        out.endElement(bytes("tcPr"));
        out.endElement(bytes("tc"));
    }
}
