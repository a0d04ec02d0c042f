package org.apache.poi.hslf.record;

/**
 * A hyperlink of a text: what a click does (a) and the characters it covers (b).
 */
public final class d {
    public final InteractiveInfo a;
    public final TxInteractiveInfoAtom b;

    public d(InteractiveInfo info, TxInteractiveInfoAtom range) {
        a = info;
        b = range;
    }
}
