/*
 * Serializes one part's relationships as a Relationships element with one empty Relationship child
 * per entry, in the order getRelationships yields them.
 */
package com.dalnevia.office.OOXML.writers;

import com.dalnevia.office.OOXML.XMLRelationship;
import com.dalnevia.office.powerpoint.save.pptx.rels.PptxSubDocumentRels;

import java.io.IOException;

/** Writes a part's relationships (the part's .rels file). */
public class RelsWriter {
    private final PptxSubDocumentRels rels;

    public RelsWriter(PptxSubDocumentRels rels) {
        this.rels = rels;
    }

    public void write(XmlWriter out) throws IOException {
        byte[] root = "Relationships".getBytes();
        out.openElement(root);
        out.attribute("xmlns".getBytes(), "http://schemas.openxmlformats.org/package/2006/relationships");
        // Ends the root's start tag so the children can follow inside it.
        out.closeStartTag();
        byte[] rel = "Relationship".getBytes();
        for (XMLRelationship r : rels.getRelationships()) {
            out.openElement(rel);
            out.attribute("Id".getBytes(), r._Id);
            out.attribute("Type".getBytes(), r._type);
            out.attribute("Target".getBytes(), r._target);
            // TargetMode is written only when set, so entries without one carry no such attribute.
            if (r._targetMode != null) out.attribute("TargetMode".getBytes(), r._targetMode);
            out.closeEmptyElement();
        }
        out.endElement(root);
    }
}
