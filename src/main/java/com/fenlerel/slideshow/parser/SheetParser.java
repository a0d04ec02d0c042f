/*
 * Holds the reading shared by all sheet parts. readCommon takes a part's p:cSld, sets the sheet
 * name and resolves the background from an explicit fill or a theme reference. It then turns the
 * shape tree into shapes, recursing into groups and building tables from graphic frames. A single
 * ShapeContext, bound to the sheet, the theme and this parser, is passed to every shape so that
 * relationships and pictures resolve against this part.
 */
package com.fenlerel.slideshow.parser;

import android.graphics.RectF;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.PowerPointDrawML.DrawingData;
import com.dalnevia.office.OOXML.PowerPointDrawML.TableStyleGetter;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;
import com.dalnevia.office.powerpoint.formats.ShapeContext;
import com.dalnevia.office.powerpoint.formats.drawml.ShapeBuilder;
import com.dalnevia.office.util.LengthParser;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.Background;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.TableCell;
import org.w3c.dom.Element;

/**
 * Reads what the sheet parts of a pptx (masters, layouts, slides, notes) have in common: the
 * common slide data (p:cSld) with its background and shape tree, built through ShapeBuilder.
 */
abstract class SheetParser extends PartLoader {
    /**
     * Border element names, in the index order passed with each cell border: top, right, bottom,
     * left, then the two diagonals.
     */
    private static final String[] BORDERS = {"a:lnT", "a:lnR", "a:lnB", "a:lnL", "a:lnTlToBr", "a:lnBlToTr"};

    protected SheetParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    /** The target of the part's first relationship of a type, or null. */
    protected final String target(String type) {
        return getRelationships().getTargetByType(type);
    }

    /** Reads the common slide data of a sheet part's root into the sheet. */
    protected final void readCommon(Sheet sheet, Element root, Theme theme) {
        Element cSld = XmlHelper.findChild(root, "p:cSld");
        String name = XmlHelper.getAttribute(cSld, "name");
        // A missing or empty name leaves whatever name the sheet already has.
        if (name != null && !name.isEmpty()) sheet._name = name;
        ShapeContext context = new ShapeContext(sheet, theme, this);
        Element bg = XmlHelper.findChild(cSld, "p:bg");
        if (bg != null) {
            // An explicit fill in p:bgPr wins; the theme reference is used only when there is no
            // explicit fill and a theme is known.
            FillProperties fill = DrawMLStyleParser.parseFirstFill(XmlHelper.findChild(bg, "p:bgPr"), this);
            Element bgRef = XmlHelper.findChild(bg, "p:bgRef");
            if (fill == null && bgRef != null && theme != null) {
                // An idx of 1001 and up indexes the theme's background fills starting from 1001,
                // while lower values index its fills starting from 1. So idx 1002 picks _bgFills
                // item 1, idx 3 picks _fills item 2, and idx 0 or an out-of-range value gives no
                // background.
                int idx = XmlHelper.getIntAttribute(bgRef, "idx");
                List<FillProperties> fills = idx >= 1001 ? theme._bgFills : theme._fills;
                int i = idx >= 1001 ? idx - 1001 : idx - 1;
                if (i >= 0 && i < fills.size()) fill = DrawMLStyleParser.parseFillColorInto(bgRef, fills.get(i));
            }
            // Only a resolved fill replaces the background; otherwise _followMasterBackground is
            // left as it was.
            if (fill != null) {
                Background background = new Background();
                ShapeBuilder.applyFill(background, fill);
                sheet.a(background);
                sheet._followMasterBackground = false;
            }
        }
        // Top-level shapes are added to the sheet in the order they appear in p:spTree.
        for (Shape s : shapes(XmlHelper.findChild(cSld, "p:spTree"), context)) sheet.a(s);
    }

    private List<Shape> shapes(Element tree, ShapeContext context) {
        List<Shape> list = new ArrayList<Shape>();
        for (Element e : XmlHelper.childElements(tree)) {
            String tag = e.getTagName();
            // Plain shapes, pictures and connectors are built the same way, each with a
            // DrawingData over its p:txBody.
            if ("p:sp".equals(tag) || "p:pic".equals(tag) || "p:cxnSp".equals(tag)) {
                ShapeBuilder builder = new ShapeBuilder();
                builder.read(e, context);
                builder.setDrawing(new DrawingData(XmlHelper.findChild(e, "p:txBody"), this));
                list.add(builder.createShape(context.getSheet()));
            } else if ("p:grpSp".equals(tag)) {
                ShapeBuilder builder = new ShapeBuilder();
                builder.read(e, context);
                ShapeGroup group = new ShapeGroup();
                builder.createGroupShape(context.getSheet(), group);
                for (Shape child : shapes(e, context)) group.d(child);
                group.b(context.getSheet());
                list.add(group);
            } else if ("p:graphicFrame".equals(tag)) {
                Element tbl = XmlHelper.findChild(XmlHelper.findChild(XmlHelper.findChild(e, "a:graphic"),
                        "a:graphicData"), "a:tbl");
                if (tbl != null) list.add(table(e, tbl, context));
            }
        }
        return list;
    }

    private PPTXTable table(Element frame, Element tbl, ShapeContext context) {
        Sheet sheet = context.getSheet();
        PPTXTable table = new PPTXTable();
        table.b(sheet);
        Element xfrm = XmlHelper.findChild(frame, "p:xfrm");
        Element off = XmlHelper.findChild(xfrm, "a:off");
        Element ext = XmlHelper.findChild(xfrm, "a:ext");
        // Offsets and extents are in EMU and are converted with LengthParser; the rectangle runs
        // from the offset to the offset plus the extent.
        float x = LengthParser.fromEmu(XmlHelper.getIntAttribute(off, "x"));
        float y = LengthParser.fromEmu(XmlHelper.getIntAttribute(off, "y"));
        table.e(new RectF(x, y, x + LengthParser.fromEmu(XmlHelper.getIntAttribute(ext, "cx")),
                y + LengthParser.fromEmu(XmlHelper.getIntAttribute(ext, "cy"))));
        table._originalShapeID = XmlHelper.getIntAttribute(XmlHelper.findChild(XmlHelper.findChild(frame,
                "p:nvGraphicFramePr"), "p:cNvPr"), "id");
        // Column widths and row heights are appended in document order, one for each a:gridCol and
        // each a:tr.
        for (Element col : XmlHelper.findChildren(XmlHelper.findChild(tbl, "a:tblGrid"), "a:gridCol")) {
            table._columnWidths.add((float) LengthParser.fromEmu(XmlHelper.getIntAttribute(col, "w")));
        }
        for (Element tr : XmlHelper.findChildren(tbl, "a:tr")) {
            table._rowHeights.add((float) LengthParser.fromEmu(XmlHelper.getIntAttribute(tr, "h")));
            table.addRow();
            for (Element tc : XmlHelper.findChildren(tr, "a:tc")) {
                ShapeBuilder builder = new ShapeBuilder();
                builder.readCell(tc, context);
                builder.setDrawing(new DrawingData(XmlHelper.findChild(tc, "a:txBody"), this));
                // The cast requires createShape, after readCell, to return a TableCell; otherwise
                // it throws ClassCastException.
                TableCell cell = (TableCell) builder.createShape(sheet);
                cell._table = table;
                // Both merge flags default to false when their attributes are absent.
                cell._hMerge = XmlHelper.getBooleanAttribute(tc, "hMerge", false);
                cell._vMerge = XmlHelper.getBooleanAttribute(tc, "vMerge", false);
                Element tcPr = XmlHelper.findChild(tc, "a:tcPr");
                // The cell is marked as custom-filled only when its properties hold a fill.
                cell._customFill = DrawMLStyleParser.parseFirstFill(tcPr, this) != null;
                for (int i = 0; i < BORDERS.length; i++) {
                    Element ln = XmlHelper.findChild(tcPr, BORDERS[i]);
                    if (ln == null) continue;
                    LineProperties lp = DrawMLStyleParser.parseLine(ln, this);
                    // A border parsed with hasLine -1 is stored with 1, because the border element
                    // is present.
                    if (lp.hasLine == -1) lp.hasLine = 1;
                    cell.a(i, lp, true);
                }
                table.addCell(cell);
            }
        }
        // Cells are laid out only when the table has at least one row.
        if (table.getRowCount() > 0) table.layoutCells();
        Element tblPr = XmlHelper.findChild(tbl, "a:tblPr");
        Element styleId = XmlHelper.findChild(tblPr, "a:tableStyleId");
        // A style is applied only when there is a style id and at least one row; the id is the
        // trimmed text of the element.
        if (styleId != null && table.getRowCount() > 0) {
            String id = styleId.getTextContent().trim();
            TableStyle style = parser.getTableStyle(id);
            table.setStyleGetter(new TableStyleGetter(style, id));
            // Each style option is false when its attribute is absent, and the flags are set
            // before applyStyle so that it can use them.
            table._styleGetter.setFlags(XmlHelper.getBooleanAttribute(tblPr, "firstCol", false),
                    XmlHelper.getBooleanAttribute(tblPr, "firstRow", false),
                    XmlHelper.getBooleanAttribute(tblPr, "lastCol", false),
                    XmlHelper.getBooleanAttribute(tblPr, "lastRow", false),
                    XmlHelper.getBooleanAttribute(tblPr, "bandRow", false),
                    XmlHelper.getBooleanAttribute(tblPr, "bandCol", false));
            table.applyStyle();
        }
        return table;
    }
}
