/*
 * Builds the notes master from its part when the package has one, loading its theme and colour map
 * before reading the background and shapes.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.drawml.theme.ColorMapParser;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.NotesMaster;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the notes master part: its theme, colour map, background and shapes. A part the package
 * lacks gives no notes master.
 */
public final class NotesMasterParser extends SheetParser {
    public NotesMasterParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    public NotesMaster parse(SlideShow presentation) throws IOException, SAXException {
        // The entry is checked first because parsePart throws IOException for an absent entry,
        // whereas here absence is a normal null result.
        if (zipFile.getEntry(path) == null) return null;
        Element root = parsePart();
        // The notes master is given -1 rather than a count of existing sheets.
        NotesMaster master = new NotesMaster(-1);
        presentation.a(master);
        master._theme = parser.loadTheme(target("officeDocument/2006/relationships/theme"));
        master._colorMap = ColorMapParser.parse(XmlHelper.findChild(root, "p:clrMap"));
        readCommon(master, root, master._theme);
        return master;
    }
}
