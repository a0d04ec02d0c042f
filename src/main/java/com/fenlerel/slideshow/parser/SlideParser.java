/*
 * Builds a Slide from one slide part and registers it with the presentation. It numbers the slide
 * from the presentation's slide count and parses any notes the relationships name. It then looks
 * up the layout sheet through the parser and passes that sheet to readCommon, then parses the
 * optional p:timing tree.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.ooxml.pptx.timing.TimingParser;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a slide part: its layout, background, shapes, notes and animations.
 */
public final class SlideParser extends SheetParser {
    public SlideParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    public Slide parse(SlideShow presentation) throws IOException, SAXException {
        Element root = parsePart();
        // The number comes from how many slides the presentation already holds, so parts must be
        // parsed in slide order; the first slide gets 1, and 256 as its other constructor value.
        int number = presentation._slides.size() + 1;
        String notesPath = target("officeDocument/2006/relationships/notesSlide");
        Notes notes = notesPath == null ? null : parser.parseNotes(notesPath);
        Slide slide = new Slide(notes, 255 + number, number);
        presentation.a(slide);
        Sheet layout = parser.getSheet(target("officeDocument/2006/relationships/slideLayout"));
        slide._masterSheet = layout;
        // Only an explicit "0" turns master shapes off; an absent attribute keeps them.
        slide._followMasterObjects = !"0".equals(XmlHelper.getAttribute(root, "showMasterSp"));
        readCommon(slide, root, layout == null ? null : layout.e());
        Element timing = XmlHelper.findChild(root, "p:timing");
        if (timing != null) slide._timingTree = new TimingParser(slide).parseRoot(timing);
        return slide;
    }
}
