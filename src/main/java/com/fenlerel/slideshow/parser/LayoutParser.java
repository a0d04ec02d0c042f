/*
 * Builds a LayoutMaster from a layout part, links it to the master sheet named by its slideMaster
 * relationship, then reads its background and shapes through readCommon.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.XmlHelper;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a slide layout part: its type, the master it follows, background and shapes.
 */
public final class LayoutParser extends SheetParser {
    public LayoutParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    public LayoutMaster parse(SlideShow presentation) throws IOException, SAXException {
        Element root = parsePart();
        // The number is the count of layouts already held plus one, taken before the new layout is
        // handed to the presentation.
        LayoutMaster layout = new LayoutMaster(presentation._layoutMasters.size() + 1);
        presentation.a(layout);
        layout._type = XmlHelper.getAttribute(root, "type");
        // With no slideMaster relationship, master stays null and readCommon gets no theme.
        Sheet master = parser.getSheet(target("officeDocument/2006/relationships/slideMaster"));
        layout._masterSheet = master;
        readCommon(layout, root, master == null ? null : master.e());
        return layout;
    }
}
