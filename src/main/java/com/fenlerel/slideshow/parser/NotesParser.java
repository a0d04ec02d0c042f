/*
 * Builds a Notes sheet from a notes slide part and links it to whatever notes master the
 * presentation already holds.
 */
package com.fenlerel.slideshow.parser;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a notes slide part: its shapes, following the notes master.
 */
public final class NotesParser extends SheetParser {
    public NotesParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    public Notes parse(SlideShow presentation) throws IOException, SAXException {
        Element root = parsePart();
        Notes notes = new Notes(presentation._notes.size() + 1);
        presentation.a(notes);
        notes._masterSheet = presentation._notesMaster;
        // If there is no notes master yet, the master link stays null and readCommon gets no
        // theme, so the notes master has to be read first for theme lookups.
        readCommon(notes, root, presentation._notesMaster == null ? null : presentation._notesMaster.e());
        return notes;
    }
}
