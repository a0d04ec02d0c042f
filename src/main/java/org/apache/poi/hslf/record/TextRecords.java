/*
 * Splits a flat run of records into texts. Each text header opens a new TextRecords, and the atoms
 * after it fill that text's slots until the next header. A hyperlink is formed when an
 * InteractiveInfo is followed by a TxInteractiveInfoAtom.
 */
package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one text: its header (type), characters, styles, ruler, fields and hyperlinks.
 */
public final class TextRecords {
    public TextHeaderAtom a;
    public TextAtom b;
    public StyleTextPropAtom c;
    public final List<MetaCharAtom> d = new ArrayList<MetaCharAtom>();
    public TextRulerAtom e;
    public final List<TextHyperlinkRecords> g = new ArrayList<TextHyperlinkRecords>();

    /** The texts among records that follow each other, each starting at a text header. */
    static List<TextRecords> a(Record[] records, int from, int to) {
        List<TextRecords> texts = new ArrayList<TextRecords>();
        TextRecords current = null;
        InteractiveInfo link = null;
        for (int k = from; k < to; k++) {
            Record r = records[k];
            if (r instanceof TextHeaderAtom) {
                current = new TextRecords();
                current.a = (TextHeaderAtom) r;
                texts.add(current);
                continue;
            }
            // Records before the first header go into a TextRecords that is never added to the
            // result, so they are dropped.
            if (current == null) current = new TextRecords();
            // Single-valued slots keep the last matching record seen, while meta chars and
            // hyperlinks accumulate in their lists.
            if (r instanceof TextAtom) current.b = (TextAtom) r;
            else if (r instanceof StyleTextPropAtom) current.c = (StyleTextPropAtom) r;
            else if (r instanceof MetaCharAtom) current.d.add((MetaCharAtom) r);
            else if (r instanceof TextRulerAtom) current.e = (TextRulerAtom) r;
            else if (r instanceof InteractiveInfo) link = (InteractiveInfo) r;
            else if (r instanceof TxInteractiveInfoAtom && link != null) {
                // A range atom makes a link only while an InteractiveInfo is pending, and it
                // clears the pending info so each info pairs with at most one range. The pending
                // info is not reset at a new header, so an info before a header can pair with a
                // range after it.
                current.g.add(new TextHyperlinkRecords(link, (TxInteractiveInfoAtom) r));
                link = null;
            }
        }
        // Empty when no text header lies in [from, to).
        return texts;
    }
}
