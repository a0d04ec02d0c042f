package com.dalnevia.office.powerpoint.save.pptx.parts;

import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;

import java.io.IOException;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.Sheet;

/**
 * A slide layout part (p:sldLayout) made from a layout or a title master: its type (the given name, else the
 * layout's own), its name (the label) and its shapes.
 */
public class SlideLayoutWriter extends PartWriter {
    private final String type;
    private final String label;

    public SlideLayoutWriter(PptxExporter exporter, Sheet sheet, String type, String label) {
        super(exporter, sheet);
        this.type = type != null ? type : sheet instanceof LayoutMaster ? ((LayoutMaster) sheet)._type : null;
        this.label = label;
    }

    @Override
    public void write(XmlWriter out) throws IOException {
        byte[] root = bytes("sldLayout");
        openRoot(out, root, "type", type, "preserve", "1");
        writeCommonSlideData(out, label, !sheet._followMasterBackground);
        writeColorMapOverride(out);
        closeRoot(out, root);
    }
}
