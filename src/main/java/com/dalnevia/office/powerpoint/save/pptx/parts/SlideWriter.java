package com.dalnevia.office.powerpoint.save.pptx.parts;

import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.model.Slide;

/** A slide part (p:sld): its shapes, its own background when it has one, and the master's colour map. */
public class SlideWriter extends PartWriter {
    private final Slide slide;

    public SlideWriter(PptxExporter exporter, Slide slide) {
        super(exporter, slide);
        this.slide = slide;
    }

    @Override
    public void write(XmlWriter out) throws IOException {
        byte[] root = bytes("sld");
        openRoot(out, root);
        writeCommonSlideData(out, null, !slide._followMasterBackground);
        writeColorMapOverride(out);
        closeRoot(out, root);
    }
}
