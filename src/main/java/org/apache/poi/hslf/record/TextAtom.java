package org.apache.poi.hslf.record;

/**
 * An atom holding the characters of a text.
 */
public abstract class TextAtom extends RecordAtom {
    protected TextAtom(int instance, int type, int length) {
        super(instance, type, length);
    }

    protected TextAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    /** The text. */
    public abstract String h();
}
