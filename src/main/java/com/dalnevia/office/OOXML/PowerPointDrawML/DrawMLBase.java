/*
 * Fills the protected fields that a subclass builds a shape from, either from a whole shape
 * element through read or from a table cell through readCell. read works in a fixed order: the
 * non-visual part (id, text box flag, placeholder), then the transform, then geometry, where a
 * later rule overrides an earlier one. It then reads fill and line, the style's text colour and
 * the body properties. Values absent from the XML keep their field defaults, which is why several
 * int fields start at -1. Lengths go through LengthParser.fromEmu, while custom path points and
 * crop values are kept as read.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML;

import android.graphics.Path;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.powerpoint.formats.ShapeContext;
import com.dalnevia.office.util.LengthParser;

import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.NotesMaster;
import org.apache.poi.hslf.model.color.PPTXColor;
import org.apache.poi.hslf.model.ecma376.ShapeTypes;
import org.w3c.dom.Element;

/**
 * What a DrawingML shape element (p:sp, p:cxnSp, p:pic, p:grpSp, p:graphicFrame) says, read into
 * the fields a shape is built from: geometry, anchor (master units), rotation (1/65536 degree),
 * flips, fill and line (direct or from the style's references), placeholder, picture and crops,
 * text body properties, and a group's child space.
 */
public abstract class DrawMLBase {
    /**
     * Three parallel arrays: the index of a placeholder type name picks its code from ON_MASTER on
     * master sheets and from ON_SLIDE otherwise, so all three must keep the same length and order.
     * For example, "ctrTitle" is index 2, which gives 3 on a master and 15 on a slide.
     */
    private static final String[] PLACEHOLDERS = {"title", "body", "ctrTitle", "subTitle", "dt", "sldNum", "ftr",
            "hdr", "obj", "chart", "tbl", "clipArt", "dgm", "media", "sldImg", "pic"};
    private static final int[] ON_MASTER = {1, 2, 3, 4, 7, 8, 9, 10, 2, 2, 2, 2, 2, 2, 5, 2};
    private static final int[] ON_SLIDE = {13, 14, 15, 16, 7, 8, 9, 10, 19, 20, 21, 22, 23, 24, 11, 14};

    /**
     * The type is 1 when no preset is given or the preset is unknown, 0 for custom geometry and 75
     * for pictures.
     */
    protected int shapeType = 1;
    protected int pictureId;
    protected Integer cropLeft;
    protected Integer cropTop;
    protected Integer cropRight;
    protected Integer cropBottom;
    protected boolean hasPlaceholder;
    /**
     * -1 means the element had no placeholder or no idx.
     */
    protected int placeholderType = -1;
    protected int placeholderId = -1;
    protected Path customPath;
    protected boolean isTextBox;
    protected boolean isTable;
    protected int left;
    protected int top;
    protected int width;
    protected int height;
    protected int rotation;
    protected boolean flipHorizontal;
    protected boolean flipVertical;
    protected LineProperties lineProps;
    protected FillProperties fillProperties;
    /**
     * These stay -1 when bodyPr lacks the attribute; textFlags is not set by read or readCell.
     */
    protected int textAnchor = -1;
    protected int textWrap = -1;
    protected int textDirection = -1;
    protected int textFlags = -1;
    protected ShapeContext shapeContext;
    protected DrawingData drawing;
    /** The text colour the shape's style gives (a:fontRef), or null. */
    protected PPTXColor styleData;
    protected int originalShapeId;
    /**
     * The group's child coordinate space from a:chOff and a:chExt, in the same units as left and
     * top.
     */
    protected int childLeft;
    protected int childTop;
    protected int childWidth;
    protected int childHeight;

    /** Reads a shape element of a sheet. */
    public final void read(Element shape, ShapeContext context) {
        shapeContext = context;
        String tag = shape.getTagName();
        Element nv = XmlHelper.findChild(shape, "p:nvSpPr", "p:nvPicPr", "p:nvCxnSpPr", "p:nvGrpSpPr", "p:nvGraphicFramePr");
        Element cNvPr = XmlHelper.findChild(nv, "p:cNvPr");
        originalShapeId = XmlHelper.getIntAttribute(cNvPr, "id");
        Element cNvSpPr = XmlHelper.findChild(nv, "p:cNvSpPr");
        isTextBox = XmlHelper.getBooleanAttribute(cNvSpPr, "txBox", false);
        Element ph = XmlHelper.findChild(XmlHelper.findChild(nv, "p:nvPr"), "p:ph");
        if (ph != null) {
            hasPlaceholder = true;
            String type = XmlHelper.getAttribute(ph, "type");
            int index = 1;
            // A missing or unlisted type leaves index 1 ("body"), so it maps to 2 on a master and
            // 14 on a slide.
            for (int i = 0; i < PLACEHOLDERS.length; i++) if (PLACEHOLDERS[i].equals(type)) index = i;
            boolean master = context.getSheet() instanceof SlideMaster || context.getSheet() instanceof LayoutMaster
                    || context.getSheet() instanceof NotesMaster;
            placeholderType = master ? ON_MASTER[index] : ON_SLIDE[index];
            String idx = XmlHelper.getAttribute(ph, "idx");
            // Integer.parseInt throws NumberFormatException for a non-numeric idx, and read does
            // not catch it.
            placeholderId = idx == null ? -1 : Integer.parseInt(idx);
        }
        Element spPr = XmlHelper.findChild(shape, "p:spPr", "p:grpSpPr");
        // A graphic frame carries p:xfrm directly under itself, while other shapes keep a:xfrm
        // inside spPr or grpSpPr.
        Element xfrm = "p:graphicFrame".equals(tag) ? XmlHelper.findChild(shape, "p:xfrm") : XmlHelper.findChild(spPr, "a:xfrm");
        transform(xfrm);
        Element prst = XmlHelper.findChild(spPr, "a:prstGeom");
        if (prst != null) {
            int type = ShapeTypes.getShapeType(XmlHelper.getAttribute(prst, "prst"));
            shapeType = type < 0 ? 1 : type;
        }
        Element cust = XmlHelper.findChild(spPr, "a:custGeom");
        if (cust != null) {
            // Custom geometry is checked after the preset, so it wins when both are present.
            shapeType = 0;
            customPath = path(cust);
        }
        if ("p:pic".equals(tag)) {
            // This is set last, so a picture is type 75 whatever geometry its spPr holds.
            shapeType = 75;
            picture(XmlHelper.findChild(shape, "p:blipFill"));
        }
        if ("p:graphicFrame".equals(tag)) isTable = true;
        fillProperties = DrawMLStyleParser.parseFirstFill(spPr, context.part);
        lineProps = DrawMLStyleParser.parseFirstLine(spPr, context.part);
        Element style = XmlHelper.findChild(shape, "p:style");
        if (style != null) {
            // Style references only fill in what spPr did not give directly; the font colour is
            // taken from the style in any case.
            if (fillProperties == null) fillProperties = DrawMLStyleParser.parseFillRef(style, context.theme);
            if (lineProps == null) lineProps = DrawMLStyleParser.parseLineRef(style, context.theme);
            styleData = DrawMLStyleParser.parseColor(XmlHelper.findChild(style, "a:fontRef"));
        }
        Element bodyPr = XmlHelper.findChild(XmlHelper.findChild(shape, "p:txBody"), "a:bodyPr");
        if (bodyPr != null) {
            String anchor = XmlHelper.getAttribute(bodyPr, "anchor");
            // "ctr" gives 1, "b" gives 2, and any other value such as "t" gives 0.
            if (anchor != null) textAnchor = "ctr".equals(anchor) ? 1 : "b".equals(anchor) ? 2 : 0;
            String wrap = XmlHelper.getAttribute(bodyPr, "wrap");
            // "none" gives 2; any other wrap value gives 0.
            if (wrap != null) textWrap = "none".equals(wrap) ? 2 : 0;
            String vert = XmlHelper.getAttribute(bodyPr, "vert");
            // "horz" gives 0, "vert270" gives 2, and any other vertical value gives 1.
            if (vert != null) textDirection = "horz".equals(vert) ? 0 : "vert270".equals(vert) ? 2 : 1;
        }
    }

    /** Reads a table cell (a:tc): its fill and text anchor; the shape built is a table cell. */
    public final void readCell(Element tc, ShapeContext context) {
        shapeContext = context;
        isTable = true;
        Element tcPr = XmlHelper.findChild(tc, "a:tcPr");
        // Only the direct fill of tcPr is read; a cell reads no style references, line or
        // transform here.
        fillProperties = DrawMLStyleParser.parseFirstFill(tcPr, context.part);
        String anchor = XmlHelper.getAttribute(tcPr, "anchor");
        // Same anchor mapping as in read.
        if (anchor != null) textAnchor = "ctr".equals(anchor) ? 1 : "b".equals(anchor) ? 2 : 0;
    }

    private void transform(Element xfrm) {
        // Without a transform, the position, size, rotation, flips and child space all stay at 0
        // or false.
        if (xfrm == null) return;
        Element off = XmlHelper.findChild(xfrm, "a:off");
        Element ext = XmlHelper.findChild(xfrm, "a:ext");
        left = LengthParser.fromEmu(XmlHelper.getIntAttribute(off, "x"));
        top = LengthParser.fromEmu(XmlHelper.getIntAttribute(off, "y"));
        width = LengthParser.fromEmu(XmlHelper.getIntAttribute(ext, "cx"));
        height = LengthParser.fromEmu(XmlHelper.getIntAttribute(ext, "cy"));
        // rot is in 60000ths of a degree; dividing by 60000 and scaling by 65536 converts it, so
        // rot=5400000 (90 degrees) becomes 5898240.
        rotation = (int) Math.round(XmlHelper.getIntAttribute(xfrm, "rot") / 60000.0 * 65536);
        flipHorizontal = XmlHelper.getBooleanAttribute(xfrm, "flipH", false);
        flipVertical = XmlHelper.getBooleanAttribute(xfrm, "flipV", false);
        Element chOff = XmlHelper.findChild(xfrm, "a:chOff");
        Element chExt = XmlHelper.findChild(xfrm, "a:chExt");
        childLeft = LengthParser.fromEmu(XmlHelper.getIntAttribute(chOff, "x"));
        childTop = LengthParser.fromEmu(XmlHelper.getIntAttribute(chOff, "y"));
        childWidth = LengthParser.fromEmu(XmlHelper.getIntAttribute(chExt, "cx"));
        childHeight = LengthParser.fromEmu(XmlHelper.getIntAttribute(chExt, "cy"));
    }

    private void picture(Element blipFill) {
        Element blip = XmlHelper.findChild(blipFill, "a:blip");
        String rid = XmlHelper.getAttribute(blip, "r:embed");
        try {
            // A missing r:embed, or any failure while loading the picture, leaves pictureId at 0.
            pictureId = rid == null ? 0 : shapeContext.part.loadPicture(rid);
        } catch (Exception e) {
            pictureId = 0;
        }
        Element src = XmlHelper.findChild(blipFill, "a:srcRect");
        if (src != null) {
            // Crops stay null when there is no srcRect; within one, a side without an attribute
            // becomes 0.
            cropLeft = XmlHelper.getIntAttributeOrDefault(src, "l", 0);
            cropTop = XmlHelper.getIntAttributeOrDefault(src, "t", 0);
            cropRight = XmlHelper.getIntAttributeOrDefault(src, "r", 0);
            cropBottom = XmlHelper.getIntAttributeOrDefault(src, "b", 0);
        }
    }

    /** The path of a custom geometry, in the coordinates of its first path's size. */
    private static Path path(Element custGeom) {
        Path path = new Path();
        // All a:path elements are appended to one Path, and point values are used as read, without
        // EMU conversion.
        for (Element p : XmlHelper.findChildren(XmlHelper.findChild(custGeom, "a:pathLst"), "a:path")) {
            for (Element seg : XmlHelper.childElements(p)) {
                String tag = seg.getTagName();
                java.util.List<Element> pts = XmlHelper.findChildren(seg, "a:pt");
                // Two floats per a:pt, x then y.
                float[] c = new float[pts.size() * 2];
                for (int i = 0; i < pts.size(); i++) {
                    c[2 * i] = XmlHelper.getIntAttribute(pts.get(i), "x");
                    c[2 * i + 1] = XmlHelper.getIntAttribute(pts.get(i), "y");
                }
                // A segment with too few points, or with any other tag, adds nothing to the path.
                if ("a:moveTo".equals(tag) && c.length >= 2) path.moveTo(c[0], c[1]);
                else if ("a:lnTo".equals(tag) && c.length >= 2) path.lineTo(c[0], c[1]);
                else if ("a:cubicBezTo".equals(tag) && c.length >= 6) path.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                else if ("a:quadBezTo".equals(tag) && c.length >= 4) path.quadTo(c[0], c[1], c[2], c[3]);
                else if ("a:close".equals(tag)) path.close();
            }
        }
        return path;
    }
}
