package com.dalnevia.office.powerpoint.save.pptx.parts;

import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.model.Notes;

/** A notes slide part (root element named by the caller, p:notes): its shapes and the master's colour map. */
public class NotesWriter extends PartWriter {
    private final byte[] rootName;

    public NotesWriter(byte[] rootName, PptxExporter exporter, Notes notes) {
        super(exporter, notes);
        this.rootName = rootName;
    }

    @Override
    public void write(XmlWriter out) throws IOException {
        openRoot(out, rootName);
        writeCommonSlideData(out, null, !sheet._followMasterBackground);
        writeColorMapOverride(out);
        closeRoot(out, rootName);
    }
}
