/*
 * Writes the notes master part: it opens the root with its namespaces, writes the common slide
 * data and then the colour map, and closes the root.
 */
package com.dalnevia.office.powerpoint.save.pptx.parts;

import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.model.NotesMaster;

/** The notes master part (p:notesMaster): its background, shapes and colour map. */
public class NotesMasterWriter extends PartWriter {
    public NotesMasterWriter(PptxExporter exporter, NotesMaster master) {
        super(exporter, master);
    }

    @Override
    public void write(XmlWriter out) throws IOException {
        byte[] root = bytes("notesMaster");
        openRoot(out, root);
        // No name and true are passed, so the master's background is written whenever it has one.
        writeCommonSlideData(out, null, true);
        writeColorMap(out);
        closeRoot(out, root);
    }
}
