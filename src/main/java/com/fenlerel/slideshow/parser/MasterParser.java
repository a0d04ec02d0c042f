/*
 * Builds a SlideMaster from a master part. It loads the theme named by the theme relationship,
 * parses the colour map, and turns the three text style lists into properties keyed by type and
 * level. It then reads the background and shapes using that theme.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.drawml.theme.ColorMapParser;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextPropsConverter;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a slide master part: its theme, colour map, text styles (title 0, body 1, other 4) by
 * level, background and shapes.
 */
public final class MasterParser extends SheetParser {
    /**
     * STYLES and TYPES are parallel arrays: entry i of one pairs with entry i of the other, so
     * both must keep the same length and order.
     */
    private static final String[] STYLES = {"p:titleStyle", "p:bodyStyle", "p:otherStyle"};
    private static final int[] TYPES = {0, 1, 4};

    public MasterParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    public SlideMaster parse(SlideShow presentation) throws IOException, SAXException {
        Element root = parsePart();
        SlideMaster master = new SlideMaster(presentation._masters.size() + 1);
        presentation.a(master);
        // The theme is loaded before readCommon because readCommon uses it to resolve background
        // fill references.
        master._theme = parser.loadTheme(target("officeDocument/2006/relationships/theme"));
        master._colorMap = ColorMapParser.parse(XmlHelper.findChild(root, "p:clrMap"));
        Element txStyles = XmlHelper.findChild(root, "p:txStyles");
        for (int i = 0; i < STYLES.length; i++) {
            // Each parsed level stores two entries under the same type and level: one converted
            // from the whole level style and one from its character properties only.
            for (TextLevelStyle style : DrawMLStyleParser.parseParagraphLevels(XmlHelper.findChild(txStyles, STYLES[i]), this)) {
                master.b(TYPES[i], style.level, TextPropsConverter.a(style));
                master.a(TYPES[i], style.level, TextPropsConverter.a(style.charProperties));
            }
        }
        readCommon(master, root, master._theme);
        return master;
    }
}
