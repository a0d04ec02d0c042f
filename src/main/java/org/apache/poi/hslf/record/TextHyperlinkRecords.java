package org.apache.poi.hslf.record;

/**
 * A hyperlink of a text: what a click does (a) and the characters it covers (b).
 */
public final class TextHyperlinkRecords {
    public final InteractiveInfo a;
    public final TxInteractiveInfoAtom b;

    public TextHyperlinkRecords(InteractiveInfo info, TxInteractiveInfoAtom range) {
        a = info;
        b = range;
    }
}
