package org.apache.poi.hslf.record;

/**
 * The atom of a behavior: flags saying which of its values are used, and the values.
 */
public abstract class AbstractBehaviorAtom extends RecordAtom {
    protected AbstractBehaviorAtom() {
    }

    protected AbstractBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    protected AbstractBehaviorAtom(int type, int length) {
        super(0, type, length);
    }
}
