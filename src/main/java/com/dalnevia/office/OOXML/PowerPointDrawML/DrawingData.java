package com.dalnevia.office.OOXML.PowerPointDrawML;

import com.fenlerel.drawml.opc.PartLoader;
import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.poi.hslf.model.color.PPTXColor;
import org.w3c.dom.Element;

/**
 * The text body of a DrawingML shape: its list styles by level and its paragraphs, each with its
 * properties and its runs (text, run properties, field type: 7 date, 8 slide number).
 */
public class DrawingData {
    /** A paragraph: its style and runs. */
    public static final class TextParagraph {
        public TextLevelStyle paragraphStyle = new TextLevelStyle();
        public List<TextSegment> segments = new ArrayList<TextSegment>();
    }

    /** A run of a paragraph. */
    public static final class TextSegment {
        public String text = "";
        public CharProperties properties = new CharProperties();
        public int fieldType;
    }

    public TextLevelStyle[] levelStyles = new TextLevelStyle[9];
    private final Vector<TextParagraph> paragraphs = new Vector<TextParagraph>();

    /** Reads a text body (p:txBody or a:txBody). */
    public DrawingData(Element txBody, PartLoader part) {
        if (txBody == null) return;
        for (TextLevelStyle level : DrawMLStyleParser.parseParagraphLevels(XmlHelper.findChild(txBody, "a:lstStyle"), part)) {
            if (level.level >= 0 && level.level < 9) levelStyles[level.level] = level;
        }
        for (Element p : XmlHelper.findChildren(txBody, "a:p")) {
            TextParagraph paragraph = new TextParagraph();
            Element pPr = XmlHelper.findChild(p, "a:pPr");
            if (pPr != null) paragraph.paragraphStyle = DrawMLStyleParser.parseParagraphProperties(pPr, part);
            for (Element r : XmlHelper.childElements(p)) {
                String tag = r.getTagName();
                if (!"a:r".equals(tag) && !"a:fld".equals(tag) && !"a:br".equals(tag)) continue;
                TextSegment segment = new TextSegment();
                Element rPr = XmlHelper.findChild(r, "a:rPr");
                if (rPr != null) segment.properties = DrawMLStyleParser.parseCharProperties(rPr, part);
                if ("a:br".equals(tag)) {
                    segment.text = "\u000b";
                } else {
                    Element t = XmlHelper.findChild(r, "a:t");
                    segment.text = t == null ? "" : t.getTextContent();
                }
                if ("a:fld".equals(tag)) {
                    String type = XmlHelper.getAttribute(r, "type");
                    if ("slidenum".equals(type)) segment.fieldType = 8;
                    else if (type != null && type.startsWith("datetime")) segment.fieldType = 7;
                }
                paragraph.segments.add(segment);
            }
            paragraphs.add(paragraph);
        }
    }

    public final Vector<TextParagraph> getParagraphs() {
        return paragraphs;
    }

    /** Gives runs without a colour of their own the colour of the shape's style (a:fontRef). */
    public final void applyStyleColor(PPTXColor styleColor) {
        if (styleColor == null) return;
        for (TextParagraph p : paragraphs) {
            for (TextSegment s : p.segments) {
                if (s.properties.textColor == null) s.properties.textColor = styleColor;
            }
        }
    }
}
