/*
 * Wraps one VisualElementAtom child. Reading picks it out of the children, and fields answers it
 * as the container's only field.
 */
package org.apache.poi.hslf.record;

/**
 * The target of an animation node, a behavior or a condition.
 */
public class TimeClientVisualElement extends FieldContainer {
    public VisualElementAtom _visualElementAtom;

    /**
     * A new element has no atom: _visualElementAtom stays null until it is assigned.
     */
    public TimeClientVisualElement() {
        super(0, RecordTypes.TimeClientVisualElement.typeID);
    }

    protected TimeClientVisualElement(byte[] source, int start, int len) {
        super(source, start, len);
        // When several VisualElementAtom children occur, the last one wins.
        for (Record child : _children) {
            if (child instanceof VisualElementAtom) _visualElementAtom = (VisualElementAtom) child;
        }
    }

    @Override
    protected Object[] fields() {
        return new Object[] {_visualElementAtom};
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeClientVisualElement.typeID;
    }
}
