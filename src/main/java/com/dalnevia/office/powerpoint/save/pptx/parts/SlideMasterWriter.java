/*
 * Writes one slide master's XML through the shared PartWriter helpers and adds one slideLayout
 * relationship to this master's relationship set for each layout whose master reference is this
 * master, citing each by its relationship id. The layout numbers are recomputed here from the
 * presentation's title master and layout master lists, so they match the layout part names only if
 * the exporter writes layouts in that same order, counting from 1. Text styles come from the
 * master's paragraph and character property tables, keyed by text type, and are passed to the
 * exporter's list style writer.
 */
package com.dalnevia.office.powerpoint.save.pptx.parts;

import com.dalnevia.office.OOXML.XMLRelationship;
import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.powerpoint.save.pptx.PptxExporter;
import com.dalnevia.office.powerpoint.save.pptx.rels.PptxStreamNames;
import com.dalnevia.office.powerpoint.save.pptx.rels.PptxSubDocumentRels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TitleMaster;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * A slide master part (p:sldMaster): background, shapes, colour map, the list of its layouts (related here,
 * numbered as the exporter writes the layouts: the title masters first when the presentation is a binary
 * one, then the layouts) and the title, body and other text styles.
 */
public class SlideMasterWriter extends PartWriter {
    private final SlideMaster master;
    /**
     * Relationship set of this master's part; write adds the layout relationships to it, so it
     * must be the set saved as this part's .rels file.
     */
    private final PptxSubDocumentRels rels;

    public SlideMasterWriter(PptxExporter exporter, SlideMaster master, PptxSubDocumentRels rels) {
        super(exporter, master);
        this.master = master;
        this.rels = rels;
    }

    /** The numbers (1-based) of this master's layouts in the order the exporter writes layouts. */
    private List<Integer> layoutNumbers() {
        List<Integer> numbers = new ArrayList<Integer>();
        SlideShow presentation = exporter.presentation;
        int index = 1;
        // Title masters take the first numbers only when their list exists and h is 0; otherwise
        // numbering starts with the layout masters. Example: two title masters, the second
        // belonging here, then three layouts, the first belonging here, give [2, 3].
        if (presentation._titleMasters != null && presentation.h == 0) {
            for (TitleMaster title : presentation._titleMasters) {
                // Identity comparison: an entry belongs here only if its master reference is this
                // very object.
                if (title._masterSheet == master) numbers.add(index);
                // The index advances for every entry, owned or not, so the numbers follow the
                // exporter's global layout order.
                index++;
            }
        }
        if (presentation._layoutMasters != null) {
            for (LayoutMaster layout : presentation._layoutMasters) {
                if (layout._masterSheet == master) numbers.add(index);
                index++;
            }
        }
        return numbers;
    }

    @Override
    public void write(XmlWriter out) throws IOException {
        byte[] root = bytes("sldMaster");
        openRoot(out, root);
        writeCommonSlideData(out, null, true);
        writeColorMap(out);

        // No sldLayoutIdLst element is written when no layout refers to this master.
        List<Integer> layouts = layoutNumbers();
        if (!layouts.isEmpty()) {
            out.startElement(bytes("sldLayoutIdLst"));
            for (int n : layouts) {
                // The target climbs out of slideMasters/ to reach slideLayouts/; addRelationship
                // returns an existing relationship with the same target and type, so a layout is
                // never related twice.
                XMLRelationship rel = rels.addRelationship("../" + PptxStreamNames.slideLayoutRelativePath(n),
                        "officeDocument/2006/relationships/slideLayout");
                out.openElement(bytes("sldLayoutId"));
                // The id is taken from exporter.nextId() for each entry, while r:id ties the entry
                // to the relationship just added.
                out.attribute(bytes("id"), exporter.nextId());
                out.attribute(bytes("r"), bytes("id"), rel._Id.getBytes());
                out.closeEmptyElement();
            }
            out.endElement(bytes("sldLayoutIdLst"));
        }

        out.startElement(bytes("txStyles"));
        // Text types 0, 1 and 4 are the keys looked up in the master's paragraph and character
        // property maps for the three styles.
        writeStyle(out, "titleStyle", 0);
        writeStyle(out, "bodyStyle", 1);
        writeStyle(out, "otherStyle", 4);
        out.endElement(bytes("txStyles"));
        closeRoot(out, root);
    }

    /** One text style of the master: its paragraph and character properties by level. */
    private void writeStyle(XmlWriter out, String name, int textType) throws IOException {
        TextProps[] paragraph = master._paraProps.get(textType);
        TextProps[] character = master._charProps.get(textType);
        // Nine levels are always passed to writeListStyle, with null in any level that has no
        // properties.
        TextProps[] levels = new TextProps[9];
        TextProps[] characters = new TextProps[9];
        for (int i = 0; i < 9; i++) {
            // A level past the stored array's length, or a text type with no entry in the map,
            // gives null.
            TextProps p = paragraph != null && i < paragraph.length ? paragraph[i] : null;
            TextProps c = character != null && i < character.length ? character[i] : null;
            // A level with character properties but no paragraph properties gets an empty
            // TextProps, so its character properties are not left beside a null paragraph slot; a
            // level with neither stays null.
            if (p == null && c != null) p = new TextProps();
            levels[i] = p;
            characters[i] = c;
        }
        exporter.writeListStyle(out, bytes(name), levels, characters, master);
    }
}
