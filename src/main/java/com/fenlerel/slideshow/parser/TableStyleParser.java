/*
 * Turns DrawingML table-style elements into TableStyle objects. parseTableStyles parses the part
 * and passes each a:tblStyle child to parseTableStyle. parseTableStyle reads the id, the name and
 * the a:tblBg fill, then hands each part element it finds to part(). part reads the text style
 * (bold, italic, colour) and the cell style (borders and fill). Borders and fills prefer explicit
 * properties and fall back to style references resolved against the theme given to the
 * constructor.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;
import com.dalnevia.office.util.optionalProperties.OptionalBool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads DrawingML table styles (the package's tableStyles part, or an a:tblStyle of the module's
 * assets): background and part styles, with borders, fills and text colours, style references
 * resolved against the theme.
 */
public final class TableStyleParser extends PartLoader {
    /**
     * A name's position in this array is the part index passed to setPartStyle, so reordering it
     * changes which part each element fills.
     */
    private static final String[] PARTS = {"a:wholeTbl", "a:band1H", "a:band2H", "a:band1V", "a:band2V",
            "a:lastCol", "a:firstCol", "a:lastRow", "a:firstRow", "a:seCell", "a:swCell", "a:neCell", "a:nwCell"};
    /**
     * A name's position here is its slot in TablePartStyle.borders.
     */
    private static final String[] BORDERS = {"a:left", "a:right", "a:top", "a:bottom", "a:insideH", "a:insideV",
            "a:tl2br", "a:tr2bl"};
    private final Theme theme;

    public TableStyleParser(SlideShowParser parser, ZipFile zipFile, String path, Theme theme) {
        super(parser, zipFile, path);
        this.theme = theme;
    }

    /** The table styles of the part, by id. */
    public Map<String, TableStyle> parseTableStyles() throws IOException, SAXException {
        Map<String, TableStyle> styles = new HashMap<String, TableStyle>();
        for (Element e : XmlHelper.findChildren(parsePart(), "a:tblStyle")) {
            TableStyle style = parseTableStyle(e);
            // Styles are keyed by styleId, so a later style with the same id replaces an earlier
            // one.
            styles.put(style._id, style);
        }
        return styles;
    }

    public TableStyle parseTableStyle(Element tblStyle) {
        TableStyle style = new TableStyle();
        style._id = XmlHelper.getAttribute(tblStyle, "styleId");
        style._name = XmlHelper.getAttribute(tblStyle, "styleName");
        Element bg = XmlHelper.findChild(tblStyle, "a:tblBg");
        if (bg != null) style.setBackground(fill(bg));
        for (int i = 0; i < PARTS.length; i++) {
            Element part = XmlHelper.findChild(tblStyle, PARTS[i]);
            if (part != null) style.setPartStyle(i, part(part));
        }
        return style;
    }

    private TablePartStyle part(Element part) {
        TablePartStyle p = new TablePartStyle();
        Element tx = XmlHelper.findChild(part, "a:tcTxStyle");
        if (tx != null) {
            String b = XmlHelper.getAttribute(tx, "b");
            // Only "on" gives TRUE; any other value present gives FALSE, and an absent attribute
            // leaves the field as constructed.
            if (b != null) p.bold = "on".equals(b) ? OptionalBool.TRUE : OptionalBool.FALSE;
            String i = XmlHelper.getAttribute(tx, "i");
            if (i != null) p.italic = "on".equals(i) ? OptionalBool.TRUE : OptionalBool.FALSE;
            p.fontColor = DrawMLStyleParser.parseColor(tx);
            // An explicit colour on a:tcTxStyle wins; the a:fontRef colour is used only when there
            // is none.
            if (p.fontColor == null) p.fontColor = DrawMLStyleParser.parseColor(XmlHelper.findChild(tx, "a:fontRef"));
        }
        Element tc = XmlHelper.findChild(part, "a:tcStyle");
        if (tc != null) {
            Element bdr = XmlHelper.findChild(tc, "a:tcBdr");
            for (int i = 0; i < BORDERS.length; i++) {
                Element side = XmlHelper.findChild(bdr, BORDERS[i]);
                if (side == null) continue;
                // Explicit line properties come first; a line reference resolved through the theme
                // is the fallback, and a side with neither is left unset.
                LineProperties lp = DrawMLStyleParser.parseFirstLine(side, this);
                if (lp == null) lp = DrawMLStyleParser.parseLineRef(side, theme);
                if (lp != null) {
                    // A hasLine of -1 becomes 1 for each border found here; other values are kept.
                    if (lp.hasLine == -1) lp.hasLine = 1;
                    p.borders[i] = lp;
                }
            }
            // The cell fill is read whether or not any border was found.
            p.fill = fill(tc);
        }
        return p;
    }

    /** The fill of an element holding a:fill or a:fillRef, or null. */
    private FillProperties fill(Element parent) {
        Element fill = XmlHelper.findChild(parent, "a:fill");
        // An explicit a:fill wins over a:fillRef, which is only consulted without one.
        if (fill != null) return DrawMLStyleParser.parseFirstFill(fill, this);
        return DrawMLStyleParser.parseFillRef(parent, theme);
    }
}
